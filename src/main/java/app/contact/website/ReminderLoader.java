package app.contact.website;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

class ReminderLoader implements Runnable {
    final ScheduleAdapter adapter;
    final Handler handler;
    final ScheduleAdapter.ReminderViewHolder holder;
    final TextView nameView, numberView, noteView, timeView;
    String number, name, note, time;

    ReminderLoader(ScheduleAdapter adapter,
                   ScheduleAdapter.ReminderViewHolder holder,
                   Handler handler,
                   TextView nameView,
                   TextView numberView,
                   TextView noteView,
                   TextView timeView) {
        this.adapter = adapter;
        this.holder = holder;
        this.handler = handler;
        this.nameView = nameView;
        this.numberView = numberView;
        this.noteView = noteView;
        this.timeView = timeView;
    }

    @Override
    public void run() {
        // Gives this worker thread a Looper, but loop() is never called. Each bind uses a fresh
        // thread, so prepare runs only once per thread.
        Looper.prepare();

        // The position comes from the holder when this thread runs, not at bind time, and it is
        // fetched again for each field.
        number = this.adapter.items.get(this.holder.getAdapterPosition()).getNumber();
        name = this.adapter.items.get(this.holder.getAdapterPosition()).getName();
        note = this.adapter.items.get(this.holder.getAdapterPosition()).getNote();
        time = this.adapter.formatTime(this.adapter.items.get(this.holder.getAdapterPosition()).getTime());

        handler.post(new ReminderUpdater(this));
    }
}
