/*
 * Backs a RecyclerView of call-log rows and the actions offered on each row. The constructor
 * gathers the helpers and settings that every row shares. Binding a row starts a worker thread
 * running CallRowLoader, which reads the record and resolves name, photo, dates and SIM. It then
 * posts a CallRowUpdater back to the main thread to fill the views. Tapping a row reads back what
 * that update wrote into the views, chiefly the id text, to build a popup menu for call, SMS, add
 * contact, profile, copy, reminder and block. The context is cast to Activity when adding
 * contacts, opening a profile with animation, and in CallRowUpdater's image step.
 */
package app.contact.website;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.AppSettings;
import app.contacts.BlockedNumberDb;
import app.contacts.CallLauncher;
import app.contacts.ClipboardCopier;
import app.contacts.Notifier;
import app.contacts.PermissionChecker;
import app.contacts.TimeFormatter;
import app.model.CallRecord;
import app.reminder.ContactDataSource;
import app.reminder.ContactResolver;
import app.reminder.DateTimePickerDialog;
import app.reminder.PhoneNumberFormatter;
import app.reminder.SimInfoProvider;
import app.blocking.BlockList;
import app.data.ContactSource;
import app.avatar.BitmapLoader;
import timber.log.Timber;

import com.wellero.contactskv.Activity.ContactActivity;
import com.wellero.contactskv.R;

import java.util.Date;
import java.util.List;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallViewHolder> {

    /**
     * Cast to Activity wherever an Activity is needed (adding a contact, the profile transition,
     * the finishing check in CallRowUpdater), so the adapter expects to be built with one.
     */
    Context context;
    /**
     * The backing list, indexed by adapter position. CallRowLoader reads it on worker threads,
     * deleteCallLogEntry removes from it, and CallRowUpdater writes a record's status back into
     * it.
     */
    List<CallRecord> calls;
    /**
     * Holds the value from getVoiceMailNumber. Rows whose number equals it are shown as voicemail
     * and get no add or profile menu items.
     */
    String ownNumber;
    /**
     * Written by CallRowUpdater just before it sets a row's call-type icon.
     */
    int callIconRes;
    /**
     * From getThumbs. When 0, blank-photo rows get no generated avatar and load the blank resource
     * instead.
     */
    int photoMode;
    BitmapLoader avatarGenerator;
    ContactResolver contactResolver;
    ContactSource photoResolver;
    TimeFormatter dateFormatter;
    SimInfoProvider simSubscriptions;
    private List<SubscriptionInfo> subscriptions;
    /**
     * Call-capable accounts fetched once. CallRowLoader matches each record's getNotes value
     * against this list to pick a SIM icon.
     */
    List<PhoneAccountHandle> phoneAccounts;
    int primaryTextColor;
    private AppSettings prefs;
    private PhoneNumberFormatter numberFormatter;
    /**
     * contactId and selectedNumber are shared by all rows. Each tap overwrites them and the popup
     * listener reads them later, so they hold the values of the last tapped row.
     */
    private String contactId;
    private String selectedNumber;
    private CallLauncher callActions;
    private Notifier notifier;

    /**
     * photoMode and the account lists are read once here, so later changes to them are not seen by
     * this adapter; the call-confirm setting, by contrast, is read on each call.
     */
    public CallLogAdapter(Context c, List<CallRecord> list) {
        context = c;
        calls = list;
        ownNumber = PermissionChecker.getVoiceMailNumber(context);
        prefs = new AppSettings(context);
        photoMode = prefs.getThumbs(context);
        avatarGenerator = new BitmapLoader(context, photoMode);
        primaryTextColor = context.getColor(R.color.colorTextPrimary);
        callActions = new CallLauncher(context);
        notifier = new Notifier(context);
        dateFormatter = new TimeFormatter(context);
        photoResolver = new ContactDataSource(context);
        contactResolver = new ContactResolver(context);
        simSubscriptions = new SimInfoProvider(context);
        numberFormatter = new PhoneNumberFormatter(context);
        subscriptions = simSubscriptions.getSubscriptions();
        phoneAccounts = simSubscriptions.getCallCapableAccounts();
    }

    /**
     * Removes the call log entry keyed by the record's getLabel value through ContactResolver, and
     * drops the record from the list only when that reports success. Any exception is logged and
     * reported as false, leaving the list untouched. Only the list changes here; the method makes
     * no notify call on the adapter.
     */
    public boolean deleteCallLogEntry(int position) {
        boolean result;
        try {
            result = contactResolver.removeCallLog(context, calls.get(position).getLabel());
            if (result) calls.remove(position);
        } catch (Exception ex) {
            result = false;
            Timber.e(ex, "Error ==> deleting a call log entry");
        }
        return result;
    }

    /**
     * Returns the record's getEmail value, the same value the tap handler treats as the row's
     * number.
     */
    public String getCallNumber(int position) {
        return calls.get(position).getEmail();
    }

    /**
     * Opens the insert-contact screen with the number prefilled. The extra asks the editor to
     * close once saving completes, and request code 139 identifies the result to the Activity.
     */
    private void addContact(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        // The Activity cast sits inside the try, so a non-Activity context or any launch failure
        // ends in the logged error and the no-suitable-app message. With no direct handler, a
        // chooser is offered instead.
        try {
            // Find an activity to handle the intent
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                ((Activity) context).startActivityForResult(intent, 139);
            } else {
                ((Activity) context).startActivityForResult(Intent.createChooser(intent, context.getString(R.string.pick_app)), 139);
            }
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> Adding new contact");
            notifier.show(context.getString(R.string.no_suitable_app), "S");
        }
    }

    /**
     * Dials at once, or first asks for confirmation when the call-confirm setting is on. Declining
     * only cancels the dialog.
     */
    private void callNumber(final String number) {
        if (prefs.isCallsCallConfirm(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.call_confirm))
                    .setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callActions.callNumber(context, number, null, null, false);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        } else {
            callActions.callNumber(context, number, null, null, false);
        }
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemRow = LayoutInflater.from(context).inflate(R.layout.calls_item, viewGroup, false);
        return new CallViewHolder(itemRow);
    }

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder viewHolder, int i) {
        TextView nameView = viewHolder.nameView;
        TextView numberView = viewHolder.numberView;
        ImageView typeSymbolView = viewHolder.typeSymbolView;
        ImageView timerSymbolView = viewHolder.timerSymbolView;
        ImageView simImgView = viewHolder.simImgView;
        TextView dateView = viewHolder.dateView;
        TextView timeView = viewHolder.timeView;
        TextView durationView = viewHolder.durationView;
        TextView typeView = viewHolder.typeView;
        TextView idView = viewHolder.idView;
        ImageView contactPicView = viewHolder.contactPicView;

        // No lookup runs on the main thread. Each bind starts a new thread running CallRowLoader
        // with the row's views and a main-looper Handler, so CallRowUpdater applies the results on
        // the main thread. Until that update arrives, the row keeps whatever it showed before. A
        // quickly rebound row starts a second thread, and CallRowUpdater's position check drops
        // results for a row that has moved.
        Handler handler = new Handler(Looper.getMainLooper());
        Thread CallThread = new Thread(new CallRowLoader(this, viewHolder, handler,
                nameView, numberView, durationView, typeView, idView, dateView,
                timeView, typeSymbolView, simImgView, timerSymbolView, contactPicView));
        CallThread.start();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    // A nested class that subclasses the standard ViewHolder:
    public class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Found once in the constructor. CallRowUpdater fills them, and the tap handler reads
         * nameView, numberView and idView back to shape the menu.
         */
        TextView nameView;
        TextView numberView;
        TextView typeView;
        TextView durationView;
        TextView dateView;
        TextView timeView;
        ImageView typeSymbolView;
        ImageView timerSymbolView;
        ImageView simImgView;
        ImageView contactPicView;
        TextView idView;
        CheckBox selectBox;

        public CallViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.caller_name_text);
            numberView = itemView.findViewById(R.id.caller_number_text);
            dateView = itemView.findViewById(R.id.caller_date_text);
            timeView = itemView.findViewById(R.id.caller_time_text);
            durationView = itemView.findViewById(R.id.caller_duration_text);
            typeView = itemView.findViewById(R.id.caller_type_text);
            idView = itemView.findViewById(R.id.caller_id_text);
            contactPicView = itemView.findViewById(R.id.caller_contact_pic);
            typeSymbolView = itemView.findViewById(R.id.caller_type_symbol);
            timerSymbolView = itemView.findViewById(R.id.caller_timer_symbol);
            simImgView = itemView.findViewById(R.id.caller_sim_img);
            selectBox = (CheckBox) itemView.findViewById(R.id.isSelected);
            // The holder itself handles both taps and long presses on the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // A row being removed or laid out has no position and offers no menu.
            if (pos < 0) return;
            String call_number;
            // idView holds the loader's dateText. That is a lookup key for a matched contact,
            // "*noc*" when the number matched none, or the record's getCity value for voicemail
            // and private rows. "-1" ends the tap with no menu.
            contactId = idView.getText().toString();
            if (contactId.equals("-1")) {
                Timber.i("Contact ID was -1");
                return;
            }
            // Emptiness is checked on the record, not on the views, so a row with an empty number
            // never opens a menu.
            call_number = calls.get(pos).getEmail();
            if (call_number.isEmpty()) return; // may be it was a private number
            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.popup_phone_calls_actions);
            MenuItem callItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_call);
            MenuItem smsItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_sms);
            MenuItem blockItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_block);
            MenuItem addContactItem, contactItem;
            // Three menu shapes. Voicemail hides add and profile. No matched contact ("*noc*" or
            // empty id) hides profile and takes the number from nameView, where the loader put the
            // raw number. Any other id is a contact and hides add. Example: an unmatched 5551234
            // row shows 5551234 in nameView and the unknown-caller text in numberView, so
            // selectedNumber becomes 5551234.
            if (numberView.getText().equals(ownNumber)) {
                selectedNumber = numberView.getText().toString(); // this is the phone number
                addContactItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_add);
                addContactItem.setVisible(false);
                contactItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_profile);
                contactItem.setVisible(false);
            } else if (contactId.equals("*noc*") || contactId.equals("")) {
                selectedNumber = nameView.getText().toString(); // this is the contact name
                addContactItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_add);
                contactItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_profile);
                contactItem.setVisible(false);
                // The number is appended to the add item's title, as it is to the call and SMS
                // titles below.
                String modTitle = addContactItem.toString() + " :   " + selectedNumber;
                addContactItem.setTitle(modTitle);
            } else {
                selectedNumber = numberView.getText().toString(); // this is the phone number
                addContactItem = popupMenu.getMenu().findItem(R.id.menu_phone_calls_add);
                addContactItem.setVisible(false);
            }
            // check if this number is blocked and edit the title
            BlockedNumberDb blockedDb = new BlockedNumberDb(context);
            // The blocked list is checked in E.164 form, the same form the block action stores and
            // deletes, so the title switches to unblock only on a match in that form.
            String formattedNumber = numberFormatter.formatE164(selectedNumber);

            if (blockedDb.hasNumber(formattedNumber)) {
                blockItem.setTitle(context.getString(R.string.unblock_this));
            }

            // Titles are read before they are changed, so the suffix is added to the menu's own
            // text once per inflate.
            final String callTitle = callItem.toString();
            final String smsTitle = smsItem.toString();
            String modCallTitle = callTitle + " :   " + selectedNumber;
            String modSmsTitle = smsTitle + " :   " + selectedNumber;

            callItem.setTitle(modCallTitle);
            smsItem.setTitle(modSmsTitle);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int pid = menuItem.getItemId();
                    if (pid == R.id.menu_phone_calls_call) {
                        callNumber(selectedNumber);
                        return true;
                    } else if (pid == R.id.menu_phone_calls_sms) {
                        callActions.sendSms(context, selectedNumber);
                        return true;
                    } else if (pid == R.id.menu_phone_calls_add) {
                        // The add item is visible only for the no-contact shape, where nameView
                        // holds the raw number.
                        String number = nameView.getText().toString();
                        addContact(number);
                        return true;
                    } else if (pid == R.id.menu_phone_calls_profile) {
                        // Open contact activity
                        Intent intent = new Intent(context, ContactActivity.class);
                        // Passes the id text read from idView as the contact id.
                        intent.putExtra("Contact_ID", contactId);
                        // With the animation setting on, nameView is shared with the contact
                        // screen under the transition name nameTransition.
                        if (prefs.isContactsOpenAnimation(context)) {
                            Pair[] pairs = {
                                    new Pair<View, String>(nameView, "nameTransition"),
                            };
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    (Activity) context,
                                    pairs
                            );
                            context.startActivity(intent, options.toBundle());
                        } else {
                            context.startActivity(intent);
                        }
                        return true;
                    } else if (pid == R.id.menu_phone_calls_copy) {
                        if (!TextUtils.isEmpty(numberView.getText().toString())) {
                            String clipNumber = numberView.getText().toString();
                            ClipboardCopier copier = new ClipboardCopier(context);
                            // Private-number text becomes a "No Number" toast and nothing is
                            // copied. Unknown-caller text is swapped for nameView, which holds the
                            // raw number in that case. Anything else copies numberView as shown.
                            clipNumber = (clipNumber.equals(context.getResources().getString(R.string.private_number)) ? "No Number" : clipNumber);
                            if (clipNumber.equals("No Number")) {
                                notifier.show(clipNumber, "S");
                                return true;
                            }
                            clipNumber = (clipNumber.equals(context.getResources().getString(R.string.unknown_caller)) ? nameView.getText().toString() : numberView.getText().toString());
                            copier.copyToClipboard(context.getResources().getString(R.string.phone_number) + " " + clipNumber + " ", clipNumber);
                            notifier.show(copier.message, "S");
                            return true;
                        }
                        return true;
                    } else if (pid == R.id.menu_phone_calls_reminder) {
                        // set a call reminder
                        selectedNumber = (numberView.getText().equals(ownNumber) || !contactId.equals("*noc*") && !contactId.equals("")) ? numberView.getText().toString() : nameView.getText().toString();
                        // selectedNumber is recomputed just above with the same rule the menu
                        // used. The && binds tighter than ||, so voicemail or a matched contact
                        // picks numberView, and any other row picks nameView.
                        showReminderDialog(selectedNumber, nameView.getText().toString());
                        return true;
                    } else if (pid == R.id.menu_phone_calls_block) {
                        // Block or unblock a number
                        selectedNumber = (numberView.getText().equals(ownNumber) || !contactId.equals("*noc*") && !contactId.equals("")) ? numberView.getText().toString() : nameView.getText().toString();
                        // Toggles the block state. An existing entry is deleted, with success
                        // meaning more than zero rows removed. Otherwise the number is added under
                        // both its shown and E.164 forms. A failed add shows the generic failure
                        // unless getResult reports true, in which case it shows the list-limit
                        // message.
                        BlockList blockedDb = new BlockedNumberDb(context);
                        String number = numberFormatter.formatE164(selectedNumber);

                        if (blockedDb.hasNumber(number)) {
                            if (blockedDb.deleteNumber(number) > 0) {
                                notifier.show(context.getString(R.string.number_unblocked), "S");
                            } else {
                                notifier.show(context.getString(R.string.block_nosuccess), "S");
                            }
                        } else {
                            boolean added;
                            added = blockedDb.blockNumber(selectedNumber, number);
                            if (added) {
                                notifier.show(context.getString(R.string.number_blocked), "S");
                            } else {
                                if (!blockedDb.getResult()) {
                                    notifier.show(context.getString(R.string.block_nosuccess), "S");
                                } else {
                                    notifier.show(context.getString(R.string.blacklist_limit), "S");
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }

        @Override
        public boolean onLongClick(View view) {
            // Consuming the long press with true means it neither opens the menu nor triggers
            // onClick.
            return true;
        }
    }

    /**
     * Opens the date-time picker in 24-hour mode starting at the current time, passing number and
     * name through the bundle keys KEY_PHONE_NUMBER and KEY_NAME.
     */
    private void showReminderDialog(String number, String name) {
        String phoneNumber = number;
        String contactName = name;

        // Set up arguments
        Bundle args = new Bundle();
        args.putString("KEY_PHONE_NUMBER", phoneNumber);
        args.putString("KEY_NAME", contactName);

        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(context, new DateTimePickerDialog.Callback() {
            @Override
            public void onDateTimeSet(
                    Dialog dialog,
                    java.util.Calendar calendar,
                    Date date,
                    int hourOfDay,
                    String minute,
                    String year,
                    int month,
                    int day,
                    String daysOfWeek,
                    String daysLong,
                    int weekOfYear,
                    int ampm,
                    int amount,
                    int period,
                    String phoneNumber
            ) {
            }

            @Override
            public void onCancel() {
            }
        });
        dateTimePickerDialog.setIs24Hour(true);
        dateTimePickerDialog.setCalendar(java.util.Calendar.getInstance());
        dateTimePickerDialog.show(args);
    }

}
