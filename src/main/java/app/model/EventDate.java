/*
 * Wraps a contact event's raw date text with its type, count and note, and turns that text into a
 * display string. getFormattedDate tries each pattern in order, keeps the first strict full-text
 * parse in parsedDate, then renders it as a long localized date followed by a relative age from
 * formatRelative. Text that no pattern matches, or that fails to format, is returned unchanged.
 */
package app.model;

import android.content.Context;

import com.wellero.contactskv.R;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class EventDate {

	/**
	 * Patterns are tried in this order and the first that parses the whole text, strictly, wins.
	 */
	private final SimpleDateFormat[] dateFormats = new SimpleDateFormat[]{
			new SimpleDateFormat("yyyy-dd-MMM"),
			new SimpleDateFormat("yyyy.dd.MMM"),
			new SimpleDateFormat("yyyy/dd/MMM"),

			new SimpleDateFormat("dd-MMMMM"),
			new SimpleDateFormat("dd.MMMMM"),
			new SimpleDateFormat("dd/MMMMM"),

			new SimpleDateFormat("dd-MMMMM-yyyy"),

			new SimpleDateFormat("yyyy-MM-dd"),
			new SimpleDateFormat("yyyy.MM.dd"),
			new SimpleDateFormat("yyyy/MM/dd"),

			new SimpleDateFormat("dd-MM-yyyy"),
			new SimpleDateFormat("dd.MM.yyyy"),
			new SimpleDateFormat("dd/MM/yyyy"),
			new SimpleDateFormat("dd-M-yyyy"),
			new SimpleDateFormat("dd.M.yyyy"),
			new SimpleDateFormat("dd/M/yyyy"),

			new SimpleDateFormat("dd-MMM-yyyy"),
			new SimpleDateFormat("dd.MMM.yyyy"),
			new SimpleDateFormat("dd/MMM/yyyy"),

			new SimpleDateFormat("dd-MM-yy"),
			new SimpleDateFormat("dd.MM.yy"),
			new SimpleDateFormat("dd/MM/yy"),

			new SimpleDateFormat("yy-MM-dd"),
			new SimpleDateFormat("yy.MM.dd"),
			new SimpleDateFormat("yy/MM/dd")
	};

	private String rawDate;
	private String type;
	private int count;
	private String note;
	private Date parsedDate;

	public EventDate(String rawDate, String type, int count, String note) {
		this.rawDate = rawDate;
		this.type = type;
		this.count = count;
		this.note = note;
	}

	/**
	 * Puts now minus date into a Calendar as milliseconds since the epoch and reads its fields as
	 * offsets from 1 January 1970: 400 days lands in 1971 and yields just "1", while about 65 days
	 * lands in March and yields "2" plus the month string.
	 */
	private String formatRelative(Context context, Date date) {
		String name = "";

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		Calendar res = Calendar.getInstance();

		res.setTimeInMillis(Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis());

		int year = res.get(Calendar.YEAR) - 1970;
		if (year == 0) {
			int month = res.get(Calendar.MONTH);
			if (month == 0) {
				// Within the first month, days are shown while WEEK_OF_YEAR is still 1, using
				// DAY_OF_YEAR minus one, so 3 days gives 3; later weeks show the week minus one.
				int week = res.get(Calendar.WEEK_OF_YEAR);
				if (week == 1) {
					name = (res.get(Calendar.DAY_OF_YEAR) - 1) + " " + context.getString(R.string.day);
				} else {
					name = (week - 1) + " " + context.getString(R.string.week);
				}
			} else {
				name = month + " " + context.getString(R.string.month);
			}
		} else {
			name = "" + year;
		}

		return name;
	}

	public String getNote(Context context) {
		return note;
	}

	public String getFormattedDate(Context context) {

		String date = "";

		// Reset so that text which no longer parses does not reuse an earlier result.
		parsedDate = null;
		for (SimpleDateFormat produceDateFormat : dateFormats) {
			ParsePosition position = new ParsePosition(0);
			produceDateFormat.setLenient(false);
			Date parsed = produceDateFormat.parse(rawDate, position);
			// Requiring the position to reach the end rejects a pattern that matches only a
			// prefix, so text with trailing characters goes on to the next pattern.
			if (parsed != null && position.getIndex() == rawDate.length()) {
				parsedDate = parsed;
				break;
			}
			// try the next format
		}

		try {
			if (parsedDate != null) {
				String ago = formatRelative(context, parsedDate);
				date = DateFormat.getDateInstance(DateFormat.LONG).format(parsedDate) + " (" + ago + ")";
			} else {
				date = rawDate;
			}
		} catch (Exception e) {
			Timber.e(e, "ERROR @ Con/Pars event date %s", rawDate);
			date = rawDate;
		}

		return date;
	}

	public String getRawDate(Context context) {
		return rawDate;
	}

	public String getType(Context context) {
		return type;
	}

	public int getCount(Context context) {
		return count;
	}

	public void setRawDate(String rawDate) {
		this.rawDate = rawDate;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
