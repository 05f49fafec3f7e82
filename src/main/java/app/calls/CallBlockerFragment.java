/*
 * Preference screen for the call blocker that shows the callblocker preferences and logs their
 * changes while the fragment is resumed. The listener is registered in onResume and removed in
 * onPause, and each change writes a log line, with an extra one when call_blocker changes.
 * onActivityResult only logs whether the result for request code 36362 was RESULT_OK.
 */
package app.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.wellero.contactskv.R;

import app.contacts.BlockedNumberDb;
import timber.log.Timber;

public class CallBlockerFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while attached; the change
     * listener builds a BlockedNumberDb from it.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs setHasOptionsMenu(true) once at creation, before any preference listener is registered.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume so changes are only handled while resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.callblocker_preferences);
    }

    /**
     * Called for every changed key, so the first log line appears for each change whatever the
     * key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Timber.i("PREF CHANGED");
        BlockedNumberDb blockedNumberDb = new BlockedNumberDb(context);

        if(key.equals("call_blocker")){
            Timber.i("REQUEST Default Screening here");
        }

        if(key.equals("block_private")){

        }
        if(key.equals("block_my_list")){

        }
    }

    /**
     * Results for any other request code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 36362) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.i("DONE");
            } else {
                Timber.i("NOT DONE!!!!!");
            }
        }
    }
}
