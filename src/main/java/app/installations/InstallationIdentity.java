package app.installations;

import com.google.firebase.installations.g_2;

import tasks.PendingValue;

/**
 * Gives access to the installation id and its token.
 */
public interface InstallationIdentity {
    /**
     * Both calls return pending values, so callers must wait for them to complete before reading
     * the result.
     */
    PendingValue<String> getId();
    PendingValue<g_2> getToken(boolean forceRefresh);
}
