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
     * Fields name, label, typeCode and date are written on the worker thread and read later by the
     * updater posted through the handler.
     */
    final CallHistoryAdapter adapter;
    final CallHistoryAdapter.CallHistoryHolder holder;
    final Handler handler;

    String name;
    String label;
    String typeCode;
    Date date;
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

        // The position is read from the holder four times; if it changes between reads, the fields
        // can mix values from different rows.
        name = adapter.items.get(holder.getAdapterPosition()).getPhone();
        date = adapter.items.get(holder.getAdapterPosition()).getDate();
        label = adapter.items.get(holder.getAdapterPosition()).formatDuration();
        typeCode = adapter.items.get(holder.getAdapterPosition()).getCompany();


        String dateResult = adapter.formatter.formatDate(date);
        String timeResult = adapter.formatter.formatTime(date);
        // For items dated today, the relative "time ago" text replaces the date string; the time
        // string stays.
        if (adapter.formatter.isToday(date)) { dateResult = adapter.formatter.formatTimeAgo(date); }


        // View updates are not made here; they are posted to the handler, which runs them on the
        // main thread.
        handler.post( new HistoryUiUpdater( this, dateResult, timeResult));

    }
}
