package com.wellero.contactskv.Classes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.Call;
import android.text.format.DateUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.wellero.contactskv.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import io.reactivex.rxjava3.core.Observable;

import app.reminder.PhoneNumberFormatter;
import app.reminder.LabelFormatter;
import app.reminder.CallTracker;
import app.reminder.AppCleaner;

import app.contacts.AppSettings;
import app.contacts.CallRecordingPath;
import app.contacts.Notifier;
import app.contacts.PermissionChecker;

import app.model.RelativeDateLabel;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import timber.log.Timber;

import app.events.ContactsChangedEvent;

/**
 * Service that manages a single active call and is responsible for:
 * <ul>
 *   <li>Reacting to call-state changes delivered by {@link app.reminder.CallTracker}
 *       and keeping call notifications up to date via {@link CallNotifier}.</li>
 *   <li>Starting and stopping {@link CallTimer} and {@link CallRecorder}
 *       instances in response to state transitions.</li>
 *   <li>Maintaining a static API so UI components can observe live status
 *       without holding a direct service reference.</li>
 * </ul>
 * Only one instance may be active at a time; the static {@link #callIntent}
 * field guards against duplicate starts.
 */
public class PhoneKvService extends Service {

    // ── Static fields – shared state visible to other components ────────────────

    /**
     * The active intent; when non-null a call is already being tracked.
     * Used by {@link #start} to detect a second call.
     */
    private static Intent callIntent;
    /**
     * Live call-status text (e.g. "Active", "Ringing") as produced by
     * {@code onStatusChanged}; subscribed to by observers.
     */
    private static BehaviorSubject<String> statusTextSubject;
    /**
     * Numeric call-state code (the {@code Call.STATE_*} constants);
     * forwarded to external UI observers.
     */
    private static BehaviorSubject<Integer> statusCodeSubject;
    /**
     * Recording-state subject; emits {@code true} when a recorder starts and
     * {@code false} when it stops.
     */
    private static BehaviorSubject<Boolean> recordingStateSubject;
    /**
     * Latest known recording state; updated by {@link #isRecording()}.
     * Initialised to {@code false}.
     */
    private static Boolean recordingActive = false;
    /**
     * Emits the formatted elapsed-time string every second from the
     * running {@link CallTimer}.
     */
    public static PublishSubject<String> timerSubject;
    /**
     * Most recent call-state code; starts at {@code -1} before any event
     * has been received.
     */
    private static int lastState = -1;
    /**
     * Currently active {@link CallTimer} instance, or {@code null} when no
     * timer is running.
     */
    private static CallTimer callTimer = null;
    /**
     * Static handle to the active {@link CallRecorder}; {@code null} when not
     * recording.
     */
    private static CallRecorder callRecorder = null;
    /**
     * Display name of the current caller, looked up from the contact store
     * when the service starts.
     */
    private static String callerName;
    /**
     * The caller's photo URI as returned by the contact lookup.
     */
    private static String callerPhotoUri;
    /**
     * The caller's number formatted with location information.
     */
    private static String callerInfo;
    /**
     * Phone number of the current call.
     */
    private static String callNumber;

    // ── Instance fields ─────────────────────────────────────────────────────────

    /**
     * A polling {@link Timer} (200 ms interval) used to detect when the
     * call becomes active or held and start the call timer.
     */
    private Timer inCallTimer;
    /**
     * Guard flag set to {@code true} after the call timer has been started
     * by the polling timer, so it is not started a second time.
     */
    private boolean timerFired = false;
    /**
     * Current call-state code; compared against the incoming event to
     * skip duplicate updates in {@code onStatusChanged}.
     */
    private int currentState = 0;
    /**
     * Human-readable status text for the current call state.
     */
    private String statusText;
    /**
     * The caller's photo URI passed to the call notifications.
     */
    private String callerPhoto;
    /**
     * Phone number of the call handled by this service.
     */
    private String number;
    /**
     * Fallback phone number from {@link app.contacts.PermissionChecker} used
     * when the telephony intent contains {@code "1"} instead of a real number.
     */
    private String fallbackNumber;
    /**
     * Notification manager used to dismiss the call notifications.
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Subscription bag for call-state subscriptions; cleared on
     * service destruction.
     */
    private CompositeDisposable statusSubscriptions;
    /**
     * Subscription bag for the call text subscription; cleared on
     * service destruction.
     */
    private CompositeDisposable disconnectSubscriptions;
    /**
     * Formats phone numbers, including formatting with location info.
     */
    private PhoneNumberFormatter numberLookup;
    /**
     * Retrieves the display name and description for a given phone number
     * from the device contact store.
     */
    private LabelFormatter contactLookup;
    private CallLogHelper callLogger;
    private AppSettings settings;

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    /**
     * Static starter that registers the current {@link Call} and
     * initialises all reactive subjects before starting the service.
     * <p>
     * If another call is already held in {@link #callIntent} the method
     * cleans up the call notifications and exits the process, because the
     * app does not handle multiple calls.
     *
     * @param context  context used to start the service
     * @param activeCall the new {@link Call}
     */
    public static void start(Context context, Call activeCall) {
        // A non-null callIntent means an earlier call still owns the service. The second call path
        // clears both call notifications and then ends the process.
        if (callIntent != null) {
            Timber.i("Possible another call !\n" +
                    " Exit to call manufacturer dialer, for now we can't handle with multiple calls");
            try {
                NotificationManagerCompat nMgrComp = NotificationManagerCompat.from(context);
                // 69 is the ongoing-call notification id, the same one onDestroy cancels.
                nMgrComp.cancel(69);
            } catch (Exception ex) {
                Timber.e(ex, "ERROR ==> tried to clean up onGoingCall notification");
            }
            try {
                NotificationManagerCompat nMgrComp = NotificationManagerCompat.from(context);
                // 71 is the incoming-call notification id, also cancelled on state changes away
                // from ringing.
                nMgrComp.cancel(71);
            } catch (Exception ex) {
                Timber.e(ex, "ERROR ==> tried to clean up incomingCall notification");
            }
            try {
                Timber.i("Attempt to exit due to multiple calls");
                AppCleaner cleaner;
                cleaner = new AppCleaner(context);
                cleaner.clean();
                // System.exit kills the whole process. Nothing after this line runs unless reset
                // or exit throws, in which case execution continues into a normal start.
                System.exit(0);
            } catch (Exception ex) {
                Timber.e(ex, "ERROR ==> Couldn't exit after extra calls");
            }
        }
        // The subjects are created fresh for each call. Observers from a previous call hold old
        // instances that onDestroy has already detached.
        Timber.d("PhoneKv Service START");
        // Store the intent with the call's handle as data so onCreate can read the number
        callIntent = new Intent(context, PhoneKvService.class)
                .setData(activeCall.getDetails().getHandle());
        // Initialise all reactive subjects so subscribers can attach before the service starts
        statusTextSubject = BehaviorSubject.create();
        // These must exist before startService, because onCreate subscriptions and UI components
        // call next and subscribe on them immediately.
        statusCodeSubject = BehaviorSubject.create();
        recordingStateSubject = BehaviorSubject.create();
        timerSubject = PublishSubject.create();
        // The same intent object is kept in callIntent, and onCreate reads the number from its
        // data URI.
        context.startService(callIntent);
    }

    /**
     * Creates and starts a new {@link CallRecorder} on the main thread.
     * If a recorder is already active the call is a no-op with a log message.
     *
     * @param context the context passed to the recorder
     */
    private void startRecording(Context context) {
        // The path is read on the calling thread before posting, so the runnable uses the value of
        // this call's CallRecordingPath.
        final String pathDirectory = recordingPaths.getRecordingPath();
        // Creation and the null check run on the main thread, so the auto-start and manual-start
        // paths cannot both create a recorder.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Guard against double-start
                if (callRecorder == null) {
                    // The static field is assigned before start so that stopRecording can find the
                    // recorder even while start is running.
                    callRecorder = new CallRecorder(context, pathDirectory);
                    try {
                        callRecorder.start();
                        // Notify subscribers that recording has started
                        recordingStateSubject.onNext(true);
                    } catch (Exception ex) {
                        Timber.e(ex, "ERROR ==> CallRecorder Start");
                        if (callRecorder != null) {
                            // A recorder that failed to start is dropped, so a later state change
                            // or manual START can try again.
                            callRecorder = null;
                        }
                    }
                } else {
                    // This happens, for example, when the state goes from active to holding: both
                    // states request recording.
                    Timber.i("NO/Error ==> Already recording");
                }
            }
        });
    }

    /**
     * Starts a new {@link CallTimer} after posting to the main thread. Only
     * one timer instance may run at a time; subsequent calls are ignored with
     * a warning.
     */
    private static void startCallTimer() {
        // Posting to the main looper makes the single-timer check and the assignment happen on one
        // thread, even though the polling timer calls this from a Timer thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only create a new timer if one is not already running
                if (callTimer == null) {
                    callTimer = new CallTimer();
                    callTimer.start();
                } else {
                    Timber.i("WARNING ==> Call Timer PLUS already working");
                }
            }
        });
    }

    /**
     * Starts the internal polling timer that fires every 200 ms to detect when
     * the call is active or on hold and starts the call timer exactly once.
     */
    private void startPollingTimer() {
        // The task runs on the java.util.Timer background thread, not the main thread.
        try {
            // Period 200 ms, first run immediately. The task keeps running after firing, until
            // stopPollingTimer cancels the Timer.
            inCallTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // Fire only once per service lifetime
                    if (!timerFired) {
                        // Guard against a missing state value
                        if (CallTracker.callStateSubject.getValue() != null) {
                            // Start the call timer when the call becomes active or is placed on hold
                            if (CallTracker.callStateSubject.getValue() == Call.STATE_ACTIVE
                                    || CallTracker.callStateSubject.getValue() == Call.STATE_HOLDING) {
                                PhoneKvService.scheduleCallTimer();
                                // timerFired is written from the Timer thread and read only by
                                // this task, so it needs no other synchronisation.
                                timerFired = true;
                            }
                        }
                    }
                }
            }, 0, 200);
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> Start InTimer");
        }
    }

    /**
     * Stops the active {@link CallRecorder} and publishes {@code false} to
     * {@link #recordingStateSubject}, then clears the static reference.
     *
     * @param context the context (unused)
     */
    private void stopRecording(Context context) {
        // A null check makes repeated STOP broadcasts or a disconnect after a manual stop
        // harmless.
        if (callRecorder != null) {
            callRecorder.stop();
            // The static subject is nulled in onDestroy, so this must not run after destruction.
            recordingStateSubject.onNext(false);
            callRecorder = null;
        }
    }

    /**
     * Stops and discards the current {@link CallTimer}, if any.
     */
    private static void stopCallTimer() {
        // Static, because the timer outlives nothing but is shared through the static callTimer
        // field.
        try {
            if (callTimer != null) {
                callTimer.stop();
                callTimer = null;
            }
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> stopCallTimer PLUS FNC");
        }
    }

    /**
     * Cancels and purges the {@link #inCallTimer} polling timer.
     */
    private void stopPollingTimer() {
        try {
            // After cancel the Timer cannot be rescheduled. onCreate creates a fresh one for each
            // service instance.
            inCallTimer.cancel();
            inCallTimer.purge();
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> Stop InTimer");
        }
    }

    /**
     * Reactive callback invoked on every call-state change.
     * <p>
     * Updates the ongoing / incoming call notification, manages the
     * recorder lifecycle (start on active or hold, stop on disconnect),
     * resets the audio routing on disconnect and publishes the new status.
     *
     * @param callState one of the {@code Call.STATE_*} constants
     * @return always {@code null}
     */
    private Consumer<? super Integer> onStatusChanged(Integer callState) {
        // Skip duplicate state events
        if (callState == currentState) {
            // callState is an Integer compared with an int, so it is unboxed. A null state would
            // throw here.
            return null;
        }
        if (callState == Call.STATE_RINGING) {
            // Ringing state – show the incoming call notification
            showRingingNotification();
        } else {
            // Any other state – dismiss the incoming call notification and show the ongoing one
            try {
                // Leaving ringing for any other state removes the incoming-call notification.
                notificationManager.cancel(71);
            } catch (Exception ex) {
                Timber.d("ignored ******");
            }
        }
        // Start audio recording when the call becomes active or is placed on hold
        if (callState == Call.STATE_ACTIVE || callState == Call.STATE_HOLDING) {
            if (canRecord()) {
                // Called for both active and holding. The second call is logged as already
                // recording rather than starting twice.
                startRecording(this);
            }
        }
        // Stop recording and reset audio on disconnect
        if (callState==Call.STATE_DISCONNECTED) {
            // Recording stops before the audio mode is reset, so the recorder never sees normal
            // mode while still capturing.
            stopRecording(this);
            // A call that ends while still ringing gets the missed-call notification
            if (currentState == Call.STATE_RINGING) {
                showDurationNotification();
            }
            // Reset all audio routing changes made during the call
            if (audioManager != null) {
                try {
                    // The mode, speaker and mute changes made during the call are global audio
                    // state and would persist after the call otherwise.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        Timber.i("Speaker was on");
                    }
                    if (audioManager.isMicrophoneMute()) {
                        audioManager.setMicrophoneMute(false);
                        Timber.i("Mic was off");
                    }
                } catch (Exception ex) {
                    Timber.w("ERROR ==> DISCONNECT STATE, RESET AUDIO");
                }
            }

        }
        // Map the call-state code to a human-readable status string
        switch (callState) {
                case Call.STATE_ACTIVE:
                    statusText = getString(R.string.caller_active);
                    break;
                case Call.STATE_HOLDING:
                    statusText = getString(R.string.caller_hold);
                    break;
                case Call.STATE_DISCONNECTED:
                    statusText = getString(R.string.caller_disconnected);
                    break;
                // The New Call and Pulling Call texts are literals and are not translated.
                case Call.STATE_NEW: statusText="New Call"; break;
                case Call.STATE_CONNECTING: statusText=getString(R.string.caller_connecting); break;
                case Call.STATE_DISCONNECTING:
                     statusText = getString(R.string.caller_disconnecting);
                     break;
                case Call.STATE_PULLING_CALL: statusText="Pulling Call"; break;
                case Call.STATE_DIALING: statusText= getString(R.string.caller_dialing) ; break;
                case Call.STATE_RINGING:
                    statusText = getString(R.string.caller_ringing);
                    break;
                // Any state not listed here, including unknown codes, shows "...".
                default : statusText="...";
        }
        // Shown once statusText holds this state's text. A disconnected call gets no ongoing
        // notification, and onDestroy later cancels id 69.
        if (callState != Call.STATE_RINGING && callState != Call.STATE_DISCONNECTED) {
            showCallNotification();
        }
        // Push the new status to the static subjects
        statusTextSubject.onNext(statusText);
        // Code and text are published together so observers of either stream stay in step.
        statusCodeSubject.onNext(callState);
        // Record the current state so the next event can be de-duplicated
        currentState = callState;
        // lastState is static and survives the instance, so UI can read the final state after this
        // service has gone.
        lastState = callState;
        // The return value is unused by the subscriber, which ignores it.
        return null;
    }

    /**
     * Forwards a text from the call tracker to the {@link Notifier} with
     * the category {@code "L"}.
     *
     * @param msg the text to send
     */
    private void updateDisconnectStatus(final String msg) {
        // A new Notifier is built for each message.
        new Notifier(this).show(msg, "L");
    }

    /**
     * Package-visible entry point for starting the call timer.
     */
    static void scheduleCallTimer() {
        // Static wrapper that the polling TimerTask uses to reach the private starter.
        startCallTimer();
    }

    // ── Static getters ───────────────────────────────────────────────────────────

    /**
     * Returns the caller's number formatted with location information.
     *
     * @return caller info, or {@code null} if the service has not yet started
     */
    public static String getCallerInfo() {
        return callerInfo;
    }

    /**
     * Returns the resolved display name of the current caller.
     *
     * @return caller name
     */
    public static String getCallerName() {
        return callerName;
    }

    /**
     * Returns the phone number of the current call.
     *
     * @return phone number string
     */
    public static String getCallNumber() {
        return callNumber;
    }

    /**
     * Returns the caller's photo URI as used in notifications.
     *
     * @return caller photo URI
     */
    public static String getCallerPhotoUri() {
        return callerPhotoUri;
    }

    /**
     * Returns the stream of call-state codes.
     */
    public static Observable<Integer> callStateStream() {
        // Returns null once onDestroy has run and before the next start.
        return statusCodeSubject;
    }
    /**
     * Returns the stream of call-status texts.
     */
    public static Observable<String> callTextStream() {
        return statusTextSubject;
    }

    /**
     * Returns the stream of recording-state changes.
     *
     * @return observable emitting {@code true} on recording start and {@code false} on stop
     */
    public static Observable<Boolean> recordingStateStream() {
        return recordingStateSubject;
    }

    /**
     * Returns whether a recorder is currently active.
     *
     * @return {@code true} if a {@link CallRecorder} exists
     */
    public static Boolean isRecording() {
        // recordingActive is refreshed from callRecorder on each query, because onDestroy sets it
        // to null.
        if (callRecorder != null)
            recordingActive = true;
        else recordingActive = false;
        return recordingActive;
    }

    /**
     * Returns the raw state code of the most recently seen call event,
     * or {@code -1} if no event has been received yet.
     *
     * @return last known call-state constant (e.g. {@link Call#STATE_ACTIVE})
     */
    public static int getLastState() {
        return lastState;
    }

    // ── Notifications ────────────────────────────────────────────────────────────

    /**
     * Shows the ongoing call notification with the current status text.
     */
    private void showCallNotification() {
        // statusText must already be set; onStatusChanged calls this after its switch.
        notifications.notifyOngoingCall(number, callerName, callerInfo, callerPhoto, statusText);
    }

    /**
     * Shows the incoming call notification.
     */
    private void showRingingNotification() {
        notifications.notifyIncomingCall(number, callerName, callerInfo, callerPhoto);
    }

    /**
     * Shows the missed-call notification with the caller name and the current time.
     */
    private void showDurationNotification() {
        String time = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME);
        // The name is looked up again here rather than using the cached callerName. The time is
        // when the missed-call notification is built.
        notifications.notifyMissedCall(number, contactLookup.getCallerName(number, this) + "       " + time, callerPhoto);
    }

    // ── Recording checks ─────────────────────────────────────────────────────────

    /**
     * Returns {@code true} when the key is valid and automatic call recording
     * is enabled.
     */
    private boolean canRecord() {
        // isValid is evaluated first because, when it fails, it switches off recording settings,
        // and those settings are read next.
        if (!keyChecker.isValid()) {
            return false;
        }
        // Auto mode needs recording on, auto start on and permission granted. It is the complement
        // of shouldHandleCalls on the auto-start flag.
        return settings.isCallRecording(this) && settings.isCallRecorderAuto(this) && settings.isCallRecorderAccepted(this);
    }

    /**
     * Returns {@code true} when the key is valid and call recording is
     * enabled in manual mode.
     */
    private boolean shouldHandleCalls() {
        if (!keyChecker.isValid()) {
            return false;
        }
        // Manual mode differs from canRecord only in requiring auto start to be off, so the two
        // modes never both apply.
        return settings.isCallRecording(this) && !settings.isCallRecorderAuto(this) && settings.isCallRecorderAccepted(this);
    }

    // ── BroadcastReceiver – manual recording control ─────────────────────────────

    /**
     * Broadcasts a local intent that tells the call screen to close.
     */
    private void sendCloseCallActivity() {
        // This action string must match the receiver registered by the call screen.
        Intent endActivity = new Intent("com.contactskv.action.closeCallActivity");
        LocalBroadcastManager.getInstance(this).sendBroadcast(endActivity);

    }

    /**
     * Registered in onCreate and unregistered in onDestroy through the same LocalBroadcastManager.
     */
    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {

        /**
         * Manual start/stop recording broadcasts for manual control of the
         * call recording.
         * @param context the context in which the receiver is running
         * @param recIntent the intent carrying the action {@code "com.contactskv.action.START"} or
         *                  {@code "com.contactskv.action.STOP"}
         */
        @Override
        public void onReceive(Context context, Intent recIntent) {
            // Manual broadcasts are ignored unless manual mode is active. This includes the key
            // check, which may reset settings.
            if (!shouldHandleCalls()) return;
            // Forward manual record-start requests to the recorder
            try {

                // Each action is tested separately. An intent matches at most one, because an
                // intent has a single action.
                if (Objects.equals(recIntent.getAction(), "com.contactskv.action.START"))
                    startRecording(context);
                // Forward manual record-stop requests to the recorder
                if (Objects.equals(recIntent.getAction(), "com.contactskv.action.STOP"))
                    stopRecording(context);
            }catch (Exception ex){
                Timber.e(ex,"ERROR ==> mBroadcastReceiver, mLocalBroadcastManager, MANUAL REC ");
            }

    }

    };

    // ── System services and subscriptions ────────────────────────────────────────

    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Provides the recorder output-file path.
     */
    private CallRecordingPath recordingPaths;
    /**
     * Builds all call notifications: ongoing, incoming and missed.
     */
    private CallNotifier notifications;
    private KeyChecker keyChecker;
    private List<RelativeDateLabel> callLogEntries;
    /**
     * Cached permission flags, set in {@code onCreate}.
     */
    private boolean contactsPermission;
    private boolean phonePermission;
    /**
     * Value of the call-announce preference, read in {@code onCreate}.
     */
    private boolean announceEnabled = false;
    // Flags that are never read
    private boolean handledFlag = false;
    /**
     * Declared but never read in this class.
     */
    private boolean dialingFlag = false;
    private boolean ringingFlag = false;
    private boolean activeFlag = false;

    // ── Service overrides ────────────────────────────────────────────────────────

    /**
     * Returns {@code null} – this service supports {@code startService} only,
     * not binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects bind requests. Only startService is used.
        Timber.i("Service bound");
        return null;
    }

    /**
     * Performs all initialisation required before the service can process
     * state events:
     * <ol>
     *   <li>Reads permissions from {@link app.contacts.PermissionChecker}.</li>
     *   <li>Resolves the phone number and caller identity from the launching
     *       intent / contact store.</li>
     *   <li>Subscribes to {@link CallTracker} state and text streams.</li>
     *   <li>Registers the local BroadcastReceiver for manual recording
     *       control.</li>
     * </ol>
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("PHONE Service STARTED");
        // Cache permission statuses
        contactsPermission = PermissionChecker.hasContactsPermission(this);
        phonePermission = PermissionChecker.hasPhonePermission(this);

        // Used only when the handle's number is the placeholder "1".
        fallbackNumber = PermissionChecker.getVoiceMailNumber(this);

        // Initialise utility helpers for number formatting, contact lookup and notifications
        CallLogHelper callLogHelper = new CallLogHelper(this);

        numberLookup = new PhoneNumberFormatter(this);
        contactLookup = new LabelFormatter(this);

        keyChecker = new KeyChecker(this);
        notifications = new CallNotifier(this);
        callLogger = new CallLogHelper(this);
        // The missed-call list needs the contacts permission and is loaded only when it is
        // granted.
        if (contactsPermission)
            callLogEntries = callLogHelper.getMissedCalls();

        if (!phonePermission) {
            Timber.w("ERROR ==> Contacts Permission failed -> PhoneKvService ");
        }
        // Extract the phone number from the incoming intent URI
        if (callIntent != null && callIntent.getData() != null)
            number = callIntent.getData().getSchemeSpecificPart();
        else if (callIntent == null)
            Timber.w("ERROR ==> IntentImport Is NULL @ ");
        else
            number = getString(R.string.private_number);
        // Logged when the service was started by something other than start, leaving number null.
        if (callIntent == null) Timber.w("WTF !?!?!?!?!?!?!?!?!?!?!?!?!?");

        // ── Subscriptions ────────────────────────────────────────────────────────
        statusSubscriptions = new CompositeDisposable();
        disconnectSubscriptions = new CompositeDisposable();
        // Read the call-announce preference
        settings = new AppSettings(this);
        announceEnabled = settings.isCallAnnounceOn(this);
        notificationManager = NotificationManagerCompat.from(this);
        // Kept for the disconnect audio reset in onStatusChanged.
        audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Start the polling timer that starts the call timer once the call is active or held
        inCallTimer = new Timer();
        // The Timer is created right before scheduling, so stopPollingTimer always sees a Timer
        // once onCreate has passed this point.
        startPollingTimer();
        // Replace the placeholder "1" with the fallback number (if available)
        if (number != null) {
            // Nested ifs: the substitution happens only when the number is exactly "1" and a
            // fallback exists, otherwise "1" is kept.
            if (number.equals("1"))
                if (fallbackNumber != null) {
                    number = fallbackNumber;
                }
        }
        // Resolve display strings for notifications and the recording path
        callNumber = number;
        callerInfo = numberLookup.formatWithLocation(number);
        // Look up the caller's display name from the contact store
        callerName = contactLookup.getCallerName(number, this);
        // Look up the caller's photo URI
        callerPhotoUri = callerPhoto = contactLookup.getCallerPhotoUri(number, this);
        // Create the CallRecordingPath for this call
        recordingPaths = new CallRecordingPath(callerName, callNumber, this);
        // Forward call texts (except the terminal "FINISH") to the notifier
        disconnectSubscriptions.add(CallTracker.texts.
                filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        // FINISH is the terminal marker and is not forwarded. A null text would
                        // throw here and reach the error consumer.
                        return !s.equals("FINISH");
                    }
                }).subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        updateDisconnectStatus(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        Timber.e(ex, "ERROR ==> PhoneService Update Disconnect Status");
                    }
                }));
        // Subscribe to call-state changes and drive the active-call lifecycle
        statusSubscriptions.add(CallTracker.callStateSubject.subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer state) {
                        onStatusChanged(state);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        Timber.e(ex, "ERROR ==> PhoneService Update Status");
                    }
                }));
        // Secondary subscription on STATE_DISCONNECTED; only errors are handled
        statusSubscriptions.add(CallTracker.callStateSubject.
                filter(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer callState) {
                        return callState==Call.STATE_DISCONNECTED;
                    }
                }).
                distinctUntilChanged().
                subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        Timber.e(ex, "ERROR ==> PhoneService Disconnect Status");

                    }
                }));
        // Register the BroadcastReceiver that listens for manual recording control
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.contactskv.action.START");
        intentFilter.addAction("com.contactskv.action.STOP");
        // Receiver registration comes last, so a manual broadcast never arrives before settings
        // and keyChecker exist.
        broadcastManager.registerReceiver(controlReceiver, intentFilter);
    }

    /**
     * Cleans up all subscriptions, stops timers, clears the shared state,
     * tells the call UI to close, fires a contacts-changed event and
     * cancels the call notifications.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribe all reactive subscriptions
        statusSubscriptions.dispose();
        // Disposing cancels the subscriptions. Clearing empties the bags.
        statusSubscriptions.clear();
        disconnectSubscriptions.dispose();
        disconnectSubscriptions.clear();
        // stopCallTimer emits FINISH on timerSubject, so it must run before timerSubject is nulled
        // below.
        stopCallTimer();
        stopPollingTimer();
        // Clear the shared static state
        callIntent = null;
        statusCodeSubject = null;
        statusTextSubject = null;
        callerName = null;
        callNumber = null;
        callerPhotoUri = null;
        callerInfo = null;
        recordingStateSubject = null;
        // Boolean set to null. isRecording reassigns it before returning.
        recordingActive=null;
        timerSubject = null;
        // Tell the call-screen Activity to finish
        sendCloseCallActivity();
        // Unregister the manual recording receiver
        broadcastManager.unregisterReceiver(controlReceiver);

        // Notify the UI that the contacts data has changed
        ContactsChangedEvent.getInstance().notifyChanged();
        // Cancel the ongoing call notification
        try {
            // Cancelled even if the call ended while ringing, in which case only 71 may be
            // showing.
            notificationManager.cancel(69);
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> notificationManagerOnGoingCalL");
        }
        // Cancel any outstanding incoming-call notification
        try {
            notificationManager.cancel(71);
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> notificationManagerIncomingCalL");
        }
    }

    /**
     * Returns {@link #START_NOT_STICKY} so the system does not restart the
     * service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is not inspected here. All setup is done in onCreate from the static
        // callIntent.
        return START_NOT_STICKY;

    }

    /**
     * Local helper class that reads the {@code "pKey"} flag from encrypted
     * preferences.
     */
    protected class KeyChecker {

        /**
         * Name of the encrypted preference file that holds pKey.
         */
        private String prefsName;
        private Context context;

        /**
         * @param context context used to read encrypted prefs
         */
        KeyChecker(Context context) {
            this.context = context;
            // Every KeyChecker reads the same store.
            this.prefsName = "com.wellero.strings";
        }

        /**
         * Returns {@code true} if the encrypted preferences contain
         * {@code "pKey":true}; otherwise the recording related settings are
         * reset and {@code false} is returned.
         *
         * @return {@code true} if the encrypted prefs contain {@code "pKey":true}
         */
        private boolean isValid() {
            // The store is reopened on each call, so a pKey change takes effect at the next check.
            try {
                // Build the master key using the AES-256-GCM scheme
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                // Open the encrypted preference store
                final SharedPreferences appPrefs = EncryptedSharedPreferences.create(
                        context,
                        prefsName,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                try {
                    // Read the key flag; defaults to false if missing
                    if (!appPrefs.getBoolean("pKey", false)) {
                        // Uses the outer service's settings field, which onCreate sets before any
                        // check can run.
                        settings.disableCallRecording(context);
                        settings.resetAnimationDark(context);
                        settings.disableCallAnnounceOn(context);
                        return false;
                    }
                } catch (Exception e) {
                    // Unreadable value – reset the flag and the dependent settings
                    appPrefs.edit().putBoolean("pKey", false).apply();
                    settings.disableCallRecording(context);
                    settings.resetAnimationDark(context);
                    settings.disableCallAnnounceOn(context);
                    return false;
                }
            } catch (GeneralSecurityException | IOException ex) {
                Timber.e(ex, "ERROR ==> Crt");
                // Keystore or file errors count as invalid, but the settings are not reset on this
                // path.
                return false;
            }
            // Reached only when pKey is true.
            return true;
        }
    }

}
