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
    List<CallRecord> items;

    TimeFormatter formatter;

    int iconResId;

    /**
     * The context is also used to inflate rows and, in the updater, is cast to Activity, so it
     * must be an Activity.
     */
    public CallHistoryAdapter(Context context, List<CallRecord> items) {
        this.context = context;
        this.items = items;
        formatter = new TimeFormatter(context);
    }

    @Override
    public void onBindViewHolder(CallHistoryHolder holder, int position) {

        final TextView numberText = holder.H;
        final ImageView typeSymbol = holder.M;
        final ImageView timerSymbol = holder.N;
        final TextView dateText = holder.K;
        final TextView timeText = holder.J;
        final TextView durationText = holder.I;
        final TextView typeText = holder.L;

        // Results are posted back to the main looper because views may only be touched on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Each bind starts a new thread; the loader reads the holder's position again on that
        // thread, so a recycled holder may show the row it holds at run time, not the one passed
        // here.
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


    /**
     * Holder fields use single-letter names; the trailing comments say which view each one holds.
     */
    public class CallHistoryHolder extends RecyclerView.ViewHolder {

        TextView H;         // phone number
        TextView K;         // date
        TextView J;         // time
        TextView I;         // duration
        TextView L;         // type
        ImageView M;        // symbol box for call
        ImageView N;        // symbol box for duration

        public CallHistoryHolder(View itemView) {
            super(itemView);

            H = itemView.findViewById(R.id.history_number_text);
            K = itemView.findViewById(R.id.history_date_text);
            J = itemView.findViewById(R.id.history_time_text);
            I = itemView.findViewById(R.id.history_duration_text);
            L = itemView.findViewById(R.id.history_type_text);

            M = itemView.findViewById(R.id.history_type_symbol);
            N = itemView.findViewById(R.id.history_timer_symbol);
        }
    }


}
