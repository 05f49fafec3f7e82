/*
 * Second half of the speaker toggle. It reads the speaker state and audio mode that
 * AudioRouteUpdater captured, reapplies that mode, and switches the speakerphone to the opposite
 * of the captured state. It then swaps the speaker button icon and, when an in-call service is
 * registered, sets the same route there.
 */
package com.wellero.contactskv.Activity;

import android.telecom.CallAudioState;

import com.wellero.contactskv.R;
import com.wellero.contactskv.Services.CallService;

import app.reminder.CallTracker;

class AudioRouteApplier implements Runnable {


    final AudioRouteUpdater updater;

    AudioRouteApplier(AudioRouteUpdater updater) {
        this.updater = updater;
    }

    public void run() {
        if (!updater.wasSpeakerOn) {
            updater.activity.audioManager.setMode(updater.audioMode);
            updater.activity.audioManager.setSpeakerphoneOn(true);

            updater.activity.buttonSpeaker.setImageResource(R.drawable.ic_speaker_on);

            if (CallTracker.inCallService != null) {
                CallTracker.inCallService.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            }
        } else {
            updater.activity.audioManager.setMode(updater.audioMode);
            updater.activity.audioManager.setSpeakerphoneOn(false);

            updater.activity.buttonSpeaker.setImageResource(R.drawable.ic_speaker_off);

            // Turning the speaker off restores the route stored in CallService.audioRoute, not a
            // fixed earpiece route; if that route or the in-call service is null, only the
            // AudioManager change takes effect.
            if (CallTracker.inCallService != null && CallService.audioRoute != null) {
                CallTracker.inCallService.setAudioRoute(CallService.audioRoute);
            }
        }
    }
}
