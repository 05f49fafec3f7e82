/*
 * First half of the speaker toggle, run on a background thread: it copies the current speakerphone
 * flag and audio mode into its fields, then posts an AudioRouteApplier to the handler 50 ms later,
 * and that applier reads those fields back.
 */
package com.wellero.contactskv.Activity;

import android.os.Handler;

class AudioRouteUpdater implements Runnable {
    boolean wasSpeakerOn;
    int audioMode;
    final CallActivity activity;
    final Handler handler;

    AudioRouteUpdater(CallActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        wasSpeakerOn = activity.audioManager.isSpeakerphoneOn();
        audioMode = activity.audioManager.getMode();
        // CallActivity builds the handler on the main looper, so the applier's button icon change
        // runs on the UI thread even though this method does not.
        handler.postDelayed(new AudioRouteApplier(this), 50);
    }
}
