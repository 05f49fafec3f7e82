/*
 * Worker-thread half of a reminder bind. It reads the name, number, note and formatted time of the
 * holder's current row, then posts a ReminderUpdater to the main looper, which writes them only if
 * the holder still has that position.
 */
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
    /**
     * Stored so ReminderUpdater can compare it with the holder's position at update time.
     */
    int position;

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
        Looper.prepare();

        // The row's position is read once; a row no longer in the list loads nothing.
        position = this.holder.getAdapterPosition();
        if (position < 0 || position >= this.adapter.items.size()) return;
        number = this.adapter.items.get(position).getNumber();
        name = this.adapter.items.get(position).getName();
        note = this.adapter.items.get(position).getNote();
        // formatTime parses the stored time as epoch milliseconds, so a non-numeric value throws
        // NumberFormatException on this worker thread.
        time = this.adapter.formatTime(this.adapter.items.get(position).getTime());

        handler.post(new ReminderUpdater(this));
    }
}
