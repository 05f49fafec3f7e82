/*
 * Settings screen built from the general preferences XML that reacts to preference changes only
 * while it is visible. A change to the theme key sets the app-wide night mode and restarts the
 * app, and a change to the thumbs key only restarts it.
 */
package app.calls;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;

import com.wellero.contactskv.Activity.ActivityKv;
import com.wellero.contactskv.R;

import timber.log.Timber;

public class GeneralSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.general_preferences);
    }

    /**
     * Starts ActivityKv in a new task and finishes this activity and the ones below it with the
     * same affinity, so the UI is rebuilt with the new setting.
     */
    private void restartApp() {
        Intent i = new Intent(requireActivity(), ActivityKv.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        requireActivity().finishAffinity();
    }

    private void applyTheme(String theme) {
        // Any other value matches no case, so night mode stays as it is and the app does not
        // restart.
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                restartApp();
                break;
            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                restartApp();
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                restartApp();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is active only between onResume and onPause, so changes made while the screen is not
        // visible are not acted on.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key.equals("key_app_theme")) {
            try {
                // A missing value is read as light.
                String theme = String.valueOf(sp.getString(key, "light"));
                // Below API 28, auto is replaced by light; for example, a stored auto on API 27
                // turns night mode off and restarts the app.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && theme.equals("auto")) {
                    theme = "light";
                    applyTheme(theme);
                } else {
                    applyTheme(theme);
                }
            } catch (Exception e) {
                Timber.e(e, "ERROR ==>");
            }
        }
        if (key.equals("key_thumbs")) {
            try {
                restartApp();
            } catch (Exception e) {
                Timber.e(e, "ERROR ==>");
            }
        }
        key.equals("key_app_lang");
    }
}
