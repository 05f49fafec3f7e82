/*
 * Shows the call history of one contact, whose id is read from shared preferences under TAG_ID.
 * onCreateView loads the contact's name and phone numbers once through AndroidContactSource. Every
 * onResume then rebuilds the list by turning those numbers into call records with
 * CallLogRepository.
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

import app.contact.website.CallHistoryAdapter;
import app.model.CallRecord;
import app.model.ContactDetails;
import app.reminder.AndroidContactSource;
import app.reminder.CallLogRepository;
import app.source.ContactDataSource;

import com.wellero.contactskv.R;

import java.util.List;

@SuppressWarnings("unused")
public class ContactHistoryFragment extends Fragment {
    private Context context;
    private androidx.recyclerview.widget.DividerItemDecoration dividerDecoration;
    private ContactDataSource dataProvider;
    private List<ContactDetails> phoneNumbers;

    private String displayName;
    String tagId;
    private View rootView;

    private List<CallRecord> toDisplayItems(List<ContactDetails> numbers) {
        // A new repository is made for each call, but the numbers are the ones held since
        // onCreateView, so numbers changed later show only after the view is recreated.
        return new CallLogRepository(context).toCallRecords(context, numbers);
    }

    private void setupList() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvContactHistory);
        // The divider is removed before it is added again, so repeated resumes keep one divider
        // instead of stacking one per resume.
        if (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecoration(dividerDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        CallHistoryAdapter callHistoryAdapter = new CallHistoryAdapter(context, toDisplayItems(phoneNumbers));
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setAdapter(callHistoryAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts_history, container, false);
        dividerDecoration = new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayout.VERTICAL);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE); // Retrieve the saved ID
        // A missing TAG_ID gives null, and that null is passed on to the contact source as it is.
        tagId = sharedPreferences.getString("TAG_ID", null);
        dataProvider = new AndroidContactSource(context, tagId);
        displayName = dataProvider.getDisplayName();
        phoneNumbers = dataProvider.getPhoneNumbers();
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
        // The call records are queried again on every resume while a view exists.
        if (getView() != null) setupList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
