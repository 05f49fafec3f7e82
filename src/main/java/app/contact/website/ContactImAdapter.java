/*
 * Shows a contact's instant-messenger entries as a RecyclerView list and lets the user act on
 * them. Binding fills each row with the entry's value, its type text and an icon picked from that
 * type. A tap launches the matching messenger app for the entry when its package is installed, or
 * shows a toast otherwise; a long press opens a popup to copy the value or edit it. Editing opens
 * a dialog whose widgets and spinner choice are kept in adapter fields. Its OK button updates the
 * matching row in the Android contacts data table, then patches the ImInfo in the list and
 * refreshes only that row.
 */
package app.contact.website;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wellero.contactskv.R;

import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import app.contacts.PackageChecker;
import timber.log.Timber;
import app.model.ImInfo;
import app.reminder.AndroidContactSource;

import java.util.ArrayList;
import java.util.List;

//*****************************************************************************
//* Adapter for instant messengers
//*****************************************************************************
public class ContactImAdapter extends RecyclerView.Adapter<ContactImAdapter.ImHolder> {

    private List<ImInfo> items;
    private Context context;

    /**
     * These three hold the views of the row bound most recently, because each bind overwrites
     * them.
     */
    private TextView typeText;
    private TextView labelText;
    private ImageView typeIcon;

    /**
     * Set during binding to the icon of the row being bound.
     */
    private int iconResId;

    private ClipboardCopier clipboardHelper;
    private Notifier toaster;
    private Spinner typeSpinner;

    // this is for editing mode
    private EditText valueEdit;
    private EditText customLabelEdit;
    /**
     * Written by the spinner listener and read by the OK button. It follows the ContactsContract
     * Im protocol codes, with -1 meaning a custom label.
     */
    private int selectedType;
    /**
     * Adapter position of the row being edited, set from the long-press menu before the dialog
     * opens.
     */
    private int position;

    //*** Constructor
    public ContactImAdapter(Context context, List<ImInfo> items) {
        this.items = items;
        this.context = context;
        clipboardHelper = new ClipboardCopier(context);
        toaster = new Notifier(context);
    }
    //*** Constructor - fin

    //*** Binds holder to view
    @Override
    public void onBindViewHolder(ImHolder holder, int position) {

        typeIcon = holder.boxImage;

        labelText = holder.imText;
        typeText = holder.typeText;

        labelText.setText(items.get(position).getValue());

        String typeString = items.get(position).getType();
        typeText.setText(typeString);

        // Select icon for each type of IM
        String type = typeText.getText().toString();
        // Checked in order with contains, so the first matching name wins: a type such as "Skype"
        // gets the Skype icon, and text matching none of the four falls back to the default
        // drawable.
        if (type.contains("Icq")) { iconResId = R.mipmap.ic_im_klion_icq; }
        else if (type.contains("Skype")) { iconResId = R.mipmap.ic_im_klion_skype; }
        else if (type.contains("Google Talk")) { iconResId = R.mipmap.ic_im_klion_hangsout; }
        else if (type.contains("Yahoo")) { iconResId = R.mipmap.ic_im_yahoo; }
        else {
            iconResId = R.drawable.ic_im_default;
        }
        typeIcon.setImageResource(iconResId);


    }
    //*** Binds holder to view - fin

    //*** Holder linked to layout
    @Override
    public ImHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // adds the row view itself.
        View linkedLayout = LayoutInflater.from(context)
                .inflate(R.layout.contact_im_item, parent, false);

        return new ImHolder(linkedLayout);
    }
    //*** Holder linked to layout - fin

    //*** Count items
    @Override
    public int getItemCount() {
        return items.size();
    }

    //*****************************************************************************
    //* Holder class
    //* Also - determine interaction with item
    //*****************************************************************************
    public class ImHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener  {

        TextView imText;
        TextView typeText;
        ImageView boxImage;

        public ImHolder(final View itemView) {
            super(itemView);

            imText = itemView.findViewById(R.id.contact_im_item);
            typeText = itemView.findViewById(R.id.contact_im_type);

            boxImage = itemView.findViewById(R.id.contact_im_box);

            // The holder itself handles both the tap and the long press for the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        //********************************************************************** On item click
        @Override
        public void onClick(View view) {

            int c = getAdapterPosition();
            // A one-element array holding the entry's value; the branches that strip spaces write
            // the result back into slot 0.
            String[] imDetails = new String[]{ items.get(c).getValue() };
            String imType = items.get(c).getType();

            PackageManager packageManager = context.getPackageManager();
            PackageChecker checker = new PackageChecker(context);
            Intent imIntent;

            // Launch certain IM based on what type of IM it is!
            switch (imType) {
                case "Icq":
                    if (checker.isPackageInstalled("com.icq.mobile.client", packageManager)) {

                        imDetails[0] = imDetails[0].replace(" ", "");
                        imIntent = new Intent();
                        imIntent.setAction(Intent.ACTION_VIEW);

                        imIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + imDetails[0]), "vnd.android.cursor.item/vnd.icq.chat");

                        imIntent.setPackage("com.icq.mobile.client");
                        // NEW_TASK lets startActivity work from a Context that is not an Activity.
                        imIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try { context.startActivity(imIntent); }
                        catch(Exception e) { Timber.e(e, "ERROR @ "); }
                    } else {
                        toaster.show(context.getString(R.string.no_icq), "L"); }
                    break;
                case "Skype":
                    // Both Skype package names are checked and the first installed one is used.
                    // When neither is installed, a toast is shown.
                    final boolean isSkypeRaider = checker.isPackageInstalled("com.skype.raider", packageManager);
                    final boolean isSkypeInsiders = checker.isPackageInstalled("com.skype.insiders", packageManager);

                    if (isSkypeRaider) {
                        // The app's launch intent is started first, then a skype: URI is sent to
                        // its Main activity; a value "user1" gives skype:user1?chat.
                        Intent launchskype = packageManager.getLaunchIntentForPackage("com.skype.raider");
                        context.startActivity(launchskype);

                        ComponentName component = new ComponentName("com.skype.raider", "com.skype.raider.Main");
                        imIntent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("skype:" + imDetails[0] + "?chat"))
                                .setComponent(component);

                        imIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try { context.startActivity(imIntent); }
                        catch(Exception e) { Timber.e(e, "ERROR @ "); }
                    }
                    else if (isSkypeInsiders) {
                        Intent launchskype = packageManager.getLaunchIntentForPackage("com.skype.insiders");
                        context.startActivity(launchskype);

                        // The insiders package is addressed with the same com.skype.raider.Main
                        // class name as the other package.
                        ComponentName component = new ComponentName("com.skype.insiders", "com.skype.raider.Main");
                        imIntent = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("skype:" + imDetails[0] + "?chat"))
                                .setComponent(component);

                        imIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try { context.startActivity(imIntent); }
                        catch(Exception e) { Timber.e(e, "ERROR @ "); }
                    }
                    else {
                        toaster.show(context.getString(R.string.no_skype), "L");
                    }
                    break;
                case "Google Talk":
                    if (checker.isPackageInstalled("com.google.android.talk", packageManager)) {

                        imDetails[0] = imDetails[0].replace(" ", "");
                        imIntent = new Intent();
                        imIntent.setAction(Intent.ACTION_VIEW);
                        imIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/1"), "vnd.android.cursor.item/vnd.googleplus.profile.comm");

                        imIntent.setPackage("com.google.android.talk");
                        imIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { context.startActivity(imIntent); }
                        catch(Exception e) { Timber.e(e, "ERROR @ "); }
                    } else {
                        toaster.show(context.getString(R.string.no_gtalk), "L"); }
                    break;
                // Jabber and any unmatched type only show a toast; no app is launched.
                case "Jabber":
                    Timber.w( "Jabber is not installed");
                    toaster.show(context.getString(R.string.not_available_function), "L");
                    break;
                default:
                    Timber.w("other im called");
                    toaster.show("Other IM!", "L");
                    break;
            }

        }
        //********************************************************************** On item click - fin

        //********************************************************************** On long click - popup menu
        @Override
        public boolean onLongClick(View itemView) {

            // Anchored to the long-pressed row view.
            PopupMenu popupMenu = new PopupMenu(context, itemView);
            popupMenu.inflate(R.menu.popup_im);

            popupMenu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_im_copy:
                            // Copies the value text currently shown in this holder's row, then
                            // toasts the helper's message.
                            clipboardHelper.copyToClipboard(context.getResources().getString(R.string.copy_im), imText.getText().toString());
                            toaster.show(clipboardHelper.message, "S");
                            return true;
                        case R.id.menu_im_edit:

                            // Stores the row's position in the adapter field, so the bare position
                            // reads below resolve to that field.
                            outerAdapter().position = ImHolder.this.getAdapterPosition();

                            String imValue = items.get(position).getValue();
                            String imKind = items.get(position).getType();
                            String typeCode = String.valueOf(items.get(position).getTypeCode());
                            // Maps the stored type code to a spinner index. Codes 1 to 8 keep
                            // their value (6 through this starting value), -1 stays -1, and 0 or
                            // any other code becomes 0. For example, code 3 gives index 3,
                            // "Skype".
                            int intQ = 6;

                            switch (typeCode) {
                                case "1": intQ = 1; break;
                                case "2": intQ = 2; break;
                                case "3": intQ = 3; break;
                                case "4": intQ = 4; break;
                                case "5": intQ = 5; break;
                                case "6": break;
                                case "7": intQ = 7; break;
                                case "8": intQ = 8; break;
                                case "-1": intQ = -1; break;
                                case "0":
                                default: intQ = 0; break;
                            }

                            // "edit" is the only flag the OK handler acts on.
                            showEditDialog(outerAdapter().context, imValue, imKind, intQ, context.getString(R.string.edit_im), "edit", position);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popupMenu.show();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
        //********************************************************************** On long click - popup menu - fin

        //*** Easy dialog for custom edit
        private void showEditDialog(Context context, String imValue, String typeName, int type, String message, String flag, int position) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater factory = LayoutInflater.from(context);
            // Inflated with no parent because the dialog supplies its own container.
            View dialogView = factory.inflate(R.layout.dialog_easy_edit, null);

            valueEdit = dialogView.findViewById(R.id.dialog_easy_edit_first);

            typeSpinner = dialogView.findViewById(R.id.dialog_easy_edit_second);
            customLabelEdit = dialogView.findViewById(R.id.dialog_easy_edit_third);
            valueEdit.setText(imValue);

            valueEdit.setHint(R.string.website);
            valueEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            customLabelEdit.setHint(R.string.type_custom_label);

            // IM types offered by the spinner
            List<String> categories = new ArrayList<>();
            // Order matters: each name's index equals its ContactsContract Im protocol code, from
            // 0 for Aim through 8 for Netmeeting, and Custom sits at index 9 for code -1.
            categories.add("Aim");
            categories.add("Msn");
            categories.add("Yahoo");
            categories.add("Skype");
            categories.add("Qq");
            categories.add("Google Talk");
            categories.add("Icq");
            categories.add("Jabber");
            categories.add("Netmeeting");
            categories.add("Custom");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ContactImAdapter.this.context, android.R.layout.simple_spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(dataAdapter);
            // The stored protocol is preselected: it is the position, custom (-1) the last one.
            typeSpinner.setSelection(type == -1 ? 9 : type);
            // Only a custom entry has its label field prefilled, with the entry's type text.
            if (type == -1) customLabelEdit.setText(typeName);

            // Spinner also reports its preselected item once laid out, which is how selectedType
            // gets a value when the user changes nothing.
            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String item = parent.getItemAtPosition(position).toString();

                    // The label field is hidden for any choice but Custom, and case 9 shows it
                    // again.
                    if (position!=9) { customLabelEdit.setVisibility(View.GONE); }

                    // Index 0 to 8 maps to the same protocol code, and index 9 maps to -1 for a
                    // custom label.
                    switch (position) {
                        case 0: selectedType = 0; break;
                        case 1: selectedType = 1; break;
                        case 2: selectedType = 2; break;
                        case 3: selectedType = 3; break;
                        case 4: selectedType = 4; break;
                        case 5: selectedType = 5; break;
                        case 6: selectedType = 6; break;
                        case 7: selectedType = 7; break;
                        case 8: selectedType = 8; break;
                        case 9: selectedType = -1;

                            customLabelEdit.setVisibility(View.VISIBLE);

                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            builder.setView(dialogView)
                    .setTitle(message)
                    .setNegativeButton(ContactImAdapter.this.context.getText(R.string.decline), new DialogInterface.OnClickListener() {
                        // Cancel does nothing beyond closing the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(ContactImAdapter.this.context.getText(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            String newValue = valueEdit.getText().toString();
                            String newType = customLabelEdit.getText().toString();
                            String selection = typeSpinner.getSelectedItem().toString();

                            // The contact's raw contact id is looked up and parsed as a long, and
                            // it anchors the row match below.
                            String rawLinkedUri = new AndroidContactSource(ContactImAdapter.this.context, items.get(position).getContactId()).getRawContactId();
                            long rawLinked = Long.parseLong(rawLinkedUri);

                            // The spinner choice, not the original type, decides whether a custom
                            // label is written.
                            int typeId = ContactImAdapter.this.selectedType;
                            boolean customType;
                            customType = typeId == -1;

                            try {

                                ArrayList<String> selArgs = new ArrayList<>();
                                // The row is matched by raw contact id, IM MIME type, the original
                                // value and the original protocol. Every variant ends in AND so
                                // the protocol clause can be appended after it.
                                String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                        + ContactsContract.Data.MIMETYPE + " = ? AND "
                                        + ContactsContract.CommonDataKinds.Im.DATA + " = ? AND ";

                                selArgs.add(String.valueOf(rawLinked));
                                selArgs.add(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                                selArgs.add(imValue);

                                // For an entry that was custom, the old label must also match. It
                                // is added before the protocol argument so placeholders and
                                // arguments stay in order: a custom entry gives raw id, MIME type,
                                // old value, old label and -1.
                                if(type == -1) {
                                    where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                            + ContactsContract.Data.MIMETYPE + " = ? AND "
                                            + ContactsContract.CommonDataKinds.Im.DATA + " = ? AND "
                                            + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + " = ? AND ";
                                    selArgs.add(typeName);
                                }

                                where = where + ContactsContract.CommonDataKinds.Im.PROTOCOL + " = ?";
                                selArgs.add(String.valueOf(type));

                                String[] selectionArgs = selArgs.toArray(new String[0]);

                                ContentValues values = new ContentValues();
                                values.put(ContactsContract.CommonDataKinds.Im.DATA, newValue);
                                // PROTOCOL gets the spinner's code; the custom branch below
                                // overrides it with -1 and adds the label.
                                values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactImAdapter.this.selectedType);

                                if (customType) {

                                    // A custom label needs at least two characters. A shorter one
                                    // shows a toast and returns, and the dialog closes without
                                    // saving.
                                    if (newType.isEmpty() || newType.length() < 2) {
                                        toaster.show(ContactImAdapter.this.context.getString(R.string.custom_label_short), "S");
                                        return;
                                    }

                                    values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, -1);
                                    values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, newType);
                                }

                                switch (flag) {
                                    case "edit":
                                        // Only exactly one updated row counts as success; zero or
                                        // several rows leave the list untouched and only log.
                                        int rowsU = ContactImAdapter.this.context.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, where, selectionArgs);
                                        if (rowsU == 1) {
                                            items.get(position).setValue(newValue);
                                            // The local ImInfo is patched to match what was
                                            // written, with the label taken from the custom text
                                            // or the spinner's name. notifyItemChanged then
                                            // rebinds just that row.
                                            items.get(position).setTypeCode(ContactImAdapter.this.selectedType);

                                            if (customType) {
                                                items.get(position).setLabel(newType);
                                            } else {
                                                items.get(position).setLabel(selection);
                                            }

                                            ContactImAdapter.this.notifyItemChanged(position);
                                        } else Timber.d("IM edit Something Wrong ERROR");
                                        break;
                                    default:
                                        break;
                                }

                            } catch (Exception ex) {
                                // Failures while building or running the update are logged and
                                // reported in a toast.
                                Timber.e(ex, "IM edit ERROR");
                                toaster.show("Error updating IM", "L");
                            }
                        }
                    });

            builder.create();
            builder.show();
        }
        //*** Easy dialog for custom edit - fin

        final ContactImAdapter outerAdapter() {
            return ContactImAdapter.this;
        }
    }

}
