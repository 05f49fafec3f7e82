package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

/**
 * Gives access to the installation id and its token.
 */
public interface InstallationIdentity {
    /**
     * Both calls return pending values, so callers must wait for them to complete before reading
     * the result.
     */
    Task<String> getId();
    Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
