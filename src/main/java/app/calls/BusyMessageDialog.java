/*
 * Shows a bottom sheet whose list offers five busy-status messages, taken from string resources
 * and wrapped in NameHolder items for RejectAdapter. onCreateView inflates the sheet's layout, and
 * onViewCreated treats that root view itself as the RecyclerView, attaching a linear layout
 * manager and the adapter.
 */
package app.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wellero.contactskv.R;

import app.contact.website.RejectAdapter;
import timber.log.Timber;
import app.model.NameHolder;

import java.util.ArrayList;
import java.util.List;

public class BusyMessageDialog extends BottomSheetDialogFragment {

    /**
     * Items are added in the order of the resource ids inMeeting, inDrive, inLater, inBusy and
     * inLowBattery, and the list keeps that order.
     */
    private List<NameHolder> buildStatusList() {
        List<NameHolder> statusList = new ArrayList<>();
        // getString throws when the fragment is detached, and the catch then returns whatever items were
        // added before it.
        try {

            statusList.add(new NameHolder(getString(R.string.inMeeting)));
            statusList.add(new NameHolder(getString(R.string.inDrive)));
            statusList.add(new NameHolder(getString(R.string.inLater)));
            statusList.add(new NameHolder(getString(R.string.inBusy)));
            statusList.add(new NameHolder(getString(R.string.inLowBattery)));

        } catch (Exception e) {
            // The error is logged with Timber rather than rethrown, so the sheet still opens,
            // possibly with fewer items.
            Timber.e(e, "error");
        }
        return statusList;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list_dialog_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The cast requires the inflated layout's root to be a RecyclerView.
        final RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Built here because the list needs getContext() to be non-null, which holds once the view exists.
        final RejectAdapter adapter = new RejectAdapter(getContext(), buildStatusList());
        recyclerView.setAdapter(adapter);
    }
}
