/*
 * Shows the stored reminders in a RecyclerView that is rebuilt on every resume. onAttach keeps the
 * host context, onCreateView inflates the layout and creates the divider, and onResume calls
 * setupScheduleList, which reads all reminders through loadSchedules and installs a new adapter.
 * The context is cleared in onDetach, so the list can only be built while the fragment is
 * attached.
 */
package app.calls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Reminder;
import app.contact.website.ScheduleAdapter;
import app.contacts.ReminderDatabase;

import com.wellero.contactskv.R;

import java.util.List;

/**
 * Read-only screen listing stored reminders, reloaded from the database whenever onResume runs.
 */
public class ScheduleListFragment extends Fragment {

    private View rootView;
    private Context context;
    private DividerItemDecoration itemDecoration;

    /**
     * Opens a new ReminderDatabase with the context stored by onAttach, which is null again after
     * onDetach.
     */
    private List<Reminder> loadSchedules() {
        ReminderDatabase db = new ReminderDatabase(context);
        return db.getAllReminders();
    }

    private void setupScheduleList() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvScheduleList);

        // The same itemDecoration instance is removed here and added again below, so repeated
        // resumes keep one divider instead of adding another on each rebuild.
        if (recyclerView.getItemDecorationCount() > 0)
            recyclerView.removeItemDecoration(itemDecoration);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A new adapter over a fresh database read is built on each call, so the list picks up
        // changes made since the last resume.
        ScheduleAdapter adapter = new ScheduleAdapter(context, loadSchedules());

        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        // Created once per view, so setupScheduleList can find and remove this same instance on
        // later rebuilds.
        itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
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
        // The list is only rebuilt when getView() is not null.
        if (getView() != null) {
            setupScheduleList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the database, the layout manager and the divider, all of which are created
        // after attach.
        this.context = context;
    }
}
