package app.reminder;

import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.VideoProfile;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Holds the active call for the whole app: every caller makes its own instance, so the call, the
 * in-call service and the streams are static. The streams carry the call's state (Call.STATE_*),
 * its details, and texts about its end, the last of which is "FINISH".
 */
public class CallTracker {

    public static InCallService inCallService;
    public static final BehaviorSubject<Integer> callStateSubject = BehaviorSubject.create();
    public static final BehaviorSubject<Call.Details> callDetailsSubject = BehaviorSubject.create();
    public static final PublishSubject<String> texts = PublishSubject.create();

    private static Call activeCall;

    private static final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            callStateSubject.onNext(state);
            if (state == Call.STATE_DISCONNECTED) {
                DisconnectCause cause = call.getDetails().getDisconnectCause();
                if (cause != null && cause.getDescription() != null && cause.getDescription().length() > 0) {
                    texts.onNext(cause.getDescription().toString());
                }
                texts.onNext("FINISH");
            }
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            callDetailsSubject.onNext(details);
        }
    };

    /** Follows the given call from now on; null lets the last one go. */
    public void setActiveCall(Call call) {
        if (activeCall != null) activeCall.unregisterCallback(callback);
        activeCall = call;
        if (call == null) return;
        call.registerCallback(callback);
        callStateSubject.onNext(call.getState());
        callDetailsSubject.onNext(call.getDetails());
    }

    public void answer() {
        if (activeCall != null) activeCall.answer(VideoProfile.STATE_AUDIO_ONLY);
    }

    /** A ringing call is rejected, any other one disconnected. */
    public void hangUp() {
        if (activeCall == null) return;
        if (activeCall.getState() == Call.STATE_RINGING) activeCall.reject(false, null);
        else activeCall.disconnect();
    }

    public void toggleHold() {
        if (activeCall == null) return;
        if (activeCall.getState() == Call.STATE_HOLDING) activeCall.unhold();
        else activeCall.hold();
    }

    public void playDtmfTone(char digit) {
        if (activeCall == null) return;
        activeCall.playDtmfTone(digit);
        activeCall.stopDtmfTone();
    }

    /** Rejects the ringing call and sends the caller the given text. */
    public void rejectWithSms(String text) {
        if (activeCall != null) activeCall.reject(true, text);
    }
}
