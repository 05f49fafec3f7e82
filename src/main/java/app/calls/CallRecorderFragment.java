/*
 * Preference screen for the call recorder that reacts to two settings while resumed. Turning on
 * the hidden-folder option renames the recordings folder under StorageDirs.documentsDir to a
 * dot-prefixed name, and turning it off renames it back. Turning on the recorder switch before its
 * terms are accepted opens AgreeActivity with request 5005, and onActivityResult switches the
 * recorder off again unless the result carries acceptance.
 */
package app.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.wellero.contactskv.Activity.AgreeActivity;
import com.wellero.contactskv.R;

import app.contacts.AppSettings;
import app.contacts.PermissionChecker;
import app.contacts.StorageDirs;
import timber.log.Timber;

import java.io.File;

public class CallRecorderFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    /**
     * Looked up in onCreatePreferences by the key from R.string.callRecorderSwitch; the change
     * listener and onActivityResult both read it, so both depend on the preferences having been
     * created first.
     */
    private SwitchPreferenceCompat recorderSwitch;
    private PermissionChecker permissionChecker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        permissionChecker = new PermissionChecker(context);
        return super.onCreateView(inflater, viewGroup, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.callrecorder_preferences);
        recorderSwitch = findPreference(getResources().getString(R.string.callRecorderSwitch));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // If 'hidden recording folder' option has been changed.
        if (key.equals("key_call_recorder_sec")) {
            // The boolean is passed on as the text "true" or "false", the only two cases
            // setRecordingFolderHidden handles.
            setRecordingFolderHidden(String.valueOf(sharedPreferences.getBoolean(key, false)));
        }
        // Recording switched on before its terms are accepted: AgreeActivity shows them first.
        if (key.equals(recorderSwitch.getKey()) && sharedPreferences.getBoolean(key, false)
                && !new AppSettings(context).isCallRecorderAccepted(context)) {
            startActivityForResult(new Intent(context, AgreeActivity.class), 5005);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without acceptance (result 5001) the recording switch goes off again.
        if (requestCode == 5005 && (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("result", 0) != 5001)) {
            // Unchecking stores false, and a false value never passes the true check in
            // onSharedPreferenceChanged, so this change does not open the agreement screen again.
            recorderSwitch.setChecked(false);
        }
    }

    private void setRecordingFolderHidden(final String hidden) {
        // "true" hides the folder by prefixing its name with a dot, "false" restores it.

        switch (hidden) {
            case "true":
                // Try to rename the folder.
                try {
                    // For example, the folder ContactsKvCallRecords under the documents directory
                    // becomes .ContactsKvCallRecords; the "false" case does the reverse.
                    final File oldFile = new File(StorageDirs.documentsDir + "/ContactsKvCallRecords");
                    final File newFile = new File(StorageDirs.documentsDir + "/.ContactsKvCallRecords");
                    // renameTo returns false rather than throwing when the rename cannot happen,
                    // so the catch block only sees exceptions thrown along the way.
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
