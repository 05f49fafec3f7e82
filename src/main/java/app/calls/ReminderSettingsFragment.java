/*
 * Reminder settings screen that, when the reminder volume or the announce speed changes, sets the
 * music stream volume and speaks a test message at the chosen rate. onSharedPreferenceChanged
 * first saves the current volume, then maps the speed step to a rate, sets the new volume and
 * calls initTts. The new engine speaks once it has initialized, and its onDone puts the saved
 * volume back. The preference listener is registered in onResume and removed in onPause, where the
 * engine is also shut down; context comes from onAttach.
 */
package app.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;

import com.wellero.contactskv.R;

import java.util.Locale;

import app.contacts.Notifier;
import timber.log.Timber;

public class ReminderSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TextToSpeech tts;
    /**
     * Set in onSharedPreferenceChanged before initTts and read when the engine finishes
     * initializing.
     */
    private float speechRate;
    private AudioManager audioManager;
    private Context context;
    /**
     * -1 means no volume is saved; any other value is the music volume from before a test message,
     * which onDone puts back.
     */
    private int savedVolume = -1;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.reminder_preferences);
    }

    private void initTts() {
        // The engine of an earlier change is shut down before the next one is made.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On an init error nothing is spoken and savedVolume keeps its value.
                if (status == TextToSpeech.ERROR) return;
                int langRC = tts.setLanguage(Locale.getDefault());
                // Missing or unsupported language data shows a toast instead of speaking.
                if (langRC == TextToSpeech.LANG_MISSING_DATA || langRC == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(context, "Language file missed, please Download/Update Text to Speech Engine/Languages", Toast.LENGTH_LONG).show();
                } else {

                    tts.setLanguage(Locale.getDefault());
                    tts.setPitch(1f);
                    tts.setSpeechRate(speechRate);
                    // QUEUE_FLUSH drops anything still queued, so only this test message plays.
                    tts.speak(getString(R.string.test_message), TextToSpeech.QUEUE_FLUSH, null, "362");

                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {

                            // After the test message, the earlier volume is restored and
                            // savedVolume is reset to -1, so the next change saves the volume
                            // again.
                            tts.stop();
                            try {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                        savedVolume, 0);
                                savedVolume = -1;
                            } catch (SecurityException se) {
                                Timber.e(se, "ERROR ==> audioManager -> Se Exception, probably DND!");
                            } catch (Exception e) {
                                Timber.e(e, "ERROR ==> audioManager ->");
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {
                            Timber.d("ERROR ==> TTS ->");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // context was set in onAttach, which runs before onCreate.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Error e) {
            Timber.e(e, "ERROR ==> audioManager is null");
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Each settings change creates a new engine in initTts, which shuts the one before down;
        // the latest one is shut down here.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        int volume = 0;
        if (key.equals("key_reminder_vol") || key.equals("key_reminder_announce_speed")) {
            // The volume is saved before it changes, so onDone can restore it; while a test
            // message is pending the volume saved before it is kept.
            if (savedVolume < 0) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volumeStep = sp.getInt("key_reminder_vol", 8);
            int speedStep = sp.getInt("key_reminder_announce_speed", 4);
            // Speed steps 0 to 10 map to rates 0.5 to 1.5 in steps of 0.1; the default step 4
            // gives 0.9. Any other step leaves the previous rate.
            switch (speedStep) {
                case 0:
                    speechRate = .5f;
                    break;

                case 1:
                    speechRate = .6f;
                    break;
                case 2:
                    speechRate = .7f;
                    break;
                case 3:
                    speechRate = .8f;
                    break;
                case 4:
                    speechRate = .9f;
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
                    speechRate = 1.5f;
                    break;
            }
            // Integer math: with a maximum of 15 and step 8, 15 * 8 / 10 = 12. Step 10 gives the
            // maximum, and step 11 gives 16, which is clamped to 15.
            volume = audioMaxVolume * volumeStep / 10;
            if (volume > audioMaxVolume) {
                volume = audioMaxVolume;
            } else if (volume < 0) {
                volume = 0;
            }
            // Steps of 10 and above show a warning that the volume is high, but the volume is
            // still applied.
            if (volumeStep > 9) {
                new Notifier(context).show(context.getString(R.string.volumetoohigh), "S");
            }
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        volume, 0);
            } catch (SecurityException se) {
                Timber.e(se, "ERROR ==> audioManager -> Se Exception, probably DND!");
            } catch (Exception e) {
                Timber.e(e, "ERROR ==> audioManager ->");
            }
            // A new engine is made for each change, and it speaks the test message once it has
            // initialized.
            initTts();
        }
    }
}
