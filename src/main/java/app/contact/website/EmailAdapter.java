/*
 * Shows a contact's email entries in a RecyclerView, each row giving the address and its label,
 * and lets the user act on a row. A tap hands the address to a mail app through a mailto intent. A
 * long press opens a menu that either copies the address or opens an edit dialog. The dialog
 * writes the new address, type code and custom label into the contacts provider row that still
 * holds the old address and type, and after a single-row update it mirrors the change into the
 * EmailInfo list and rebinds that row. The dialog's widgets and the chosen type code live in
 * adapter fields: each new dialog reassigns them, the spinner listener sets the type and the OK
 * handler reads them.
 */
package app.contact.website;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import timber.log.Timber;
import app.model.EmailInfo;
import app.reminder.AndroidContactSource;

/**
 * The list passed to the constructor is kept by reference, so edits made here through its setters
 * are visible to any other holder of the same list.
 */
public class EmailAdapter extends RecyclerView.Adapter<EmailAdapter.EmailHolder> {

    private Context context;
    /**
     * Backing rows, read by position for binding and for edits, and changed in place after a
     * successful provider update.
     */
    private List<EmailInfo> items;
    private ClipboardCopier clipboard;
    /**
     * Widgets of the most recently built edit dialog; showEditDialog reassigns them each time, and
     * its spinner listener and OK handler read them.
     */
    private Spinner typeSpinner;
    private EditText inputField;
    /**
     * Point at the views of whichever row was bound last, since every bind overwrites them.
     */
    private TextView emailView;
    private EditText inputField3;
    private TextView typeView;
    private Notifier toaster;
    /**
     * Adapter position of the row whose edit item was chosen last.
     */
    private int selectedPosition;
    /**
     * Type code picked in the spinner, 1, 2, 0, 3 or 4 for positions 0 to 4; the OK handler stores
     * it as the new type and treats 0 as needing a custom label.
     */
    private int emailType;

    @Override
    public EmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches item views itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contact_email_item, parent, false);
        return new EmailHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(EmailHolder holder, int position) {
        // Both texts are reloaded from the list on every bind, so notifyItemChanged after an edit
        // is enough to show the new values.
        emailView = holder.emailText;
        typeView = holder.typeText;
        emailView.setText(items.get(position).getEmail());
        typeView.setText(items.get(position).getLabel());
    }

    /**
     * Holds one row's two text views and reacts to tap and long press on the whole row; the tap,
     * copy and edit paths read the address and label from these views.
     */
    public class EmailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView emailText, typeText;

        public EmailHolder(View itemView) {
            super(itemView);
            emailText = itemView.findViewById(R.id.contact_email_item);
            typeText = itemView.findViewById(R.id.contact_email_type);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The address is read back from the row's text, so it is whatever the last bind put
            // there.
            String emailAddress = emailText.getText().toString();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + emailAddress));
            // With no app that handles mailto the tap does nothing, instead of startActivity
            // throwing ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.inflate(R.menu.popup_email);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_email_copy) {
                        // The localized email string is the clip label and the row's address the
                        // copied text; the notifier then shows the clipboard helper's message.
                        clipboard.copyToClipboard(context.getResources().getString(R.string.email), emailText.getText().toString());
                        toaster.show(clipboard.message, "S");
                        return true;
                    } else if (id == R.id.menu_email_edit) {
                        // getAdapterPosition gives the row's current position; it is stored in the
                        // field and passed to the dialog.
                        selectedPosition = getAdapterPosition();

                        String emailAdress = emailText.getText().toString();
                        String targetType = typeText.getText().toString();
                        // The stored type code goes through text back to an int: codes 0 to 4 keep
                        // their value, and any other code falls from default into case 0, so a
                        // code of 7 opens the dialog on Custom.
                        String tmpDefaultIndex = String.valueOf(items.get(selectedPosition).getTypeCode());
                        int defaultIndex;
                        switch (tmpDefaultIndex) {
                            default:
                            case "0":
                                defaultIndex = 0;
                                break;
                            case "1":
                                defaultIndex = 1;
                                break;
                            case "2":
                                defaultIndex = 2;
                                break;
                            case "3":
                                defaultIndex = 3;
                                break;
                            case "4":
                                defaultIndex = 4;
                                break;
                        }
                        // The row's shown label is passed as the selected type, which the dialog
                        // uses both to prefill the custom label and to match the old label when
                        // the old code is 0.
                        showEditDialog(getAdapter().context, emailAdress, targetType, defaultIndex, context.getString(R.string.edit_email), "edit", selectedPosition);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            popupMenu.show();
            return true;
        }

        /**
         * targetType is the old type code, used to preselect the spinner and to find the provider
         * row; the parameters context and selectedPosition shadow the adapter fields of those
         * names, so the OK handler uses these values.
         */
        private void showEditDialog(Context context, String emailAddress, String selectedType, int targetType, String title, String mode, int selectedPosition) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Inflated with no parent because the AlertDialog hosts the layout.
            View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_easy_edit, null);

            inputField = dialogLayout.findViewById(R.id.dialog_easy_edit_first);
            typeSpinner = dialogLayout.findViewById(R.id.dialog_easy_edit_second);
            inputField3 = dialogLayout.findViewById(R.id.dialog_easy_edit_third);
            inputField.setText(emailAddress);
            inputField.setHint(R.string.email);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            inputField3.setHint(R.string.type_custom_label);
            // The order of these labels fixes the spinner positions that the listener below turns
            // into type codes.
            List<String> data = new ArrayList<>();
            data.add(context.getString(R.string.home));
            data.add(context.getString(R.string.work));
            data.add(context.getString(R.string.custom));
            data.add(context.getString(R.string.other));
            data.add(context.getString(R.string.mobile));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(EmailAdapter.this.context, android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);
            // The stored type is preselected: the codes of the list's entries, in its order.
            typeSpinner.setSelection(Math.max(0, Arrays.asList(1, 2, 0, 3, 4).indexOf(targetType)));
            // An entry with code 0 shows its current label in the custom label field.
            if (targetType == 0) inputField3.setText(selectedType);

            // Maps the spinner position to the contact email type code
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedLabel = parent.getItemAtPosition(position).toString();
                    // The custom label field is hidden for every choice except Custom at position
                    // 2, whose case below makes it visible again.
                    if (position != 2) inputField3.setVisibility(View.GONE);

                    switch (position) {
                        case 0:
                            // Besides user choices, the listener fires for the preselected entry
                            // once the spinner is laid out, which gives emailType its value when
                            // the type is left unchanged; for example Work at position 1 stores 2.
                            emailType = 1;
                            break;
                        case 1:
                            emailType = 2;
                            break;
                        case 2:
                            emailType = 0;
                            inputField3.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            emailType = 3;
                            break;
                        case 4:
                            emailType = 4;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The negative button only closes the dialog.
            builder.setView(dialogLayout)
                    .setTitle(title)
                    .setNegativeButton(context.getText(R.string.decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(context.getText(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The new address, the spinner's label and the custom label are read
                            // when OK is pressed, not when the dialog opens.
                            String userText = inputField.getText().toString();
                            String label = typeSpinner.getSelectedItem().toString();
                            String customLabel = inputField3.getText().toString();
                            // AndroidContactSource resolves the raw contact of the row's contact,
                            // and the update is limited to that raw contact.
                            AndroidContactSource dataProvider = new AndroidContactSource(context, items.get(selectedPosition).getContactId());
                            long targetId = Long.parseLong(dataProvider.getRawContactId());
                            boolean isCustomUsed;
                            if (emailType == 0) {
                                isCustomUsed = true;
                            } else {
                                isCustomUsed = false;
                            }
                            try {
                                String selection;
                                String[] selectionArgs;
                                // Arguments are added in the order of the placeholders they fill:
                                // raw contact id, email MIME type and old address, then the old
                                // label for a custom entry, then the old type code.
                                List<String> tmpArgs = new ArrayList<>();
                                tmpArgs.add(String.valueOf(targetId));
                                tmpArgs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                                tmpArgs.add(emailAddress);
                                // For an old code of 0 the clause also requires DATA3, the label
                                // column, to equal the old label, so custom entries that share an
                                // address but differ in label are told apart.
                                if (targetType == 0) {
                                    selection = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Email.DATA1 + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Email.DATA3 + " = ? AND ";
                                    tmpArgs.add(selectedType);
                                } else {
                                    selection = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Email.DATA1 + " = ? AND ";
                                }
                                // Both branches end in AND, so the type test closes the clause; a
                                // work entry yields raw_contact_id = ? AND mimetype = ? AND data1
                                // = ? AND data2 = ? with arguments id, MIME type, old address and
                                // 2.
                                selection = selection + ContactsContract.CommonDataKinds.Email.DATA2 + " = ?";
                                tmpArgs.add(String.valueOf(targetType));
                                selectionArgs = tmpArgs.toArray(new String[0]);
                                ContentValues values = new ContentValues();
                                // DATA1 holds the address and DATA2 the type code.
                                values.put(ContactsContract.CommonDataKinds.Email.DATA1, userText);
                                values.put(ContactsContract.CommonDataKinds.Email.DATA2, emailType);
                                // A custom type needs a label of at least two characters; shorter
                                // input shows a notice and returns before any update, so neither
                                // the provider nor the list changes.
                                if (isCustomUsed) {
                                    if (customLabel.isEmpty() || (customLabel.length() < 2)) {
                                        toaster.show(context.getString(R.string.custom_label_short), "S");
                                        return;
                                    }
                                    // For non-custom types DATA3 is not put into the values, so
                                    // the row keeps its old label column.
                                    values.put(ContactsContract.CommonDataKinds.Email.DATA3, customLabel);
                                }
                                switch (mode) {
                                    case "new":
                                        break;

                                    case "edit":
                                        int result = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, selection, selectionArgs);
                                        // Only exactly one changed row counts as success; the
                                        // entry then takes the new address, the type code and
                                        // either the custom label or the spinner label, and the
                                        // row is rebound.
                                        if (result == 1) {
                                            items.get(selectedPosition).setEmail(userText);
                                            items.get(selectedPosition).setType(emailType);
                                            if (isCustomUsed) {
                                                items.get(selectedPosition).setLabel(customLabel);
                                            } else {
                                                items.get(selectedPosition).setLabel(label);
                                            }
                                            EmailAdapter.this.notifyItemChanged(selectedPosition);

                                        } else {
                                            // Zero or several changed rows leave the list as it
                                            // was and only log a warning.
                                            Timber.w("EMAIL FIELD COULDN'T BE UPDATED");
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                // An exception from building the selection or from the update is
                                // printed and reported through the notifier, and the list stays as
                                // it was.
                                e.printStackTrace();
                                toaster.show("Error updating email", "L");
                            }
                        }
                    });
            builder.create();
            builder.show();
        }

        /**
         * Lets the holder reach the enclosing adapter's fields, such as its context.
         */
        final EmailAdapter getAdapter() {
            return EmailAdapter.this;
        }
    }

    /**
     * The clipboard helper and notifier are built once from the given context and shared by every
     * row.
     */
    public EmailAdapter(Context context, List<EmailInfo> items) {
        this.items = items;
        this.context = context;
        clipboard = new ClipboardCopier(this.context);
        toaster = new Notifier(this.context);
    }
}
