/*
 * Shows a contact's phone entries in a RecyclerView list and lets the user call, text, copy or
 * edit each one. Binding reads each ContactDetails entry: its name field is shown and dialed as
 * the number, and its number field is shown as the type label, with location text added when the
 * extra field is set. Tapping a row opens a call or SMS menu, and a long press opens copy and
 * edit. The edit dialog updates the matching phone row through the contacts content provider. When
 * exactly one row changes, it writes the new values back into the shared entry list and refreshes
 * that row.
 */
package app.contact.website;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.AppSettings;
import app.contacts.CallLauncher;
import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import timber.log.Timber;
import app.model.ContactDetails;
import app.reminder.AndroidContactSource;
import app.reminder.PhoneNumberFormatter;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the entry list it was given, not a copy, so edits made through the dialog also change the
 * caller's list.
 */
public class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.PhoneViewHolder> {

    /**
     * Row index of the entry being edited, set from the holder's adapter position when the edit
     * menu item is chosen.
     */
    private int position;
    private List<ContactDetails> entries;
    private Context context;
    private TextView phoneView;
    private TextView typeView;
    private Spinner typeSpinner;
    /**
     * The dialog widgets are kept in fields so the spinner listener and the OK handler, which run
     * later, can read them. Each opening of the edit dialog replaces them.
     */
    private EditText phoneNumberField;
    private EditText customLabelField;
    /**
     * Phone type code chosen in the edit dialog. Only the spinner listener writes it, and the OK
     * handler reads it as the new type.
     */
    private int typeCode;
    private PhoneNumberFormatter formatter;
    private CallLauncher actions;
    private ClipboardCopier clipboard;
    private Notifier toaster;
    private AppSettings prefs;

    /**
     * The helpers for calling, clipboard, messages, settings and number formatting are all built
     * once from the same context.
     */
    public PhoneAdapter(Context context, List<ContactDetails> entries) {
        this.entries = entries;
        this.context = context;
        this.actions =  new CallLauncher(context);
        this.clipboard = new ClipboardCopier(context);
        this.toaster = new Notifier(context);
        this.prefs = new AppSettings(context);
        this.formatter = new PhoneNumberFormatter(context);

    }
    /**
     * Calls at once unless the call-confirm setting is on. In that case the call waits for the OK
     * button, and the decline button only cancels the dialog.
     */
    private void confirmAndCall(String phoneNumber) {
        if (prefs.isContactCallConfirm(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.call_confirm)).setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            actions.callNumber(context,phoneNumber,null,null,false);                        }
                    })
                    .setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog confirm = builder.create();
            confirm.show();
        } else {
            actions.callNumber(context,phoneNumber,null,null, false); }

    }
    @Override
    public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact_phone_item, parent, false);
        return new PhoneViewHolder(view);
    }

    /**
     * Fills a row from the entry at the holder's current adapter position. The top line gets the
     * entry's name field. The second line gets its number field, followed in parentheses by the
     * formatted location when the extra field is not null; for example, number field Work and
     * location text X give Work (X).
     */
    @Override
    public void onBindViewHolder(PhoneViewHolder holder, int position) {
        phoneView = holder.phoneText;
        typeView = holder.typeText;

        phoneView.setText(entries.get(holder.getAdapterPosition()).getName());
        if (entries.get(holder.getAdapterPosition()).getExtra()!=null){
            String location = formatter.formatWithLocation(entries.get(holder.getAdapterPosition()).getExtra());
            typeView.setText(String.format("%s (%s)", entries.get(holder.getAdapterPosition()).getNumber(), location));
        }else{
            typeView.setText(entries.get(holder.getAdapterPosition()).getNumber());
        }


        // Both buttons look up the position again when clicked, so they act on the entry the row
        // shows at that moment even if rows moved after binding. Call goes through the confirm
        // setting, while SMS is sent straight away.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAndCall(entries.get(holder.getAdapterPosition()).getName());
            }
        });

        holder.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.sendSms(context, entries.get(holder.getAdapterPosition()).getName());
            }
        });

    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /**
     * A tap shows call and SMS actions for the displayed number, and a long press shows copy and
     * edit actions.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        TextView phoneText;
        TextView typeText;
        ImageButton callButton;
        ImageButton smsButton;

        public PhoneViewHolder(View itemView) {
            super(itemView);

            phoneText = itemView.findViewById(R.id.contact_phone_item);
            typeText = itemView.findViewById(R.id.contact_phone_type);
            callButton = itemView.findViewById(R.id.contact_call_);
            smsButton = itemView.findViewById(R.id.contact_sms_);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Reads the number from the row's text rather than from the entry list, so the menu acts
         * on exactly what the row displays.
         */
        @Override
        public void onClick(View v) {
            String phoneNumber = phoneText.getText().toString();
            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.popup_phone_actions);
            MenuItem menuCall = popup.getMenu().findItem(R.id.menu_phone_call);
            MenuItem menuSms = popup.getMenu().findItem(R.id.menu_phone_sms);
            // Each menu title gets the number appended; for example, a Call item for 555 reads
            // Call :   555.
            String menuCallString = menuCall.toString();
            String menuSmsString = menuSms.toString();
            menuCall.setTitle(menuCallString+" :   "+phoneNumber);
            menuSms.setTitle(menuSmsString+" :   "+phoneNumber);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch(item.getItemId()) {
                        case R.id.menu_phone_call:
                            // Call keeps the confirm dialog when the setting asks for it, while
                            // SMS opens without confirmation.
                            confirmAndCall(phoneText.getText().toString());
                            return true;
                        case R.id.menu_phone_sms:
                            actions.sendSms(context, phoneText.getText().toString());
                            return true;
                    }
                    return false;
                }
            });

            popup.show();
        }
        @Override
        public boolean onLongClick(View v) {

            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.popup_phone);

            MenuItem editPhone = popup.getMenu().findItem(R.id.menu_phone_edit);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch(item.getItemId()) {
                        // Copies the displayed number with the phone-number label, then shows the
                        // copier's message.
                        case R.id.menu_phone_copy:
                            // copy to clipboard
                            clipboard.copyToClipboard(context.getResources().getString(R.string.phone_number),phoneText.getText().toString());
                            // show a feedback message
                            toaster.show(clipboard.message, "S");
                            return true;
                        case R.id.menu_phone_edit:
                            // edit the phone number
                            position = getAdapterPosition();
                            String phoneEdit = entries.get(position).getName();
                            String typeEdit = entries.get(position).getNumber();
                            String typeCodeEdit = String.valueOf(entries.get(position).getKind());
                            int typeCodeInt = 0;
                            // Maps the kind's decimal text back to the same integer for every code
                            // from 0 through 20. Any other value leaves typeCodeInt at 0, which
                            // the dialog then treats as a custom type, with a prefilled label and
                            // an extra label condition in the row match.
                            switch (typeCodeEdit) {
                                case "0": typeCodeInt = 0;
                                    break;
                                case "1": typeCodeInt = 1;
                                    break;
                                case "2": typeCodeInt = 2;
                                    break;
                                case "3": typeCodeInt = 3;
                                    break;
                                case "12": typeCodeInt = 12;
                                    break;
                                case "7": typeCodeInt = 7;
                                    break;
                                case "9": typeCodeInt = 9;
                                    break;
                                case "5": typeCodeInt = 5;
                                    break;
                                case "4": typeCodeInt = 4;
                                    break;
                                case "10": typeCodeInt = 10;
                                    break;
                                case "17": typeCodeInt = 17;
                                    break;
                                case "6": typeCodeInt = 6;
                                    break;
                                case "8": typeCodeInt = 8;
                                    break;
                                case "11": typeCodeInt = 11;
                                    break;
                                case "13": typeCodeInt = 13;
                                    break;
                                case "14": typeCodeInt = 14;
                                    break;
                                case "15": typeCodeInt = 15;
                                    break;
                                case "16": typeCodeInt = 16;
                                    break;
                                case "18": typeCodeInt = 18;
                                    break;
                                case "19": typeCodeInt = 19;
                                    break;
                                case "20": typeCodeInt = 20;
                                    break;
                            }
                            // show dialog now
                            showEditDialog(context, phoneEdit, typeEdit,typeCodeInt, context.getString(R.string.edit_number), "edit", position);

                            return true;
                    }
                    return false;
                }
            });

            popup.show();
            return true;
        }
        // Edit phone number dialog

        private void showEditDialog(Context context,  String number, String custom, int type, String title, String method, int position) {
            // Builds and shows the number editor: a number field, a type spinner and a
            // custom-label field. number, custom and type are the stored values and stay unchanged
            // for the OK handler, which uses them to find the row to update. The widgets supply
            // the new values, and method selects what OK does with them.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_easy_edit, null);
            phoneNumberField = dialogContent.findViewById(R.id.dialog_easy_edit_first);
            typeSpinner = dialogContent.findViewById(R.id.dialog_easy_edit_second);
            customLabelField = dialogContent.findViewById(R.id.dialog_easy_edit_third);
            phoneNumberField.setText(number);
            phoneNumberField.setHint(R.string.phone_number);
            phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
            customLabelField.setHint(R.string.type_custom_label);
            // configure spinner
            List<String> phoneTypes = new ArrayList<>();
            // Spinner entries are added in a fixed order. The preselection list below and the
            // position switch in the listener both depend on this order, so all three must change
            // together.
            phoneTypes.add(context.getString(R.string.mobile));
            phoneTypes.add(context.getString(R.string.home));
            phoneTypes.add(context.getString(R.string.work));
            phoneTypes.add(context.getString(R.string.main));
            phoneTypes.add(context.getString(R.string.custom));
            phoneTypes.add(context.getString(R.string.other));
            phoneTypes.add(context.getString(R.string.car));
            phoneTypes.add(context.getString(R.string.home_fax));
            phoneTypes.add(context.getString(R.string.work_fax));
            phoneTypes.add(context.getString(R.string.company_main));
            phoneTypes.add(context.getString(R.string.work_mobile));
            ArrayAdapter<String> phoneTypeAdapter = new ArrayAdapter<>(PhoneAdapter.this.context, android.R.layout.simple_spinner_item, phoneTypes);
            phoneTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(phoneTypeAdapter);
            // The stored type is preselected: the codes of the list's entries, in its order.
            typeSpinner.setSelection(Math.max(0, Arrays.asList(2, 1, 3, 12, 0, 7, 9, 5, 4, 10, 17).indexOf(type)));
            // The label field is prefilled only for a custom type, since other types take their
            // label from the spinner.
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) customLabelField.setText(custom);
            // Turns the chosen spinner position back into a contacts phone type code; for example,
            // position 3 gives TYPE_MAIN and position 10 gives TYPE_WORK_MOBILE. A stored type
            // that is missing from the list, such as a pager, is preselected as position 0,
            // mobile.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedField = parent.getItemAtPosition(position).toString();
                    // The custom-label field is hidden for every position except 4, the custom
                    // entry, which makes it visible again.
                    if (position != 4) {
                        customLabelField.setVisibility(View.GONE);
                    }
                    switch (position) {
                        case 0:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                            break;
                        case 1:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                            break;
                        case 2:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                            break;
                        case 3:typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                            break;
                        case 4:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
                            customLabelField.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
                            break;
                        case 6:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
                            break;
                        case 7:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
                            break;
                        case 8:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
                            break;
                        case 9:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
                            break;
                        case 10:
                            typeCode = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            builder.setView(dialogContent)
                    .setTitle(title)
                    .setNegativeButton(context.getText(R.string.decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(context.getText(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The new values come from the widgets and from typeCode, while
                            // number, custom and type still hold what the row had when the dialog
                            // opened.
                            String newNumber = phoneNumberField.getText().toString();
                            String typeText = typeSpinner.getSelectedItem().toString();
                            String customLabel = customLabelField.getText().toString();
                            // The raw contact id comes from a contact source built from the
                            // entry's label field.
                            long rawContactId = Long.parseLong((new AndroidContactSource(PhoneAdapter.this.context,entries.get(position).getLabel())).getRawContactId());
                            boolean isCustomType = typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
                            try {
                                ArrayList<String> whereArgs = new ArrayList<>();
                                // The where clause matches this raw contact's data row with the
                                // phone MIME type, the old number and the old type, plus the old
                                // label when the old type is custom. A custom row therefore gives
                                // five arguments, and any other row gives four.
                                String whereClause = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND ";
                                whereArgs.add(String.valueOf(rawContactId));
                                whereArgs.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                whereArgs.add(number);
                                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) { whereClause += ContactsContract.CommonDataKinds.Phone.LABEL + " = ? AND "; whereArgs.add(custom); }
                                whereClause += ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
                                whereArgs.add(String.valueOf(type));
                                String[] whereParams = whereArgs.toArray(new String[0]);
                                ContentValues values = new ContentValues();
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, newNumber);
                                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, typeCode);
                                // A custom type needs a label of at least two characters. A
                                // shorter label shows a message and returns without writing
                                // anything.
                                if (isCustomType) {
                                    if (!customLabel.isEmpty() && customLabel.length() > 1) {
                                        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, customLabel);
                                    } else { toaster.show(context.getString(R.string.custom_label_short), "S"); return; }
                                }
                                switch (method) {
                                    case "edit":
                                        // Updates the contacts data table with the new number and
                                        // type code, and with the label for a custom type.
                                        int rowsUpdated = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, whereClause, whereParams);
                                        // Only an update of exactly one row is copied into the
                                        // list. The name field gets the new number, the kind gets
                                        // the new code, and the number field gets the custom label
                                        // or the spinner text, which matches what onBindViewHolder
                                        // shows. Only this one row is then rebound.
                                        if (rowsUpdated == 1) {
                                            entries.get(position).setName(newNumber);
                                            entries.get(position).setKind(typeCode);
                                            if (isCustomType) {
                                                entries.get(position).setNumber(customLabel);
                                            } else {
                                                entries.get(position).setNumber(typeText);
                                            }
                                            PhoneAdapter.this.notifyItemChanged(position);
                                        } else {
                                            // No row or several rows matched, so the list is left
                                            // as it was.
                                            Timber.d("Phone edit, Something Went Wrong ERROR");
                                        }
                                        break;
                                    case "new":
                                        break;
                                }
                            } catch (Exception e) {
                                Timber.e(e, "Phone change FNC ERROR");
                                toaster.show("Error updating number", "L");
                            }
                        }
                    });
            builder.create();
            builder.show();
        }
    }
}
