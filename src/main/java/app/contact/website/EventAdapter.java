/*
 * Shows a contact's events in a RecyclerView; each row has a formatted date, the raw stored date,
 * a type label, the numeric type code and an icon chosen by that code. A long press opens a menu
 * whose edit item opens a dialog with a type spinner, an optional custom label field and a date
 * picker preset from the stored date. On OK the dialog builds a year-month-day string and updates
 * the contacts provider row that matches the old type, the old label when custom and the old raw
 * date. After a single-row update it mirrors the new values into the EventDate list and rebinds
 * the row. Dialog widgets and the chosen type code live in adapter fields that each dialog
 * reassigns, that the spinner listener sets and that the OK handler reads.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.Notifier;
import timber.log.Timber;
import app.model.EventDate;
import app.reminder.AndroidContactSource;

/**
 * The list passed to the constructor is kept by reference, so successful edits change the caller's
 * EventDate objects in place.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventHolder> {

    private Context context;
    /**
     * Backing rows, read by position for binding and for edits.
     */
    private List<EventDate> items;
    /**
     * Spinner and date picker of the most recently built edit dialog; showEditDialog reassigns
     * them and its listeners read them.
     */
    private Spinner typeSpinner;
    private DatePicker datePicker;
    /**
     * Point at the views of whichever row was bound last, since every bind overwrites them.
     */
    private TextView eventView, rawView, typeView, rawTypeView;

    private Notifier toaster;
    private int selectedPosition;
    /**
     * Type code picked in the spinner: positions 0 to 3 give 1, 3, 0 and 2, and 0 means a custom
     * label is required.
     */
    private int selectedType;
    private EditText customLabelField;
    private TextView titleField;

    @Override
    public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches item views itself.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.contact_event_item, parent, false);
        return new EventHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(EventHolder holder, int position) {
        eventView = holder.eventText;
        rawView = holder.rawText;
        typeView = holder.typeText;
        rawTypeView = holder.rawTypeText;
        // All four texts are reloaded from the list on every bind; the value from getCount, which
        // a successful edit replaces with the chosen type code, is shown as text and picks the
        // icon.
        eventView.setText(items.get(position).getFormattedDate(context));
        rawView.setText(items.get(position).getRawDate(context));
        typeView.setText(items.get(position).getType(context));
        rawTypeView.setText(Integer.toString(items.get(position).getCount(context)));
        int iconRes;
        // Code 1 gets the anniversary icon and 3 the birthday icon; every other code, custom and
        // other included, gets the generic icon.
        switch (items.get(position).getCount(context)) {
            case 1:
                iconRes = R.drawable.ic_event_anniversary;
                break;
            case 3:
                iconRes = R.drawable.ic_event_birthday;
                break;
            default:
                iconRes = R.drawable.ic_event_other;
        }
        holder.iconView.setImageResource(iconRes);
    }

    /**
     * Holds one row's four text views and icon and handles long press on the whole row.
     */
    public class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView eventText, rawText, typeText, rawTypeText;
        ImageView iconView;

        public EventHolder(View itemView) {
            super(itemView);
            eventText = itemView.findViewById(R.id.contact_event_text);
            rawText = itemView.findViewById(R.id.contact_event_raw);
            typeText = itemView.findViewById(R.id.contact_event_type);
            rawTypeText = itemView.findViewById(R.id.contact_event_raw_type);
            iconView = itemView.findViewById(R.id.contact_event_box);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String eventInfo = eventText.getText().toString();
        }

        @Override
        public boolean onLongClick(View v) {
            // The popup is anchored to the long-pressed row.
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.inflate(R.menu.popup_event);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.menu_event_edit) {
                        // getAdapterPosition gives the row's current position; it is stored in the
                        // field and passed to the dialog.
                        selectedPosition = getAdapterPosition();
                        // The old formatted date, raw date and type label come from the list
                        // entry, not from the row's views.
                        String currentEvent = items.get(selectedPosition).getFormattedDate(context);
                        String currentRaw = items.get(selectedPosition).getRawDate(context);
                        String currentType = items.get(selectedPosition).getType(context);
                        // The stored code goes through text back to an int: codes 0 to 3 keep
                        // their value and any other code falls from default into case 0, so a code
                        // of 5 opens the dialog on Custom.
                        String tmpDefaultIndex = String.valueOf(items.get(selectedPosition).getCount(context));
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
                        }
                        // The current type label is passed as the custom label, used to prefill
                        // that field and to match the old label when the old code is 0.
                        showEditDialog(getAdapter().context, currentEvent, currentType, currentRaw, defaultIndex, context.getString(R.string.edit_event), "edit", selectedPosition);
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
         * targetType is the old type code and currentRaw the stored date; both preset the dialog
         * and identify the provider row, while context and selectedPosition shadow the adapter
         * fields of those names.
         */
        private void showEditDialog(Context context, String currentEvent, String customLabel, String currentRaw, int targetType, String title, String mode, int selectedPosition) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Inflated with no parent because the AlertDialog hosts the layout.
            View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_easy_edit, null);

            titleField = dialogLayout.findViewById(R.id.dialog_easy_edit_first);
            typeSpinner = dialogLayout.findViewById(R.id.dialog_easy_edit_second);
            customLabelField = dialogLayout.findViewById(R.id.dialog_easy_edit_third);
            datePicker = dialogLayout.findViewById(R.id.dialog_easy_edit_datePicker);
            titleField.setText(currentEvent);
            titleField.setHint(R.string.edit_event);
            // The first field only shows the current formatted date; TYPE_NULL gives it no soft
            // keyboard text input.
            titleField.setInputType(InputType.TYPE_NULL);
            customLabelField.setHint(R.string.type_custom_label);
            // The order of these labels fixes the spinner positions that the listener below turns
            // into type codes.
            List<String> data = new ArrayList<>();
            data.add(context.getString(R.string.aniversary));
            data.add(context.getString(R.string.birthday));
            data.add(context.getString(R.string.custom));
            data.add(context.getString(R.string.other));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(EventAdapter.this.context, android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(adapter);
            // The stored type and date are preselected: the codes of the list's entries, in its
            // order, and a year-month-day date.
            typeSpinner.setSelection(Math.max(0, Arrays.asList(1, 3, 0, 2).indexOf(targetType)));
            // An entry with code 0 shows its current label in the custom label field.
            if (targetType == 0) customLabelField.setText(customLabel);
            // Only a four-digit year, dash, one- or two-digit month and day presets the picker,
            // with the month lowered by one because DatePicker counts months from 0; any other
            // stored form, such as one without a four-digit year, leaves the picker at its initial
            // date.
            if (currentRaw.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                String[] date = currentRaw.split("-");
                datePicker.updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            }
            // Maps the spinner position to the contact event type code
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedLabel = parent.getItemAtPosition(position).toString();
                    // The date picker is shown whichever type is chosen.
                    datePicker.setVisibility(View.VISIBLE);
                    // The custom label field is hidden for every choice except Custom at position
                    // 2, whose case below makes it visible again.
                    if (position != 2) customLabelField.setVisibility(View.GONE);
                    switch (position) {
                        case 0:
                            // Besides user choices, the listener fires for the preselected entry
                            // once the spinner is laid out, which gives selectedType its value
                            // when the type is left unchanged.
                            selectedType = 1;
                            break;
                        case 1:
                            selectedType = 3;
                            break;
                        case 2:
                            selectedType = 0;
                            customLabelField.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            selectedType = 2;
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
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
                            // Month and day are padded to two digits, and the picker's zero-based
                            // month is raised by one: picker month 2 and day 7 become "03" and
                            // "07".
                            int day = datePicker.getDayOfMonth();
                            String userDay = day < 10 ? "0" + day : String.valueOf(day);
                            int month = datePicker.getMonth() + 1;
                            String userMonth;
                            if (month < 10) {
                                userMonth = "0" + month;
                            } else {
                                userMonth = String.valueOf(month);
                            }
                            int year = datePicker.getYear();
                            String userCustom = customLabelField.getText().toString();
                            // The spinner's label is kept for the list entry when the type is not
                            // custom.
                            String userText = typeSpinner.getSelectedItem().toString();
                            // AndroidContactSource is built from the entry's getNote value, and
                            // the raw contact id it returns limits the update to one raw contact.
                            AndroidContactSource dataProvider = new AndroidContactSource(context, items.get(selectedPosition).getNote(context));
                            long targetId = Long.parseLong(dataProvider.getRawContactId());
                            int setType = selectedType;
                            try {
                                String selection;
                                String[] selectionArgs;
                                boolean isCustomUsed;
                                if (setType == 0) {
                                    isCustomUsed = true;
                                } else {
                                    isCustomUsed = false;
                                }
                                // Arguments are added in the order of the placeholders they fill:
                                // raw contact id, event MIME type, old type code, the old label
                                // when that code is 0, then the old raw date.
                                List<String> tmpArgs = new ArrayList<>();
                                tmpArgs.add(String.valueOf(targetId));
                                tmpArgs.add(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                                tmpArgs.add(String.valueOf(targetType));
                                // For an old code of 0 the clause also requires DATA3, the label
                                // column, to equal the old label, so custom events sharing a date
                                // but differing in label are told apart.
                                if (targetType == 0) {
                                    selection = ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Event.TYPE + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Event.DATA3 + " = ? AND ";
                                    tmpArgs.add(customLabel);
                                } else {
                                    selection = ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID + " = ? AND " +
                                            ContactsContract.Data.MIMETYPE + " = ? AND " +
                                            ContactsContract.CommonDataKinds.Event.TYPE + " = ? AND ";
                                }
                                // Both branches end in AND, so the date test closes the clause;
                                // the row is matched on the old raw date text exactly as stored.
                                selection = selection + ContactsContract.CommonDataKinds.Event.DATA1 + " = ?";
                                tmpArgs.add(currentRaw);
                                selectionArgs = tmpArgs.toArray(new String[0]);
                                ContentValues values = new ContentValues();
                                // DATA1 gets the new padded year-month-day date and TYPE the
                                // chosen code.
                                values.put(ContactsContract.CommonDataKinds.Event.DATA1, year + "-" + userMonth + "-" + userDay);
                                values.put(ContactsContract.CommonDataKinds.Event.TYPE, selectedType);
                                // A custom type needs a label of at least two characters; shorter
                                // input shows a notice and returns before any update, so neither
                                // the provider nor the list changes.
                                if (isCustomUsed) {
                                    if (userCustom.isEmpty() || (userCustom.length() < 2)) {
                                        toaster.show(context.getString(R.string.custom_label_short), "S");
                                        return;
                                    }
                                    // For non-custom types DATA3 is not put into the values, so
                                    // the row keeps its old label column.
                                    values.put(ContactsContract.CommonDataKinds.Event.DATA3, userCustom);
                                }
                                switch (mode) {
                                    case "new":
                                        break;

                                    case "edit":
                                        int result = 0;
                                        // An exception from update is logged and shown, and leaves
                                        // result at 0, so the failure lands in the unsuccessful
                                        // branch instead of the outer catch.
                                        try {
                                            result = context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, selection, selectionArgs);
                                        } catch (Exception e) {
                                            Timber.e(e, "Update Error");
                                            toaster.show("Error updating Event", "L");
                                        }
                                        // Only exactly one changed row counts as success; the
                                        // entry then takes the new raw date, the type code through
                                        // setCount and either the custom or the spinner label, and
                                        // the row is rebound.
                                        if (result == 1) {
                                            items.get(selectedPosition).setRawDate(year + "-" + userMonth + "-" + userDay);
                                            items.get(selectedPosition).setCount(selectedType);
                                            if (isCustomUsed) {
                                                items.get(selectedPosition).setType(userCustom);
                                            } else {
                                                items.get(selectedPosition).setType(userText);
                                            }
                                            EventAdapter.this.notifyItemChanged(selectedPosition);
                                        } else {
                                            // Zero or several changed rows, including a failed
                                            // update, leave the list as it was and log the
                                            // attempted values.
                                            Timber.d("UNSUCCESS!!!  %s ", values.toString() );
                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                // Exceptions from building the selection or values are logged and
                                // reported through the notifier, and the list stays as it was.
                                Timber.e(e, "Error @ update event");
                                toaster.show("Error updating Event", "L");
                            }
                        }
                    });
            builder.create();
            builder.show();
        }

        /**
         * Lets the holder reach the enclosing adapter's fields, such as its context.
         */
        final EventAdapter getAdapter() {
            return EventAdapter.this;
        }
    }

    /**
     * The notifier is built once from the given context and shared by every row.
     */
    public EventAdapter(Context context, List<EventDate> items) {
        this.items = items;
        this.context = context;
        toaster = new Notifier(this.context);
    }
}
