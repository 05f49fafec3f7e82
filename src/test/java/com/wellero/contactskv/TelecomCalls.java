package com.wellero.contactskv;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.wellero.contactskv.Activity.CallActivity;
import com.wellero.contactskv.Classes.PhoneKvService;
import com.wellero.contactskv.Services.CallService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The telecom side of a call: binds the app's CallService as the framework does, hands it a call
 * and moves its state, and records what the app asks telecom to do ("answerCall", "holdCall"...,
 * each with its arguments after the call id). What the system would then start (PhoneKvService,
 * CallActivity) is started here, and PhoneKvService is ended when the app stops it.
 */
final class TelecomCalls {
    /**
     * Every call handed to the app gets this one id.
     */
    static final String ID = "call1";

    final List<String> requests = new ArrayList<>();
    private final IInCallService binder;
    private String number;
    private ServiceController<PhoneKvService> phone;

    TelecomCalls() throws Exception {
        TestSupport.finishSetup();
        CallService service = Robolectric.buildService(CallService.class).create().get();
        // The service is bound with InCallService.SERVICE_INTERFACE, as telecom binds it.
        binder = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // Each adapter call is recorded as its name and arguments, minus the call id. For example,
        // answerCall(ID, 0) is recorded as "answerCall[0]".
        binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    // Object methods such as toString and hashCode run on this instance and are
                    // not recorded.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    List<Object> values = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
                    if (!values.isEmpty() && ID.equals(values.get(0))) values.remove(0);
                    requests.add(method.getName() + values);
                    return null;
                }));
    }

    /** A call from the number (null: a hidden number) arrives ringing. */
    void ring(String number) throws Exception {
        // The number is stored before addCall, because call() builds the handle from it.
        this.number = number;
        binder.addCall(call(Call.STATE_RINGING));
        idle();
        // This is the service the app started for the ringing call. The system would start it, so
        // it is started here with start id 1.
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        phone = Robolectric.buildService(PhoneKvService.class, started).create().startCommand(0, 1);
        idle();
    }

    /** Telecom moves the call to the state; a disconnected call is then removed. */
    void moveTo(int state) throws Exception {
        binder.updateCall(call(state));
        idle();
        // When the app has stopped PhoneKvService, it is destroyed once, as the system would do.
        if (shadowOf(TestSupport.app()).getNextStoppedService() != null && phone != null) {
            phone.destroy();
            phone = null;
            idle();
        }
    }

    /**
     * Returns null when no active notification has this id.
     */
    static Notification notification(int id) {
        for (android.service.notification.StatusBarNotification posted
                : TestSupport.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == id) return posted.getNotification();
        }
        return null;
    }

    /**
     * The call screen as the system shows it on a locked phone: from the incoming notification's
     * full-screen intent. Its answer button glows without end, so its window is not drawn and
     * frames come only as the clock moves on.
     */
    static CallActivity screen() {
        shadowOf(TestSupport.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ShadowChoreographer.setPaused(true);
        // Notification 71 must be posted with a full-screen intent, or this throws
        // NullPointerException.
        Intent intent = shadowOf(notification(71).fullScreenIntent).getSavedIntent();
        // Stops at resume without visible(), so the window is never attached or drawn.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).create().start().resume().get();
        idle();
        return screen;
    }

    /** Runs what is due, the clock moved on by a few frames. */
    static void idle() {
        // Uses 100 ms rather than idle(), because with the choreographer paused, frames come only
        // as the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ParcelableCall call(int state) {
        return new ParcelableCall.ParcelableCallBuilder().setId(ID).setState(state)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>())
                .createParcelableCall();
    }
}
