/*
 * Lists the favorite contacts in a fast-scroll list with an alphabet index bar, and turns a right
 * swipe on a row into a call and a left swipe into an SMS. onAttach stores the context that the
 * later steps use. onCreateView builds the list and registers the fragment with five event
 * observables. onResume loads favorites from ContactDataSource into data, wraps them in a new
 * FavoritesAdapter, attaches a new swipe helper and sets up the ad banner. The swipe callback, the
 * number picker and dialNumber pass the chosen operation through the shared action field.
 */
package app.calls;

import android.app.Dialog;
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
import com.wellero.contactskv.R;

import fastscroll.app.fastscrollalphabetindex.AlphabetIndexFastScrollRecyclerView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.data.ContactSource;
import app.contact.website.FavoritesAdapter;
import app.contacts.AppSettings;
import app.contacts.CallLauncher;
import app.contacts.Notifier;
import app.contacts.PermissionChecker;
import app.model.ContactEntry;
import app.model.ContactDetails;
import app.reminder.ContactDataSource;
import app.events.ContactAddedEvent;
import app.events.ContactDeletedEvent;
import app.events.ContactEvents;
import app.events.ContactUpdatedEvent;
import app.events.ContactsChangedEvent;
import app.events.EventBus;
import timber.log.Timber;

/**
 * Favorites list that supports call and SMS by swipe and keeps in sync with contact events through
 * java.util.Observer. The list is reloaded in onResume when it is first shown or when refreshNeeded was
 * set by an event.
 */
public class FavoritesFragment extends Fragment implements Observer {

    private ContactSource contacts;
    private View rootView;
    /**
     * Read from the settings in onCreateView; when false, setupSwipeActions attaches no swipe
     * helper, so rows cannot be swiped.
     */
    private Boolean swipe;
    private CallLauncher dialer;
    private MasterKey master;
    /**
     * Holds the number of the last swiped contact that had exactly one number.
     */
    private String number;
    private RecyclerView.LayoutManager lm;
    private Context ctx;
    private SharedPreferences encryptedSharedPreferences;
    /**
     * Becomes true after the first onResume; while it is false, or while refreshNeeded is set,
     * onResume reloads the list.
     */
    private boolean contactsLoaded = false;
    private TextView rateView;
    private FavoritesAdapter adapter;
    /**
     * Set by update for add and update events, for delete events without an id, and when an
     * in-place removal fails; onResume clears it after reloading.
     */
    private boolean refreshNeeded = false;
    private Boolean indexBarVisible;
    /**
     * Read from the encrypted preferences in setupAds with false as the default; when true the
     * banner is hidden, otherwise an ad is loaded.
     */
    private boolean hasPremium = false;
    private AppSettings pref;
    private Notifier notifier;
    private AlphabetIndexFastScrollRecyclerView rv;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The list handed to FavoritesAdapter; update removes deleted entries from it in place, so its
     * positions must match the adapter's rows.
     */
    private List<ContactEntry> data = new ArrayList<ContactEntry>();
    private LinearLayoutManager llm;
    /**
     * 0 means SMS and 1 means call; onSwiped sets it and dialNumber and the picker read it, so the
     * last swipe decides the operation.
     */
    private int action;
    /**
     * Read from the encrypted preferences in setupAds with false as the default.
     */
    private boolean override = false;

    /**
     * Returns the position in data of the entry whose id equals obj, or -1 if there is none. The
     * match uses equals, so obj must be the same type as getTitle() returns or nothing is ever found.
     */
    private int indexOfContact(Object obj) {
        // The for-each loop has no index, so i counts positions alongside it.
        int i = 0;
        for (ContactEntry mc : data) {
            if (mc.getTitle().equals(obj)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Calls number when action is 1 and sends an SMS for any other value. When the favorites
     * call-confirm setting is on, a call first shows an OK/decline dialog and only OK dials; an
     * SMS never asks. Once ctx is null, after onDetach, nothing happens.
     */
    private void dialNumber(String number, int action) {
        if (ctx != null)
            if (pref.isFavoritesCallConfirm(ctx) && action == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(ctx.getString(R.string.call_confirm))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialer.callNumber(ctx, number, null, null, false);
                            }
                        })
                        .setNegativeButton(ctx.getString(R.string.decline), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                Dialog d = builder.create();
                d.show();
            } else {
                if (action == 1) {
                    dialer.callNumber(ctx, number, null, null, false);
                } else {
                    dialer.sendSms(ctx, number);
                }
            }
    }

    /**
     * Runs on every onResume. It builds an AES-256-GCM master key, opens the encrypted preferences
     * with it and reads two boolean flags. It then hides the banner when hasPremium is true or
     * loads an ad otherwise. When an ad fails to load, a hidden rate view is shown instead, and
     * tapping it opens the app's store listing.
     */
    private void setupAds() {
        if (ctx != null) {
            try {
                master = new MasterKey.Builder(ctx)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
            } catch (GeneralSecurityException | IOException gse) {
                Timber.e(gse, "ERROR==> gse | ioe");
            }

            try {
                encryptedSharedPreferences = EncryptedSharedPreferences.create(
                        ctx,
                        "com.wellero.strings",
                        master,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException | IOException e) {
                Timber.e(e, "ERROR ==> gse | ioe ");
            }
            try {
                hasPremium = encryptedSharedPreferences.getBoolean("pKey", false);
                override = encryptedSharedPreferences.getBoolean("aKey", false);
            } catch (Exception e) {
                // When the flags cannot be read, both are stored as false and the same two
                // settings that a user without premium loses are reset.
                encryptedSharedPreferences.edit().putBoolean("pKey", false).apply();
                encryptedSharedPreferences.edit().putBoolean("aKey", false).apply();
                pref.disableCallRecording(ctx);
                pref.resetAnimationDark(ctx);
            }
            try {

                AdView mAdView = rootView.findViewById(R.id.adVfavs);
                AdRequest adRequest = new AdRequest.Builder().build();

                // Without premium these two settings are turned off again on every resume.
                if (!hasPremium) {
                    pref.disableCallRecording(ctx);
                    pref.resetAnimationDark(ctx);
                }
                if (hasPremium) {
                    mAdView.setVisibility(View.GONE);
                } else {
                    mAdView.loadAd(adRequest);
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            if (loadAdError.toString() != null) {
                                rateView = rootView.findViewById(R.id.favsantsrp);
                                rateView.setVisibility(View.VISIBLE);
                                rateView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.wellero.contactskv"));
                                        try {
                                            // The store app is tried first by pinning its package;
                                            // if that start throws, the same view intent is sent
                                            // without a package so any handler can open it.
                                            startActivity(new Intent(intent).setPackage("com.android.vending"));
                                        } catch (Exception e) {
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Timber.e(e, "Error ==> unk");
            }
        }
    }

    /**
     * Builds an ItemTouchHelper for left and right swipes with dragging disabled and attaches it
     * to rv. It is called from onCreateView when an adapter already exists and from onResume after
     * each reload. When the swipe setting is off it returns without attaching anything.
     */
    private void setupSwipeActions() {
        if (!swipe) {
            return;
        }
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The index bar is hidden during a swipe so it does not overlap the colored
                // background. When the row goes idle again, the bar goes back to the user's
                // setting in indexBarVisible.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    rv.setIndexBarVisibility(indexBarVisible);
                }
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    rv.setIndexBarVisibility(false);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // The drag flags passed to the callback are 0, so a row never moves; returning
                // false reports that no move happened.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition gives the row's current position, and the adapter returns the
                // numbers with labels for the contact at that position.
                List<ContactDetails> mobileNumbersWithLabels = adapter.getPhoneNumbers(viewHolder.getAdapterPosition());
                // Collect the contact's numbers as CharSequence[]
                ArrayList<CharSequence> numbers = new ArrayList<CharSequence>();
                for (ContactDetails mobileNumberWithLabel : mobileNumbersWithLabels) {
                    numbers.add(mobileNumberWithLabel.getName());
                }
                // The swiped row is redrawn at its position so it slides back into place; the
                // entry stays in data and in the list.
                adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                final CharSequence[] cs = numbers.toArray(new CharSequence[numbers.size()]);
                // With no numbers, a short message is shown and action keeps its previous value.
                if (cs.length == 0) {
                    notifier.show(getString(R.string.contact_noPhone), "S");
                    return;
                }
                // A left swipe sends an SMS (0) and a right swipe calls (1), matching the icons
                // drawn in onChildDraw.
                if (direction == ItemTouchHelper.LEFT) {
                    action = 0;
                }
                if (direction == ItemTouchHelper.RIGHT) {
                    action = 1;
                }

                // With several numbers, a picker titled for a call or an SMS lists them; the
                // tapped one goes to dialNumber with the value action holds at the time of the
                // tap.
                if (cs.length > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    if (action == 1) {
                        builder.setTitle(ctx.getString(R.string.choose_numberToCall));
                    }
                    if (action == 0) {
                        builder.setTitle(ctx.getString(R.string.choose_numberToSms));
                    }
                    builder.setItems(cs, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialNumber((String) cs[which], action);
                        }
                    });
                    Dialog d = builder.create();
                    d.show();
                }
                if (cs.length == 1) {
                    // A single number is used right away, still through dialNumber, so the call
                    // confirmation applies.
                    number = (String) cs[0];
                    dialNumber(number, action);
                }
            }

            @Override
            public float getSwipeEscapeVelocity(float defaultValue) {
                // A fling must be nine times faster than by default to count as a swipe before the
                // row reaches the threshold.
                return 9.0f * defaultValue;
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A row must be dragged 60% of its width to count as swiped.
                return 0.6f;
            }

            @Override
            public float getMoveThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                return 0.01f;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only during a swipe is a colored background painted behind the row: green with
                // the call icon when dX is positive (right) and blue with the message icon when dX
                // is negative (left).
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    // The icon is a square with sides of height/3, inset by the same amount from
                    // the top, the bottom and the row's edge; for example, a 120 px row gives a 40
                    // px icon placed 40 px in from the edge.
                    float width = height / 3;
                    Paint p = new Paint();
                    if (dX > 0) {
                        p.setColor(Color.parseColor("#00e676"));
                        RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                        c.drawRect(background, p);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_call_green_swipe);
                        RectF iconDest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                        c.drawBitmap(icon, null, iconDest, p);
                    } else if (dX < 0) {
                        p.setColor(Color.parseColor("#00b0ff"));
                        // The left-swipe background starts at right + dX; for example, with a
                        // right edge of 1080 and dX = -300 it spans 780 to 1080.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, p);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_message_green_swipe);
                        RectF iconDest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                        c.drawBitmap(icon, null, iconDest, p);
                    } else {
                        c.restore();
                    }
                }
                // The default drawing then shifts the row by dX over the background painted above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        // The helper of an earlier load is taken off, so one swipe acts once.
        if (itemTouchHelper != null) itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(rv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ctx was set in onAttach, which runs before onCreateView, so the helpers built here get
        // the attached context.
        rootView = inflater.inflate(R.layout.favorite_fragment, container, false);
        notifier = new Notifier(ctx);
        dialer = new CallLauncher(ctx);
        pref = new AppSettings(ctx);
        // The index bar visibility is read again in onResume because the setting
        // can change while the fragment is away.
        indexBarVisible = pref.isFavoritesSide(ctx);
        swipe = pref.isFavoritesSwipe(ctx);
        // The fragment observes five event sources, and update tells them apart by the
        // observable's type.
        ContactAddedEvent.getInstance().addObserver(this);
        ContactEvents.getInstance().addObserver(this);
        ContactUpdatedEvent.getInstance().addObserver(this);
        ContactDeletedEvent.getInstance().addObserver(this);
        ContactsChangedEvent.getInstance().addObserver(this);
        rv = rootView.findViewById(R.id.rvFavorites);
        rv.setIndexTextSize(13);
        // Set the color of the index bar text
        rv.setIndexBarTextColor(R.color.colorTextPrimary);

        // Set the color of the index bar
        rv.setIndexBarColor(R.color.colorCallItems);

        // Set the color of the index bar highlighting text
        rv.setIndexbarHighLateTextColor(R.color.colorPrimary);

        // Set the visibility of the color highlighting text on the index bar
        rv.setIndexBarHighLateTextVisibility(true);

        // Set the width of the index bar
        rv.setIndexbarWidth(76);

        // Set the transparency of the index bar
        rv.setIndexBarTransparentValue(0.1f);

        // Set the visibility of the index bar
        rv.setIndexBarVisibility(indexBarVisible);
        // lm and llm refer to the same manager.
        llm = new LinearLayoutManager(ctx);
        this.lm = llm;
        rv.setLayoutManager(llm);
        // After the view is recreated, the existing adapter is put back. On the first creation
        // adapter is still null, and onResume sets it.
        if (adapter != null) {
            rv.setAdapter(adapter);
            setupSwipeActions();
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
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
        // With ctx cleared, dialNumber and setupAds do nothing if they are reached after detach.
        ctx = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        indexBarVisible = pref.isFavoritesSide(ctx);
        rv.setIndexBarVisibility(indexBarVisible);
        // The list is reloaded only on the first resume or after an event asked for it; otherwise
        // the current data and adapter stay in place.
        if (!contactsLoaded || refreshNeeded) {
            // The permission result is only logged, and favorites are still queried either way.
            boolean hasPerm = PermissionChecker.hasPermissions(ctx);
            if (!hasPerm) {
                Timber.d("ERROR ==> Contacts Perms Issue- is XIAOMI? ");
            }
            contacts = new ContactDataSource(ctx);
            data = contacts.getFavorites();
            // A new adapter replaces the old one, so data and the adapter rows match again after a
            // reload.
            adapter = new FavoritesAdapter(ctx, data);
            rv.setAdapter(adapter);
            setupSwipeActions();
            if (refreshNeeded)
                refreshNeeded = false;
        }
        contactsLoaded = true;
        // setupAds runs on every resume, so without premium a new ad request is made each time the
        // screen returns.
        setupAds();
    }

    /**
     * listPos is a position in the list, not a contact id.
     */
    public void updateContactName(Integer listPos, String name) {
        // setSubtitle changes the entry in place and notifyItemChanged redraws only that row; a
        // position outside data throws IndexOutOfBoundsException.
        data.get(listPos).setSubtitle(name);
        adapter.notifyItemChanged(listPos);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;

    }

    @Override
    public void update(Observable o, Object arg) {
        // Add and update events are not applied in place; they only mark the list for a reload on
        // the next onResume.
        if (o instanceof ContactAddedEvent || o instanceof ContactUpdatedEvent) {
            refreshNeeded = true;
        }
        if ((o instanceof ContactDeletedEvent | o instanceof ContactEvents)) {
            // A delete event's arg is the removed id. The matching entry is taken out of data and
            // only that row is removed from the adapter; for example, a match at 3 removes row 3
            // and moves later rows up by one. An id with no match changes nothing, and a null arg
            // marks a full reload.
            if (arg != null)
                try {
                    int foundIndex = indexOfContact(arg);
                    if (foundIndex != -1) {
                        data.remove(foundIndex);
                        adapter.notifyItemRemoved(foundIndex);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // If data and the adapter are out of step, a full reload is marked instead.
                    Timber.e(e, "ERROR ==> IndexOutOfBoundsException -> ");
                    refreshNeeded = true;
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> ");
                }
            else {
                refreshNeeded = true;
            }
        }
        if (o instanceof ContactsChangedEvent) {
            // A contacts-changed event is passed on to EventBus; it does not reload this list.
            EventBus.getInstance().notifyChanged();
        }
    }
}
