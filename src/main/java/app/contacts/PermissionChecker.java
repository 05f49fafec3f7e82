/*
 * Checks runtime permissions and notification settings for the app. Static helpers test single
 * permissions or the whole set from getRequiredPermissions, which depends on the API level, and
 * read the voicemail number. An instance keeps a Context for hasPermissions and for
 * promptIfNotificationsDisabled. That method checks app-wide notifications first and the
 * contactsKvCalls channel second, and shows at most one alert dialog. The dialog's OK button opens
 * the matching system settings screen through the stored Context.
 */
package app.contacts;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PermissionChecker {                // Проверка прав доступа

    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when every required permission is granted. The denied ones are collected
     * only so that emptiness can be tested.
     */
    public static boolean hasPermissions(Context context) {
        List<String> permissionsNeed = new ArrayList<>();
        for (String permissionName : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permissionName) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeed.add(permissionName); // permission is denied or unknown
            }
        }
        return permissionsNeed.isEmpty();
    }
    /**
     * On API 31 (S) and later there are 11 entries, adding READ_PHONE_NUMBERS and using
     * BLUETOOTH_CONNECT. Earlier versions get 10 entries, with BLUETOOTH and without
     * READ_PHONE_NUMBERS.
     */
    private static String[] getRequiredPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.WRITE_CALL_LOG,
                android.Manifest.permission.READ_PHONE_NUMBERS,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.BLUETOOTH_CONNECT,
        } : new String[]{
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.WRITE_CALL_LOG,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.BLUETOOTH,
        };
    }

    /**
     * Checks only READ_CALL_LOG, not the write permission.
     */
    public static boolean hasCallLogPermission(Context context) {
        int rslt = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
        if(rslt == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    public static boolean hasContactsPermission(Context context) {
        int rslt = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if(rslt == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    public static boolean hasPhonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null in three cases: READ_PHONE_STATE is not granted, the telephony service is
     * absent, or no voicemail number is set. The permission test comes before any
     * getVoiceMailNumber call, which needs that permission.
     */
    public static String getVoiceMailNumber(Context context){
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if(tel == null) {
            return null;
        }
        if(tel.getVoiceMailNumber() == null){
            return null;
        }else{
            return tel.getVoiceMailNumber();
        }

    }

    /**
     * Id of the one channel whose importance promptIfNotificationsDisabled inspects.
     */
    private final String channelId = "contactsKvCalls";

    /**
     * Counts as disabled only when the channel exists and its importance is NONE. A missing
     * manager or a missing channel is treated as enabled. getNotificationChannel exists only from
     * API 26, so the caller gates this on O.
     */
    private boolean isChannelDisabled(String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager != null
                ? manager.getNotificationChannel(channelId)
                : null;
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    private void openChannelSettings(String channelId) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        context.startActivity(intent);
    }

    /**
     * From API 26 this opens the app's notification settings. Below that, it opens the app details
     * page, addressed by a "package:" URI.
     */
    private void openAppSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    /**
     * If the manager is missing, notifications count as enabled. When app-wide notifications are
     * off, the app-level dialog is shown and the method returns, so the channel dialog never
     * stacks on it. Exceptions from this first stage are logged and control falls through to the
     * channel check.
     */
    public void promptIfNotificationsDisabled() {
        NotificationManager nm;
        boolean areNotificationsEnabled = true;
        nm = context.getSystemService(NotificationManager.class);

        try {
            if(nm != null) {
                areNotificationsEnabled = nm.areNotificationsEnabled();
            }
            if (!areNotificationsEnabled) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.warning))
                        .setMessage(context.getString(R.string.notification_calls_disabled))
                        .setPositiveButton(context.getString(R.string.Ok), (d, w) -> openAppSettings())
                        .setNegativeButton(context.getString(R.string.decline), null)
                        .create()
                        .show();
                return;
            }
        } catch (Exception e) {
            Timber.e(e, "checkNotificationsEnabled");
        }
        // Notification channels exist only from API 26, so older devices skip this check and never
        // see the channel dialog.
        boolean channelDisabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? isChannelDisabled(channelId)
                : false;
        if (channelDisabled) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.warning))
                    .setMessage(context.getString(R.string.notification_calls_disabled))
                    .setPositiveButton(context.getString(R.string.Ok), (d, w) -> openChannelSettings(channelId))
                    .setNegativeButton(context.getString(R.string.decline), null)
                    .create()
                    .show();
        }
    }

    /**
     * Same check as the static hasPermissions, using the stored Context.
     */
    public boolean hasPermissions() {
        List<String> permissionsNeed = new ArrayList<>();
        for (String permissionName : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permissionName) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeed.add(permissionName); // permission is denied or unknown
            }
        }
        return permissionsNeed.isEmpty();
    }
}
