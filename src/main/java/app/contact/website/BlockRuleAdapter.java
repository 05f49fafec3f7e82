/*
 * Shows blocked-number rules in a RecyclerView and deletes them on request. Each bind starts a
 * worker thread running BlockRuleLoader, which reads the row's text from the shared items list and
 * posts a BlockRuleUpdater to the main looper to write it into the number view. The delete button
 * removes the number from BlockedNumbersDatabase. Only when the database reports a removed row
 * does it drop the same index from items and notify the view.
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

import app.contacts.BlockedNumbersDatabase;
import timber.log.Timber;
import app.model.TextHolder;
import app.reminder.LabelFormatter;
import app.reminder.PhoneNumberFormatter;

import com.wellero.contactskv.R;

import java.util.List;

/**
 * Adapter over the block rules (TextHolder rows of BlockedNumbersDatabase). The list is shared with
 * the caller and shrinks in place when a row is deleted.
 */
public class BlockRuleAdapter extends RecyclerView.Adapter<BlockRuleAdapter.BlacklistViewHolder> {

    /**
     * Package-private so BlockRuleLoader can read rows from its worker thread; entries are removed
     * here by index on delete.
     */
    List<TextHolder> items;

    private Context context;
    private PhoneNumberFormatter numberFormatter;
    private LabelFormatter labelFormatter;

    public BlockRuleAdapter(Context context, List<TextHolder> items) {
        this.context = context;
        this.items = items;
        this.numberFormatter = new PhoneNumberFormatter(context);
        this.labelFormatter = new LabelFormatter(this.context);
    }
    @Override
    public void onBindViewHolder(BlockRuleAdapter.BlacklistViewHolder blViewHolder, int position) {
        // only the number is shown; the name view is left untouched
        TextView numberText = blViewHolder.numberText;
        // A handler on the main looper keeps the TextView write on the UI thread, while the list
        // read happens on the worker.
        Handler handler = new Handler(Looper.getMainLooper());
        // The loader gets the position passed to this bind, not the holder, so it reads whatever
        // row sits at that index when the thread runs.
        Thread thread = new Thread(new BlockRuleLoader(this, position, handler, numberText));
        thread.start();
    }


    @Override
    public BlockRuleAdapter.BlacklistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        View listItem = LayoutInflater.from(context).inflate(R.layout.blacklist_number_item, parent, false);
        return new BlockRuleAdapter.BlacklistViewHolder(listItem);
    }

    public class BlacklistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView numberText, nameText;
        ImageButton deleteButton;


        public BlacklistViewHolder(View itemView) {
            super(itemView);

            numberText = itemView.findViewById(R.id.blacklist_number_text);
            nameText = itemView.findViewById(R.id.blacklist_number_name);

            deleteButton = itemView.findViewById(R.id.blacklist_number_delete);
            deleteButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            BlockedNumbersDatabase bndb = new BlockedNumbersDatabase(context);

            // position of this row in the adapter
            int pos = getAdapterPosition();
            // A row already being removed has no position and nothing to delete.
            if (pos < 0) return;
            // removeNumber returns a count, and zero means nothing matched, so in that case the
            // list and the screen stay as they are.
            if (bndb.removeNumber(items.get(pos).getText()) > 0) {
                try {
                    // The element is removed before notifyItemRemoved so getItemCount already
                    // reports the smaller size when the view asks.
                    items.remove(pos);
                    notifyItemRemoved(pos);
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
