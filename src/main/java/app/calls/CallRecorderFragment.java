package app.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.wellero.contactskv.R;

import app.contacts.PermissionChecker;
import app.contacts.StorageDirs;
import timber.log.Timber;

import java.io.File;

/**
 * Preference screen for the call recorder; its hidden-folder option renames the records folder on
 * disk.
 */
public class CallRecorderFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    private SwitchPreferenceCompat recorderSwitch;
    private PermissionChecker recorderHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // Built here because onAttach has set context by now.
        recorderHelper = new PermissionChecker(context);
        return super.onCreateView(inflater, viewGroup, savedInstanceState);
    }

    @Override
    public void K0() {
        super.K0();
        context = null;
    }

    @Override
    public void S0() {
        super.S0();
        d2().H().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void X0() {
        super.X0();
        d2().H().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Z1(R.xml.callrecorder_preferences);
        // Takes the switch key from a string resource so it matches the preference XML.
        recorderSwitch = (SwitchPreferenceCompat) c(Y().getString(R.string.callRecorderSwitch));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If 'hidden recording folder' option has been changed.
        if (key.equals("key_call_recorder_sec")) {
            // The boolean is passed as "true" or "false" and handled by text in the switch below.
            setRecordingFolderHidden(String.valueOf(sharedPreferences.getBoolean(key, false)));
        }
    }

    /**
     * A dot name prefix hides the folder; a rename that fails returns false and no error is
     * logged.
     */
    private void setRecordingFolderHidden(final String key) {
        // "true" hides the folder by prefixing its name with a dot, "false" restores it.

        switch (key) {
            case "true":
                // Try to rename the folder.
                try {
                    final File oldFile = new File(StorageDirs.documentsDir + "/ContactsKvCallRecords");
                    final File newFile = new File(StorageDirs.documentsDir + "/.ContactsKvCallRecords");
                    // If the source folder is missing or the target already exists, the rename
                    // does nothing.
                    oldFile.renameTo(newFile);
                } catch (final Exception e) {
                    Timber.e(e, "ERROR ==> HideRecFolder FNC ");
                }
                break;
            case "false":
                // Try to rename the folder.
                try {
                    final File oldFile = new File(StorageDirs.documentsDir + "/.ContactsKvCallRecords");
                    final File newFile = new File(StorageDirs.documentsDir + "/ContactsKvCallRecords");

                    oldFile.renameTo(newFile);
                } catch (final Exception e) {
                    Timber.e(e, "ERROR ==> HideRecFolder FNC ERROR");
                }
                break;
        }
    }
}
