/*
 * Full-screen in-call screen that shows the caller, status, duration and call indicators, and
 * passes button taps to CallTracker. onCreate makes the window show over the lock screen and reads
 * a first snapshot from PhoneKvService. It then subscribes to RxJava streams from PhoneKvService
 * and CallTracker, which drive updateCallStatus, updateCallDetails, the timer text and the
 * recording icon; onDestroy disposes those subscriptions. Layout click handlers funnel into
 * handleAction and sendDtmfTone through small integer codes. Between onResume and onPause the
 * proximity sensor acquires a wake lock while something is close and no call is ringing.
 */
package com.wellero.contactskv.Activity;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telecom.Call;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;

import app.reminder.AppCleaner;
import app.reminder.CallTracker;
import app.reminder.ReminderException;

import app.calls.BusyMessageDialog;

import app.contacts.AppSettings;
import app.contacts.Notifier;

import com.wellero.contactskv.Classes.PhoneKvService;
import com.wellero.contactskv.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.wellero.contactskv.Third.GlideApp;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * The activity is its own SensorEventListener, so onResume and onPause can register and unregister
 * it for proximity readings without a separate listener object.
 */
public class CallActivity extends AppCompatActivity implements SensorEventListener{

    /**
     * Name of the encrypted preferences file opened in initEncryptedPrefs; prefKeyName is the key
     * of the boolean flag read from it.
     */
    private String prefsName = "com.wellero.strings";
    private String aliasKeyName = "aKey";
    private String prefKeyName = "pKey";
    /**
     * Both are assigned on the executor thread in initEncryptedPrefs, so they stay null until that
     * task has run.
     */
    private MasterKey masterKey;
    private SharedPreferences encryptedPrefs;

    private TextView textCallerName;
    private TextView textStatus;
    private TextView textCountryInfo;
    private TextView textDuration;
    private ImageView callerPic;
    private ConstraintLayout callerLayout;
    private ConstraintLayout dialpadLayout;
    private ImageButton buttonAnswer;
    private ImageButton buttonHangup;
    /**
     * Package-private so AudioRouteApplier can swap its icon after changing the route.
     */
    ImageButton buttonSpeaker;
    private ImageButton buttonHold;
    private ImageButton buttonMic;
    private ImageButton buttonKeypad;
    private ImageButton buttonHangupBack;
    private ImageButton buttonAnswerBack;
    private Button toggleBottomButton;

    private CallTracker callHandler;
    private Animation glowAnimation;
    private String endReason = "No Reason";
    /**
     * Package-private because AudioRouteUpdater and AudioRouteApplier read and set the speaker
     * state and mode through it.
     */
    AudioManager audioManager;
    private Notifier statusNotifier;
    private String callerName;
    private String callerPhotoUrl;
    private String callerLocation;
    private String callStateText;
    private boolean recording;

    private CompositeDisposable disposables;
    private CompositeDisposable callStateSubscriptions;
    private CompositeDisposable detailsSubscriptions;
    private CompositeDisposable timerSubscriptions;
    private Observable<String> observableState;
    private Observable<Boolean> observableRecStatus;
    private Observable<Integer> observableStateInt;
    private ImageView smallIconRecorder;
    /**
     * -1 means PhoneKvService had no last state, in which case onCreate leaves the status text
     * unset.
     */
    private int callState = -1;
    private ImageView hdAudioIndicator;
    private ImageView wifiIndicator;
    private NotificationManagerCompat notifier;
    private LocalBroadcastManager broadcastManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Fallback level passed to newWakeLock; onCreate overwrites it with
     * PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, read by reflection, whenever that field can be
     * read.
     */
    private int wakeLockType = 32;
    private AppSettings settings;

    private AnimationDrawable backgroundAnimation;
    private boolean animatedBackgroundEnabled;
    /**
     * Flipped only by toggleDialpad; updateCallStatus checks it so a state change does not show
     * the hang-up button over an open dialpad.
     */
    private boolean dialpadVisible = false;

    /**
     * Copy of the prefKeyName flag, loaded off the main thread by initEncryptedPrefs.
     */
    private boolean keypadSavedFlag = false;

    /**
     * Set in onCreate from the last known state and cleared by updateCallStatus on any non-ringing
     * state; while true, onSensorChanged ignores proximity readings.
     */
    private boolean isRinging = false;

    /**
     * Registered with the local broadcast manager in onCreate for this one action and unregistered
     * in onDestroy; receiving it finishes the activity.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "com.contactskv.action.closeCallActivity")) {
                CallActivity.this.finish();
            }
        }
    };

    /**
     * Creates the AES256-GCM master key and the encrypted preferences on a one-thread executor,
     * then reads the stored flag. If the flag is false, or reading it throws, call recording and
     * the dark animation setting are reset through AppSettings. If creating the key or the
     * preferences fails, the outer catch only logs the error, so nothing is reset.
     */
    private void initEncryptedPrefs() {
        ExecutorService preferencesInit = Executors.newFixedThreadPool(1);

        Runnable runnablePrefsInit = new Runnable() {
            public void run() {
                try {
                    masterKey = new MasterKey.Builder(CallActivity.this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                    encryptedPrefs = EncryptedSharedPreferences.create(
                            CallActivity.this,
                            prefsName,
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                    try {
                        keypadSavedFlag = encryptedPrefs.getBoolean(prefKeyName, false);

                        // options are reset unless the stored flag is set
                        if (!keypadSavedFlag) {
                            settings.disableCallRecording(CallActivity.this);
                            settings.resetAnimationDark(CallActivity.this);
                        }
                    } catch (Exception e) {
                        // A failed read overwrites the entry with false, so later reads find a
                        // stored false and take the ordinary reset path.
                        encryptedPrefs.edit().putBoolean(prefKeyName, false).apply();

                        settings.disableCallRecording(CallActivity.this);
                        settings.resetAnimationDark(CallActivity.this);
                    }
                } catch (Exception e) {
                    Timber.e(e, "ERROR => Async in Call Activity");
                } finally {
                    // The executor runs exactly one task, so it shuts itself down here whether the
                    // task succeeded or threw, and no idle worker thread is left behind.
                    preferencesInit.shutdown();
                }
            }
        };

        preferencesInit.submit(runnablePrefsInit);
    }

    /**
     * Flips the current microphone mute state and its icon; only the muting direction shows a
     * status message through Notifier.
     */
    private void toggleMute() {
        if (!audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(true);
            buttonMic.setImageResource(R.drawable.ic_mic_muted);
            statusNotifier.show(getString(R.string.caller_mic_mute), "S");
        } else {
            audioManager.setMicrophoneMute(false);
            buttonMic.setImageResource(R.drawable.ic_mic_unmuted);
        }
    }

    /**
     * The picture's current width serves as its full height, and its height is animated over 500
     * ms between that width and a quarter of it. For example, a width of 400 gives 400 to 100 when
     * the dialpad opens and 100 to 400 when it closes. Opening hides the hang-up button and shows
     * the dialpad; closing reverses both.
     */
    private void toggleDialpad() {
        int height = callerPic.getWidth();

        if (!dialpadVisible) {
            // Each animation frame writes the animated value into the layout params and calls
            // requestLayout, because changing the params alone does not trigger a new layout pass.
            ValueAnimator anim = ValueAnimator.ofInt(height, height / 4);

            anim.setDuration(500);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = callerPic.getLayoutParams();
                    layoutParams.height = val;
                    callerPic.requestLayout();
                }
            });
            anim.start();
            buttonHangup.setVisibility(View.GONE);
            dialpadLayout.setVisibility(View.VISIBLE);
            dialpadVisible = true;
        } else {
            // Closing always starts from width / 4, whatever height the picture had at that
            // moment.
            ValueAnimator anim = ValueAnimator.ofInt(height / 4, height);
            anim.setDuration(500);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = callerPic.getLayoutParams();
                    layoutParams.height = val;
                    callerPic.requestLayout();
                }
            });
            anim.start();

            dialpadVisible = false;
            // INVISIBLE, not the GONE set in onCreate, so after the first open the dialpad keeps
            // its layout space while hidden.
            dialpadLayout.setVisibility(View.INVISIBLE);
            buttonHangup.setVisibility(View.VISIBLE);

        }

        // The keypad button is shown in both branches, so a toggle always leaves it visible.
        buttonKeypad.setVisibility(View.VISIBLE);
    }

    /**
     * Each speaker tap starts a new thread running AudioRouteUpdater. The Handler is tied to the
     * main looper, so the AudioManager reads happen on the new thread and the applier runs back on
     * the UI thread. Failures to start the thread are only logged.
     */
    private void startAudioRouteUpdate() {
        try {
            new Thread(new AudioRouteUpdater(CallActivity.this, new Handler(Looper.getMainLooper()))).start();
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
    }

    /**
     * Shows the Wi-Fi and HD audio indicators only while the matching Call.Details property is
     * set; GONE removes them from the layout when the property is absent.
     */
    private void updateCallDetails(Call.Details details) {
        if (details.hasProperty(Call.Details.PROPERTY_WIFI)) {
            wifiIndicator.setVisibility(View.VISIBLE);
        } else {
            wifiIndicator.setVisibility(View.GONE);
        }

        if (details.hasProperty(Call.Details.PROPERTY_HIGH_DEF_AUDIO)) {
            hdAudioIndicator.setVisibility(View.VISIBLE);
        } else {
            hdAudioIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the Call state to the same status text that onCreate uses and shows it with the call
     * number on a second line. It then sets each control's visibility and the hang-up button's
     * position for that state. The views are touched directly, with no runOnUiThread, so this must
     * be called on the main thread.
     */
    private Consumer<? super Integer> updateCallStatus(Integer state) {
        switch (state) {
            case Call.STATE_NEW:
                callStateText = "New Call";
                break;
            case Call.STATE_RINGING:
                callStateText = getString(R.string.caller_ringing);
                break;
            case Call.STATE_HOLDING:
                callStateText = getString(R.string.caller_hold);
                break;
            case Call.STATE_CONNECTING:
                callStateText = getString(R.string.caller_connecting);
                break;
            case Call.STATE_ACTIVE:
                callStateText = getString(R.string.caller_active);
                break;
            case Call.STATE_DISCONNECTED:
                callStateText = getString(R.string.caller_disconnected);
                break;
            case Call.STATE_DISCONNECTING:
                callStateText = getString(R.string.caller_disconnecting);
                break;
            case Call.STATE_DIALING:
                callStateText = getString(R.string.caller_dialing);
                break;
            case Call.STATE_PULLING_CALL:
                callStateText = "Pulling Call";
                break;
            default:
                callStateText = "...";
                break;
        }

        textStatus.setText(callStateText + "\n" + PhoneKvService.getCallNumber());

        // The duration text is shown on ACTIVE or HOLDING but never hidden again here, so the
        // timer stays visible through later states such as DISCONNECTED.
        if (state == Call.STATE_ACTIVE || state == Call.STATE_HOLDING) {
            buttonHold.setVisibility(View.VISIBLE);
            textDuration.setVisibility(View.VISIBLE);
        } else {
            buttonHold.setVisibility(View.INVISIBLE);
        }

        // The busy-message button appears only while ringing and only when the caller name differs
        // from the private-number string.
        if (state == Call.STATE_RINGING) {
            if (!callerName.equals(getString(R.string.private_number))) {
                toggleBottomButton.setVisibility(View.VISIBLE);
            }
        } else {
            toggleBottomButton.setVisibility(View.INVISIBLE);
        }

        if (state == Call.STATE_RINGING) {
            buttonAnswer.setVisibility(View.VISIBLE);

            buttonSpeaker.setVisibility(View.INVISIBLE);
            buttonMic.setVisibility(View.INVISIBLE);
            buttonKeypad.setVisibility(View.INVISIBLE);
        } else {
            // Any non-ringing state stops the glow on the answer and hang-up backgrounds, removes
            // those backgrounds from the layout, reveals the in-call controls and clears
            // isRinging. This lets the proximity sensor work again.
            buttonAnswer.setVisibility(View.INVISIBLE);

            buttonAnswerBack.clearAnimation();
            buttonHangupBack.clearAnimation();
            glowAnimation.cancel();

            buttonHangupBack.setVisibility(View.GONE);
            buttonAnswerBack.setVisibility(View.GONE);

            buttonSpeaker.setVisibility(View.VISIBLE);
            buttonMic.setVisibility(View.VISIBLE);
            buttonKeypad.setVisibility(View.VISIBLE);

            isRinging = false;

            if (state != Call.STATE_HOLDING) {
                buttonHold.setImageResource(R.drawable.ic_call_hold_off);
            } else {
                buttonHold.setImageResource(R.drawable.ic_call_hold_on);
            }
        }

        // The hang-up button shows only for DIALING, RINGING and ACTIVE. For example, HOLDING or
        // CONNECTING hides it, and an open dialpad keeps it hidden in the allowed states too.
        List<Integer> hangupStates = Arrays.asList(new Integer[]{Call.STATE_DIALING, Call.STATE_RINGING, Call.STATE_ACTIVE});

        if (hangupStates.contains(state)) {
            if (!dialpadVisible) {
                buttonHangup.setVisibility(View.VISIBLE);
            }
        } else {
            buttonHangup.setVisibility(View.INVISIBLE);
        }


        // Outside ringing, the answer button is invisible and the hang-up button slides sideways.
        // The offset is computed in a posted Runnable, so it uses positions from after layout.
        // With the layout at x 0 and width 1080, and the answer button at x 800 and width 160, the
        // offset is 0 − 540 + 80 + 800 = 340 px. While ringing, the translation returns to 0.
        if (buttonAnswer.getVisibility() == View.INVISIBLE) {
            buttonHangup.post(new Runnable() {
                @Override
                public void run() {
                    float toPositionAnswer = callerLayout.getX() - (float) callerLayout.getWidth() / 2;
                    buttonHangup.animate().translationX(toPositionAnswer + (float) buttonAnswer.getWidth() / 2 + buttonAnswer.getX()).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                }
            });
        } else {
            buttonHangup.animate().translationX(0).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
        }

        return null;
    }

    /**
     * Timer ticks arrive off the main thread, so the text is set through runOnUiThread.
     */
    private void updateTimer(String time) {
        runOnUiThread(new Runnable() {
            public void run() {
                textDuration.setText(time);
            }
        });
    }

    /**
     * Codes 0–9 play the matching digit, 11 plays '*' and 12 plays '#'; any other code, including
     * 10, sends nothing. The outer switch handles 11 and 12 and leaves the digits to the inner
     * switch.
     */
    public void sendDtmfTone(int keyCode) {
        switch (keyCode) {
            case 11:
                this.callHandler.playDtmfTone('*');
                break;
            case 12:
                this.callHandler.playDtmfTone('#');
                break;
            default:
                switch (keyCode) {
                    case 0:
                        this.callHandler.playDtmfTone('0');
                        return;
                    case 1:
                        this.callHandler.playDtmfTone('1');
                        return;
                    case 2:
                        this.callHandler.playDtmfTone('2');
                        return;
                    case 3:
                        this.callHandler.playDtmfTone('3');
                        return;
                    case 4:
                        this.callHandler.playDtmfTone('4');
                        return;
                    case 5:
                        this.callHandler.playDtmfTone('5');
                        return;
                    case 6:
                        this.callHandler.playDtmfTone('6');
                        return;
                    case 7:
                        this.callHandler.playDtmfTone('7');
                        return;
                    case 8:
                        this.callHandler.playDtmfTone('8');
                        return;
                    case 9:
                        this.callHandler.playDtmfTone('9');
                        return;
                }
        }
    }

    /**
     * Fixed codes sent by the layout click handlers: 20 answer, 21 hang up, 22 speaker toggle, 23
     * mute, 24 hold, 25 dialpad; any other value is ignored.
     */
    public void handleAction(int action) {
        if (action == 20) {
            this.callHandler.answer();
        } else if (action == 21) {
            this.callHandler.hangUp();
        } else if (action == 25) {
            toggleDialpad();
        } else if (action == 24) {
            this.callHandler.toggleHold();
        } else if (action == 23) {
            toggleMute();
        } else if (action == 22) {
            startAudioRouteUpdate();
        }
    }

    /**
     * The caller* methods are click targets bound from the layout. Each passes one fixed code, so
     * a code changed here must also match the switches in handleAction or sendDtmfTone.
     */
    public void callerAnswer(View view) {
        handleAction(20);
    }

    public void callerTwo(View view) {
        sendDtmfTone(2);
    }

    public void callerFive(View view) {
        sendDtmfTone(5);
    }

    public void callerNine(View view) {
        sendDtmfTone(9);
    }

    public void callerHash(View view) {
        sendDtmfTone(12);
    }

    public void callerZero(View view) {
        sendDtmfTone(0);
    }

    public void callerHangUp(View view) {
        handleAction(21);
    }

    public void callerThree(View view) {
        sendDtmfTone(3);
    }

    public void callerSix(View view) {
        sendDtmfTone(6);
    }

    public void callerEight(View view) {
        sendDtmfTone(8);
    }

    public void callerStar(View view) {
        sendDtmfTone(11);
    }

    public void callerFour(View view) {
        sendDtmfTone(4);
    }

    public void callerOne(View view) {
        sendDtmfTone(1);
    }

    public void callerSeven(View view) {
        sendDtmfTone(7);
    }


    public void callerHold(View view) {
        handleAction(24);
    }

    public void callerSpeaker(View view) {
        handleAction(22);
    }

    public void callerKeypad(View view) {
        handleAction(25);
    }

    public void callerMic(View view) {
        handleAction(23);
    }

    /**
     * Opened by toggleBottomButton, which updateCallStatus shows only while a call is ringing.
     */
    public void showBusyMessageDialog() {
        BusyMessageDialog busyMessageDialog = new BusyMessageDialog();

        busyMessageDialog.show(getSupportFragmentManager(), busyMessageDialog.getTag());
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * super is not called, so Back never leaves the call screen; it only closes the dialpad when
     * the dialpad is visible.
     */
    public void onBackPressed() {
        if (dialpadLayout.getVisibility() == View.VISIBLE) {
            toggleDialpad();
        }
    }

    /**
     * Reads the recording flag from PhoneKvService again and broadcasts STOP or START locally. The
     * recorder icon is updated later by the recordingStateStream observer, not here.
     */
    public void onClickRecord(View view) {
        Intent intent;
        recording = PhoneKvService.isRecording();

        if (recording) {
            intent = new Intent("com.contactskv.action.STOP");
            this.broadcastManager.sendBroadcast(intent);
        } else {
            intent = new Intent("com.contactskv.action.START");
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.enter_call, R.animator.fadeout_fast);

        // null is passed instead of savedInstanceState, so no saved fragment or view state is
        // restored when the activity is recreated.
        super.onCreate(null);

        Window window = this.getWindow();

        // requestFeature has to run before setContentView, because Android rejects feature
        // requests once the content view is set.
        try {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Timber.e(e,"ERROR ==> feature");
        }

        setContentView(R.layout.activity_call_screen);
        // API 27 and later use the activity methods to show over the lock screen and turn the
        // screen on; older versions use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // API 26 and later ask KeyguardManager to dismiss the keyguard; older versions use the
        // window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Error e) {
            Timber.e(e, "ERROR ==> flag keep screen on");
        }

        callerLayout = findViewById(R.id.caller_layout);
        dialpadLayout = findViewById(R.id.dialpadLayout);
        settings = new AppSettings(this);
        animatedBackgroundEnabled = settings.isCallerAnimation(this);

        // With the animated background enabled, the layout background must be an
        // AnimationDrawable, chosen by the dark setting, with 3 s fades. onResume starts it and
        // onPause stops it. When the background is disabled, backgroundAnimation stays null and
        // both of those checks skip it.
        if (animatedBackgroundEnabled) {
            if (settings.isCallerAnimationDark(this)) {
                callerLayout.setBackgroundResource(R.drawable.gradient_animation_dark_caller);
            } else {
                callerLayout.setBackgroundResource(R.drawable.gradient_animation_x);
            }

            backgroundAnimation = (AnimationDrawable) callerLayout.getBackground();

            backgroundAnimation.setEnterFadeDuration(3000);
            backgroundAnimation.setExitFadeDuration(3000);
        } else {
            callerLayout.setBackgroundResource(R.color.colorCallScreenStaticDark);
        }

        textCallerName = findViewById(R.id.textCallerName);
        textStatus = findViewById(R.id.textStatus);
        textCountryInfo = findViewById(R.id.textCountryInfo);
        textDuration = findViewById(R.id.textDuration);
        smallIconRecorder = findViewById(R.id.small_icon_recorder);
        hdAudioIndicator = findViewById(R.id.hdAudioInd);
        wifiIndicator = findViewById(R.id.wifi);
        callerPic = findViewById(R.id.callerPic);

        buttonAnswer = findViewById(R.id.buttonAnswer);
        buttonHangup = findViewById(R.id.buttonHangup);
        buttonSpeaker = findViewById(R.id.buttonSpeaker);
        buttonHold = findViewById(R.id.buttonHold);
        buttonMic = findViewById(R.id.buttonMic);
        buttonKeypad = findViewById(R.id.buttonKeypad);

        toggleBottomButton = findViewById(R.id.toogleBottom);

        // Controls that only make sense during a call start hidden; the first updateCallStatus
        // emission decides what to show.
        buttonSpeaker.setVisibility(View.INVISIBLE);
        buttonHold.setVisibility(View.INVISIBLE);
        buttonMic.setVisibility(View.INVISIBLE);
        buttonKeypad.setVisibility(View.INVISIBLE);
        textDuration.setVisibility(View.INVISIBLE);
        smallIconRecorder.setVisibility(View.INVISIBLE);
        dialpadLayout.setVisibility(View.GONE);

        buttonHangupBack = findViewById(R.id.buttonHangupBack);
        buttonHangupBack.setVisibility(View.VISIBLE);
        buttonAnswerBack = findViewById(R.id.buttonAnswerBack);
        buttonAnswerBack.setVisibility(View.VISIBLE);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.contactskv.action.closeCallActivity");
        // Paired with the unregisterReceiver call in onDestroy.
        broadcastManager.registerReceiver(closeReceiver, intentFilter);

        // One Animation instance drives both glowing backgrounds, so a single cancel in
        // updateCallStatus stops both.
        glowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.glow);
        buttonHangupBack.startAnimation(glowAnimation);
        buttonAnswerBack.startAnimation(glowAnimation);

        statusNotifier = new Notifier(CallActivity.this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            // proximitySensor stays null when there is no SensorManager or no proximity sensor.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        try {
            // If reflection fails for any reason, the Throwable is swallowed and the default
            // wakeLockType is kept.
            wakeLockType = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager != null) {
            // Created but not acquired here; onSensorChanged acquires and releases it, and
            // onDestroy releases it if it is still held.
            proximityWakeLock = powerManager.newWakeLock(wakeLockType, getLocalClassName());
        }

        callHandler = new CallTracker();

        observableStateInt = PhoneKvService.callStateStream();
        observableState = PhoneKvService.callTextStream();
        observableRecStatus = PhoneKvService.recordingStateStream();

        toggleBottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showBusyMessageDialog();
            }
        });

        Throwable throwable;
        // A missing stream is logged with a ReminderException. Only a missing state-int stream
        // leads to the shutdown path: it cancels two notifications by id, finishes, runs
        // AppCleaner and ends the process. If any of those steps throws, the error is logged and
        // onCreate continues.
        if (observableStateInt == null || observableState == null) {
            throwable = new ReminderException(String.format("observableStateInt = %s :: observableState = %s  ", observableStateInt, observableState));

            endReason = "ERROR ==> observableStateInt was null --> Call Was Finished Already!? and/or is Notify Stucked !?";
            Timber.e(throwable, "ERROR ==> observableStateInt was null --> Call Was Finished Already!? and/or is Notify Stucked !?");

            notifier = NotificationManagerCompat.from(CallActivity.this);

            if (observableStateInt == null) {
                try {
                    notifier.cancel(69);
                    notifier.cancel(71);
                    Runtime.getRuntime().gc();
                    finish();
                    new AppCleaner(this).clean();
                    System.exit(0);
                    return;
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> observableStateInt was null & we couldn't finish activity");
                }
            }
        }

        // One-time snapshot from PhoneKvService, so the caller name, photo, location and status
        // show before any stream emits.
        callerName = PhoneKvService.getCallerName();
        callerPhotoUrl = PhoneKvService.getCallerPhotoUri();
        callerLocation = PhoneKvService.getCallerInfo();
        callState = PhoneKvService.getLastState();
        recording = PhoneKvService.isRecording();

        if (callState != -1) {

            switch (callState) {
                case Call.STATE_NEW:
                    callStateText = "New Call";
                    break;
                case Call.STATE_RINGING:
                    callStateText = getString(R.string.caller_ringing);
                    break;
                case Call.STATE_HOLDING:
                    callStateText = getString(R.string.caller_hold);
                    break;
                case Call.STATE_CONNECTING:
                    callStateText = getString(R.string.caller_connecting);
                    break;
                case Call.STATE_ACTIVE:
                    callStateText = getString(R.string.caller_active);
                    break;
                case Call.STATE_DISCONNECTED:
                    callStateText = getString(R.string.caller_disconnected);
                    break;
                case Call.STATE_DISCONNECTING:
                    callStateText = getString(R.string.caller_disconnecting);
                    break;
                case Call.STATE_DIALING:
                    callStateText = getString(R.string.caller_dialing);
                    break;
                case Call.STATE_PULLING_CALL:
                    callStateText = "Pulling Call";
                    break;
                default:
                    callStateText = "...";
                    break;
            }

            // Must be set here as well as in updateCallStatus, because the sensor may report
            // before the first state emission arrives.
            isRinging = (callState == Call.STATE_RINGING);

            textStatus.setText(callStateText);
        }

        textCallerName.setText(callerName);

        if (callerLocation == null) {
            textCountryInfo.setVisibility(View.VISIBLE);
        } else {
            textCountryInfo.setText(callerLocation);
        }

        // Glide loads the photo URI with a circular crop in ARGB_8888. If loading fails, the error
        // request loads the default avatar into the same view.
        GlideApp.with(CallActivity.this).load(callerPhotoUrl).apply(RequestOptions.circleCropTransform().format(DecodeFormat.PREFER_ARGB_8888)).error(GlideApp.with(callerPic).load(R.drawable.ic_avatar_default)).into(callerPic);

        if (recording) {
            smallIconRecorder.setVisibility(View.VISIBLE);
        }

        // These must exist before the Observer subscriptions below, because their onSubscribe
        // callbacks add to disposables. onDestroy clears or disposes all four.
        disposables = new CompositeDisposable();
        callStateSubscriptions = new CompositeDisposable();
        detailsSubscriptions = new CompositeDisposable();
        timerSubscriptions = new CompositeDisposable();

        // Timer values other than "FINISH" are passed to updateTimer, which switches to the UI
        // thread; "FINISH" is dropped, so it never appears as the duration.
        timerSubscriptions.add(
                PhoneKvService.timerSubject
                        .filter(new Predicate<String>() {
                            @Override
                            public boolean test(String value) {
                                return !value.equals("FINISH");
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String time) {
                                updateTimer(time);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "ERROR ==> Update Timer RX");
                            }
                        })
        );

        // Each Call.Details emission refreshes the Wi-Fi and HD indicators; errors are only
        // logged.
        detailsSubscriptions.add(
                CallTracker.callDetailsSubject.subscribe(
                        new Consumer<Call.Details>() {
                            @Override
                            public void accept(Call.Details details) {
                                updateCallDetails(details);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "ERROR ==> Update Status Details");
                            }
                        }
                )
        );

        callStateSubscriptions.add(
                CallTracker.callStateSubject
                        // get each call full status update
                        .subscribe(
                                new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) {
                                        updateCallStatus(integer);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        Timber.e(throwable, "ERROR ==> Update Status Call Act");
                                    }
                                }
                        )
        );

        callStateSubscriptions.add(
                // stream for disconnect status
                CallTracker.callStateSubject
                        .filter(new Predicate<Integer>() {
                            @Override
                            public boolean test(Integer integer) {
                                return integer == Call.STATE_DISCONNECTED;
                            }
                        })
                        .firstElement()
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Timber.e(throwable, "Error ==> Discconect Status Call Act");
                            }
                        })
        );

        Observer<String> observerState = new Observer<String>() {
            @Override
            public void onComplete() {
                Timber.i("onComplete: ");
            }

            @Override
            public void onNext(String string) {
                // Raw text from PhoneKvService replaces the "state + number" text written by
                // updateCallStatus; whichever source emits last is what textStatus shows.
                textStatus.setText(string);
            }

            @Override
            public void onSubscribe(Disposable subscription) {
                // The Observer-style subscriptions hand over their Disposable here; this is the
                // only link onDestroy has to them.
                disposables.add(subscription);
            }

            @Override
            public void onError(Throwable throwable) {
                Timber.e(throwable, "ERROR ==> observerState");
            }
        };

        Observer<Integer> observerStateInt = new Observer<Integer>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Integer integer) {
            }

            @Override
            public void onSubscribe(Disposable subscription) {
                disposables.add(subscription);
            }

            @Override
            public void onError(Throwable throwable) {
                Timber.e(throwable, "ERROR ==> observerStateInt");
            }
        };

        Observer<Boolean> observerRecStatus = new Observer<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(Boolean recording) {
                // Keeps the recorder icon in step with the recording stream, which is the
                // confirmation for the broadcasts sent by onClickRecord.
                if (recording) {
                    smallIconRecorder.setVisibility(View.VISIBLE);
                } else {
                    smallIconRecorder.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSubscribe(Disposable subscription) {
                disposables.add(subscription);
            }

            @Override
            public void onError(Throwable throwable) {
                Timber.e(throwable, "ERROR ==> observerRecStatus");
            }
        };

        // These subscribe calls run after the composites are created, which onSubscribe needs.
        observableState.subscribe(observerState);
        observableStateInt.subscribe(observerStateInt);
        observableRecStatus.subscribe(observerRecStatus);

        // Started last and not awaited, so onCreate returns before the preferences are ready.
        initEncryptedPrefs();
    }

    protected void onDestroy() {
        super.onDestroy();

        // clear() disposes the Observer subscriptions and leaves the composite reusable. The other
        // three composites are disposed outright.
        if (disposables != null) {
            disposables.clear();
        }

        if (callStateSubscriptions != null) {
            callStateSubscriptions.dispose();
            callStateSubscriptions.clear();
        }

        if (detailsSubscriptions != null) {
            detailsSubscriptions.dispose();
            detailsSubscriptions.clear();
        }

        if (timerSubscriptions != null) {
            timerSubscriptions.dispose();
            timerSubscriptions.clear();
        }

        // Matches the registration in onCreate; without it the local broadcast manager would keep
        // a reference to the destroyed activity.
        broadcastManager.unregisterReceiver(closeReceiver);

        // The lock is released only if held, because releasing an unheld wake lock throws.
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }

        // Marks the first task returned by ActivityManager as excluded from recents. Any failure
        // is logged at debug level and does not interrupt destruction.
        try {
            ActivityManager activityManager = (ActivityManager) CallActivity.this.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();

                if (appTasks != null && appTasks.size() > 0) {
                    appTasks.get(0).setExcludeFromRecents(true);
                }
            }
        } catch (Exception e) {
            Timber.d("ERROR ==> Exclude recents");
        }

        Timber.i("CallAc Destroy");
    }

    protected void onPause() {
        super.onPause();

        // Stops proximity updates while the screen is not in the foreground; onResume registers
        // them again.
        sensorManager.unregisterListener(this);

        if (backgroundAnimation != null && backgroundAnimation.isRunning()) {
            backgroundAnimation.stop();
        }

        // Sets the transition for leaving the screen, replacing the enter animation chosen in
        // onCreate.
        overridePendingTransition(R.animator.fadein_fast, R.animator.fadeout_fast);
    }

    protected void onResume() {
        super.onResume();

        // Registers this activity for proximity readings at the normal delay each time the screen
        // returns to the foreground.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        if (backgroundAnimation != null && !backgroundAnimation.isRunning()) {
            backgroundAnimation.start();
        }
    }

    /**
     * values[0] is the proximity distance. A reading below 2.0 acquires the wake lock if it is not
     * already held; any other reading releases it if held. For example, 0.0 acquires and 5.0
     * releases.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor == proximitySensor) {
            float distance = sensorEvent.values[0];

            // While ringing, readings are ignored entirely, so the lock is neither acquired nor
            // released.
            if (isRinging) {
                return;
            }

            if (distance < 2.0f) {
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    proximityWakeLock.acquire();
                }
            } else if (proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }
        }
    }
}
