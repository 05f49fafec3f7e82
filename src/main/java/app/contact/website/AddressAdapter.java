/*
 * Shows a contact's postal addresses in a RecyclerView and lets the user open, copy or edit each
 * one. Binding joins the street, city, region, postcode and country of an AddressEntry into one
 * line. A tap sends that line to a map app through a geo intent, and a long press opens a popup
 * for copying or editing it. Editing shows a dialog prefilled with the stored values; its OK
 * button updates the matching StructuredPostal row in the contacts provider, finding the row by
 * its old values and writing the new ones. The dialog's edit fields and the chosen type code live
 * in adapter fields shared by the holder, its popup and the dialog listeners.
 */
package app.contact.website;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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

import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import app.model.AddressEntry;
import app.reminder.AndroidContactSource;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressHolder> {

    /**
     * Backing list shared with the caller; entries are read by position and edited in place after
     * a successful update.
     */
    private List<AddressEntry> addresses;
    private Context context;
    /**
     * Views and address parts of the row bound last; each bind overwrites them, so afterwards they
     * describe no particular row.
     */
    private TextView addressView;
    private TextView typeView;
    private String country;
    private String postalCode;
    private String region;
    private String street;
    private String city;
    private Spinner typeSpinner;
    private String addressLine;
    private EditText customLabelEdit;
    /**
     * Type code picked in the edit dialog's spinner. The OK handler writes this value as the new
     * type, while the old type used to find the row arrives as a parameter.
     */
    private int typeCode;
    /**
     * Position of the row whose edit was started from the popup.
     */
    private int editIndex;
    /**
     * Edit fields of the dialog shown last; each showEditDialog call replaces them, and the OK
     * handler reads them.
     */
    private EditText line1Edit;
    private EditText cityEdit;
    private EditText regionEdit;
    private EditText postcodeEdit;
    private EditText countryEdit;
    private ClipboardCopier clipboard;
    private Notifier notifier;

    /**
     * The clipboard helper and notifier are built once here and reused by every row's popup.
     */
    public AddressAdapter(Context context, List<AddressEntry> addresses) {

        this.addresses = addresses;
        this.context = context;
        this.clipboard = new ClipboardCopier(context);
        this.notifier = new Notifier(this.context);

    }

    /**
     * Turns an empty string into null and returns anything else unchanged. An empty stored field
     * therefore shows as an empty box in the dialog and is left out of the row-matching query,
     * just like a null field.
     */
    private String sanitize(String param) {

        if (param != null) {

            Timber.i("param is not empty");
            if (param.isEmpty()) {
                Timber.i("param is empty");

                param = null;
            }
        }
        Timber.d("param final value= %s", param);
        return param;
    }

    /**
     * Accepts every value, so each of the five address columns is written with the typed text,
     * empty text included.
     */
    private boolean isValidField(String param) {

        return true;
    }


    /**
     * Each non-null part is followed by one space except the country. For example, street "1 Main
     * St", city null, region "CA", postcode null and country "US" give "1 Main St CA US". A null
     * country leaves a trailing space, because only leading whitespace is trimmed.
     */
    private String joinAddress(String street, String city, String region, String postCode, String country) {

        String address = "";

        if (street != null) {

            address = address + street + " ";
        }
        if (city != null) {

            address = address + city + " ";
        }
        if (region != null) {

            address = address + region + " ";
        }
        if (postCode != null) {

            address = address + postCode + " ";
        }
        if (country != null) {

            address = address + country;
        }

        // Removes each "null" word, not the letters inside a real value, then trims leading
        // whitespace only.
        return (address.replaceAll("\\bnull\\b", "")).replaceFirst("^\\s+", "");

    }


    /**
     * Reads the entry's five parts, joins them into the address line and shows the entry's label
     * as the type text; a later tap reads the shown address text rather than the entry.
     */
    @Override
    public void onBindViewHolder(AddressHolder holder, int position) {

        addressView = holder.addressText;
        typeView = holder.typeText;

        this.street = addresses.get(position).getStreet();
        this.city = addresses.get(position).getCity();
        this.region = addresses.get(position).getRegion();
        this.postalCode = addresses.get(position).getPostcode();
        this.country = addresses.get(position).getCountry();

        this.addressLine = joinAddress(street, city, region, postalCode, country);

        addressView.setText(this.addressLine);
        typeView.setText(addresses.get(position).getLabel());
    }

    @Override
    public AddressAdapter.AddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The contact_adress_item layout must contain the two TextViews the holder looks up.
        View view = LayoutInflater.from(context).inflate(R.layout.contact_adress_item, parent, false);
        AddressHolder rvd = new AddressHolder(view);
        return rvd;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * One row's views; a tap opens the address in a map app and a long press opens the copy/edit
     * popup.
     */
    public class AddressHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        TextView addressText;
        TextView typeText;

        public AddressHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.contact_address_line_text);
            typeText = (TextView) itemView.findViewById(R.id.contact_adress_type);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Uses the text bound to this row, so the map query is the joined address line.
         */
        @Override
        public void onClick(View v) {

            openMap(context, addressText.getText().toString());

        }

        /**
         * Returning true marks the long press as handled. The popup's copy item puts the shown
         * address on the clipboard under the post_address label, and the edit item opens the edit
         * dialog for this row.
         */
        @Override
        public boolean onLongClick(View v) {

            PopupMenu popup = new PopupMenu(context, v);
            popup.inflate(R.menu.popup_adress);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {

                        case R.id.menu_adress_copy:
                            clipboard.copyToClipboard(context.getResources().getString(R.string.post_address), addressText.getText().toString());
                            notifier.show(clipboard.message, "S");
                            return true;
                        case R.id.menu_adress_edit:

                            editIndex = getAdapterPosition();
                            // get values for the selected index
                            String street = sanitize(addresses.get(editIndex).getStreet());
                            String city = sanitize(addresses.get(editIndex).getCity());
                            String region = sanitize(addresses.get(editIndex).getRegion());
                            String postCode = sanitize(addresses.get(editIndex).getPostcode());
                            String country = sanitize(addresses.get(editIndex).getCountry());
                            String customLabel = addresses.get(editIndex).getLabel();

                            // The stored integer type is compared as text in the switch below.
                            String typeString = String.valueOf(addresses.get(editIndex).getType());


                            // turn the type string into a type code

                            int typeCode = 0;

                            // Maps the stored type to a StructuredPostal code. "1", "2" and "3"
                            // become home, work and other, "101" is kept as is, and any other
                            // value, such as 0, becomes custom. A stored 2 thus gives TYPE_WORK,
                            // which both preselects "work" in the spinner and is matched in the
                            // update's type clause.
                            switch (typeString) {

                                case "1":

                                    typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;

                                    break;

                                case "2":

                                    typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                                    break;

                                case "3":

                                    typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                                    break;

                                case "101":

                                    typeCode = 101;
                                    break;

                                default:
                                    typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
                            }

                            // The old values and this type code go to the dialog unchanged; it
                            // uses them to prefill its fields and, in its OK handler, to find the
                            // row to update.
                            showEditDialog(context,street,city,region,postCode,country,customLabel,typeCode,context.getString(R.string.edit_adress),"edit",editIndex);

                            return true;

                        default:
                            return false;
                    }
                }
            });

            popup.show();

            return true;
        }

        /**
         * Builds and shows the edit dialog. The parameters hold the row's old values, which the OK
         * handler captures as match criteria, while the dialog fields carry the new values.
         */
        private void showEditDialog(Context context, String street, String city, String region,
                                    String postCode, String country, String customLabel, int typeCode,
                                    String message,String mode, int addressIndex) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View viewInflated = LayoutInflater.from(context).inflate(R.layout.dialog_easy_edit_address, null);

            line1Edit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_first);
            cityEdit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_second);
            regionEdit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_third);
            postcodeEdit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_fourth);
            countryEdit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_fifth);
            typeSpinner = (Spinner) viewInflated.findViewById(R.id.dialog_easy_edit_address_spinner);
            customLabelEdit = (EditText) viewInflated.findViewById(R.id.dialog_easy_edit_address_sixth);

            // Null old values leave the matching fields empty.
            line1Edit.setText(street);
            cityEdit.setText(city);
            regionEdit.setText(region);
            postcodeEdit.setText(postCode);
            countryEdit.setText(country);
            customLabelEdit.setHint(R.string.type_custom_label);

            // Spinner Drop down elements
            List<String> addressTypesList = new ArrayList<String>();
            // The order home, work, custom, other must match the positions handled in the
            // selection listener and the list used to preselect the stored type.
            addressTypesList.add(context.getString(R.string.home));
            addressTypesList.add(context.getString(R.string.work));
            addressTypesList.add(context.getString(R.string.custom));
            addressTypesList.add(context.getString(R.string.other));

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, addressTypesList);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            typeSpinner.setAdapter(dataAdapter);
            // The row's stored type is preselected (list order: home, work, custom, other); an
            // address without a type (101) is shown as other.
            typeSpinner.setSelection(Math.max(0, Arrays.asList(StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_CUSTOM, StructuredPostal.TYPE_OTHER).indexOf(typeCode == 101 ? StructuredPostal.TYPE_OTHER : typeCode)));
            // The stored custom label is prefilled only when the old type is custom; for other
            // types the label box keeps its hint.
            if (typeCode == StructuredPostal.TYPE_CUSTOM) customLabelEdit.setText(customLabel);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // On selecting a spinner item
                    String item = parent.getItemAtPosition(position).toString();

                    // The label box stays visible only for position 2 (custom), which the case
                    // below makes visible again.
                    if (position != 2) {

                        customLabelEdit.setVisibility(View.GONE);
                    }

                    // Stores the chosen type on the adapter, where the OK handler reads it as the
                    // new type; positions outside 0 to 3 leave it unchanged.
                    switch (position) {

                        case 0:
                            // home
                            AddressAdapter.this.typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
                            break;
                        case 1:
                            // work
                            AddressAdapter.this.typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
                            break;
                        case 2:
                            // custom
                            AddressAdapter.this.typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
                            customLabelEdit.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            // other
                            AddressAdapter.this.typeCode = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // The negative button has no action beyond closing the dialog.
            builder.setView(viewInflated).setTitle(message).setNegativeButton(context.getText(R.string.decline), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            }).setPositiveButton(context.getText(R.string.Ok), new DialogInterface.OnClickListener() {
                // Reads the new values, builds a selection that matches the row by its old values,
                // and updates the provider row. The update result decides whether the local entry
                // changes.
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    String newStreet = line1Edit.getText().toString();
                    String newCity = cityEdit.getText().toString();
                    String newRegion = regionEdit.getText().toString();
                    String newPostalCode = postcodeEdit.getText().toString();
                    String newCountry = countryEdit.getText().toString();
                    // The spinner's shown text, used later as the entry's label for types other
                    // than custom.
                    String type = typeSpinner.getSelectedItem().toString();
                    String newCustomLabel = customLabelEdit.getText().toString();
                    // Resolves the entry's contact id to a raw contact id, which the selection
                    // matches against RAW_CONTACT_ID.
                    String contactId = new AndroidContactSource(context, addresses.get(addressIndex).getContactId()).getRawContactId();
                    long rawContactId = Long.parseLong(contactId);
                    int useCustomLabel = 0;

                    try {

                        // Email and StructuredPostal share the same TYPE_CUSTOM value, so this is
                        // true when custom was chosen in the spinner.
                        if (AddressAdapter.this.typeCode == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {

                            useCustomLabel = 1;
                        }

                        ContentResolver cr = context.getContentResolver();
                        ArrayList whereParamsList = new ArrayList();
                        whereParamsList.add(String.valueOf(rawContactId));
                        whereParamsList.add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                        // match the row by its old values
                        String where = ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID + " = ? AND " +
                                ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ? AND ";

                        // Each old field that is non-null after sanitize adds one clause and one
                        // argument, keeping clauses and arguments in the same order. For example,
                        // street "1 Main St", postcode "1234", the rest null and type home give
                        // RAW_CONTACT_ID, MIMETYPE, STREET, POSTCODE and TYPE clauses with the
                        // arguments raw id, CONTENT_ITEM_TYPE, "1 Main St", "1234" and "1".
                        if (street != null) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.STREET + " = ? AND ";
                            whereParamsList.add(street);
                        }

                        if (city != null) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.CITY + " = ? AND ";
                            whereParamsList.add(city);
                        }

                        if (region != null) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.REGION + " = ? AND ";
                            whereParamsList.add(region);
                        }

                        if (postCode != null) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE + " = ? AND ";
                            whereParamsList.add(postCode);
                        }

                        if (country != null) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY + " = ? AND ";
                            whereParamsList.add(country);
                        }

                        // The old label is matched only when the old type was custom.
                        if (typeCode == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.LABEL + " = ? AND ";
                            whereParamsList.add(customLabel);
                        }
                        // For type 101 no type clause is added, so the trailing " AND " is cut.
                        if (typeCode == 101) {
                            where = where.substring(0, where.length() - " AND ".length());

                        } else {

                            where = where + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = ?";
                            whereParamsList.add(String.valueOf(typeCode));
                        }

                        // Copies the argument list into the String array that
                        // ContentResolver.update expects.
                        String[] whereParams = (String[]) whereParamsList.toArray(new String[0]);

                        ContentValues values = new ContentValues();

                        if (isValidField(newStreet)) {

                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, newStreet);
                        } else {

                            values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                        }

                        if (isValidField(newCity)) {

                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, newCity);
                        } else {

                            values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                        }

                        if (isValidField(newRegion)) {

                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, newRegion);
                        } else {

                            values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                        }

                        if (isValidField(newPostalCode)) {

                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, newPostalCode);
                        } else {

                            values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                        }

                        if (isValidField(newCountry)) {

                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, newCountry);
                        } else {

                            values.putNull(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                        }

                        // The new type comes from the spinner selection, not from the old type
                        // used in the selection.
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, AddressAdapter.this.typeCode);

                        if (useCustomLabel == 1) {

                            // A custom label shorter than two characters stops the handler before
                            // any write; only the notice is shown and nothing is saved.
                            if (newCustomLabel.isEmpty() || newCustomLabel.length() < 2) {

                                notifier.show(context.getString(R.string.custom_label_short), "S");
                                return;
                            } else {
                                values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, newCustomLabel);
                            }
                        }

                        // Only the "edit" mode writes; "new" and any other mode fall through
                        // without an update.
                        switch (mode) {

                            case "edit":

                                int update = cr.update(ContactsContract.Data.CONTENT_URI, values, where, whereParams);

                                // The local entry changes only when exactly one row was updated;
                                // any other count leaves the list as it was and is only logged.
                                if (update == 1) {

                                    Timber.d("Success");
                                    addresses.get(addressIndex).setStreet(newStreet);
                                    addresses.get(addressIndex).setCity(newCity);
                                    addresses.get(addressIndex).setRegion(newRegion);
                                    addresses.get(addressIndex).setPostcode(newPostalCode);
                                    addresses.get(addressIndex).setCountry(newCountry);
                                    addresses.get(addressIndex).setLabel(String.valueOf(AddressAdapter.this.typeCode));
                                    addresses.get(addressIndex).setType(AddressAdapter.this.typeCode);

                                    // The label ends up as the custom text for the custom type and
                                    // as the spinner's shown text otherwise.
                                    if (useCustomLabel == 1) {

                                        addresses.get(addressIndex).setLabel(newCustomLabel);
                                    } else {

                                        addresses.get(addressIndex).setLabel(type);
                                    }

                                    // Redraws only the edited row, which rebuilds its address line
                                    // from the updated entry.
                                    AddressAdapter.this.notifyItemChanged(addressIndex);

                                } else {
                                    Timber.i("UNSUCCESS!!!");
                                }
                                break;
                            case "new":
                            default:
                                break;
                        }

                    } catch (Exception e) {

                        // Any exception thrown inside the try block, such as one from the
                        // provider, is logged and reported in a notice.
                        Timber.e(e, "Error updating address");
                        notifier.show("Error updating address", "L");
                    }
                }
            });

            builder.create();
            builder.show();
        }
    }

    /**
     * The geo URI with position 0,0 and a q parameter asks a map app to search for the address
     * text. Returns false without starting anything when no activity can handle the intent.
     */
    private static boolean openMap(Context context, String address_line) {

        Uri.Builder builder = new Uri.Builder().scheme("geo").path("0,0").appendQueryParameter("q", address_line);
        Intent intent = new Intent("android.intent.action.VIEW", builder.build());
        if (intent.resolveActivity(context.getPackageManager()) != null) {

            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
