/*
 * Lists NameHolder texts, one per row, and sends a rejection SMS with a row's text when that row
 * is tapped. The adapter itself never changes the list.
 */
package app.contact.website;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.NameHolder;
import app.reminder.CallTracker;

import com.wellero.contactskv.R;

import java.util.List;

import timber.log.Timber;

public class RejectAdapter extends RecyclerView.Adapter<RejectAdapter.RejectHolder> {
    private Context context;
    private List<NameHolder> numbers;

    public RejectAdapter(Context context, List<NameHolder> numbers2) {
        this.context = context;
        this.numbers = numbers2;
    }

    @Override
    public void onBindViewHolder(RejectHolder holder, int position) {
        holder.numberText.setText(this.numbers.get(position).getText());
    }

    @Override
    public RejectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RejectHolder(LayoutInflater.from(this.context).inflate(R.layout.reject_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.numbers.size();
    }

    public class RejectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberText;

        public RejectHolder(View itemView) {
            super(itemView);
            this.numberText = (TextView) itemView.findViewById(R.id.rejectItem);
            itemView.setOnClickListener(this);
        }

        /**
         * A tap on a row without a position makes get(-1) throw. That and any failure in
         * rejectWithSms are caught and logged, so the tap then has no effect.
         */
        @Override
        public void onClick(View v) {
            try {
                NameHolder nameHolder = RejectAdapter.this.numbers.get(getAdapterPosition());
                new CallTracker().rejectWithSms(nameHolder.getText());
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> When rejecting a call via sms");
            }
        }
    }
}
