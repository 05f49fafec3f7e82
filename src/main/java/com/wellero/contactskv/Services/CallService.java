/*
 * Telecom InCallService that the system binds for calls. When a call is added, it first checks the
 * app's permissions; without them it stops the service and exits the process. Otherwise it records
 * the call in CallTracker, starts PhoneKvService for it and, when the name-fix setting is on,
 * queues CallLogNameService. The static audioRoute keeps the first audio route reported during a
 * call. A removed call clears that route, the CallTracker state and PhoneKvService.
 */
package com.wellero.contactskv.Services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import app.contacts.AppSettings;
import app.contacts.PermissionChecker;
import app.reminder.CallTracker;
import app.reminder.ReminderException;

import com.wellero.contactskv.Classes.PhoneKvService;

import java.util.List;

import timber.log.Timber;

public class CallService extends InCallService {
    List<Call> calls;
    /**
     * Static, so other classes can read it; null means no audio state has been reported since the
     * last call was removed.
     */
    public static Integer audioRoute = null;
    @SuppressLint("MissingPermission")
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCallAdded(Call call) {
        if ( ! PermissionChecker.hasPermissions(this)) {
            Timber.e(new ReminderException(String.format("Call Stat = %s ::  ", call)), "ERROR ==> No Permissions Were Given");
            stopSelf();
            onDestroy();
            System.exit(0);
            return;
        }
        calls = getCalls();
        super.onCallAdded(call);

        new CallTracker().setActiveCall(call);
        CallTracker.inCallService = this;
        PhoneKvService.start(this,call);

        try {
            settings = new AppSettings(this);
            // A failure while reading the setting or queuing the work is logged and does not
            // affect handling of the call.
            if (settings.isNameFix(this)) CallLogNameService.enqueueWork(this, new Intent(this, CallLogNameService.class));
        } catch (Exception e){Timber.e(e,"ERROR ==>");}
    }
    AppSettings settings;


    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        // Only the first reported route is kept; later route changes do not overwrite it.
        if (audioRoute==null)audioRoute = audioState.getRoute();
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Removing any call clears the tracked call and the route, even if another call is still
        // present.
        new CallTracker().setActiveCall(null);
        CallTracker.inCallService = null;
        if (audioRoute!=null)audioRoute = null;
        stopService(new Intent(this, PhoneKvService.class));
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        super.onCanAddCallChanged(canAddCall);
        Timber.i("Can Add Call? = %s",canAddCall);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
