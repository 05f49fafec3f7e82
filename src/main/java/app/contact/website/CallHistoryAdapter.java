/*
 * Backs a RecyclerView of CallRecord items, with one row per call. CallHistoryHolder inflates each
 * row and looks up its views once. Binding sets no view directly: it starts a HistoryLoader
 * thread, which reads the record and formats its date off the main thread. That loader then posts
 * a HistoryUiUpdater through a main-looper Handler to fill the row. Those two helpers read or
 * write the items list, the formatter and iconResId through this adapter.
 */
package app.contact.website;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.R;

import app.contacts.TimeFormatter;
import app.model.CallRecord;

import java.util.List;

//*****************************************************************************
//* Adapter for call history list
//*****************************************************************************
public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryHolder> {

    Context context;
    /**
     * Read by index from each loader thread, using the holder's adapter position at the moment
     * that thread runs.
     */
    List<CallRecord> items;

    /**
     * Built once per adapter and shared by every loader thread for date and time formatting.
     */
    TimeFormatter formatter;

    /**
     * Written by HistoryUiUpdater each time it picks a call-type icon, so it holds the one chosen
     * most recently for any row.
     */
    int iconResId;

    public CallHistoryAdapter(Context context, List<CallRecord> items) {
        this.context = context;
        this.items = items;
        formatter = new TimeFormatter(context);
    }

    @Override
    public void onBindViewHolder(CallHistoryHolder holder, int position) {

        final TextView numberText = holder.numberText;
        final ImageView typeSymbol = holder.typeSymbol;
        final ImageView timerSymbol = holder.timerSymbol;
        final TextView dateText = holder.dateText;
        final TextView timeText = holder.timeText;
        final TextView durationText = holder.durationText;
        final TextView typeText = holder.typeText;

        // Bound to the main looper so the posted updater touches the views on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Each bind starts its own thread, and nothing is cleared first, so a recycled row keeps
        // what it showed before until its update is posted.
        new Thread(new HistoryLoader( this, holder, handler, numberText,
                durationText, typeText, dateText, timeText, typeSymbol, timerSymbol)).start();


    }

    @Override
    public CallHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(context).inflate(R.layout.contacts_history_item, parent, false);
        return new CallHistoryHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class CallHistoryHolder extends RecyclerView.ViewHolder {

        TextView numberText;        // phone number
        TextView dateText;
        TextView timeText;
        TextView durationText;
        TextView typeText;
        ImageView typeSymbol;       // symbol box for call
        ImageView timerSymbol;      // symbol box for duration

        public CallHistoryHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.history_number_text);
            dateText = itemView.findViewById(R.id.history_date_text);
            timeText = itemView.findViewById(R.id.history_time_text);
            durationText = itemView.findViewById(R.id.history_duration_text);
            typeText = itemView.findViewById(R.id.history_type_text);

            typeSymbol = itemView.findViewById(R.id.history_type_symbol);
            timerSymbol = itemView.findViewById(R.id.history_timer_symbol);
        }
    }


}
