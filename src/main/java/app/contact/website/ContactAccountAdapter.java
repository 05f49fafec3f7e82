/*
 * Shows a contact's accounts, one row per AccountInfo, with the account type and name in two
 * TextViews.
 */
package app.contact.website;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AccountInfo;

import com.wellero.contactskv.R;

import java.util.List;

public class ContactAccountAdapter extends RecyclerView.Adapter<ContactAccountAdapter.AccountHolder> {

    private List<AccountInfo> accounts;

    private Context context;
    private LayoutInflater inflater;
    private TextView nameView;
    private TextView typeView;

    public ContactAccountAdapter(Context context, List<AccountInfo> accounts) {
        this.accounts = accounts;
        this.context = context;
    }

    /**
     * Copies the type and name straight from the entry at this position; the nameView and typeView
     * fields only keep the views of the row bound last.
     */
    @Override
    public void onBindViewHolder(ContactAccountAdapter.AccountHolder holder, int position) {
        typeView = holder.typeText;
        nameView = holder.nameText;
        typeView.setText(accounts.get(position).getType());
        nameView.setText(accounts.get(position).getName());


    }


    @Override
    public ContactAccountAdapter.AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {

         // A new inflater is fetched for each holder and kept in a field, replacing the previous
         // one.
         inflater =LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contact_account_item, parent, false);
        AccountHolder rvd = new AccountHolder(view);
        return rvd;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public class AccountHolder extends RecyclerView.ViewHolder {

        TextView typeText;
        TextView nameText;

        public AccountHolder(View itemView) {
            super(itemView);
            typeText = (TextView) itemView.findViewById(R.id.contact_account_type);
            nameText = (TextView) itemView.findViewById(R.id.contact_account_name);
        }
    }
}
