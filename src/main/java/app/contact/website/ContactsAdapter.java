/*
 * Binds contact rows in a RecyclerView and handles their taps and long-press actions. Each bind
 * starts a PhotoLoader thread that reads the row's name, organization and photo URI, then posts a
 * PhotoUpdater back to the main looper to fill the row's views. getSections builds the fast-scroll
 * letters and records their first positions in sectionPositions, which getPositionForSection then
 * reads, so getSections must run first. A tap on the photo plays a scale animation and a tap
 * elsewhere opens ContactActivity; a long press opens a popup to schedule a reminder, toggle
 * favorite, delete, edit, share, or block and unblock the contact's numbers. The context is cast
 * to Activity for these launches, so it must be one.
 */
package app.contact.website;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.wellero.contactskv.Third.GlideApp;
import com.wellero.contactskv.Activity.ContactActivity;
import com.wellero.contactskv.R;

import app.contacts.AppSettings;
import app.contacts.BlockedNumberDb;
import app.contacts.ContactSharer;
import app.contacts.Notifier;
import app.blocking.BlockList;
import app.source.ContactDataSource;
import app.data.ContactSource;
import app.events.ContactDeletedEvent;
import app.events.ContactEvents;
import timber.log.Timber;
import app.model.ContactEntry;
import app.model.BlockEntry;
import app.model.ContactDetails;
import app.avatar.BitmapLoader;
import app.reminder.AndroidContactSource;
import app.reminder.DateTimePickerDialog;
import app.reminder.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the contact list. In each ContactEntry row, getTitle() is used as the contact ID and
 * getSubtitle() as the display name. The fast-scroll sections are built from the first letter of
 * the display name.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> implements SectionIndexer {

    /**
     * Rows shown by the adapter; PhotoLoader also reads a row's getUrl() as its image cache
     * signature. Positions from binds, clicks and menu actions index straight into this list.
     */
    List<ContactEntry> contacts;
    /**
     * Queried from PhotoLoader threads for each row's photo URI and organization.
     */
    ContactSource contactRepo;
    BitmapLoader avatarGenerator;
    /**
     * Thumbnail setting read once at construction; when nonzero, rows whose photo is the default
     * avatar resource get an avatar generated from the display name instead.
     */
    int photoMode;
    Context context;
    /**
     * Turns a contact's numbers into E.164 form before they are checked against, or written to,
     * the block list.
     */
    private  PhoneNumberFormatter numberFormatter;
    /**
     * Number picked for a reminder; the menu handler sets it just before calling scheduleReminder.
     */
    private String selectedNumber;
    private AppSettings settings;


    /**
     * Settings are read once here, so a later change to the thumbnail setting does not reach an
     * existing adapter or its avatar generator.
     */
    public ContactsAdapter(Context context, List<ContactEntry> contacts) {
        this.contacts = contacts;
        this.context = context;
        settings = new AppSettings(context);
        photoMode = settings.getThumbs(context);
        avatarGenerator = new BitmapLoader(context, photoMode);
        // The repository is app.reminder.ContactDataSource, a different type from the imported
        // ContactDataSource used for per-contact queries.
        contactRepo = new app.reminder.ContactDataSource(context);
        numberFormatter = new PhoneNumberFormatter(context);

    }

    /**
     * Opens a date-and-time picker in 24-hour mode starting at the current time, passing the
     * number and name in the bundle under KEY_PHONE_NUMBER and KEY_NAME.
     */
    private void scheduleReminder(String phoneNumber, String displayName) {
        Calendar reminderTime = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putString("KEY_PHONE_NUMBER", phoneNumber);
        args.putString("KEY_NAME", displayName);

        new DateTimePickerDialog(context, new DateTimePickerDialog.Callback() {
            @Override
            public void onDateTimeSet(Dialog dialog, Calendar cal, Date date, int start,
                                      String displayDate, String displayTime, int repeatType,
                                      int repeatInterval, String repeatUntil, String selectedNumber,
                                      int extra, int mode, int gravity, int distance, String contactId) {
            }
            @Override
            public void onCancel() {

            }
        })
                .setIs24Hour(true)
                .setCalendar(reminderTime)
                .show(args);
    }
    /**
     * Builds a new AndroidContactSource for the row's contact ID on every call and returns its
     * phone details; position must be within contacts.
     */
    public List<ContactDetails> getPhoneNumbers(int position) {
        ContactDataSource contactDataSource = new AndroidContactSource(context, contacts.get(position).getTitle());
        List<ContactDetails> contactList = contactDataSource.getPhoneNumbers();
        return contactList;
    }


    @Override
    public void onBindViewHolder(@NonNull final ContactViewHolder holder, int position) {
        TextView contactNameView = holder.nameText;
        TextView contactOrgView = holder.orgText;
        ImageView contactPhotoView = holder.photoView;
        // The handler is bound to the main looper so the worker thread can hand its view updates
        // back to the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // A new thread is started for every bind; the row's views are captured now and filled
        // later by PhotoUpdater.
        new Thread(new PhotoLoader(this, position, handler, contactNameView, contactOrgView, contactPhotoView)).start();
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater linflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = linflater.inflate(R.layout.contacts_items, parent, false);
        ContactViewHolder viewholder = new ContactViewHolder(view);
        return viewholder;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Maps a section index to the first row with that letter; sectionPositions is only filled
        // by getSections, so that call must come first.
        return sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Entry i holds the first adapter position whose display name starts with section i's letter.
     */
    private ArrayList<Integer> sectionPositions;
    /**
     * Walks all rows once and keeps each first letter the first time it appears, in order of
     * appearance. Example: names "anna", "Bob", "alex" give sections ["A", "B"] and positions [0,
     * 1]; the later "alex" adds nothing. Every display name must be non-empty, since charAt(0) is
     * read.
     */
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        sectionPositions = new ArrayList<>();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            // Upper-casing makes "a" and "A" fall in the same section.
            String section = String.valueOf(contacts.get(i).getSubtitle().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                sectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    /**
     * Holds one row's name, organization and photo views and handles the row's tap and long press.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        TextView nameText;
        TextView orgText;
        ImageView photoView;

        public ContactViewHolder(@NonNull View itemView)
        {
            super(itemView);

            nameText = itemView.findViewById(R.id.contact_name_text);
            orgText = itemView.findViewById(R.id.contacts_org_text);
            photoView = itemView.findViewById(R.id.contact_photo_box);
            // The photo gets its own listener so onClick can tell it apart from the rest of the
            // row by view ID.
            photoView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View currentView)
        {
            // Position is read at click time so it matches the row's current place in the list.
            int position = getAdapterPosition();
            String contactID = contacts.get(position).getTitle();

            if (currentView.getId() == R.id.contact_photo_box) {
                // scaleXBy adds to the current scale, so from 1.0 the photo grows to 2.3 over 1000
                // ms, then the end action animates it back to 1.0.
                currentView.animate().scaleXBy(1.3f).scaleYBy(1.3f).setDuration(1000).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        currentView.animate().scaleX(1.0f).scaleY(1.0f);
                    }
                });
            }
            else {

                // Extras carry the contact ID, the position as a string and the sender tag
                // "Contacts"; the result comes back to the Activity under request code 3.
                Intent intent = new Intent(context, ContactActivity.class);
                intent.putExtra("Contact_ID", contactID);
                intent.putExtra("contactPos", String.valueOf(position));
                intent.putExtra("contactEditSender", "Contacts");

                // With the open animation on, the name view is shared with the next screen under
                // the transition name "nameTransition", which both screens must use.
                if (settings.isContactsOpenAnimation(context)) {
                    Pair<View, String> p1 = new Pair<>(nameText, "nameTransition");
                    nameText.setTransitionName("nameTransition");
                    ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1 );
                    ((Activity) context).startActivityForResult(intent, 3, transitionActivityOptions.toBundle());
                }
                else {
                    ((Activity) context).startActivityForResult(intent, 3);
                }
            }
        }

        @Override
        public boolean onLongClick(View currentView)
        {
            PopupMenu popup = new PopupMenu(context, currentView);
            popup.inflate(R.menu.popup_contacts_actions);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    // Position and data source are taken when an item is picked, and every case
                    // below works on this one contact.
                    int position = getAdapterPosition();
                    String contactID = contacts.get(position).getTitle();
                    ContactDataSource contactDataSource = new AndroidContactSource(context, contactID);
                    final String displayName = contactDataSource.getDisplayName();

                    switch (menuItem.getItemId())
                    {
                        // Labels are the getName() values of the phone details, and the chosen one
                        // is trimmed and used as the phone number. No numbers shows a message and
                        // returns false; one number schedules at once; several open a chooser
                        // first.
                        case R.id.menu_contacts_schedule: {
                            List<ContactDetails> contactList = contactDataSource.getPhoneNumbers();
                            final int phoneCount = contactList.size();
                            final CharSequence[] labels = new CharSequence[phoneCount];
                            int i = 0;
                            for (ContactDetails detail: contactList) {
                                labels[i] = detail.getName();
                                i++;
                            }
                            if (phoneCount == 0) {
                                    new Notifier(context).show(context.getString(R.string.contact_noPhone), "S");
                                    return false;
                            }
                            if (phoneCount > 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.reminder_choose_number));
                                builder.setItems(labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int position) {
                                        // Here position is the picked item in the chooser, not the
                                        // row.
                                        selectedNumber = (String) labels[position];
                                        selectedNumber = selectedNumber.trim();
                                        scheduleReminder(selectedNumber, displayName);
                                    }
                                });
                                AlertDialog singleReminderDlg = builder.create();
                                singleReminderDlg.show();
                            }
                            if (phoneCount == 1) {
                                selectedNumber = (String) labels[0];
                                selectedNumber = selectedNumber.trim();
                                scheduleReminder(selectedNumber, displayName);
                            }
                            break;
                        }
                        case R.id.menu_contacts_fav_contact: {
                            // Flips the starred flag of the raw contact. The message is picked by
                            // reading isFavorite again after the write, so it reflects the stored
                            // state; on success a null event is posted to ContactEvents.
                            final String id = contactDataSource.getRawContactId();
                            boolean starred = contactDataSource.isFavorite();
                            if (starred) {
                                starred = false;
                            }
                            else {
                                starred = true;
                            }
                            boolean updated = contactDataSource.setStarred(id, starred);

                            if (updated) {
                                Notifier favAddedNotifier = new Notifier(context);
                                if (contactDataSource.isFavorite()) {
                                    favAddedNotifier.show(displayName + " " + context.getString(R.string.addedtofavs), "S");
                                }
                                else {
                                    favAddedNotifier.show(displayName + " " + context.getString(R.string.removefavs), "S");
                                }
                                ContactEvents.getInstance().post(null);
                            }
                            else {
                                Timber.e("ERROR ==> Couldn't change fav status");
                            }
                            break;
                        }
                        case R.id.menu_contacts_delete_contact: {
                            // Confirmation dialog showing the row's name and photo; the contact is
                            // deleted only from the positive button.
                            AlertDialog.Builder delContactDialogBuilder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = LayoutInflater.from(context);
                            View deleteView = inflater.inflate(R.layout.customdialog, null);
                            ImageView contactPhotoView = (ImageView) deleteView.findViewById(R.id.deleteDlgImg);
                            TextView contactNameView = deleteView.findViewById(R.id.deleteDlgTxtView);
                            contactNameView.setText(contacts.get(position).getSubtitle());
                            String photoUrl = contactDataSource.getPhotoUri();
                            // The signature changes on every call, so Glide does not reuse a
                            // cached image from an earlier dialog and loads the current photo
                            // again.
                            GlideApp.with(context)
                                    .load(photoUrl)
                                    .apply(RequestOptions.circleCropTransform())
                                    .thumbnail(GlideApp.with(contactPhotoView).load(R.drawable.noavatar))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .signature(new ObjectKey(System.currentTimeMillis()))
                                    .transition(GenericTransitionOptions.with(R.animator.zoom_in))
                                    .into(contactPhotoView);
                            delContactDialogBuilder.setView(deleteView);
                            delContactDialogBuilder.setTitle(context.getString(R.string.d_menu_contactDeletion_confirm) + "?");
                            delContactDialogBuilder.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    boolean isDeleted = contactDataSource.deleteContact(context, contactID);
                                    if (isDeleted) {
                                        // Listeners receive the deleted contact's ID; on failure
                                        // only a message is shown.
                                        ContactDeletedEvent.getInstance().post(contactID);
                                    }
                                    else {
                                        new Notifier(context).show(context.getString(R.string.contact_delete_no), "S");
                                    }
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dlg) {
                                        // do nothing
                                    }
                            }).setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener()
                            {
                                    @Override
                                    public void onClick(DialogInterface dlg, int id)
                                    {
                                        // cancel() goes through the OnCancelListener, the same
                                        // path as back or the outside touch enabled below.
                                        dlg.cancel();
                                    }
                            });
                            AlertDialog deleteDlg = delContactDialogBuilder.create();
                            deleteDlg.setCanceledOnTouchOutside(true);
                            deleteDlg.show();
                            break;
                        }
                        case R.id.menu_contacts_edit_contact: {
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            // The edit URI is the Contacts content URI with the row's contact ID
                            // appended.
                            Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contacts.get(position).getTitle());
                            intent.setData(uri);

                            try {
                                // If no app resolves the intent, a chooser is started instead;
                                // either way the result comes back under request code 2, and any
                                // exception shows a message and is logged.
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    ((Activity) context).startActivityForResult(intent, 2);
                                } else {
                                    Intent chooser = Intent.createChooser(intent, context.getString(R.string.pick_app));
                                    ((Activity) context).startActivityForResult(chooser, 2);
                                }
                            } catch (Exception ex) {
                                new Notifier(context).show(context.getString(R.string.no_suitable_app), "S");
                                Timber.e(ex, "ERROR ==> couldn't find an app to complete edit action");
                            } break;
                        }
                        case R.id.menu_contacts_share_contact: {
                            try {
                                String contactId = contacts.get(position).getTitle();
                                ContactSharer shareHelper = new ContactSharer(context);
                                // ContactSharer builds the share intent from the ID and name; with
                                // no app to handle it a message is shown, and other errors are
                                // only logged.
                                Intent shareIntent = shareHelper.createShareIntent(contactId, displayName);
                                context.startActivity(shareIntent);
                            }
                            catch (ActivityNotFoundException anf) {
                                new Notifier(context).show(context.getString(R.string.no_suitable_app), "S");
                            }
                            catch (Exception ex) {
                                Timber.e(ex, "ERROR ==>");
                            } break;
                        }
                        case R.id.menu_contacts_block: {
                            try {
                                List<ContactDetails> phoneList = contactDataSource.getPhoneNumbers();
                                Notifier notifier = new Notifier(context);
                                if (phoneList.size() == 0) {
                                    notifier.show(context.getString(R.string.contact_noPhone), "S");
                                    return false;
                                }
                                BlockList blockList = new BlockedNumberDb(context);
                                List<BlockEntry> toBlock = new ArrayList<>();
                                List<BlockEntry> toUnblock = new ArrayList<>();
                                // Each number is formatted to E.164 from getExtra(), falling back
                                // to getName() when that gives null, then sorted by whether the
                                // block list already holds it.
                                for (ContactDetails detail : phoneList) {
                                    String number = numberFormatter.formatE164(detail.getExtra());
                                    if (number == null) {
                                        number = numberFormatter.formatE164(detail.getName());
                                    }
                                    if (!blockList.isBlocked(number)) {
                                        toBlock.add(new BlockEntry(detail.getName(), number));
                                    }
                                    else {
                                        toUnblock.add(new BlockEntry(detail.getName(), number));
                                    }
                                }
                                // Mixed state: only the blocked numbers are unblocked and the rest
                                // are left alone. Example: A blocked and B not give toUnblock [A]
                                // and toBlock [B]; A is unblocked, B stays unblocked, and the
                                // contact ends with no blocked numbers.
                                if (toUnblock.size() != 0 && toBlock.size() != 0) {
                                    for (BlockEntry entry : toUnblock) {
                                        blockList.unblock(entry.getNumber());
                                    }
                                    notifier.show(context.getString(R.string.contact_unblocked), "S");
                                    return false;
                                }
                                // None were blocked, so every number is blocked; a true
                                // getResult() shows the limit message instead of the blocked one.
                                if (toUnblock.size() == 0) {
                                    for (BlockEntry entry : toBlock) {
                                        blockList.block(entry.getName(), entry.getNumber());
                                    }
                                    if (blockList.getResult()) {
                                        notifier.show(context.getString(R.string.blacklist_limit), "S");
                                        return false;
                                    }
                                    notifier.show(context.getString(R.string.contact_blocked), "S");
                                    return false;
                                }
                                // All were blocked, so every number is unblocked.
                                if (toBlock.size() == 0) {
                                    for (BlockEntry entry : toUnblock) {
                                        blockList.unblock(entry.getNumber());
                                    }
                                    notifier.show(context.getString(R.string.contact_unblocked), "S");
                                    return false;
                                }
                            }
                            catch (Exception ex) {
                                Timber.e(ex, "ERROR ==> ");
                            }
                            // This case returns false on every path, including after a caught
                            // exception.
                            return false;
                        }
                        default:
                            return false;
                    }
                    // Cases that end with break report the item as handled.
                    return true;
                }
            });
            popup.show();
            // The long press is consumed, so no click follows it on release.
            return true;
        }
    }
}
