/*
 * Shows a contact's website entries in a RecyclerView, one row per WebsiteInfo, and lets the user
 * open, copy or edit each one. Binding puts the URL and label into the row, and when the URL
 * contains one of a fixed set of social-network domains it swaps in that network's icon and uses
 * its name as the label. A tap opens the URL with an ACTION_VIEW intent. A long press shows a menu
 * whose edit entry builds a dialog with a URL field, a type spinner and a custom-label field. The
 * dialog's views and the chosen type are held in adapter fields that its OK handler reads to
 * update the matching row of the contacts provider's data table, and the in-memory item is changed
 * and rebound only after exactly one row is updated.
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
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import app.model.WebsiteInfo;
import app.reminder.AndroidContactSource;
import timber.log.Timber;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The outer class owns the data and the dialog state; the inner holder handles taps and builds the
 * edit dialog, reaching back into these fields through WebsiteAdapter.this.
 */
public class WebsiteAdapter extends RecyclerView.Adapter<WebsiteAdapter.WebsiteViewHolder> {

    /**
     * Kept as the reference passed in, not a copy, so setUrl, setType and setLabel in the OK
     * handler change the caller's objects too; getItemCount reads its size.
     */
    private List<WebsiteInfo> items;
    private Context context;
    private ClipboardCopier clipboardHelper;
    private Notifier notifier;
    /**
     * This field and the next point at the views of the row bound most recently; onBindViewHolder
     * overwrites them on every call and reads the text back from them.
     */
    private TextView valueView;
    private TextView typeLabelView;
    /**
     * Position of the row whose edit menu entry was chosen last; set in onLongClick and passed on
     * to showEditDialog as the index the OK handler updates.
     */
    private int adapterPosition;
    /**
     * Mipmap id of the last social-network icon set during binding.
     */
    private int iconResId;
    /**
     * This field and the two below hold the views of the dialog built most recently by
     * showEditDialog; the OK handler reads the entered values through these fields rather than
     * through locals.
     */
    private Spinner typeSpinner;
    private EditText urlEditor;
    private EditText customLabelEditor;
    /**
     * Website type code of the spinner entry picked last, written by the spinner listener and read
     * by the OK handler as the new type; the showEditDialog parameter of the same name is instead
     * the row's original type.
     */
    private int selectedTypeIndex;

    /**
     * Creates one clipboard helper and one notifier, both bound to the given context, which every
     * row reuses.
     */
    public WebsiteAdapter(Context context, List<WebsiteInfo> items) {
        this.items = items;
        this.context = context;
        this.clipboardHelper = new ClipboardCopier(context);
        this.notifier = new Notifier(this.context);
    }

    /**
     * Returns a string equal to defaultLabel in either branch, since the first branch hands back
     * existingLabel only when it already equals it; for a current label "Work" and default
     * "Twitter" the row shows "Twitter".
     */
    private String normalizeLabel(String existingLabel, String defaultLabel) {
        if (existingLabel.equals(defaultLabel)) {
            return existingLabel;
        }
        return defaultLabel;
    }

    @Override
    public void onBindViewHolder(WebsiteViewHolder holder, int position) {
        // The icon is cleared first because holders are reused; a row whose URL matches no network
        // would otherwise keep the icon of the row it showed before.
        ImageView iconView = holder.iconView;
        iconView.setImageDrawable(null);
        valueView = holder.textView;
        typeLabelView = holder.typeView;

        valueView.setText(items.get(position).getUrl());
        typeLabelView.setText(items.get(position).getLabel());

        // Both values are read back from the views just set, so websiteUrl starts as the item's
        // URL and currentLabel as its stored label.
        String websiteUrl = valueView.getText().toString();
        String currentLabel = typeLabelView.getText().toString();

        if (websiteUrl.contains("facebook.com")) {
            websiteUrl = "Facebook";
            this.iconResId = R.mipmap.ic_social_klion_facebook;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("twitter.com")) {
            websiteUrl = "Twitter";
            this.iconResId = R.mipmap.ic_social_klion_twitter;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        // Either domain selects the same icon and name.
        if (websiteUrl.contains("vkontakte.com") || websiteUrl.contains("vk.com")) {
            websiteUrl = "Vkontakte";
            this.iconResId = R.mipmap.ic_social_klion_vk;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("instagram.com")) {
            websiteUrl = "Instagram";
            this.iconResId = R.mipmap.ic_social_klion_instagram;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("linkedin.com")) {
            websiteUrl = "Linkedin";
            this.iconResId = R.mipmap.ic_social_klion_linkedin;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("plus.google.com")) {
            websiteUrl = "Google+";
            this.iconResId = R.mipmap.ic_social_klion_googleplus;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("ok.ru")) {
            websiteUrl = "Ok";
            this.iconResId = R.mipmap.ic_social_klion_okru;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("foursquare.com")) {
            websiteUrl = "Foursquare";
            this.iconResId = R.mipmap.ic_social_klion_foursquare;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("youtube.com")) {
            websiteUrl = "Youtube";
            this.iconResId = R.mipmap.ic_social_klion_youtube;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        if (websiteUrl.contains("pinterest.com")) {
            websiteUrl = "Pinterest";
            this.iconResId = R.mipmap.ic_social_klion_pinterest;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, websiteUrl));
        }
        // The last check passes the name straight to normalizeLabel without reassigning
        // websiteUrl, which nothing after it reads.
        if (websiteUrl.contains("tumblr.com")) {
            this.iconResId = R.mipmap.ic_social_klion_tumblr;
            iconView.setImageResource(this.iconResId);
            typeLabelView.setText(normalizeLabel(currentLabel, "Tumblr"));
        }
    }

    @Override
    public WebsiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent so its layout params apply, with attachToRoot false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.contact_website_item, parent, false);
        return new WebsiteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each holder listens for taps and long presses on its whole row; the edit dialog it builds
     * writes its state into the enclosing adapter's fields.
     */
    public class WebsiteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView textView;
        TextView typeView;
        ImageView iconView;

        public WebsiteViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.contact_web_text);
            this.typeView = itemView.findViewById(R.id.contact_web_type);
            this.iconView = itemView.findViewById(R.id.contact_web_box);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * value and customLabel are the row's stored URL and label and selectedTypeIndex its
         * stored Website type code; these originals locate the provider row while the user's edits
         * become the new values. mode decides whether OK writes anything, and position is the list
         * index changed on success.
         */
        private void showEditDialog(Context context,
                                    String value,
                                    String customLabel,
                                    int selectedTypeIndex,
                                    String dialogTitle, String mode, int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Inflated without a parent because the dialog supplies its own container.
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_easy_edit, null);

            urlEditor = dialogView.findViewById(R.id.dialog_easy_edit_first);
            typeSpinner = dialogView.findViewById(R.id.dialog_easy_edit_second);
            customLabelEditor = dialogView.findViewById(R.id.dialog_easy_edit_third);

            urlEditor.setText(value);
            urlEditor.setHint(R.string.website);
            // The URI variation gives a keyboard suited to web addresses.
            urlEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            customLabelEditor.setHint(R.string.type_custom_label);

            // The order of this list fixes the spinner positions that the code list below and the
            // switch in onItemSelected both rely on, so a change here needs matching changes in
            // both.
            List<String> labels = new ArrayList<>();
            labels.add(WebsiteAdapter.this.context.getString(R.string.homepage));
            labels.add(WebsiteAdapter.this.context.getString(R.string.home));
            labels.add(WebsiteAdapter.this.context.getString(R.string.profile));
            labels.add(WebsiteAdapter.this.context.getString(R.string.blog));
            labels.add(WebsiteAdapter.this.context.getString(R.string.custom));
            labels.add(WebsiteAdapter.this.context.getString(R.string.work));
            labels.add(WebsiteAdapter.this.context.getString(R.string.other));
            labels.add(WebsiteAdapter.this.context.getString(R.string.ftp));

            ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(
                    WebsiteAdapter.this.context, android.R.layout.simple_spinner_item, labels);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            // The stored type is preselected: the codes of the list's entries, in its order.
            typeSpinner.setSelection(Math.max(0, Arrays.asList(1, 4, 3, 2, 0, 5, 7, 6).indexOf(selectedTypeIndex)));
            // In the selection above, a stored blog code 2 sits at index 3 of the code list, so
            // Blog is preselected; a code missing from the list gives indexOf -1, which Math.max
            // turns into position 0, Homepage. The label field is prefilled only for custom types;
            // otherwise it starts empty and OK then demands a new label if Custom is chosen.
            if (selectedTypeIndex == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) customLabelEditor.setText(customLabel);

            // Maps each spinner position to its Website type code and stores it in the adapter
            // field, not the parameter; position 4, Custom, is the only choice that shows the
            // label field, and every other choice hides it.
            typeSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int position, long id) {
                            parent.getItemAtPosition(position).toString();
                            if (position != 4) {
                                customLabelEditor.setVisibility(View.GONE);
                            }
                            switch (position) {
                                case 0:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
                                    break;
                                case 1:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                                    return;
                                case 2:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
                                    break;
                                case 3:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
                                    break;
                                case 4:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
                                    customLabelEditor.setVisibility(View.VISIBLE);
                                    break;
                                case 5:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                                    break;
                                case 6:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                                    break;
                                case 7:
                                    WebsiteAdapter.this.selectedTypeIndex = ContactsContract.CommonDataKinds.Website.TYPE_FTP;
                                    break;
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // The decline button's listener is empty, so pressing it only closes the dialog.
            builder.setView(dialogView)
                    .setTitle(dialogTitle)
                    .setNegativeButton(
                            WebsiteAdapter.this.context.getText(R.string.decline),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .setPositiveButton(
                            WebsiteAdapter.this.context.getText(R.string.Ok),
                            new DialogInterface.OnClickListener() {
                                // Runs when OK is pressed; AlertDialog closes the dialog after
                                // this returns, whether or not the update succeeded.
                                public void onClick(DialogInterface dialog, int id) {
                                    String updatedValue = WebsiteAdapter.this.urlEditor.getText().toString();
                                    // The spinner's display text, which becomes the item's label
                                    // when the new type is not custom.
                                    String updatedType = WebsiteAdapter.this.typeSpinner.getSelectedItem().toString();
                                    String updatedLabel = WebsiteAdapter.this.customLabelEditor.getText().toString();
                                    // The contact's raw contact id comes back as a string and is
                                    // parsed here, before the try block below.
                                    long rawContactId = Long.parseLong(new AndroidContactSource(
                                            WebsiteAdapter.this.context,
                                            WebsiteAdapter.this.items.get(position).getContactId()
                                    ).getRawContactId());
                                    // True when the newly chosen type is custom; this decides
                                    // whether a label is checked and written.
                                    boolean hasCustomLabel = WebsiteAdapter.this.selectedTypeIndex == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
                                    try {
                                        // The row is matched by its original url, type and, for custom types, label
                                        List<String> selectionArgs = new ArrayList<>();
                                        // The WHERE clause uses placeholders, with the arguments
                                        // added to selectionArgs in the same order, so none of the
                                        // values is placed in the SQL text.
                                        String whereClause = ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID +
                                                " = ? AND " + ContactsContract.CommonDataKinds.Website.MIMETYPE +
                                                " = ? AND " + ContactsContract.CommonDataKinds.Website.URL +
                                                " = ? AND ";
                                        selectionArgs.add(String.valueOf(rawContactId));
                                        selectionArgs.add(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                                        selectionArgs.add(value);

                                        // This selectedTypeIndex is the showEditDialog parameter,
                                        // the row's original type, which shadows the adapter
                                        // field, so the label test and the type placeholder match
                                        // the row as it was before editing; editing a custom row
                                        // labelled "Shop" adds LABEL = "Shop" to the match.
                                        if (selectedTypeIndex == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                                            whereClause += ContactsContract.CommonDataKinds.Website.LABEL +
                                                    " = ? AND ";
                                            selectionArgs.add(customLabel);
                                        }
                                        whereClause += ContactsContract.CommonDataKinds.Website.TYPE +
                                                " = ?";
                                        selectionArgs.add(String.valueOf(selectedTypeIndex));
                                        String[] finalSelectionArgs = selectionArgs.toArray(new String[0]);
                                        ContentValues values = new ContentValues();
                                        values.put(ContactsContract.CommonDataKinds.Website.URL, updatedValue);
                                        // The new type comes from the adapter field that the
                                        // spinner listener set.
                                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, WebsiteAdapter.this.selectedTypeIndex);
                                        if (hasCustomLabel) {
                                            // A custom label needs at least two characters: "A"
                                            // shows the short-label message and returns before any
                                            // write, while "Me" passes.
                                            if (updatedLabel.isEmpty() || updatedLabel.length() < 2) {
                                                WebsiteAdapter.this.notifier.show(
                                                        WebsiteAdapter.this.context.getString(R.string.custom_label_short), "S");
                                                return;
                                            } else {
                                                values.put(ContactsContract.CommonDataKinds.Website.LABEL, updatedLabel);
                                            }
                                        }
                                        int updated = 0;
                                        // Only "edit" performs an update; for "new", updated stays
                                        // 0, so nothing below it runs.
                                        switch (mode) {
                                            case "edit":
                                                updated = WebsiteAdapter.this.context.getContentResolver().update(
                                                        ContactsContract.Data.CONTENT_URI,
                                                        values, whereClause, finalSelectionArgs);
                                                break;
                                            case "new":
                                                break;
                                        }
                                        // The in-memory item changes only when exactly one
                                        // provider row was updated; zero matches leave the list as
                                        // it was.
                                        if (updated == 1) {
                                            WebsiteAdapter.this.items.get(position).setUrl(updatedValue);
                                            WebsiteAdapter.this.items.get(position).setType(WebsiteAdapter.this.selectedTypeIndex);
                                            if (hasCustomLabel) {
                                                WebsiteAdapter.this.items.get(position).setLabel(updatedLabel);
                                            } else {
                                                WebsiteAdapter.this.items.get(position).setLabel(updatedType);
                                            }
                                            // Rebinding runs onBindViewHolder again, which
                                            // replaces the shown label with a network name if the
                                            // new URL matches one.
                                            WebsiteAdapter.this.notifyItemChanged(position);
                                        }
                                    } catch (Exception e) {
                                        // Any exception from building the query or from the
                                        // provider update is logged and reported to the user
                                        // instead of propagating out of the click handler.
                                        Timber.e(e, "ERROR @ updating website");
                                        WebsiteAdapter.this.notifier.show("Error updating website", "L");
                                    }
                                }
                            });
            builder.create();
            builder.show();
        }

        @Override
        public void onClick(View view) {
            // Uses the text shown in the row, which onBindViewHolder set to the item's URL.
            String url = this.textView.getText().toString();
            Uri uri = Uri.parse(url);

            // Check if the URL starts with "http://" or "https://", if not, assume it's an HTTP URL.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                uri = Uri.parse("http://" + url);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            WebsiteAdapter.this.context.startActivity(intent);
        }

        @Override
        public boolean onLongClick(View v) {

            // The popup is anchored to the long-pressed row.
            PopupMenu popup = new PopupMenu(WebsiteAdapter.this.context, v);
            popup.inflate(R.menu.popup_website);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_website_copy) {
                        // Copies the row's displayed URL with the website string as the clip
                        // label, then shows the helper's message.
                        WebsiteAdapter.this.clipboardHelper.copyToClipboard(
                                WebsiteAdapter.this.context.getResources().getString(R.string.website),
                                WebsiteViewHolder.this.textView.getText().toString());
                        WebsiteAdapter.this.notifier.show(WebsiteAdapter.this.clipboardHelper.message, "S");
                        return true;
                    } else if (itemId == R.id.menu_website_edit) {
                        // The holder's current position is stored in the adapter field and also
                        // serves as the index the OK handler later updates.
                        WebsiteViewHolder.this.outerAdapter().adapterPosition = WebsiteViewHolder.this.getAdapterPosition();
                        String valueEdit = WebsiteAdapter.this.items.get(WebsiteAdapter.this.adapterPosition).getUrl();
                        String customlabelEdit = WebsiteAdapter.this.items.get(WebsiteAdapter.this.adapterPosition).getLabel();
                        // The stored type goes through its string form; each case "0" to "7" maps
                        // to the Website constant with that same value, and any other code leaves
                        // theTypeEdit at 0, which is TYPE_CUSTOM, so a stored 9 is edited as
                        // custom.
                        String typeindexEdit = String.valueOf(WebsiteAdapter.this.items.get(WebsiteAdapter.this.adapterPosition).getType());
                        int theTypeEdit = 0;
                        switch (typeindexEdit) {
                            case "0":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
                                break;
                            case "1":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
                                break;
                            case "2":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
                                break;
                            case "3":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
                                break;
                            case "4":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                                break;
                            case "5":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                                break;
                            case "6":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_FTP;
                                break;
                            case "7":
                                theTypeEdit = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
                        }
                        showEditDialog(
                                WebsiteViewHolder.this.outerAdapter().context,
                                valueEdit,
                                customlabelEdit,
                                theTypeEdit,
                                WebsiteAdapter.this.context.getString(R.string.edit_website),
                                "edit", WebsiteAdapter.this.adapterPosition);
                        // Returning true marks the menu item as handled.
                        return true;
                    }
                    // Menu items other than copy and edit are left unhandled.
                    return false;
                }
            });
            popup.show();

            // Returning true consumes the long press, so the row's click listener does not also
            // open the URL.
            return true;
        }

        /**
         * Gives the holder a named way to reach the enclosing adapter; onLongClick uses it to set
         * adapterPosition and to pass the adapter's context to the dialog.
         */
        WebsiteAdapter outerAdapter() {
            return WebsiteAdapter.this;
        }
    }

}
