/*
 * Lists blocked phone numbers from BlockedNumberDb in a RecyclerView and lets the user add one
 * through a dialog opened by the floating button. onCreateView inflates the layout and makes the
 * divider, and onResume rebuilds the list through refreshList. The dialog's OK handler formats and
 * validates the number, checks it against the block list, stores it and calls onResume so the new
 * entry appears. The host context is kept from onAttach until onDetach clears it, so every step
 * that uses it needs the fragment attached.
 */
package app.calls;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wellero.contactskv.R;

import app.blocking.BlockList;
import app.contact.website.BlacklistAdapter;
import app.contacts.BlockedNumberDb;
import app.model.BlockEntry;
import app.reminder.PhoneNumberFormatter;

import java.util.List;
import java.util.regex.Pattern;

public class BlackListFragment extends Fragment {

    private Context context;
    private View rootView;
    /**
     * Made once per view in onCreateView and reused by every refresh, so refreshList can remove
     * and re-add the same instance.
     */
    private DividerItemDecoration decoration;
    /**
     * Set again each time the add dialog opens; the OK handler reads phoneInput from this field.
     */
    private TextView headerText, phoneInput;
    private FloatingActionButton addButton;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_black_list, container, false);
        decoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.fabBlackList);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddBlacklistDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog's OK handler calls onResume() directly, and this guard skips the reload when the
        // fragment's host is gone.
        if (getView() != null) {
            refreshList();
        }
    }

    /**
     * Rebuilds the list from the database on each call, attaching a new layout manager and a new
     * BlacklistAdapter, so the list shows the entries read at that moment.
     */
    private void refreshList() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvBlackList);
        // Drop the divider added by an earlier refresh before adding it again
        if (recyclerView.getItemDecorationCount() > 0) recyclerView.removeItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        BlacklistAdapter adapter = new BlacklistAdapter(context, loadBlacklist());
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);
    }

    private List<BlockEntry> loadBlacklist() {
        BlockedNumberDb blacklistDb = new BlockedNumberDb(context);
        return blacklistDb.getBlockEntries();
    }
    
    /**
     * Accepts an optional leading plus followed by 3 to 20 digits and nothing else; for example
     * +4930123 passes, while 12 (too short) and 030-123 (dash) fail.
     */
    private boolean isValidNumber(String number){
        if(number.isEmpty()) return false;
        String phonePattern = "^\\+?[0-9]{3,20}$";
        return Pattern.matches(phonePattern, number);
    }

    private void showAddBlacklistDialog(){
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_blacklist, null);
        final app.contacts.Notifier notify = new app.contacts.Notifier(context);
        headerText = dialogView.findViewById(R.id.dialog_add_blacklist_header);
        phoneInput = dialogView.findViewById(R.id.dialog_add_blacklist_item);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        headerText.setText(context.getString(R.string.blacklist_add_info));

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(getString(R.string.blacklist_add));

        // The positive button was given a null listener and gets its real one after show(), so
        // tapping OK does not close the dialog by itself; a rejected number leaves it open and
        // only a successful add dismisses it.
        final AlertDialog alertDialog = builder.show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String numberToBlock = phoneInput.getText().toString();
                // The typed text is formatted before validation and the duplicate check, so both
                // work on the formatted form, while addNumber below receives both the raw and the
                // formatted text.
                String newNumberToBlock = new PhoneNumberFormatter(context).formatE164(numberToBlock);
                BlockList blockList = new BlockedNumberDb(context);

                if(!isValidNumber(newNumberToBlock)){
                    notify.show(getString(R.string.blacklist_format_novalid), "L");
                    return;
                }
                if (!blockList.isBlocked(newNumberToBlock)) {
                    // When addNumber fails, getResult() picks the message: true shows the limit
                    // message, false the general failure message.
                    if (blockList.addNumber(numberToBlock, newNumberToBlock)) {
                        alertDialog.dismiss();
                        onResume();
                    } else if (blockList.getResult()) {
                        notify.show(context.getString(R.string.blacklist_limit), "S");
                    } else {
                        notify.show(getString(R.string.block_nosuccess), "S");
                    }
                } else {
                    notify.show(getString(R.string.blacklist_already), "S");
                }
            }
        });
    }
}
