/*
 * Shows the device contacts in a fast-scroll list with an alphabet index bar, and lets the user
 * call or text a contact by swiping its row right or left. onAttach stores the context and host,
 * onCreateView builds the views and subscribes to five contact events, and onResume reads the
 * settings and loads the list from ContactDataSource. It loads again only when needsReload is set,
 * which the event observer, the sort and filter dialogs and markForReload all do. A speed-dial
 * button opens the sort, filter and add actions. The host drives search through backupList,
 * searchContacts and restoreList.
 */
package app.calls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wellero.contactskv.R;

import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.data.ContactSource;
import app.contact.ContactsCallbacks;
import app.contact.ContactsHost;
import app.contact.website.ContactsAdapter;
import app.contacts.AppSettings;
import app.contacts.CallLauncher;
import app.contacts.Notifier;
import app.contacts.PermissionChecker;
import app.events.ContactAddedEvent;
import app.events.ContactDeletedEvent;
import app.events.ContactEvents;
import app.events.ContactUpdatedEvent;
import app.events.ContactsChangedEvent;
import app.events.EventBus;
import timber.log.Timber;
import app.model.ContactEntry;
import app.model.ContactDetails;
import app.model.SizedValue;
import app.reminder.ContactDataSource;

/**
 * Implements Observer so the singleton contact events can call update, and ContactsCallbacks so
 * the host can search, reset and reload the list.
 */
public class ContactsFragment
        extends Fragment
        implements Observer, ContactsCallbacks
{

    /**
     * Context, activity and root view
     */
    private Context context;
    /**
     * Set in onAttach when the attached context implements ContactsHost, and null otherwise.
     */
    private ContactsHost host;
    private View rootView;

    /**
     * List, Adapter, Layout etc
     */
    private ContactsAdapter adapter;
    /**
     * Replaced by onResume and searchContacts. The adapter is rebuilt each time so it always holds the
     * current list object.
     */
    private List<ContactEntry> contacts = new ArrayList<>();
    /**
     * Holds the entries set aside by backupList while a search shows other results. Entries
     * accumulate here until restoreList moves them back and clears it.
     */
    private List<ContactEntry> backupContacts = new ArrayList<>();
    /**
     * The only list view. Every adapter, swipe helper and scroll listener in this class is
     * attached to it.
     */
    private AlphabetIndexFastScrollRecyclerView indexRecycler;
    private ItemTouchHelper helper;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private LinearLayoutManager layoutManager;
    /**
     * Stays null until the first load in onResume creates it. searchContacts uses that null as its
     * sign that no list has been loaded yet.
     */
    private ContactSource contactsRepository;

    /**
     * Settings
     */
    private AppSettings settings;
    /**
     * Boxed values filled in onCreateView. setupSwipeActions unboxes swipeEnabled, so it must run
     * after onCreateView.
     */
    private Boolean indexBarVisible;
    private Boolean swipeEnabled;
    /**
     * filterIndex is the stored filter id, where -1 means no filter. sortOrder 0 selects the plain
     * query, and any other value selects the sorted query.
     */
    private int filterIndex, sortOrder;
    private String filterId;

    /**
     * Flags
     */
    private boolean initialized = false;
    /**
     * Set by events and dialogs, and consumed and cleared by the next onResume.
     */
    private boolean needsReload = false;
    /**
     * Read from the encrypted preferences in setupPrefsAndAds. Decides whether the banner is
     * hidden and whether the premium-only settings are reset.
     */
    private boolean premiumUnlocked = false;
    private boolean adsRemoved = false;
    private boolean fabExpanded = false;

    /**
     * Call
     */
    private String selectedNumber;
    /**
     * 0 means SMS and 1 means a call. Set by the swipe direction and passed to callOrSms,
     * including from the number-choice dialog opened later.
     */
    private int callAction;
    private Notifier messageHelper;
    private CallLauncher phoneHelper;

    /**
     * Ads
     */
    private TextView sponsorText;
    /**
     * Encrypted store for the two premium flags. It is opened with masterKey.
     */
    private SharedPreferences prefs;
    private MasterKey masterKey;

    /**
     * FloatingActionButtons
     */
    private FloatingActionButton fabMain, fabSort, fabAdd, fabFilter;

    /**
     * Search Query
     */

    private String pendingQuery = null;

    /**
     * Open add contact separate activity
     */
    private void openAddContact() {
        // Copied into a local so the null check and the call use the same reference.
        final ContactsHost host = this.host;
        if (host != null) {
            host.openAddContact();
        } else {
            // Runs when the attached activity does not implement ContactsHost.
            new Notifier(context).show("Error", "S");
        }
    }

    /**
     * Collapse fab animation
     */
    private void collapseFabs() {
        // The flag is set first so that the main button's next click expands again.
        fabExpanded = false;
        // The -180 rotation undoes the +180 in expandFabs, so the main icon returns to its start
        // angle. The three child buttons shrink to 10% and slide back onto the main button.
        fabMain.animate().scaleX(1f).scaleY(1f).setDuration(50).rotationBy(-180f);
        fabSort.animate().scaleX(.1f).scaleY(.1f).setDuration(50).translationY(0);
        fabAdd.animate().scaleX(.1f).scaleY(.1f).setDuration(50).translationY(0);
        fabFilter.animate().scaleX(.1f).scaleY(.1f).setDuration(50).translationY(0);
        fabSort.setClickable(false);
        fabAdd.setClickable(false);
        fabFilter.setClickable(false);
    }

    /**
     * Finds the first entry whose title equals obj and returns its position, or -1. With duplicate
     * titles only the first is found. obj must be the title value itself for equals to match.
     */
    private int indexOfContact(Object obj)
    {
        int cnt = 0;

        for (ContactEntry p : contacts)
        {
            // equals is called on the title, so an entry with a null title throws a
            // NullPointerException here.
            if (p.getTitle().equals(obj))
                return cnt;

            cnt ++;
        }

        return -1;
    }

    /**
     * Open filter dialog
     */
    private void showFilterDialog() {
        // Any exception while building the dialog is logged, and no dialog is shown.
        try {
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // get all with empty selection
                List<SizedValue> sizes = contactsRepository.getFilterItems();
                // Labels come from getValue. The filter id comes from getSize of the same item, so
                // both lists stay in the same order and the clicked index can be used in either.
                ArrayList<String> items = new ArrayList<>();

                for (SizedValue size : sizes) {
                    items.add(size.getValue());
                }

                // to charSequence array
                CharSequence[] sequences = items.toArray(new CharSequence[] {});

                // get last selected from settings
                final int selected = settings.getFilterContactsBySelected(context);
                // Called by hand so that expanded buttons collapse before the dialog covers them.
                onPause();
                builder.setTitle(getString(R.string.filterContacts));
                builder.setSingleChoiceItems(
                        sequences,
                        selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The clicked index and the filter id are stored separately. The
                                // index preselects the row next time, and the id filters the
                                // query.
                                settings.setFilterContactsBySelected(context, which);

                                // An item whose size is -1 is the no-filter choice. It stores -1,
                                // and onResume turns -1 back into a null filterId.
                                if (sizes.get(which).getSize() == -1) {
                                    settings.setFilterContactsBy(context, -1);
                                    filterId = null;
                                } else {
                                    // For example, an item with size 7 gives filterId "7" and
                                    // stores 7. onResume later reads 7 and rebuilds "7".
                                    filterId = String.valueOf(sizes.get(which).getSize());
                                    settings.setFilterContactsBy(context, Integer.parseInt(filterId));
                                }

                                dialog.dismiss();

                                // clicked on already selected, do nothing
                                if (selected != which) {
                                    // Clicking the row that is already selected leaves needsReload
                                    // alone, so the next onResume keeps the current list.
                                    needsReload = true;
                                }
                                // Called directly so the new filter takes effect at once without
                                // waiting for a real resume.
                                onResume();
                            }
                        }
                );
                builder.create().show();
            }
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
    }

    /**
     * Builds a fresh adapter on the current contacts object. This is needed because searchContacts
     * replaces that object, and an old adapter would still point at the previous list.
     */
    private void refreshAdapter() {
        // Set up the adapter with the current contacts
        adapter = new ContactsAdapter(context, contacts);
        indexRecycler.setAdapter(adapter);
    }

    /**
     * Always returns true, which resetList passes on to its caller. A null adapter is skipped
     * quietly.
     */
    private boolean notifyAdapterChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Start direct call or open sms app
     *
     * @param phoneNumber
     * @param action
     *         |=> 0 -> sms, 1 -> phone call
     */
    private void callOrSms(final String phoneNumber, int action) {
        // After onDetach has cleared the context, the method does nothing.
        if (context != null) {
            // if we have to confirm all call
            if (settings.isContactsCallConfirm(context) && (action == 1)) {
                // A confirmation is asked only for calls, and only when the setting is on. SMS
                // never asks. Declining cancels the dialog and starts nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setMessage(this.context.getString(R.string.call_confirm))
                        .setPositiveButton(
                        this.context.getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The call starts only from the positive button.
                                phoneHelper.callNumber(
                                        context,
                                        phoneNumber,
                                        null,
                                        null,
                                        false
                                );
                            }

                        })
                        .setNegativeButton(
                        this.context.getString(R.string.decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                builder.create().show();
            } else {
                // switch for call / sms
                if (action == 1) {
                    // Any action other than 1 sends an SMS.
                    phoneHelper.callNumber(context, phoneNumber, null, null, false);
                } else {
                    phoneHelper.sendSms(context, phoneNumber);
                }
            }
        }
    }


    /**
     * Opens the encrypted preferences, reads the premium flags, resets the premium-only settings
     * on the free version, and shows or loads the banner. onResume calls it on each resume.
     */
    private void setupPrefsAndAds() {
        if (context != null) {
            try {
                // A failure here is only logged. masterKey then stays as it was, and the create
                // call below receives that value.
                masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
            } catch (GeneralSecurityException | IOException e) {
                Timber.e(e, "ERROR==> gse | ioe");
            }
            try {
                // The file name is fixed. Keys use AES256-SIV and values use AES256-GCM, so the
                // same file opens only with the same master key.
                prefs = EncryptedSharedPreferences.create(
                        context,
                        "com.wellero.strings",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException | IOException e) {
                Timber.e(e, "ERROR ==> gse | ioe ");
            }

            try {
                // Both flags default to false when the key is absent.
                premiumUnlocked = prefs.getBoolean("pKey", false);
                adsRemoved = prefs.getBoolean("aKey", false);

            } catch (Exception ex) {
                // On any read failure both flags are written back as false, and the premium-only
                // settings are reset as they are on the free version.
                prefs.edit().putBoolean("pKey", false).apply();
                prefs.edit().putBoolean("aKey", false).apply();
                settings.disableCallRecording(context);
                settings.resetAnimationDark(context);
            }

            try {
                final AdView mAdView = rootView.findViewById(R.id.adVcontacts);
                final AdRequest adRequest = new AdRequest.Builder().build();

                // reset premium-only settings for free version
                if (!premiumUnlocked) {
                    // Runs on each resume of the free version, so these two settings stay off even
                    // if they were set elsewhere.
                    settings.disableCallRecording(context);
                    settings.resetAnimationDark(context);
                }

                // hide ads in premium version
                if (premiumUnlocked) {
                    // The banner depends only on premiumUnlocked.
                    mAdView.setVisibility(View.GONE);
                } else {
                    // load banner for free version
                    mAdView.loadAd(adRequest);

                    // Set an AdListener to listen to events
                    mAdView.setAdListener(
                            new AdListener() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                                    // Code to be executed when an ad request fails.
                                    if (!(adError.toString() == null)) {
                                        // When a banner fails to load, a sponsor text is shown in
                                        // its place and gets its own click action.
                                        sponsorText = rootView.findViewById(R.id.contactssantsrp);
                                        sponsorText.setVisibility(View.VISIBLE);

                                        sponsorText.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Builds a view intent for the app's store listing.
                                                        // It is reused below with and without a fixed
                                                        // package.
                                                        final Intent intent = new Intent(
                                                                Intent.ACTION_VIEW).setData(
                                                                Uri.parse(
                                                                        "https://play.google.com/store/apps/details?id" +
                                                                                "=com.wellero.contactskv"
                                                                )
                                                        );
                                                        try {
                                                            // Tries the store app first by setting its package.
                                                            // If that start throws, the plain intent is started
                                                            // instead, so any handler for the link can open it.
                                                            startActivity(
                                                                    new Intent(
                                                                            intent
                                                                    ).setPackage(
                                                                            "com.android.vending"
                                                                    )
                                                            );
                                                        } catch (Exception ex) {
                                                            // if device is not Google Play capable
                                                            startActivity(
                                                                    intent
                                                            );
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }

                            }
                    );
                }
            } catch (Exception e) {
                Timber.e(e, "Error ==> unk");
            }
        }
    }


    /**
     * Expand fab animation
     */
    private void expandFabs() {
        // Each child button is set to 99% size and moved up by its own dimension: sort at 70,
        // filter at 140 and add at 210. This stacks them above the main button in that order.
        fabExpanded = true;
        fabMain.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).rotationBy(180f);
        // Translations are negative because Android's y axis grows downward.
        fabAdd.animate().scaleX(0.99f).scaleY(0.99f).setDuration(50).translationY(-getResources().getDimension(R.dimen.standard_210));
        fabFilter.animate().scaleX(0.99f).scaleY(0.99f).setDuration(50).translationY(-getResources().getDimension(R.dimen.standard_140));
        fabSort.animate().scaleX(0.99f).scaleY(0.99f).setDuration(50).translationY(-getResources().getDimension(R.dimen.standard_70));
        fabSort.setClickable(true);
        fabAdd.setClickable(true);
        fabFilter.setClickable(true);
    }

    /**
     * Open sort dialog
     */
    private void showSortDialog() {
        // Does nothing once the context has been cleared by onDetach.
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String[] items = getResources().getStringArray(R.array.listContactsSortByArray);
            int sortBy = settings.getSortContactsBy(context);
            // Collapses expanded buttons before the dialog appears, as in showFilterDialog.
            onPause();
            builder.setTitle(getString(R.string.sortContacts));
            builder.setSingleChoiceItems(
                    items,
                    sortBy,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index is stored as the sort order. onResume reads it
                            // back, and 0 selects the plain query.
                            settings.setSortContactsBy(context, which);
                            dialog.dismiss();
                            // if item is different also reload list
                            if (sortBy != which) {
                                needsReload = true;
                            }
                            onResume();
                        }
                    }
            );
            builder.create().show();
        }
    }


    /**
     * Setup swipe actions
     */
    private void setupSwipeActions() {
        // When the swipe setting is off, no helper is attached, and rows cannot be swiped.
        if (!swipeEnabled) {
            return;
        }
        // Drag directions are 0 and swipe directions are left and right, so rows can be swiped but
        // never reordered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
        ) {
            @Override
            public boolean onMove(
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    @NonNull RecyclerView.ViewHolder
                            target
            ) {
                // Returning false refuses every move. This matches the zero drag directions.
                return false;
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A row counts as swiped only after moving 60% of its width, instead of the
                // default half.
                return .6f;
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // Nine times the default fling speed is needed to count a fast flick as a swipe,
                // so short flicks snap back.
                return defaultValue * 9;
            }

            @Override
            public float getMoveThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // The threshold for moves. Moves never happen here because drag is disabled.
                return .01f;
            }

            @Override
            public void onSwiped(
                    @NonNull final RecyclerView.ViewHolder viewHolder, int direction
            ) {
                // get all numbers from contact
                List<ContactDetails> details = adapter.getPhoneNumbers(viewHolder.getAdapterPosition());
                final ArrayList<String> numbers = new ArrayList<>();

                // transfer numbers to array
                for (ContactDetails detail : details)
                    numbers.add(detail.getName());

                // Redraws the swiped row, so it returns to its place instead of staying dismissed.
                // No contact is removed by a swipe.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                CharSequence[] items = numbers.toArray(new CharSequence[] {});

                // There is no number in contact?
                if (items.length == 0) {
                    // Nothing is called or sent when the contact has no number.
                    messageHelper.show(getString(R.string.contact_noPhone), "S");
                } else {
                    // SMS ==== swiped to the left
                    if (direction == ItemTouchHelper.LEFT) {
                        // Only the LEFT and RIGHT values set the action. Other direction values
                        // keep whatever callAction held before.
                        callAction = 0;
                    }

                    // CALL ==== swiped to the right
                    if (direction == ItemTouchHelper.RIGHT) {
                        callAction = 1;
                    }

                    // more than one number
                    if (items.length > 1) {
                        // With two or more numbers, the user picks one from a list. The title
                        // names the pending action.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        if (callAction == 1)
                            builder.setTitle(context.getString(R.string.choose_numberToCall));

                        if (callAction == 0)
                            builder.setTitle(context.getString(R.string.choose_numberToSms));

                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reads callAction when the item is clicked, not when the
                                        // dialog was built.
                                        callOrSms((String) items[which], callAction);
                                    }
                                }
                        );
                        builder.create().show();
                    }

                    // only one number? easy...
                    if (items.length == 1) {
                        // A single number is used without asking. It is also kept in
                        // selectedNumber.
                        selectedNumber = (String) items[0];
                        callOrSms(selectedNumber, callAction);
                    }
                }
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // When the swipe ends, the index bar returns to the visibility chosen in
                    // settings.
                    indexRecycler.setIndexBarVisibility(indexBarVisible);
                }
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // The index bar is hidden during a swipe so it does not sit over the colored
                    // background.
                    indexRecycler.setIndexBarVisibility(false);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onChildDraw(
                    @NonNull Canvas c,
                    @NonNull final RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    float dX,
                    float dY,
                    int actionState,
                    boolean isCurrentlyActive
            ) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    // The icon square is a third of the row height, and it is inset by that same
                    // third. For example, a 90px row gives 30, and the icon spans from left+30 to
                    // left+60 and from top+30 to bottom-30: a centered 30x30 square.
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float width = height / 3;

                    Paint paint = new Paint();
                    Bitmap icon;
                    if (dX > 0) { // Swiping to the right
                        // Right swipes start calls. A green strip is drawn from the row's left
                        // edge to dX, with the call icon.
                        paint.setColor(Color.parseColor("#00e676"));
                        RectF background = new RectF(
                                (float) itemView.getLeft(),
                                (float) itemView.getTop(),
                                dX,
                                (float) itemView.getBottom()
                        );
                        c.drawRect(background, paint);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_call_24);
                        RectF icon_dest = new RectF(
                                (float) itemView.getLeft() + width,
                                (float) itemView.getTop() + width,
                                (float) itemView.getLeft() + 2 * width,
                                (float) itemView.getBottom() - width
                        );
                        c.drawBitmap(icon, null, icon_dest, paint);
                    } else if (dX < 0) { // Swiping to the left
                        paint.setColor(Color.parseColor("#00b0ff"));
                        // Left swipes send SMS. dX is negative, so right+dX is where a blue strip
                        // starts; it runs to the row's right edge, with the SMS icon.
                        RectF background = new RectF(
                                (float) itemView.getRight() + dX,
                                (float) itemView.getTop(),
                                (float) itemView.getRight(),
                                (float) itemView.getBottom()
                        );
                        c.drawRect(background, paint);
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_textsms_24);
                        RectF icon_dest = new RectF(
                                (float) itemView.getRight() - 2 * width,
                                (float) itemView.getTop() + width,
                                (float) itemView.getRight() - width,
                                (float) itemView.getBottom() - width
                        );
                        c.drawBitmap(icon, null, icon_dest, paint);
                    } else {
                        c.restore();
                    }
                }
                // The base class still moves the row itself by dX after the background has been
                // drawn.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        // The helper of an earlier load is taken off, so one swipe acts once.
        if (helper != null) helper.attachToRecyclerView(null);
        // A fresh helper is built on each load, because the callback closes over the adapter that
        // was current when it was built.
        helper = new ItemTouchHelper(simpleCallback);
        helper.attachToRecyclerView(indexRecycler);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The view is not attached to the container here; the fragment manager adds it.
        rootView = inflater.inflate(R.layout.contacts_fragment, container, false);

        // Uses the context stored in onAttach, which runs before onCreateView.
        messageHelper = new Notifier(context);
        phoneHelper = new CallLauncher(context);

        settings = new AppSettings(context);
        // Read here for the first layout. onResume reads both values again each time.
        indexBarVisible = settings.isContactsSide(context);
        swipeEnabled = settings.isContactsSwipe(context);

        // Each of the five event singletons calls update on this fragment. onDestroy removes them
        // all.
        ContactAddedEvent.getInstance().addObserver(this);
        ContactEvents.getInstance().addObserver(this);
        ContactUpdatedEvent.getInstance().addObserver(this);
        ContactDeletedEvent.getInstance().addObserver(this);
        ContactsChangedEvent.getInstance().addObserver(this);

        // The buttons must be found before any listener is set on them, here or in onResume.
        fabMain = rootView.findViewById(R.id.fabContactsMain);
        fabSort = rootView.findViewById(R.id.fabContactsSort);
        fabAdd = rootView.findViewById(R.id.fabContactsAdd);
        fabFilter = rootView.findViewById(R.id.fabContactsFilter);

        // Grab our RecycleView
        indexRecycler = rootView.findViewById(R.id.rvContacts);

        // indexBar customization
        indexRecycler.setIndexTextSize(13);
        // Passes resource ids, not resolved colors, to the library setters.
        indexRecycler.setIndexBarTextColor(R.color.colorTextPrimary);
        indexRecycler.setIndexBarColor(R.color.colorCallItems);
        indexRecycler.setIndexbarHighLateTextColor(R.color.colorPrimary);
        indexRecycler.setIndexBarHighLateTextVisibility(true);
        indexRecycler.setIndexbarWidth(76);
        indexRecycler.setIndexBarTransparentValue(.1f);
        indexRecycler.setIndexBarVisibility(indexBarVisible);

        // list layout and adapter
        layoutManager = new LinearLayoutManager(context);
        // Both fields refer to the same manager.
        recyclerLayoutManager = layoutManager;

        // set the layout manager to our recycler view
        indexRecycler.setLayoutManager(layoutManager);
        // The adapter is non-null here only when the view is recreated after onResume has loaded
        // contacts once. On first creation these listeners are wired in onResume instead.
        if (adapter != null) {
            indexRecycler.setAdapter(adapter);
            // ### FOR THE SPEED DIAL FLOATING BUTTON ### //
            fabMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fabExpanded) {
                        expandFabs();
                    } else {
                        collapseFabs();
                    }
                }
            });

            // sort, add and filter buttons
            fabSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSortDialog();
                }
            });

            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAddContact();
                }
            });

            fabFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFilterDialog();
                }
            });

            indexRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabMain.show();
                        fabSort.show();
                        fabAdd.show();
                        fabFilter.show();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // && binds tighter than ||. Any downward scroll hides the buttons, and an
                    // upward scroll hides them only while the main button is shown. Hiding also
                    // collapses an expanded speed dial.
                    if (dy > 0 || dy < 0 && fabMain.isShown()) {
                        fabMain.hide();
                        fabSort.hide();
                        fabAdd.hide();
                        fabFilter.hide();
                        if (fabExpanded) collapseFabs();
                    }

                }
            });

            // swipe to call or sms
            setupSwipeActions();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Runs after super.onDestroy. Without these removals the singletons would keep calling
        // update on a destroyed fragment.
        super.onDestroy();
        // The observers added in onCreateView go with the fragment.
        ContactAddedEvent.getInstance().deleteObserver(this);
        ContactEvents.getInstance().deleteObserver(this);
        ContactUpdatedEvent.getInstance().deleteObserver(this);
        ContactDeletedEvent.getInstance().deleteObserver(this);
        ContactsChangedEvent.getInstance().deleteObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // context is cleared in onDetach. Methods that use it check for null first, so late callbacks do
        // nothing instead of using a stale context.
        context = null;
    }

    /**
     * Update list item
     *  @param name
     * @param listPos
     */
    public void updateContact(int listPos, String name) {
        // listPos must be inside the current list, or get throws. Only the subtitle changes, and
        // only that row is redrawn.
        contacts.get(listPos).setSubtitle(name);
        adapter.notifyItemChanged(listPos);
    }

    @Override
    public void onPause() {
        // Also called by hand from both dialogs, in addition to the system calls.
        super.onPause();

        // close expanded fabs
        if (fabExpanded) {
            // Collapsing on pause means the speed dial is never open when the fragment returns.
            collapseFabs();
        }
    }


    @Override
    public void onResume() {
        // Also called by hand after a dialog choice. The settings are therefore read again both on
        // real resumes and after each choice.
        super.onResume();
        // reload settings
        indexBarVisible = settings.isContactsSide(context);
        indexRecycler.setIndexBarVisibility(indexBarVisible);
        sortOrder = settings.getSortContactsBy(context);
        filterIndex = settings.getFilterContactsBy(context);
        // Maps the stored -1 to a null filter and any other value to its decimal text. For
        // example, 3 gives "3".
        filterId = (filterIndex == -1) ? null : String.valueOf(filterIndex);

        // Contacts are queried only on the first onResume or after something set needsReload. Otherwise
        // the settings above are refreshed but the current list and adapter are kept.
        if (!initialized || needsReload) {
            // check contacts permission
            if (!PermissionChecker.hasContactsPermission(context)) {
                    Timber.d("ERROR ==> Contacts Perms Issue- is XIAOMI? ");
            }

            // A new data source is made on each load with the current context.
            contactsRepository = new ContactDataSource(context);

            // The two checks split on sortOrder 0 and not 0, so exactly one query runs.
            if (sortOrder == 0) {
                contacts = contactsRepository.getContacts(filterId);
            }

            if (sortOrder != 0) {
                // put all into list
                contacts = contactsRepository.getContactsSorted(sortOrder, filterId);
            }

            // Set up the adapter with the loaded contacts
            adapter = new ContactsAdapter(context, contacts);
            // The adapter wraps the loaded list directly, so later clears and additions to that
            // list appear once the adapter is notified.
            indexRecycler.setAdapter(adapter);

            // ### FOR THE SPEED DIAL FLOATING BUTTON ### //
            fabMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!fabExpanded) {
                        expandFabs();
                    } else {
                        collapseFabs();
                    }
                }
            });

            // sort, add and filter buttons
            fabSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSortDialog();
                }
            });

            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calls the host directly. The add button set up in onCreateView goes through
                    // openAddContact instead.
                    host.openAddContact();
                }
            });

            fabFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFilterDialog();
                }
            });

            indexRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabMain.show();
                        fabSort.show();
                        fabAdd.show();
                        fabFilter.show();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // Same rule as the listener in onCreateView: any downward scroll hides the
                    // buttons, and an upward one hides them only while shown.
                    if (dy > 0 || dy < 0 && fabMain.isShown()) {
                        fabMain.hide();
                        fabSort.hide();
                        fabAdd.hide();
                        fabFilter.hide();
                        if (fabExpanded) collapseFabs();
                    }

                }
            });

            // swipe to call or sms
            setupSwipeActions();

            if (needsReload) {
                needsReload = false;
            }
        }
        // Set on every resume, so only the first call and flagged calls query contacts.
        initialized = true;
        // The list the waiting query searches is the one just loaded, so it is the one kept aside.
        if (pendingQuery != null) {
            backupList();
            searchContacts(pendingQuery);
            pendingQuery = null;
        }
        // Runs on every onResume, not only the first. The premium flags and the banner state are re-read
        // each time.
        setupPrefsAndAds();
    }

    @Override
    public boolean resetList() {
        // Clears the list the adapter wraps and notifies it. The result is always true.
        contacts.clear();
        return notifyAdapterChanged();
    }

    @Override
    public void backupList() {
        // Copies the shown entries aside, then empties the shown list without notifying the
        // adapter.
        backupContacts.addAll(contacts);
        contacts.clear();
    }

    @Override
    public void restoreList() {
        // Appends the saved entries to whatever list contacts refers to now, then empties the
        // backup. Calling it twice restores only once.
        contacts.addAll(backupContacts);
        adapter.notifyDataSetChanged();
        backupContacts.clear();
    }

    @Override
    public void markForReload() {
        // Takes effect on the next onResume, not at once.
        needsReload = true;
    }

    @Override
    public void searchContacts(String query) {
        // A query that arrives before onResume has loaded the list waits in pendingQuery for it.
        if (contactsRepository == null) {
            pendingQuery = query;
            return;
        }
        // Replaces the list object with the query result. refreshAdapter then wraps the new
        // object.
        contacts = contactsRepository.searchContacts(query);
        refreshAdapter();
    }

    @Override
    public void update(Observable obs, Object obj) {
        // Adds and updates are not applied in place. They only mark the list stale, and onResume reloads
        // it from the data source.
        if (obs instanceof ContactAddedEvent || obs instanceof ContactUpdatedEvent)
            needsReload = true;

        // This event is not applied to the list here. It is only passed on through the EventBus.
        if (obs instanceof ContactsChangedEvent) {
            EventBus.getInstance().post();
        }

        if (obs instanceof ContactDeletedEvent) {
            if (obj != null) {
                try {
                    // obj is matched against titles, so a deleted contact is found by its title.
                    // Only the first match is removed, and an unknown title changes nothing.
                    int index = indexOfContact(obj);
                    if (index != -1) {
                        contacts.remove(index);
                        adapter.notifyItemRemoved(index);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    Timber.e(iobe, "ERROR ==> IndexOutOfBoundsException -> ");
                    // An index failure falls back to a full reload on the next onResume.
                    needsReload = true;
                } catch (Exception e) {
                    Timber.e(e, "Error ==> ");
                }
            } else {
                // A delete event without a title cannot be matched, so the whole list is reloaded
                // on the next onResume.
                needsReload = true;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for the later lifecycle methods. onDetach clears it again.
        this.context = context;

        try {
            // The cast throws when the activity does not implement ContactsHost. host then stays
            // null, and openAddContact shows an error message instead.
            host = (ContactsHost) context;
        } catch (Exception c) {
            Timber.e(c, "Error ==> -> ClassCast?");
            host = null;
        }
    }
}
