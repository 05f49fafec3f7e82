package com.wellero.contactskv.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellero.contactskv.Activity.ActivityKv;

import timber.log.Timber;

/**
 * BroadcastReceiver that listens for a migration broadcast and
 * forwards the result to {@link com.wellero.contactskv.Activity.ActivityKv}.
 */
public class Migration extends BroadcastReceiver {

    /**
     * Passes the migration result to
     * {@link com.wellero.contactskv.Activity.ActivityKv#onMigrationFinished}.
     *
     * @param state the migration flag carried by the broadcast
     */
    private void onExit(boolean state) {
        // Static: this receiver is declared in the manifest, so no screen instance is at hand.
        ActivityKv.onMigrationFinished(state);
    }

    /**
     * Entry point called when the migration broadcast arrives.
     * Extracts the boolean flag under the key {@code "migration"} and passes
     * it to {@link #onExit}.
     *
     * @param context the context in which the receiver is running
     * @param intent  the incoming broadcast intent carrying the migration result
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // When the extra is absent the flag defaults to false.
            onExit(intent.getBooleanExtra("migration", false));
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so a bad broadcast never crashes the receiver.
            Timber.e(ex, "ERROR ==> ");
        }
    }
}
