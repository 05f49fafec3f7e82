package com.wellero.contactskv.Classes;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Elapsed-call timer that emits a formatted duration string every second
 * via the static {@link PhoneKvService#timerSubject}.
 * <p>
 * Strings are in the format {@code "HH:mm:ss"}.
 * The timer is stopped from {@code PhoneKvService.onDestroy()}.
 */
class CallTimer {

    /** Underlying Java timer that fires every 1000 ms. */
    private Timer timer;

    /** Last formatted duration; starts as a blank space. */
    private String formattedTime = " ";

    /** Cumulative seconds elapsed since the timer started. */
    private int elapsedSeconds = 0;

    /** Set by stop, under this object's lock, so no tick emits after FINISH. */
    private boolean stopped = false;

    /**
     * Creates and starts a repeating timer task that increments
     * {@link #elapsedSeconds}, formats it, and pushes the result to
     * {@link PhoneKvService#timerSubject} every second.
     */
    private void startTimer() {
        try {
            // Create a new timer scheduled to fire every second starting immediately
            timer = new Timer();
            // The first run is immediate, so the first emitted value is 00:00:01 and not 00:00:00.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // A tick already running when stop cancels the timer emits nothing after FINISH.
                    synchronized (CallTimer.this) {
                        if (stopped) return;
                        // Increment the elapsed counter by one second
                        elapsedSeconds++;
                        // Format the total seconds as an HH:MM:SS string
                        formattedTime = formatDuration(elapsedSeconds);
                        // Push the formatted string to the shared subject
                        PhoneKvService.timerSubject.onNext(formattedTime);
                    }
                }
            }, 0, 1000); // Start immediately; repeat every 1000 ms
        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> CallTimer -> startCallTimer");
        }
    }

    /**
     * Cancels the timer task and emits the terminal marker string
     * {@code "FINISH"}.
     */
    private synchronized void stopTimer() {
        try {
            stopped = true;
            // Cancel the scheduled task and remove it from the timer's task queue
            timer.cancel();
            // A cancelled Timer cannot be restarted, so start after stop needs a new CallTimer.
            // PhoneKvService creates one each time.
            timer.purge();
            // Reset the counter
            elapsedSeconds = 0;
            // Signal the end of the call to any subscribers
            PhoneKvService.timerSubject.onNext("FINISH");

        } catch (Exception ex) {
            Timber.e(ex, "ERROR ==> CallTimer -> stopCallTimer");
        }
    }

    /**
     * Formats a duration in seconds as a zero-padded {@code HH:mm:ss}
     * string.
     * <p>
     * Examples: {@code 65} → {@code "00:01:05"},
     * {@code 3661} → {@code "01:01:01"}.
     *
     * @param originDuration total elapsed seconds
     * @return formatted time string (never returns {@code null})
     */
    private static String formatDuration(long originDuration) {
        // Compute individual time units from the total duration
        long hours = originDuration / 3600;
        // Example: for 3725 s, hours = 1, minutes = 125 / 60 = 2 and seconds = 5, giving
        // "01:02:05".
        long minutes = (originDuration % 3600) / 60;
        long seconds = originDuration % 60;
        // Build the string with zero-padding for single-digit values
        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes + ":"
                + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Public entry point to begin the timer from outside this class.
     */
    public void start() {
        // Calling start twice creates a second Timer, and the first one can no longer be stopped.
        startTimer();
    }

    /**
     * Public entry point to stop and reset the timer.
     */
    public void stop() {
        stopTimer();
    }
}
