/*
 * Shows the device call log in a list and keeps it in step with contact events. The fragment keeps
 * the context it gets in onAttach until onDetach. In onCreateView it builds its helpers from that
 * context, registers as an observer on four event sources, clears a notification, resets a
 * missed-call count and sets up the ad banner. The list loads on the first onResume, and again on
 * a later resume only when update() has set needsReload; a ContactsChangedEvent instead schedules
 * a refresh one second later. Swiping a row right dials its number and swiping left deletes it,
 * each optionally after a confirmation dialog.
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
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import timber.log.Timber;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.contact.ContactsCallbacks;
import app.contact.ContactsHost;
import app.contact.website.CallLogAdapter;
import app.contacts.AppSettings;
import app.contacts.CallLauncher;
import app.contacts.Notifier;
import app.contacts.PermissionChecker;
import app.events.ContactAddedEvent;
import app.events.ContactDeletedEvent;
import app.events.ContactsChangedEvent;
import app.events.EventBus;
import app.reminder.CallLogRepository;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.wellero.contactskv.Classes.CallLogHelper;
import com.wellero.contactskv.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the event singletons can call update(); the registration lasts from
 * onCreateView until onDestroy.
 */
public class CallLogFragment extends Fragment implements Observer {
    private Context context;
    private TextView storeLinkView;
    private RecyclerView recyclerView;
    /**
     * Read for the user's choices on call confirmation, delete confirmation and swipe actions, and
     * written by initAds when it resets settings.
     */
    private AppSettings callHelper;
    private CallLogRepository callRepository;
    private CallLauncher callDialer;
    private Notifier notifier;
    private CallLogHelper callLogHelper;
    private LinearLayoutManager layoutManager;
    /**
     * Always holds the same object as layoutManager, because both are reassigned together whenever
     * a list is bound.
     */
    private RecyclerView.LayoutManager layoutManagerRef;
    private CallLogAdapter callLogAdapter;
    private View rootView;
    /**
     * Stays false until the first onResume finishes, and that is what makes the first resume load
     * the list.
     */
    private boolean resumed = false;
    private MasterKey masterKey;
    private SharedPreferences prefs;
    /**
     * Read from the encrypted preferences in initAds; while it is false, the banner loads an ad
     * and two settings are reset.
     */
    private boolean premiumPurchased = false;
    private boolean adsDisabled = false;
    /**
     * Set by update() for most events and consumed by onResume(), so a reload happens on the next resume
     * rather than while the fragment is off screen.
     */
    private boolean needsReload = false;

    // Hàm dùng chung: Làm mới danh sách cuộc gọi
    private void refreshCallLog() {
        // context is cleared in onDetach(), so after detach this does nothing instead of touching views
        // with no context.
        if (context != null) {
            // Each call makes a new layout manager and a new adapter, replacing the ones from the
            // previous load.
            recyclerView = rootView.findViewById(R.id.rvCalls);
            layoutManager = new LinearLayoutManager(context);
            layoutManagerRef = layoutManager;
            recyclerView.setLayoutManager(layoutManager);
            // The permission check only writes a log line, and the query below runs either way.
            if (!PermissionChecker.hasCallLogPermission(context)) Timber.d("ERROR ==> CallLogs Perms Issue- is XIAOMI? ");
            callLogAdapter = new CallLogAdapter(context, callRepository.getCallLogs(context, null));
            recyclerView.setAdapter(callLogAdapter);
            // Missed calls are marked read only after the list has been bound.
            callLogHelper.markMissedCallsRead();
            // Swipe handling is attached again after every rebuild.
            setupSwipeActions();
        }
    }

    /**
     * Dials the number at once, or first shows a dialog when the call-confirm setting is on; after
     * detach it does nothing. OK dials with the same arguments as the direct path, and Decline
     * only cancels the dialog.
     */
    private void confirmCall(String number) {
        if (context != null) {
            if (callHelper.isCallsCallConfirm(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.call_confirm))
                        .setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callDialer.callNumber(context, number, null, null, false);
                            }
                        }).setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                Dialog confirmationDialog = builder.create();
                confirmationDialog.show();

            } else callDialer.callNumber(context, number, null, null, false);

        }
    }

    /**
     * Reads the purchase flags from encrypted preferences, then either hides the banner or loads
     * an ad into it. The try blocks run in order because each needs the one before: the master key
     * opens the preferences, and the preferences hold the flags.
     */
    private void initAds() {
        if (context != null) {
            try {
                // If the key can't be built, the failure is only logged and masterKey keeps its
                // earlier value.
                masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            } catch (GeneralSecurityException | IOException e) {
                Timber.e(e, "ERROR==> gse | ioe");
            }
            try {
                prefs = EncryptedSharedPreferences.create(context, "com.wellero.strings", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                Timber.e(e, "ERROR ==> gse | ioe ");
            }
            try {
                // If reading the flags throws, both are written back as false and the same two
                // settings are reset as for a non-premium user below.
                premiumPurchased = prefs.getBoolean("pKey", false);
                adsDisabled = prefs.getBoolean("aKey", false);
            } catch (Exception Ex) {
                prefs.edit().putBoolean("pKey", false).apply();
                prefs.edit().putBoolean("aKey", false).apply();
                callHelper.disableCallRecording(context);
                callHelper.resetAnimationDark(context);
            }
            try {
                AdView adView = rootView.findViewById(R.id.adVcalls);
                AdRequest adRequest = new AdRequest.Builder().build();
                // Without premium, these two settings are reset every time the view is created,
                // whatever the user chose.
                if (!premiumPurchased) {
                    callHelper.disableCallRecording(context);
                    callHelper.resetAnimationDark(context);
                }
                if (premiumPurchased) adView.setVisibility(View.GONE);
                else {
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // When an ad fails to load, a link view is shown in its place, and
                            // tapping it opens the app's store page.
                            if (loadAdError.toString() != null) {
                                storeLinkView = rootView.findViewById(R.id.callsantsrp);
                                storeLinkView.setVisibility(View.VISIBLE);
                                storeLinkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent storeIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.wellero.contactskv"));
                                        try { //Open Play Store first
                                            // setPackage limits the first attempt to the store
                                            // app; if that launch throws, the same URL is opened
                                            // with no package, so any handler for it can take it.
                                            startActivity(new Intent(storeIntent).setPackage("com.android.vending"));
                                        } catch (Exception innerEx) {
                                            startActivity(storeIntent);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                // A failure anywhere in the banner setup is only logged, so view creation still
                // returns the layout.
                Timber.e(ex, "ERROR ==>");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every helper below is built from the context captured in onAttach, which runs before
        // this method.
        rootView = inflater.inflate(R.layout.calls_fragment, container, false);
        notifier = new Notifier(context);
        callRepository = new CallLogRepository(context);
        callDialer = new CallLauncher(context);
        callLogHelper = new CallLogHelper(context);
        callHelper = new AppSettings(context);
        // requireNonNull makes a missing context fail here, before any observer has been
        // registered.
        NotificationManagerCompat manager = NotificationManagerCompat.from(Objects.requireNonNull(context));
        ContactAddedEvent.getInstance().addObserver(this);
        ContactsChangedEvent.getInstance().addObserver(this);
        ContactDeletedEvent.getInstance().addObserver(this);
        EventBus.getInstance().addObserver(this);
        try {
            // Notification 201 is cancelled and the missed count set to 0 on each view creation; a
            // failure in either step is logged and skipped.
            manager.cancel(201);
        } catch (Exception ignore) {
            Timber.e(ignore, "ERROR ==> Cleaning M Calls notify");
        }
        try {
            callHelper.setMissedCounts(context, 0);
        } catch (Exception ignore) {
            Timber.e(ignore, "ERROR==> sets M Calls count");
        }
        // The adapter survives view recreation, so the new RecyclerView is bound to it without
        // querying the log again; the first load waits for onResume().
        if (callLogAdapter != null) {
            recyclerView = rootView.findViewById(R.id.rvCalls);
            layoutManager = new LinearLayoutManager(context);
            layoutManagerRef = layoutManager;
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(callLogAdapter);
            setupSwipeActions();
        }
        // Runs only after inflation, because it looks up the banner and the link view inside
        // rootView.
        initAds();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observers added in onCreateView go with the fragment.
        ContactAddedEvent.getInstance().deleteObserver(this);
        ContactsChangedEvent.getInstance().deleteObserver(this);
        ContactDeletedEvent.getInstance().deleteObserver(this);
        EventBus.getInstance().deleteObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // refreshCallLog and confirmCall check this field and skip their work once it is null.
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, the first resume has resumed false and loads the list. A later resume with
        // needsReload false does nothing. After an EventBus event sets the flag, the next resume
        // loads the list and clears the flag.
        if (!resumed || needsReload) {
            refreshCallLog();
            if (needsReload) needsReload = false;
        }
        resumed = true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // ContactAddedEvent and EventBus events only mark a reload, which the next onResume
        // carries out.
        if (observable instanceof ContactAddedEvent) needsReload = true;
        if (observable instanceof ContactsChangedEvent) {
            // A ContactsChangedEvent refreshes one second later on the main thread, even if the
            // fragment is paused; refreshCallLog skips the work if the context is gone by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCallLog();
                }
            }, 1000L);
        }
        if (observable instanceof EventBus) needsReload = true;
        if (observable instanceof ContactDeletedEvent) {
            try {
                // Only a deletion event with null data forces a reload, here and in the contacts
                // tab the host holds.
                if (data == null) {
                    needsReload = true;
                    // If the context is null or isn't a ContactsHost, the exception is caught and
                    // logged, and needsReload stays set.
                    ContactsCallbacks contactsTab = ((ContactsHost) context).getContactsTab();
                    contactsTab.markForReload();
                }
            } catch (Exception ex) {Timber.e(ex, "ERROR ==> DUMB");}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Captured before onCreateView, which builds every helper from it.
        this.context = context;
    }

    /**
     * Attaches left and right swipe handling to recyclerView, but only when the swipe setting is
     * on. Dragging is off, since no drag directions are given and onMove returns false.
     */
    private void setupSwipeActions() {
        if(callHelper.isCallsSwipe(context)) {
            ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return false; }
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // swiped right: call the number
                    if (direction == ItemTouchHelper.RIGHT) {
                        String number = callLogAdapter.getCallNumber(viewHolder.getAdapterPosition());
                        // Rebinding the swiped row brings it back into view, because a call leaves
                        // the entry in the list.
                        callLogAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        confirmCall(number);
                    }
                    // swiped left: delete the entry
                    if (direction == ItemTouchHelper.LEFT) {
                        // Asks for confirmation only when the delete-confirm setting is on and the
                        // context is still set.
                        if (callHelper.isCallsDeleteConfirm(context) && context != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getString(R.string.d_menu_callDeletion_confirm))
                                    .setPositiveButton(context.getString(R.string.Ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // deleteCallLogEntry reports whether it succeeded:
                                                    // on true the row is removed, and on false it is
                                                    // rebound so it reappears.
                                                    if (callLogAdapter.deleteCallLogEntry(viewHolder.getAdapterPosition()))
                                                        callLogAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                                                    else callLogAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the dialog, whether by Decline, back or a
                                            // touch outside, rebinds the row so it returns.
                                            callLogAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                                        }
                                    }).setNegativeButton(context.getString(R.string.decline), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            Dialog confirmationDialog = builder.create();
                            confirmationDialog.setCanceledOnTouchOutside(true);
                            confirmationDialog.show();
                        } else {
                            // Without a confirmation the entry is deleted at once, with the same
                            // handling of success and failure.
                            if (callLogAdapter.deleteCallLogEntry(viewHolder.getAdapterPosition())) callLogAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                            else callLogAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        }
                    }
                }
                @Override
                public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                    // A row must be dragged 60% of its width before release counts as a swipe.
                    return 0.6f;
                }
                @Override
                public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
                    return 0.01f;
                }
                @Override
                public float getSwipeEscapeVelocity(float defaultValue) {
                    // Nine times the default escape velocity makes a quick fling less likely to
                    // trigger a swipe, so the distance threshold mostly decides.
                    return defaultValue * 9;
                }
                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View itemView = viewHolder.itemView;
                        Paint paint = new Paint();
                        Bitmap icon;
                        RectF iconDest;
                        // The icon is a square one third of the row height, inset by one icon size
                        // from the top, the bottom and the outer edge. For a 150 px row the icon
                        // is 50 px and sits 50 to 100 px in from the edge.
                        float iconSize = (float) (itemView.getBottom() - itemView.getTop()) / 3; // Kích thước icon
                        if (dX > 0) {
                            paint.setColor(Color.parseColor("#00e676"));
                            // On a right swipe, the green background runs from the row's left edge
                            // to x = dX.
                            RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                            c.drawRect(background, paint);
                            icon = BitmapFactory.decodeResource(CallLogFragment.this.getResources(), R.drawable.green_call_log);
                            iconDest = new RectF(itemView.getLeft() + iconSize, itemView.getTop() + iconSize, itemView.getLeft() + 2 * iconSize, itemView.getBottom() - iconSize);
                            c.drawBitmap(icon, null, iconDest, paint);
                        } else if (dX < 0) {
                            paint.setColor(Color.parseColor("#ff1744"));
                            // On a left swipe, dX is negative, so with dX = -200 the red
                            // background covers the last 200 px of the row.
                            RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                            c.drawRect(background, paint);
                            icon = BitmapFactory.decodeResource(CallLogFragment.this.getResources(), R.drawable.baseline_delete_24);
                            iconDest = new RectF(itemView.getRight() - 2 * iconSize, itemView.getTop() + iconSize, itemView.getRight() - iconSize, itemView.getBottom() - iconSize);
                            c.drawBitmap(icon, null, iconDest, paint);
                        } else c.restore();
                    }
                    // super applies the dX translation, so the row moves with the finger over the
                    // background drawn above.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };
            new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
        }
    }
}
