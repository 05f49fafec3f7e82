package com.wellero.contactskv.Classes;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import app.contacts.AppSettings;

import timber.log.Timber;

/**
 * Manages a {@link MediaRecorder} session for a single call.
 * Handles audio-source selection, encoding parameters, max-volume setting,
 * and start/stop. {@link #start()} is followed eventually by {@link #stop()}.
 */
class CallRecorder {

    /** The Android MediaRecorder; {@code null} before {@link #start()} or after {@link #stop()}. */
    private MediaRecorder recorder;

    /** Handler used to schedule the deferred start on the main thread. */
    private Handler mainHandler;

    /** The saved stream volume before raising it; restored on stop. */
    private int savedVolume;

    /** Path of the output file. */
    private String outputPath;

    /** {@link AudioManager} used for volume save-and-restore. */
    private AudioManager audioManager;

    /** Allows reading the audio source and quality preferences. */
    private AppSettings settings;

    /** Cached audio source selection ("1" = VOICE_COMMUNICATION, "2" = MIC). */
    private String audioSourceSetting;

    /** Cached audio quality selection ("1" = low, "2" = mid, "3" = high). */
    private String audioQualitySetting;

    /** Whether the max-volume on-start feature is active. */
    private boolean maxVolumeOnStart;

    /**
     * Constructs a CallRecorder, reads all user preferences, and obtains
     * the {@link AudioManager} service.
     *
     * @param context    context used for API calls
     * @param folderPath file path for the recording destination
     */
    CallRecorder(Context context, String folderPath) {
        // Store the file path where the recording will be written
        this.outputPath = folderPath;
        // Obtain the system audio service to control volume
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Cache all recorder-relevant settings at construction time
        this.settings = new AppSettings(context);
        // Settings are read once per recorder. Changes during a call apply to the next recorder.
        this.maxVolumeOnStart = readMaxVolumeFlag(context);
        this.audioSourceSetting = readAudioSource(context);
        this.audioQualitySetting = readAudioQuality(context);
    }

    /**
     * Returns the user-selected audio-source value from settings.
     *
     * @param context context to read preferences from
     * @return "1" for VOICE_COMMUNICATION, or "2" for MIC
     */
    private String readAudioSource(Context context) {

        // The value is kept as a string and matched in start's switch. Other values leave the
        // audio source unset.
        return settings.getCallRecorderMethod(context);
    }

    /**
     * Returns whether the "raise volume to max on call start" flag is enabled.
     *
     * @param context context to read preferences from
     * @return {@code true} if the audio should be set to max volume on start
     */
    private boolean readMaxVolumeFlag(Context context) {
        return settings.isCallRecorderAudioAuto(context);
    }

    /**
     * Returns the user-selected audio quality value (1, 2, or 3, stored as String).
     *
     * @param context context to read preferences from
     * @return the quality bucket index
     */
    private String readAudioQuality(Context context) {
        return settings.getCallRecorderQuality(context);
    }

    /**
     * Saves the current voice-call stream volume and sets it to the maximum.
     * Balanced by {@link #restoreVolume()} on stop.
     */
    private void raiseVolume() {
        if (audioManager != null) {
            try {
                // Cache the current volume so it can be restored after recording ends
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // Maximise the volume of the voice-call stream (stream 0)
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } catch (Exception ex) {
                // On failure savedVolume keeps its previous value, initially 0, and restore later
                // sets that value.
                Timber.e(ex, "ERROR ==> setMaxVol");
            }
        }
    }

    /**
     * Restores the stream volume to the level saved before {@link #raiseVolume()}.
     */
    private void restoreVolume() {
        if (audioManager != null) {
            try {
                // Sets the same stream and flags that raiseVolume used, with the saved level.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume, 0);
            } catch (Exception ex) {
                Timber.e(ex, "ERROR ==> setNormalVol");
            }
        }
    }

    /**
     * Configures and starts the underlying {@link MediaRecorder}.
     * <p>
     * If the user has enabled the max-volume option, the stream volume is
     * raised before recording starts and restored by {@link #stop()}.
     * Recording starts one second after this call (via a {@link Handler}).
     *
     * @throws IOException when the recorder cannot be prepared; it is then stopped and released
     */
    void start() throws IOException {
        if (maxVolumeOnStart) {
            // The volume is raised before the MediaRecorder is configured, and stays raised even
            // if setup fails.
            raiseVolume();
        }
        try {
            recorder = new MediaRecorder();

            // Map the stored numeric source setting to the equivalent MediaRecorder constant
            switch (audioSourceSetting) {
                case "1":
                    recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                    break;
                case "2":
                    // Unmatched source values fall through with no source set, and the later
                    // setters then throw IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            // MPEG-4 container
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Point the recorder at the output file path
            recorder.setOutputFile(outputPath);
            // AAC audio encoding
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Apply the channel count, sample rate, and bitrate for the chosen quality tier
            switch (audioQualitySetting) {
                case "1":
                    // Low quality: mono, 22 kHz sample rate, 32 kbps bitrate
                    recorder.setAudioChannels(1);
                    // Example: in tier 1, 32000 bps for 60 seconds is about 240 KB of audio.
                    recorder.setAudioSamplingRate(22050);
                    recorder.setAudioEncodingBitRate(32000);
                    break;
                case "2":
                    // Medium quality: mono, 44 kHz sample rate, 64 kbps bitrate
                    recorder.setAudioChannels(1);
                    recorder.setAudioSamplingRate(44100);
                    recorder.setAudioEncodingBitRate(64000);
                    break;
                case "3":
                    // High quality: stereo, 44 kHz sample rate, 128 kbps bitrate
                    recorder.setAudioChannels(2);
                    recorder.setAudioSamplingRate(44100);
                    recorder.setAudioEncodingBitRate(128000);
                    break;
            }
            // Remove the duration cap so recording runs for the full call length
            recorder.setMaxDuration(-1);

        } catch (final IllegalStateException ex) {
            // Only IllegalStateException is caught. Other setup exceptions propagate to
            // startRecording, which clears the recorder.
            Timber.e(ex, "ERROR ==> CallRecorder Setup");
        }
        try {
            // Transition the recorder to Prepared state; required before start()
            recorder.prepare();
        } catch (IOException ex) {
            // prepare can also throw IllegalStateException, which is not caught here.
            Timber.e(ex, "ERROR ==> CallRecorder Prepare");
            stop();
            throw ex;
        }
        // Start the recorder one second later on the main thread
        try {
            mainHandler = new Handler(Looper.getMainLooper());
            // The one-second delay is independent of the calling thread, because the handler
            // always targets the main looper.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // This runs even if stop has already nulled the recorder. The resulting
                        // exception is caught and logged.
                        recorder.start();
                    } catch (Exception ex) {
                        Timber.e(ex, "ERROR ==> Media Rec Error - Source?");
                    }
                }
            }, 1000);
        } catch (final IllegalStateException ex) {
            Timber.e(ex, "ERROR ==> CallRecorder Start");
        }
    }

    /**
     * Restores the stream volume, stops the recorder and releases all
     * MediaRecorder resources. Safe to call even if no recorder exists.
     */
    void stop() {
        // Restore the pre-recording volume level
        if (maxVolumeOnStart) {
            // Volume is restored before the recorder stops, matching the raise that happened
            // before setup.
            restoreVolume();
        }
        if (recorder != null) {
            try {
                // Stop capturing audio and finalise the output file
                recorder.stop();
                recorder.reset();
                recorder.release();
            } catch (RuntimeException ex) {
                // stop throws when nothing was recorded yet; the recorder is released all the same.
                Timber.e(ex, "ERROR ==> CallRecorder Stop");
                recorder.release();
            }
            // Cleared in every case, so a second stop is a no-op apart from the volume restore.
            recorder = null;
        }
    }
}
