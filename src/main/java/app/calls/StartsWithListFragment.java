/*
 * Lists blocking rules held in a BlacklistStore and lets the user add rules of the form plus sign
 * and 4 to 20 digits. onAttach stores the context, onCreate builds the store from it, and
 * onCreateView inflates the layout, creates the divider and wires the floating button to
 * showAddRuleDialog. onResume rebuilds the list from the store. The dialog's OK handler validates
 * the input, rejects duplicates, adds the rule, and on success dismisses the dialog and calls
 * onResume to redraw the list.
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

import app.model.TextHolder;
import app.contact.website.BlockRuleAdapter;
import app.contacts.BlockedNumbersDatabase;
import app.contacts.Notifier;
import app.api.BlacklistStore;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wellero.contactskv.R;

import java.util.List;
import java.util.regex.Pattern;

public class StartsWithListFragment extends Fragment {

    private View rootView;
    private Context context;
    /**
     * Used only by loadRules; the dialog's click handler builds its own store for each click.
     */
    private BlacklistStore blacklistStore;
    private DividerItemDecoration itemDecoration;
    /**
     * headerText and ruleInput are reassigned each time a dialog opens, so the OK handler always
     * reads the input of the latest dialog.
     */
    private TextView headerText;
    private TextView ruleInput;
    private FloatingActionButton addRuleButton;

    private void showAddRuleDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_blacklist, null);
        Notifier notifier = new Notifier(context);
        headerText = dialogView.findViewById(R.id.dialog_add_blacklist_header);
        ruleInput = dialogView.findViewById(R.id.dialog_add_blacklist_item);
        // Requests the phone keypad, which offers digits and the plus sign the rule format needs.
        ruleInput.setInputType(InputType.TYPE_CLASS_PHONE);
        headerText.setText(context.getString(R.string.ruleslist_add_info));
        // The positive button gets a null listener here and its real listener after show(),
        // because getButton returns a button only once the dialog is shown, and a listener set
        // this way does not dismiss the dialog, so it stays open when the input is rejected.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(getString(R.string.blacklist_set_rule))
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rule = ruleInput.getText().toString();
                // A fresh store is built for each click, separate from the field created in onCreate.
                BlacklistStore blacklistStore = new BlockedNumbersDatabase(context);
                // Validation runs before any store lookup, so malformed text never reaches
                // hasNumber or addNumber.
                if (!isValidRule(rule)) {
                    notifier.show(getString(R.string.blacklist_rule_format_novalid),"L");
                    return;
                }
                // An existing rule only produces a notice; nothing is written to the store.
                if (!blacklistStore.hasNumber(rule)) {
                    if (blacklistStore.addNumber(rule)) {
                        dialog.dismiss();
                        // Calling onResume directly rebuilds the list so the new rule shows at once.
                        onResume();
                    } else {
                        // When addNumber fails, getResult picks the message: true shows the
                        // rule-limit notice, false the general failure notice.
                        if (blacklistStore.getResult()) {
                            notifier.show(context.getString(R.string.rulelist_limit), "S");
                        } else {
                            notifier.show(getString( R.string.block_nosuccess), "S");
                        }
                    }
                } else {
                    notifier.show(getString(R.string.blacklist_rule_already), "S");
                }
            }
        });
    }


    private List<TextHolder> loadRules() {
        return blacklistStore.getAllNumbers();
    }

    /**
     * For example "+12345" passes, "+123" fails with only three digits, and "12345" fails without
     * the leading plus.
     */
    private boolean isValidRule(String text) {
        if (text.isEmpty())
            return false;
        return Pattern.matches("^\\+\\d{4,20}$", text);
    }

    private void setupRulesList() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rvStartsWithList);

        // Removing the same itemDecoration before re-adding it keeps one divider across repeated
        // resumes.
        if (recyclerView.getItemDecorationCount() > 0)
            recyclerView.removeItemDecoration(itemDecoration);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        BlockRuleAdapter contactsAdapter = new BlockRuleAdapter(context, loadRules());

        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(contactsAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is already set here, because a fragment's onAttach runs before its onCreate.
        blacklistStore = new BlockedNumbersDatabase(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_starts_with_list, container, false);
        // Created once per view so setupRulesList can remove and re-add this same instance.
        itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        addRuleButton = rootView.findViewById(R.id.fabRulesList);
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddRuleDialog();
        }});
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
        // Skips the rebuild when getView() returns null.
        if (getView() != null) {
            // Rebuilds the list with a new adapter over a fresh read of all rules.
            setupRulesList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
