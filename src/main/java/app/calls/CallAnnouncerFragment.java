/*
 * Preference screen for call announcements whose speed and volume settings are tried out as soon
 * as they change. While resumed it listens to shared preferences. A change to either key saves the
 * current music volume, sets a new one from the volume step, maps the speed step to a speech rate
 * and builds a fresh TextToSpeech engine that speaks a test message. When the message finishes,
 * the saved music volume is restored and the saved value reset; pausing or destroying the fragment
 * stops and shuts down the engine.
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

import timber.log.Timber;

import java.util.Locale;

public class CallAnnouncerFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    /**
     * Music volume saved before a test message, or -1 when none is pending;
     * onSharedPreferenceChanged fills it and onDone restores and resets it.
     */
    private int previousVolume = -1;
    /**
     * Rate chosen from the speed step and read in the engine's init callback; it starts at 0 and
     * keeps its last value if the step is outside 0 to 12.
     */
    private float speechRate;
    /**
     * Each change creates a new engine and shuts the one before down; onDestroy and onPause shut the
     * last one down.
     */
    private TextToSpeech tts;
    /**
     * Obtained in onCreate and used both to set the test volume and to restore the saved one.
     */
    private AudioManager audioManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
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
        // Stopped in onPause and restarted in onResume so a preference change never triggers a test while the
        // screen is in the background.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.callannouncer_preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("key_call_announce_speed") || key.equals("key_call_announce_vol")) {
            // Saved so onDone can put the music volume back after the test message; while a test
            // message is pending the volume saved before it is kept.
            if (previousVolume < 0) previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Both steps fall back to defaults when unset: volume step 8 and speed step 4, which
            // maps to a rate of 0.9.
            int volumeStep = sharedPreferences.getInt("key_call_announce_vol", 8);
            final int speedStep = sharedPreferences.getInt("key_call_announce_speed", 4);
            switch (speedStep) {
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
                    speechRate = 1.0f;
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
                    speechRate = 2.0f;
                    break;
                case 12:
                    speechRate = 2.4f;
                    break;
            }
            // Volume step in tenths of the stream maximum with integer division: for a maximum of
            // 15, step 8 gives 120 / 10 = 12, and step 12 gives 18, which is clamped to 15; a
            // negative result becomes 0.
            int volume = (audioMaxVolume * volumeStep) / 10;
            if (volume <= audioMaxVolume) {
                if (volume < 0) {
                    volume = 0;
                }
            } else {
                volume = audioMaxVolume;
            }
            // Steps of 10 and above also show a warning that the volume is too high, but the
            // volume is still applied.
            if (volumeStep > 9) {
                final app.contacts.Notifier notify = new app.contacts.Notifier(context);
                notify.show(context.getString(R.string.volumetoohigh), "S");
            }
            try {
                // Flags of 0 set the level without asking the system to show its volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            } catch (SecurityException e) {
                Timber.e(e, "ERROR ==> Se Exception, probably DND!");
            } catch (Exception e) {
                Timber.e(e, "ERROR ==>");
            }
            // The engine is created after the volume is set, so the test message plays at the
            // chosen level.
            initTts();
        }
    }

    private void initTts() {
        // The engine of an earlier change is shut down before the next one is made.
        if (tts != null) tts.shutdown();
        // Built on the application context; onInit speaks only when initialisation did not return
        // ERROR and the default locale's language data is available, otherwise it shows a toast.
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    final int codeAvailable = tts.setLanguage(Locale.getDefault());
                    if (codeAvailable == TextToSpeech.LANG_MISSING_DATA || codeAvailable == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(context, "Language file missed, please Download/Update Text to Speech Engine/Languages", Toast.LENGTH_LONG).show();
                    } else {
                        tts.setLanguage(Locale.getDefault());
                        tts.setPitch(1.0f);
                        tts.setSpeechRate(speechRate);
                        // Unqualified hashCode() inside the anonymous class resolves to this init
                        // listener, so the utterance id comes from the listener's hash code; the
                        // id is what links the progress callbacks to this utterance.
                        String ttsID = "" + hashCode();
                        // QUEUE_FLUSH drops anything still queued, so only the latest test message
                        // plays.
                        tts.speak(getString(R.string.test_message), TextToSpeech.QUEUE_FLUSH, null, ttsID);

                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            // Runs when the test message has been spoken: stops the engine,
                            // restores the music volume saved before the change and sets
                            // previousVolume back to -1 so the next change saves a fresh value.
                            @Override
                            public void onDone(String utteranceId) {
                                tts.stop();
                                try {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
                                    previousVolume = -1;
                                } catch (SecurityException e) {
                                    Timber.e(e, "ERROR ==> Se Exception, probably DND!");
                                } catch (Exception e) {
                                    Timber.e(e, "ERROR ==>");
                                }
                            }

                            @Override
                            public void onError(String utteranceId) {
                                Timber.d("ERROR ==> ");
                            }
                        });
                    }
                }
            }
        });
    }
}
