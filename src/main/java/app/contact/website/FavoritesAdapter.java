/*
 * Binds a list of favorite contacts to RecyclerView rows and handles taps and long-press actions
 * on them. Each bind starts a worker thread that reads one ContactEntry and looks up its photo URI
 * and organization, then posts to the main looper to set the texts and start a Glide image load. A
 * tap on a row opens ContactActivity for result, and a tap on the photo only animates it. A long
 * press opens a popup menu to schedule a reminder, toggle the starred state, delete, edit, share,
 * or toggle blocking of the contact's numbers. getSections must run before getPositionForSection,
 * because only getSections fills sectionPositions.
 */
package app.contact.website;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import app.avatar.BitmapLoader;
import app.contacts.AppSettings;
import app.contacts.BlockedNumberDb;
import app.contacts.ContactSharer;
import app.contacts.Notifier;
import app.events.ContactDeletedEvent;
import app.events.ContactEvents;
import timber.log.Timber;
import app.model.ContactEntry;
import app.model.BlockEntry;
import app.model.ContactDetails;
import app.reminder.AndroidContactSource;
import app.reminder.DateTimePickerDialog;
import app.reminder.PhoneNumberFormatter;
import app.blocking.BlockList;
import app.source.ContactDataSource;
import app.data.ContactSource;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.wellero.contactskv.Third.GlideApp;
import com.wellero.contactskv.Activity.ContactActivity;
import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for FavoritesList fragments
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ContactViewHolder> implements SectionIndexer {

    /**
     * The context is cast to Activity on the bind, click and menu paths, so it must be an
     * Activity; any other Context makes those casts throw ClassCastException.
     */
    Context context;
    /**
     * Thumbnail size read from AppSettings; a value of 0 turns off the generated name avatars,
     * which are only drawn when avatarSize is not 0.
     */
    int avatarSize;
    /**
     * The list index of the first row for each section letter, in the same order as the array
     * returned by getSections. It stays null until getSections has run once.
     */
    private ArrayList<Integer> sectionPositions;
    BitmapLoader bitmapLoader;
    ContactSource contactResolver;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up here. Each
     * entry's title serves as the contact id, its subtitle as the display name and its URL as the
     * image cache signature.
     */
    List<ContactEntry> contacts;
    /**
     * The number most recently chosen for scheduling, trimmed, and written just before
     * showScheduleDialog is called.
     */
    private String selectedNumber;
    private PhoneNumberFormatter numberResolver;
    private AppSettings settings;


    /**
     * Builds all helpers once from the given context, so every row shares one BitmapLoader,
     * contact source and number formatter.
     */
    public FavoritesAdapter(Context context, List<ContactEntry> contacts) {

        this.contacts = contacts;
        this.context = context;
        settings = new AppSettings(context);
        avatarSize = settings.getThumbs(this.context);
        bitmapLoader = new BitmapLoader(context, avatarSize);
        // Written fully qualified because the simple name ContactDataSource in this file refers to
        // the imported app.source type, a different class.
        contactResolver = new app.reminder.ContactDataSource(context);
        numberResolver = new PhoneNumberFormatter(context);

    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View view = inflater.inflate(R.layout.favorite_items, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoritesAdapter.ContactViewHolder holder, int position) {

        // One-element arrays let the anonymous Runnables write values that both threads can see,
        // since captured locals must be effectively final.
        final String[] displayName = new String[1];
        final String[] photoUri = new String[1];
        final String[] organization = new String[1];
        final String[] contactId = new String[1];
        final String[] timestamp = new String[1];
        final Bitmap[] photo = new Bitmap[1];



        TextView nameView = holder.nameView;
        TextView orgView = holder.orgView;
        ImageView photoView = holder.photoView;

        // Views may only be touched on the UI thread, so the worker hands its results back through
        // this main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper());

        // load the contact data in the background, then bind it on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Rows are read by the position passed to this bind; a row no longer in the list
                // loads nothing. Subtitle is shown as the name, title is used as the contact id,
                // and the URL value is used as the image signature.
                if (position >= contacts.size()) return;
                // Fields are read by the position passed to this bind and not by the holder's
                // current position.
                displayName[0] = contacts.get(position).getSubtitle();
                contactId[0] = contacts.get(position).getTitle();
                timestamp[0] = contacts.get(position).getUrl();
                // The returned URI is later tested with contains, so getPhotoUri must return
                // non-null for every contact id.
                photoUri[0] = contactResolver.getPhotoUri(contactId[0]);
                organization[0] = contactResolver.getOrganization(contactId[0]);
                // With no stored URL, the current time in milliseconds becomes the signature. Each
                // bind of such a row then gets a new cache key, so Glide loads the image afresh.
                if (
                        TextUtils.isEmpty(timestamp[0])) {
                    timestamp[0] = String.valueOf(System.currentTimeMillis());
                }

                // A photo URI that points at the app's default-avatar drawable means the contact
                // has no photo of its own. In that case, and only when avatars are enabled, a
                // 150x150 bitmap is drawn from the name on this background thread.
                if (photoUri[0].contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default) && avatarSize != 0) {
                    photo[0] = bitmapLoader.createAvatar(150, 150, displayName[0]);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A row recycled for another contact since the load keeps that contact.
                        if (holder.getAdapterPosition() != position) return;
                        nameView.setText(displayName[0]);
                        orgView.setText(organization[0]);

                        // Glide refuses to start loads for a destroyed Activity, so no image load
                        // is started once the host is finishing. The texts are still set.
                        if (!((Activity) context).isFinishing()) {

                            if (photoUri[0].contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default) && avatarSize != 0) {

                                // Loads the generated bitmap cropped to a circle, showing the
                                // default drawable as a thumbnail until it is ready. The bitmap is
                                // cached on disk under the timestamp signature.
                                GlideApp.with(context)
                                        .load(photo[0])
                                        .apply(RequestOptions.circleCropTransform())
                                        .thumbnail(GlideApp.with(photoView).load(R.drawable.ic_avatar_default))
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .signature(new ObjectKey(timestamp[0]))
                                        .dontAnimate()
                                        .into(photoView);

                            } else {

                                // A real contact photo is loaded straight from its URI with the
                                // same circle crop, placeholder and signature, using the default
                                // disk caching.
                                GlideApp.with(context)
                                        .load(photoUri[0])
                                        .apply(RequestOptions.circleCropTransform())
                                        .thumbnail(GlideApp.with(photoView).load(R.drawable.ic_avatar_default))
                                        .signature(new ObjectKey(timestamp[0]))
                                        .dontAnimate()
                                        .into(photoView);

                            }
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Collects the uppercased first letter of each subtitle in list order, keeping the first row
     * index of each new letter. For example, "anna", "Bob", "alex" give sections A and B with
     * positions 0 and 1. Letters keep the order they are met in the list, not alphabetical order.
     * Every subtitle must be non-empty, because its first character is read.
     */
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<>();
        sectionPositions = new ArrayList<>();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            String section = String.valueOf(contacts.get(i).getSubtitle().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                sectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }

    /**
     * Returns the stored first row of that section. It relies on sectionPositions having been
     * filled by getSections, with the same index order.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {

        return sectionPositions.get(sectionIndex);
    }

    /**
     * Every position is reported as belonging to section 0.
     */
    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    /**
     * Listens for taps on the whole row and on the photo, and for long presses on the row. It
     * reads the adapter's contacts list and context directly, as an inner class.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        TextView nameView, orgView;
        ImageView photoView;

        public ContactViewHolder(View itemView) {

            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.favorite_name_text);
            orgView = (TextView) itemView.findViewById(R.id.favorite_org_text);
            photoView = (ImageView) itemView.findViewById(R.id.favorite_photo_box);
            // The photo has its own click listener, so a tap on it reaches onClick with the
            // photo's id and animates instead of opening the contact.
            photoView.setOnClickListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(final View view) {
            // The position is read when the tap happens, so it points at whatever entry the row
            // shows at that moment.
            final int adapterPos = getAdapterPosition();

            final String contactId = contacts.get(adapterPos).getTitle();

            if (view.getId() == R.id.favorite_photo_box) {

                // scaleXBy adds to the current scale, so from 1.0 the photo grows to 2.3 over 1000
                // ms. The end action then animates it back to 1.0.
                view.animate().scaleXBy(1.3f).scaleYBy(1.3f).setDuration(1000).withEndAction(

                        new Runnable() {
                            @Override
                            public void run() {
                                view.animate().scaleX(1.0f).scaleY(1.0f);
                            }
                        });


            } else {

                // fire an intent for a qualified contact
                final Intent contactIntent = new Intent(context, ContactActivity.class);
                // The id, the row position as a string, and the origin label "Favorites" travel as
                // string extras.
                contactIntent.putExtra("Contact_ID", contactId);
                contactIntent.putExtra("contactPos", String.valueOf(adapterPos));
                contactIntent.putExtra("contactEditSender", "Favorites");

                // When the open animation is enabled, the name view is used as a shared element.
                // Its transition name is set just before launch so it matches the name in the
                // pair.
                if (settings.isContactsOpenAnimation(context)) {

                    Pair[] pairs = new Pair[]{
                            new Pair<>(nameView, "nameTransition"),

                    };
                    nameView.setTransitionName("nameTransition");

                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pairs);
                    ((Activity) context).startActivityForResult(contactIntent, 3, options.toBundle());
                } else {

                    ((Activity) context).startActivityForResult(contactIntent, 3);
                }


            }

        }

        @Override
        public boolean onLongClick(View view) {
            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.popup_contacts_actions);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The position is read when the menu item is picked rather than at the long
                    // press, because the list may change while the menu is open.
                    final int adapterPos = getAdapterPosition();
                    // A row removed while the menu was open has no position and nothing to act on.
                    if (adapterPos < 0) return false;
                    final String contactId = contacts.get(adapterPos).getTitle();

                    // A fresh contact source is built for each menu pick. The display name is
                    // fetched up front because several cases use it in messages.
                    final ContactDataSource contactSource = new AndroidContactSource(context, contactId);
                    final String displayName = contactSource.getDisplayName();

                    switch (menuItem.getItemId()) {

                        case R.id.menu_contacts_schedule:

                            // Each phone number's label from getName becomes a choice. With none,
                            // a toast is shown and the click is not consumed. With several, a
                            // picker dialog opens. With exactly one, it goes straight to the
                            // date-time picker.
                            List<ContactDetails> numbers = contactSource.getPhoneNumbers();
                            int size = numbers.size();

                            final CharSequence[] numbersSequence = new CharSequence[size];
                            int i = 0;
                            for (ContactDetails number : numbers) {
                                numbersSequence[i] = number.getName();
                                i++;
                            }

                            if (size == 0) {
                                Notifier custom_toast = new Notifier(context);
                                custom_toast.show(context.getString(R.string.contact_noPhone), "S");
                                return false;
                            }
                            if (size > 1) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle(context.getString(R.string.reminder_choose_number));
                                builder.setItems(numbersSequence, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The picked label is cast to String and trimmed before
                                        // use, so numbersSequence must hold Strings.
                                        selectedNumber = (String) numbersSequence[which];
                                        selectedNumber = selectedNumber.trim();
                                        showScheduleDialog(selectedNumber, displayName);
                                    }
                                });
                                builder.create().show();
                            }

                            if (size == 1) {
                                selectedNumber = (String) numbersSequence[0];
                                selectedNumber = selectedNumber.trim();
                                showScheduleDialog(selectedNumber, displayName);
                            }

                            break;

                        case R.id.menu_contacts_fav_contact:

                            // The new state is the opposite of the current starred flag, and it is
                            // written to the raw contact id.
                            boolean newState = !contactSource.isFavorite();
                            String aggId = contactSource.getRawContactId();

                            boolean success = contactSource.setStarred(aggId, newState);

                            if (success) {
                                Notifier custom_toast = new Notifier(context);
                                // isFavorite is read again after the write, so the message
                                // reflects the state now stored rather than newState.
                                custom_toast.show(contactSource.isFavorite() ? displayName + " " + context.getString(R.string.addedtofavs) : displayName + " " + context.getString(R.string.removefavs), "S");
                                ContactEvents contactEvents = ContactEvents.getInstance();
                                // The contact id is posted on ContactEvents so that listeners can
                                // refresh; the adapter's own list is not changed here.
                                contactEvents.post(contactId);

                            } else {

                                Timber.d("ERROR ==> Couldn't change fav status");
                            }

                            break;

                        case R.id.menu_contacts_delete_contact:

                            // The confirmation dialog uses a custom layout that shows the row's
                            // name and the contact's photo.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            LayoutInflater mInflater = LayoutInflater.from(context);

                            // The view is inflated with no parent because the AlertDialog supplies
                            // one; the annotation silences the lint warning for that.
                            @SuppressLint("InflateParams") View customView = mInflater.inflate(R.layout.customdialog, null);

                            ImageView image = (ImageView) customView.findViewById(R.id.deleteDlgImg);
                            TextView title = (TextView) customView.findViewById(R.id.deleteDlgTxtView);
                            title.setText(contacts.get(adapterPos).getSubtitle());

                            final String photoUri = contactSource.getPhotoUri();
                            GlideApp.with(context)
                                    .load(photoUri)
                                    .apply(RequestOptions.circleCropTransform())
                                    .thumbnail(GlideApp.with(image).load(R.drawable.ic_avatar_default))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .signature(new ObjectKey(System.currentTimeMillis()))
                                    .transition(GenericTransitionOptions.with(R.animator.zoom_in))
                                    .into(image);

                            builder.setView(customView);
                            builder.setTitle(context.getString(R.string.d_menu_contactDeletion_confirm) + "?");
                            builder.setPositiveButton(context.getString(R.string.Ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // The contact is removed only when OK is pressed. On
                                            // success the id is posted on ContactDeletedEvent, and
                                            // this adapter's list is left unchanged.
                                            boolean success = contactSource.deleteContact(context, contactId);
                                            if (success) {

                                                ContactDeletedEvent contactDeletedEvent = ContactDeletedEvent.getInstance();
                                                contactDeletedEvent.post(contactId);

                                            } else {
                                                Notifier custom_toast = new Notifier(context);
                                                custom_toast.show(context.getString(R.string.contact_delete_no), "S");
                                            }
                                        }
                                    });


                            // Cancelling, touching outside and pressing Decline all close the
                            // dialog without deleting anything.
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            });

                            builder.setNegativeButton(context.getString(R.string.decline),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            final Dialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(true);
                            alert.show();

                            break;

                        case R.id.menu_contacts_edit_contact:

                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            final String selectedID = contacts.get(adapterPos).getTitle();

                            Uri selectedUri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + selectedID);
                            intent.setData(selectedUri);

                            try {

                                // When no app resolves the edit intent, a chooser is launched
                                // instead. Any exception, such as none being found, ends in a
                                // toast and a log entry. Request code 2 comes back to the host
                                // Activity.
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    // an app can handle the edit request directly
                                    ((Activity) context).startActivityForResult(intent, 2);
                                } else {

                                    // Show app chooser
                                    ((Activity) context).startActivityForResult(Intent.createChooser(intent, context.getString(R.string.pick_app)),
                                            2);

                                }

                            } catch (Exception e) {

                                Notifier custom_toast = new Notifier(context);
                                custom_toast.show(context.getString(R.string.no_suitable_app), "S");

                                Timber.e(e, "ERROR ==> couldn't find an app to complete edit action");
                            }

                            break;

                        case R.id.menu_contacts_share_contact:

                            try {
                                ContactSharer contactSharer = new ContactSharer(context);
                                // A missing share target gives a user toast; any other failure is
                                // only logged.
                                context.startActivity(contactSharer.createShareIntent(contactId, displayName));
                            } catch (android.content.ActivityNotFoundException exc) {

                                Notifier custom_toast = new Notifier(context);
                                custom_toast.show(context.getString(R.string.no_suitable_app), "S");
                            } catch (Exception e) {
                                Timber.e(e, "ERROR ==>");
                            }

                            break;

                        case R.id.menu_contacts_block:

                            try {

                                // Toggles blocking for the contact's numbers. Each number is
                                // normalised to E.164 and sorted by whether the block list already
                                // holds it. If the numbers are mixed, only the blocked ones are
                                // unblocked. If none are blocked, all are blocked. If all are
                                // blocked, all are unblocked. For example, with two numbers of
                                // which one is blocked, that one is unblocked and the other stays
                                // unblocked.
                                List<ContactDetails> contactPhones = contactSource.getPhoneNumbers();

                                Notifier custom_toast = new Notifier(context);

                                if (contactPhones.size() == 0) {

                                    custom_toast.show(context.getString(R.string.contact_noPhone), "S");
                                    return false;
                                }

                                BlockList blockList = new BlockedNumberDb(context);

                                List<BlockEntry> toBlock = new ArrayList<>();
                                List<BlockEntry> alreadyBlocked = new ArrayList<>();

                                for (ContactDetails myPlayers : contactPhones) {

                                    // The extra field is tried first; when formatting it yields
                                    // null, the number label from getName is formatted instead.
                                    String phoneNumber = numberResolver.formatE164(myPlayers.getExtra());

                                    if (phoneNumber == null)
                                        phoneNumber = numberResolver.formatE164(myPlayers.getName());

                                    if (!blockList.isBlocked(phoneNumber)) {
                                        // number isn't blocked

                                        toBlock.add(new BlockEntry(myPlayers.getName(), phoneNumber));
                                    } else {
                                        // number already blocked
                                        alreadyBlocked.add(new BlockEntry(myPlayers.getName(), phoneNumber));
                                    }
                                }

                                // In the mixed case the toast reports "unblocked" and no number is
                                // newly blocked.
                                if (alreadyBlocked.size() != 0 && toBlock.size() != 0) {

                                    for (BlockEntry myEntries : alreadyBlocked) {

                                        blockList.unblock(myEntries.getNumber());
                                    }

                                    custom_toast.show(context.getString(R.string.contact_unblocked), "S");

                                    return false;
                                }

                                if (alreadyBlocked.size() == 0) {

                                    for (BlockEntry myEntries : toBlock) {

                                        blockList.block(myEntries.getName(), myEntries.getNumber());
                                    }

                                    // getResult is checked once after the whole batch is blocked,
                                    // not after each number.
                                    if (blockList.getResult()) {
                                        // numbers limit exceeded
                                        custom_toast.show(context.getString(R.string.blacklist_limit), "S");
                                    } else {

                                        custom_toast.show(context.getString(R.string.contact_blocked), "S");
                                    }

                                    return false;
                                }

                                if (toBlock.size() == 0) {

                                    for (BlockEntry myEntries : alreadyBlocked) {

                                        blockList.unblock(myEntries.getNumber());
                                    }

                                    custom_toast.show(context.getString(R.string.contact_unblocked), "S");
                                    return false;
                                }

                            } catch (Exception e) {
                                Timber.e(e, "ERROR ==> ");
                            }
                            // Every blocking outcome, including exceptions, returns false, so the
                            // click is not consumed.
                            return false;

                        default:
                            return false;

                    }

                    // Reached only by the schedule, favorite, delete, edit and share cases, which
                    // report the click as handled.
                    return true;
                }
            });

            popupMenu.show();
            // The long press is consumed, so no click follows it on release.
            return true;
        }

    }

    /**
     * Passes the number and name in a Bundle under KEY_PHONE_NUMBER and KEY_NAME, then opens a
     * 24-hour date-time picker set to now. Both callback methods are empty, so neither cancelling
     * nor choosing a time does anything further here.
     */
    private void showScheduleDialog(String selectedNumber, String contactName) {

        Bundle myBundle = new Bundle();
        myBundle.putString("KEY_PHONE_NUMBER", selectedNumber);
        myBundle.putString("KEY_NAME", contactName);

        // Launch datetime picker dialog
        DateTimePickerDialog.Callback dateTimePickerCallback = new DateTimePickerDialog.Callback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onDateTimeSet(Dialog dialog,
                                      Calendar calendar,
                                      Date datetime,
                                      int year,
                                      String monthFullName,
                                      String monthShortName,
                                      int monthNumber,
                                      int dayOfMonth,
                                      String weekDayFullName,
                                      String weekDayShortName,
                                      int hourOfDay,
                                      int minute,
                                      int pmMinusOne,
                                      int tzOffset,
                                      String tzString) {

            }


        };

        new DateTimePickerDialog(context,
                dateTimePickerCallback).setIs24Hour(true)
                .setCalendar(Calendar.getInstance())
                .show(myBundle);

    }

    /**
     * Builds a contact source for the entry at the given index, whose title is the contact id, and
     * returns its phone numbers. The position must be within the list.
     */
    public List<ContactDetails> getPhoneNumbers(int position) {

        ContactDataSource contactSource = new AndroidContactSource(context, contacts.get(position).getTitle());

        return contactSource.getPhoneNumbers();
    }

}
