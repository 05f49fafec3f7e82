/*
 * Lists the accounts of one contact, whose id is read from shared preferences under TAG_ID, in a
 * vertical list with dividers. The contact source is built once in onCreateView and asked for the
 * accounts each time setupList runs.
 */
package app.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contact.website.ContactAccountAdapter;
import app.reminder.AndroidContactSource;
import app.source.ContactDataSource;

import com.wellero.contactskv.R;

@SuppressWarnings("unused")
public class ContactOtherFragment extends Fragment {
    private Context context;
    private View rootView;
    private androidx.recyclerview.widget.DividerItemDecoration dividerDecoration;
    private ContactDataSource contactsProvider;

    private void setupList() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvContactAccount);
        // The old divider is removed before the new one is added, so rebuilding on every resume
        // leaves only one divider.
        if (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The accounts are fetched again on each call, so changes show up on the next resume.
        ContactAccountAdapter contactAccountAdapter = new ContactAccountAdapter(context, contactsProvider.getAccounts(context));
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(contactAccountAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_other_fragment, container, false);
        dividerDecoration = new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayout.VERTICAL);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE); // Retrieve the saved ID
        // A missing TAG_ID gives null, and that null is handed to the contact source unchanged.
        String loadedId = sharedPreferences.getString("TAG_ID", null);
        contactsProvider = new AndroidContactSource(context, loadedId);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null when no view exists; otherwise the list is rebuilt from the provider on
        // every resume.
        if (getView() != null) setupList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
