/*
 * Lists scheduled reminders in a RecyclerView and deletes them together with their alarms. Each
 * bind starts a ReminderLoader thread that reads the holder's current row from the shared items
 * list and posts the text back to the main looper through ReminderUpdater. A delete removes the
 * reminder from ReminderDatabase by key. Only when a row was deleted does it then remove the entry
 * from items, notify the view and cancel the alarm under the same key.
 */
package app.contact.website;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ReminderDatabase;
import timber.log.Timber;
import app.model.Reminder;
import app.scheduling.ReminderScheduler;

import com.wellero.contactskv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ReminderViewHolder> {

    /**
     * Package-private so ReminderLoader can read rows off the main thread.
     */
    List<Reminder> items;
    private Context context;

    public ScheduleAdapter(Context context, List<Reminder> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ScheduleAdapter.ReminderViewHolder blViewHolder, int position) {
        TextView numberText = blViewHolder.numberText;
        TextView nameText = blViewHolder.nameText;
        TextView noteText = blViewHolder.noteText;
        TextView timeText = blViewHolder.timeText;

        // The handler is tied to the main looper so the loader's results are applied on the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new ReminderLoader(this, blViewHolder, handler, nameText, numberText, noteText, timeText));
        thread.start();
    }

    /**
     * Treats time as milliseconds since the epoch and formats it in the default locale; for
     * example "0" in a UTC zone gives 00:00:00 01-01-1970.
     */
    final String formatTime(String time) {
        SimpleDateFormat simpledate = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault());
        return simpledate.format(new Date(Long.parseLong(time)));
    }

    @Override
    public ScheduleAdapter.ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(context).inflate(R.layout.reminderlist_item, parent, false);
        return new ScheduleAdapter.ReminderViewHolder(listItem);
    }

    private void cancelReminder(String alarmKey) {
        ReminderScheduler reminder = new ReminderScheduler();
        reminder.cancel(this.context, alarmKey);
    }

    public class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView numberText, nameText, noteText, timeText;
        ImageButton deleteButton;

        public ReminderViewHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.reminderlist_number_text);
            nameText = itemView.findViewById(R.id.reminderlist_number_name);
            noteText = itemView.findViewById(R.id.reminderlist_note_text);
            timeText = itemView.findViewById(R.id.reminderlist_time_text);

            deleteButton = itemView.findViewById(R.id.reminderlist_number_delete);
            deleteButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            ReminderDatabase reminderDb = new ReminderDatabase(context);

            // position of this row in the adapter
            int pos = getAdapterPosition();
            // The key is read before removal because it identifies both the database row and the
            // alarm to cancel.
            String alarmKey = items.get(pos).getKey();
            if (reminderDb.deleteReminder(alarmKey) > 0) {
                try {
                    items.remove(pos);
                    notifyItemRemoved(pos);

                    // The alarm is cancelled only after a successful database delete; if the list
                    // removal throws, the exception is logged and this call is skipped.
                    cancelReminder(alarmKey);

                }catch (Exception e) {
                    Timber.e(e, "ERROR ==>");
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {

            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
