/*
 * Runs on a worker thread started for each bind and gathers one call record's display values away
 * from the UI thread. It reads the holder's adapter position once. It copies the record's phone,
 * date, formatted duration and getCompany value into its own fields, and formats the date and time
 * with the adapter's shared formatter. It then posts a HistoryUiUpdater that reads those fields
 * back on the main thread.
 */
package app.contact.website;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

//*****************************************************************************
//* Load call history
//*****************************************************************************
class HistoryLoader implements Runnable {

    /**
     * Fields number, duration, typeCode and date are written on the worker thread and read later by the
     * updater posted through the handler.
     */
    final CallHistoryAdapter adapter;
    final CallHistoryAdapter.CallHistoryHolder holder;
    final Handler handler;

    String number;
    String duration;
    String typeCode;
    Date date;
    /**
     * Remembered so the updater can tell whether the holder was rebound to another row in the
     * meantime.
     */
    int position;
    final TextView durationText;
    final TextView typeText;
    final TextView dateText;
    final TextView timeText;
    final TextView numberText;
    final ImageView typeSymbol;
    final ImageView timerSymbol;

    HistoryLoader(CallHistoryAdapter adapter, CallHistoryAdapter.CallHistoryHolder holder, Handler handler, TextView number, TextView duration, TextView type,

                  TextView date, TextView time, ImageView typeSymbol, ImageView timerSymbol) {
        this.adapter = adapter;
        this.holder = holder;
        this.handler = handler;
        this.numberText = number;
        this.durationText = duration;
        this.typeText = type;

        this.dateText = date;
        this.timeText = time;

        this.typeSymbol = typeSymbol;
        this.timerSymbol = timerSymbol;

    }

    @Override
    public void run() {

        // The row's position is read once; a row no longer in the list loads nothing.
        position = holder.getAdapterPosition();
        // A position of -1, or one past the end of a shrunken list, leaves the row as it was.
        if (position < 0 || position >= adapter.items.size()) return;
        number = adapter.items.get(position).getPhone();
        date = adapter.items.get(position).getDate();
        duration = adapter.items.get(position).formatDuration();
        // The updater treats this getCompany value as the call type code.
        typeCode = adapter.items.get(position).getCompany();


        String dateResult = adapter.formatter.formatDate(date);
        String timeResult = adapter.formatter.formatTime(date);
        // For a call dated today, relative text replaces the plain date, and the time text is kept
        // either way.
        if (adapter.formatter.isToday(date)) { dateResult = adapter.formatter.formatTimeAgo(date); }


        handler.post( new HistoryUiUpdater( this, dateResult, timeResult));

    }
}
