/*
 * Speaks a reminder aloud through the text-to-speech engine when a job carrying a "MsgReminder"
 * extra is handled. onHandleWork reads the volume, name-announcement and speed settings, may raise
 * the music stream volume, picks a speech rate and starts the engine. The rest happens in the
 * engine's init callback, which sets language, rate and utterance, and in the progress listener.
 * The missing-language, failed-init, done and error paths each set finished and call onDestroy,
 * which alone shuts the engine down and puts back the saved volume.
 */
package com.wellero.contactskv.Services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.JobIntentService;

import app.contacts.AppSettings;
import timber.log.Timber;
import app.reminder.ReminderException;

import com.wellero.contactskv.R;

import java.util.Locale;

public class ReminderSpeechService extends JobIntentService {
    private AppSettings settings;
    private TextToSpeech tts = null;
    /**
     * Set only by the init and utterance callbacks; onDestroy does its cleanup only once this is
     * true.
     */
    private boolean finished = false;
    private boolean adjustVolume;
    private boolean includeMessage;
    private float speechRate;
    private int speedLevel;
    /**
     * Stream volume captured in setMaxVolume before it is changed, written back by restoreVolume.
     */
    private int savedVolume;
    private int maxVolume;
    private AudioManager audioManager;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ReminderSpeechService.class, 123, work);
    }

    /**
     * Sets the music stream to the reminder volume setting scaled by tenths of the stream maximum;
     * for example a maximum of 15 and a setting of 7 give 15 * 7 / 10 = 10, and a setting of 12
     * gives 18, clamped to 15. Negative results are raised to 0.
     */
    private void setMaxVolume() {
        if (!adjustVolume)
            return;
        if (audioManager != null) {
            try {
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // get the max volume
                int toVolume = maxVolume * settings.getReminderVolume(this) / 10;
                if (toVolume > maxVolume) {
                    toVolume = maxVolume;
                } else if (toVolume < 0) {
                    toVolume = 0;
                }
                // Saved here so restoreVolume can return the stream to it; both methods skip their
                // work when adjustVolume is false.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //save current volume
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toVolume, 0);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setMaxVol");
            }
        }
    }

    private void restoreVolume() {
        if (!adjustVolume)
            return;

        if (audioManager != null) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> setNormalVol");
            }
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        final String message;
        final String id;
        message = intent.getStringExtra("MsgReminder");
        // The service's hash code serves as the utterance id passed to speak and reported back to
        // the progress listener.
        id = String.valueOf(hashCode());
        // Without a message nothing is read from settings, the volume stays untouched and no
        // engine is created.
        if (message == null) return;

        settings = new AppSettings(this);
        adjustVolume = settings.isReminderVolControl(this);
        includeMessage = settings.isReminderAnnounceName(this);
        speedLevel = settings.getReminderAnnounceSpeed(this);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        setMaxVolume();
        // speedLevel holds the announce-speed setting. Values 0 to 10 map to
        // 0.5 to 1.5 in steps of 0.1. Level 5 and any out-of-range value fall to the default of
        // 1.0.
        switch (speedLevel) {
            case 0:
                speechRate = 0.5F;
                break;
            case 1:
                speechRate = 0.6F;
                break;
            case 2:
                speechRate = 0.7F;
                break;
            case 3:
                speechRate = 0.8F;
                break;
            case 4:
                speechRate = 0.9F;
                break;
            case 6:
                speechRate = 1.1F;
                break;
            case 7:
                speechRate = 1.2F;
                break;
            case 8:
                speechRate = 1.3F;
                break;
            case 9:
                speechRate = 1.4F;
                break;
            case 10:
                speechRate = 1.5F;
                break;
            default:
                speechRate = 1.0F;
                break;
        }
        // Engine initialisation is asynchronous and finishes in onInit, so onHandleWork may return
        // before anything is spoken.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // This first setLanguage call only tests whether the default locale has voice
                    // data.
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Timber.w("Lang MISSED");
                        finished = true;
                        // The engine is shut down and the volume restored, so nothing is spoken.
                        onDestroy();
                        return;
                    }
                    tts.setLanguage(Locale.getDefault());
                    tts.setPitch(1f);
                    // With volume control off the speed setting is ignored and the rate is reset
                    // to normal, so the chosen rate applies only when adjustVolume is true.
                    if (!adjustVolume) {
                        speechRate = 1f;
                    }
                    tts.setSpeechRate(speechRate);
                    //speak the string value
                    if (includeMessage) {
                        // QUEUE_FLUSH drops anything already queued on this engine, and the text
                        // starts with the localized reminder word; the contact message is added
                        // only when includeMessage is set.
                        tts.speak(getString(R.string.reminder) + ", " + message + ", ", TextToSpeech.QUEUE_FLUSH, null, id);
                    } else {
                        tts.speak(getString(R.string.reminder) + ", ", TextToSpeech.QUEUE_FLUSH, null, id);
                    }
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onDone(String utteranceId) {
                            finished = true;
                            onDestroy();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // The single-argument error callback ends the job the same way as
                            // onError with a code, then logs a ReminderException holding the
                            // utterance id.
                            finished = true;
                            onDestroy();
                            Timber.e(new ReminderException(String.format("ReminderSpeechService %s ::  ", utteranceId)),
                                    "ERROR ==> onError(String utteranceId) Damn Google! public void onError(String utteranceId, int errorCode) Never calls! ");
                        }

                        // Called when an error occurred while processing the utterance
                        @Override
                        public void onError(String utteranceId, int errorCode) {
                            String error;
                            // The code is turned into text only for the debug log; every code ends
                            // the job the same way.
                            switch (errorCode) {
                                case TextToSpeech.ERROR_SYNTHESIS:
                                    error = "Error synthesizing";
                                    break;
                                case TextToSpeech.ERROR_SERVICE:
                                    error = "Error of TTS service";
                                    break;
                                case TextToSpeech.ERROR_NOT_INSTALLED_YET:
                                    error = "Error Not Yet Downloaded";
                                    break;
                                case TextToSpeech.ERROR_INVALID_REQUEST:
                                    error = "Invalid Request";
                                    break;
                                case TextToSpeech.ERROR_NETWORK:
                                    error = "Network Error";
                                    break;
                                case TextToSpeech.ERROR_NETWORK_TIMEOUT:
                                    error = "Network Timeout";
                                    break;
                                case TextToSpeech.ERROR_OUTPUT:
                                    error = "Output Error";
                                    break;
                                case TextToSpeech.LANG_NOT_SUPPORTED:
                                    error = "Language nor supported";
                                    break;
                                default:
                                    error = "Unknown";
                                    break;
                            }
                            finished = true;
                            onDestroy();
                            Timber.d("ERROR==> %s", error);
                        }
                    });

                } else {
                    // Initialisation failed, so nothing is spoken; the volume raised in
                    // onHandleWork is still restored by onDestroy.
                    finished = true;
                    onDestroy();
                    Timber.d("ERROR ==> TextToSpeech wasn't SUCCESS!!!");
                }
            }


        });
    }

    @Override
    public void onDestroy() {
        // When the system destroys the service while finished is still false, the engine and
        // volume are left alone so speech can continue; the callbacks later set finished and call
        // this method again to clean up.
        if (finished) {
            if (tts != null) {
                tts.shutdown();
            }
            restoreVolume();
        }
        super.onDestroy();
    }
}
