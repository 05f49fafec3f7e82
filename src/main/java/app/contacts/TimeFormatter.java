/*
 * Turns Date values into text: fixed-pattern date and time strings, and a relative "time ago"
 * string built from string resources. formatTimeAgo accepts timestamps given in seconds or
 * milliseconds and sorts the age into buckets from moments up to days. isToday defers to
 * DateUtils.
 */
package app.contacts;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.wellero.contactskv.R;

import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {

    private Context context;

    public TimeFormatter(Context context) {
        this.context = context;
    }

    private static Date now() {
        return Calendar.getInstance().getTime();
    }

    public String formatFullDateTime(Date timeAndDate) {

        // Two spaces separate time and date; formatDate and formatTime each end with a trailing
        // space.
        return (String) DateFormat.format("HH:mm  dd.MM.yyyy", timeAndDate);
    }

    public String formatDate(Date timeAndDate) {
        return (String) DateFormat.format("dd.MM.yyyy ", timeAndDate);
    }

    public String formatTime(Date timeAndDate) {
        return (String) DateFormat.format("HH:mm ", timeAndDate);
    }

    public String formatTimeAgo(Date timestamp) {

        long then = timestamp.getTime();
        // normalize to millis if input was in seconds
        if (then < 1_000_000_000_000L) {
            // Any value under 10^12 is scaled, including a true millisecond time that small.
            then *= 1000;
        }

        long now = now().getTime();

        if (then > now || then <= 0) {
            // Times ahead of now, or not positive after scaling, return this fixed literal rather
            // than a resource string.
            return "future!?!";
        }

        final long diff = now - then;

        if (diff < 60000L) {
            return context.getString(R.string.moments_ago);
        }

        if (diff < 120000L) {
            return context.getString(R.string.a_minute_ago);

        }

        // Ages under 2 minutes are handled above, so this bucket yields 2 to 59. Example: 125000
        // ms gives "2" plus the minutes text.
        if (diff < 60 * 60000L) {
            return (diff / 60000L) + " " + context.getString(R.string.minutes_ago);
        }

        if (diff < 2 * 60 * 60000L) {
            return context.getString(R.string.an_hour_ago);
        }

        if (diff < 24 * 60 * 60000L) {
            // Whole hours, rounded down: 5.5 hours gives "5" plus the hours text.
            return (diff / (60 * 60000L)) + " " + context.getString(R.string.hours_ago);
        }

        if (diff < 48 * 60 * 60000L) {
            // Covers ages from 24 to under 48 hours, so this depends on elapsed time rather than
            // the calendar day; the string starts with a space.
            return " " + context.getString(R.string.yesterday);
        }

        // Example: 72 hours gives "3" plus the days text.
        return (diff / (24 * 60 * 60000L)) + " " + context.getString(R.string.days_ago);
    }

    public boolean isToday(Date date){
        long timestamp = date.getTime();
        // DateUtils.isToday compares calendar days in the device's default time zone.
        return DateUtils.isToday(timestamp);
    }

}
