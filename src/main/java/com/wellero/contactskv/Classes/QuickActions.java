package com.wellero.contactskv.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.CallTracker;

/**
 * The call notifications' buttons: extra "action" is "answer" (answer the ringing call) or
 * "reject" (reject it while it rings, hang it up later).
 */
public class QuickActions extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or unknown action does nothing, and each press makes its own CallTracker.
        String action = intent.getStringExtra("action");
        if ("answer".equals(action)) new CallTracker().answer();
        else if ("reject".equals(action)) new CallTracker().hangUp();
    }
}
