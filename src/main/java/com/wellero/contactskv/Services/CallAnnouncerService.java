/*
 * Speaks the text from the "Msg" extra of queued work with TextToSpeech, optionally lowering the
 * ringer and setting the media volume for the length of the speech. onHandleWork reads the
 * settings and checks the enable flags. It then saves and changes the volumes in raiseVolume and
 * creates the engine; speaking starts later in onInit. The finished flag is shared by those
 * callbacks and onDestroy. Each terminal path (done, error, failed init, missing language,
 * exception) sets it and calls onDestroy, which shuts the engine down and restores the saved
 * volumes. stopAnnouncing also switches the key_call_announce_on preference off.
 */
package com.wellero.contactskv.Services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.JobIntentService;
import androidx.preference.PreferenceManager;

import app.contacts.AppSettings;
import app.reminder.ReminderException;

import java.util.Locale;

import timber.log.Timber;

public class CallAnnouncerService extends JobIntentService {
    private TextToSpeech tts = null;
    /**
     * Becomes true once speech has ended or cannot start; it gates shutdown and volume restore in
     * onDestroy.
     */
    private boolean finished = false;
    /**
     * The saved ring and music levels are written by raiseVolume and read back by restoreVolume.
     * speechRateLevel is the setting that onHandleWork maps to a rate.
     */
    private int speechRateLevel, savedRingVolume, savedMusicVolume, maxVolume;
    private float speechRate;
    private AudioManager audioManager;
    private boolean volumeControl;
    AppSettings settings;

    /**
     * JobIntentService requires every enqueue for this class to use the same job id, here 12321.
     */
    public static void start(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, CallAnnouncerService.class, 12321, intent);
    }

    /**
     * Stops and releases any engine, then turns off key_call_announce_on. finished is set only
     * when an engine existed, so volumes are restored only in that case.
     */
    private void stopAnnouncing() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            finished = true;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_call_announce_on", false).apply();
        if (finished) restoreVolume();
    }

    /**
     * Master switch, read directly from the default SharedPreferences; false when the key was
     * never set.
     */
    private boolean isAnnounceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_announcer_isSet", false);
    }

    // turns the ringer down and sets the media stream to the configured announce volume
    private void raiseVolume(Context context) {
        if (!volumeControl) return;
        if (audioManager != null) {
            // Changing the ring stream can throw SecurityException when Do Not Disturb access is
            // not granted. That is logged, and the music stream is still set below.
            try {
                savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // A ringer already at 0 is written back as 0; any other level is dropped to 1, not
                // muted.
                if (savedRingVolume == 0)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
                else audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
            } catch (SecurityException e) {
                Timber.e(e, "ERROR ==> Security exc so DND!");
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setAnnounceVolume");
            }
            try {
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The setting is used as tenths of the stream maximum, with integer division. With
                // max 15 and setting 7: 15*7/10 = 105/10 = 10. The clamp keeps out-of-range
                // settings within 0..max.
                int volLevel = maxVolume * settings.getCallAnnounceVolume(context) / 10;
                if (volLevel > maxVolume) volLevel = maxVolume;
                else if (volLevel < 0) volLevel = 0;
                // The music level is saved just before it is changed, so restoreVolume returns to
                // the level it had before this announcement.
                savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volLevel, 0);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setMaxVol");
            }

        }
    }

    /**
     * Writes back the levels saved by raiseVolume; returns at once when volume control is off, in
     * which case raiseVolume changed nothing either.
     */
    private void restoreVolume() {
        if (!volumeControl) return;
        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            } catch (SecurityException e) {
                Timber.e(e, "ERROR ==> probably DND!");
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setAnnounceVolumeBack");
            }
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setNormalVol");
            }
        }
    }

    @Override
    protected void onHandleWork(Intent workIntent) {
        try {
            final String msg = workIntent.getStringExtra("Msg");
            // The utterance id is this instance's hash code, the same for every message it speaks.
            String utteranceId = "" + this.hashCode();
            // Work without a Msg extra is dropped before the running-engine check, so an
            // announcement in progress is left alone.
            if (msg == null) return;
            // Work queued while an earlier message still speaks: that engine is shut down and the
            // volumes it saved are put back, under the volume setting it read, before any new save.
            if (tts != null && !finished) {
                tts.shutdown();
                restoreVolume();
            }
            // Settings are read again for each message, so a change applies from the next
            // announcement.
            settings = new AppSettings(this);
            volumeControl = settings.isCallAnnounceVolControl(this);
            speechRateLevel = settings.getCallAnnounceSpeed(this);
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // When the announcer is disabled, any engine is stopped and key_call_announce_on is
            // cleared. The AppSettings check below returns without speaking and without touching
            // the engine or volumes.
            if (!isAnnounceEnabled(this)) {
                stopAnnouncing();
                return;
            }
            if (!settings.isCallAnnounceOn(this)) return;
            // Volumes change before the engine exists. If creating the engine throws, the catch
            // block restores them through onDestroy.
            raiseVolume(this);
            // Maps setting 0..12 to a speech rate where 1.0 is normal speed. For example, 5 gives
            // 1.0 and 10 gives 1.6. Steps are 0.1 up to 1.4 and wider after that; any other value
            // falls back to 1.0.
            switch (speechRateLevel) {
                case 0:
                    speechRate = 0.5f;
                    break;
                case 1:
                    speechRate = 0.6f;
                    break;
                case 2:
                    speechRate = 0.7f;
                    break;
                case 3:
                    speechRate = 0.8f;
                    break;
                case 4:
                    speechRate = 0.9f;
                    break;
                case 5:
                    speechRate = 1f;
                    break;
                case 6:
                    speechRate = 1.1f;
                    break;
                case 7:
                    speechRate = 1.2f;
                    break;
                case 8:
                    speechRate = 1.3f;
                    break;
                case 9:
                    speechRate = 1.4f;
                    break;
                case 10:
                    speechRate = 1.6f;
                    break;
                case 11:
                    speechRate = 2f;
                    break;
                case 12:
                    speechRate = 2.4f;
                    break;
                default:
                    speechRate = 1f;
                    break;

            }
            // onInit runs later, after onHandleWork may have returned. That is why cleanup is
            // driven by the finished flag and the utterance callbacks rather than by this method.
            tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        // The result of setLanguage is checked only after speak is issued. A
                        // missing or unsupported language then ends the run through onDestroy.
                        int result = tts.setLanguage(Locale.getDefault());
                        tts.setPitch(1.0f);
                        // Without volume control, the configured rate is replaced by normal speed.
                        if (!volumeControl) speechRate = 1.0f;
                        tts.setSpeechRate(speechRate);
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            // Runs on a TextToSpeech background thread. It marks the run finished
                            // and calls onDestroy directly to shut the engine down and restore
                            // volumes.
                            @Override
                            public void onDone(String utteranceId) {
                                finished = true;
                                onDestroy();
                            }

                            @Override
                            public void onError(String utteranceId) {
                                finished = true;
                                onDestroy();
                                Timber.e(new ReminderException(String.format("CallAnnouncer %s ::  ", utteranceId)), "ERROR ==> onError(String utteranceId) Damn Google! public void onError(String utteranceId, int errorCode) Never calls! ");
                            }

                            // Because this two-argument form is overridden, the platform calls it
                            // rather than the one-argument onError. errorCode is turned into text
                            // only for the log line.
                            @Override
                            public void onError(String utteranceId, int errorCode) {
                                String desc;
                                switch (errorCode) {
                                    case TextToSpeech.ERROR_INVALID_REQUEST:
                                        desc = "Invalid Request";
                                        break;
                                    case TextToSpeech.ERROR_NETWORK:
                                        desc = "Network Error";
                                        break;
                                    case TextToSpeech.ERROR_NETWORK_TIMEOUT:
                                        desc = "Network Timeout";
                                        break;
                                    case TextToSpeech.ERROR_SERVICE:
                                        desc = "Error of TTS service";
                                        break;
                                    case TextToSpeech.ERROR_NOT_INSTALLED_YET:
                                /*
                     * Implies the service tried to load its data from the network,
                     * but the download failed.
                     */
                                        desc = "Error Not Yet Downloaded";
                                        break;
                                    case TextToSpeech.ERROR_OUTPUT:
                                        desc = "Output Error";
                                        break;
                                    case TextToSpeech.ERROR_SYNTHESIS:
                                        desc = "Error synthesizing";
                                        break;
                                    case TextToSpeech.LANG_NOT_SUPPORTED:
                                     /* Language is not available. */
                                        desc = "Language nor supported";
                                        break;
                                    default:
                                        desc = "Unknown";
                                }
                                finished = true;
                                onDestroy();
                                Timber.d("ERROR==> %s", desc);
                            }

                        });
                        // QUEUE_FLUSH drops anything already queued on this engine. Passing an
                        // utterance id is what makes the progress callbacks above fire.
                        tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Timber.w("Lang MISSED");
                            finished = true;
                            onDestroy();
                        }
                    } else {
                        // The engine failed to initialise, so nothing is spoken; the run ends and
                        // the volumes are restored.
                        finished = true;
                        onDestroy();
                        Timber.d("ERROR ==> TextToSpeech NO SUCCESS!!!");
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while setting up ends the run the same way as the callbacks do.
            finished = true;
            this.onDestroy();
            Timber.e(e, "ERROR ==>");

        }

    }

    @Override
    public void onDestroy() {
        // finished is set only on a terminal path, so the system's own onDestroy after
        // onHandleWork returns does not cut off speech still in progress.
        if (finished) {
            if (tts != null) tts.shutdown();
            restoreVolume();
        }
        super.onDestroy();
    }

}
