package com.wellero.contactskv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.telecom.TelecomManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;

import devicekeystore.AndroidKeyStoreProvider;

/** What the device would hold before the app runs: its key store, the dialer role, granted permissions. */
public final class TestSupport {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT};

    private TestSupport() {
    }

    public static Application app() {
        AndroidKeyStoreProvider.install();
        return RuntimeEnvironment.getApplication();
    }

    /** The dialer role exists on the device, whether or not the app holds it. */
    public static void dialerRoleAvailable() {
        ShadowRoleManager roles = Shadow.extract(app().getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_DIALER);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    public static void makeDefaultDialer() {
        Context context = app();
        shadowOf(context.getSystemService(TelecomManager.class)).setDefaultDialerPackage(context.getPackageName());
        ShadowRoleManager roles = Shadow.extract(context.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_DIALER);
        roles.addHeldRole(RoleManager.ROLE_DIALER);
    }

    /** Setup done: the state ActivitySetup leaves once the role and the permissions are granted. */
    public static void finishSetup() {
        grantPermissions();
        makeDefaultDialer();
        app().getSharedPreferences("PREFERENCE_DEF", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
    }

    /** The test's own purchase flag, where ActivityBuy keeps it. */
    public static void setPurchased(boolean purchased) throws Exception {
        Context context = app();
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        SharedPreferences prefs = EncryptedSharedPreferences.create(context, "com.wellero.strings", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        prefs.edit().putBoolean("pKey", purchased).commit();
    }
}
