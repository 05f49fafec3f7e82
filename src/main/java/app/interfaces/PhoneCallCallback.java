package app.interfaces;

/** A screen that places calls through CallLauncher and closes once the call is placed. */
public interface PhoneCallCallback {

    /**
     * Runs after the call has been placed, so the screen closes behind it.
     */
    void closeScreen();
}
