/*
 * Lists blocked phone numbers and lets each be deleted. Each bind starts a new thread running a
 * NumberLookupTask, which formats the row's number, looks up a contact name and posts both back
 * through a main-looper Handler for display. The delete button removes the number from
 * BlockedNumberDb and, only if a row was deleted there, from the shared list and the view.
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

import app.contacts.BlockedNumberDb;
import app.model.BlockEntry;
import app.reminder.LabelFormatter;
import app.reminder.PhoneNumberFormatter;

import com.wellero.contactskv.R;

import java.util.List;

import timber.log.Timber;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.BlacklistHolder> {

    /**
     * Read directly by NumberLookupTask on its background thread, hence the package access.
     */
    Context context;
    List<BlockEntry> numbers;
     PhoneNumberFormatter numberFormatter;
     LabelFormatter nameResolver;

    public BlacklistAdapter(Context context, List<BlockEntry> numbers) {

        this.context = context;
        this.numbers = numbers;
        numberFormatter = new PhoneNumberFormatter(this.context);
        nameResolver = new LabelFormatter(this.context);
    }

    /**
     * Sets no text itself; the views are filled later on the main thread once the lookup thread
     * posts its result. Until then, a freshly bound row shows whatever the layout or the previous
     * binding left.
     */
    @Override
    public void onBindViewHolder(BlacklistHolder holder, int position) {

        TextView numberText = holder.numberText;
        TextView nameText = holder.nameText;
        // Bound to the main looper so the posted update runs on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread t1 = new Thread(new NumberLookupTask(this, holder, mainHandler, numberText, nameText));
        t1.start();

    }

    @Override
    public BlacklistHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View blacklist_number_item_view = LayoutInflater.from(context).inflate(R.layout.blacklist_number_item, parent, false);
        BlacklistHolder rvd = new BlacklistHolder(blacklist_number_item_view);

        return rvd;
    }

    @Override
    public int getItemCount() {
        return numbers.size();
    }

    public class BlacklistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

       TextView numberText;
       TextView nameText;
       ImageButton deleteButton;

        public BlacklistHolder(View itemView) {
            super(itemView);

            numberText = (TextView) itemView.findViewById(R.id.blacklist_number_text);
            nameText = (TextView) itemView.findViewById(R.id.blacklist_number_name);
            deleteButton = (ImageButton) itemView.findViewById(R.id.blacklist_number_delete);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            BlockedNumberDb blockedNumbers = new BlockedNumberDb(context);
            int position = getAdapterPosition();
            // A row already being removed has no position and nothing to delete.
            if (position < 0) return;
            BlockEntry toBeDeleted = numbers.get(position);
            String blockNo = toBeDeleted.getNumber();

            // The list entry and row are removed only when the database reports at least one
            // deleted row; otherwise nothing changes.
            if (blockedNumbers.deleteNumber(blockNo) > 0) {

                try {

                    numbers.remove(position);
                    BlacklistAdapter.this.notifyItemRemoved(position);
                } catch (Exception e) {

                    Timber.e(e, "ERROR ==>");
                }
            }


        }

        @Override
        public boolean onLongClick(View v) {

            return false;
        }
    }
}
