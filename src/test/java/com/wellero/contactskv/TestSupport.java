package com.wellero.contactskv;

import static org.robolectric.Shadows.shadowOf;
import java.lang.reflect.Field;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telecom.TelecomManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;

import devicekeystore.AndroidKeyStoreProvider;
import systemproviders.CallLogProvider;
import systemproviders.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

/** What the device would hold before the app runs: its key store, the dialer role, granted permissions. */
public final class TestSupport {
    /**
     * Robolectric denies any permission that is not granted, so one the app needs but this list
     * lacks stays denied.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Holds the providers registered by the last providers() call, kept so the next call can shut
     * them down.
     */
    private static final List<ContentProvider> PROVIDERS = new ArrayList<>();

    private TestSupport() {
    }

    public static Application app() {
        // Every helper goes through app(), so the key store provider is in place before any key is
        // made. setPurchased's MasterKey needs it.
        AndroidKeyStoreProvider.install();
        return RuntimeEnvironment.getApplication();
    }

    /** The dialer role exists on the device, whether or not the app holds it. */
    public static void dialerRoleAvailable() {
        ShadowRoleManager roles = Shadow.extract(app().getSystemService(RoleManager.class));
        // This makes the role available only; the app does not hold it until makeDefaultDialer.
        roles.addAvailableRole(RoleManager.ROLE_DIALER);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    public static void makeDefaultDialer() {
        Context context = app();
        // Both the TelecomManager default dialer and the held role are set, so a check through
        // either API sees the app as the dialer.
        shadowOf(context.getSystemService(TelecomManager.class)).setDefaultDialerPackage(context.getPackageName());
        ShadowRoleManager roles = Shadow.extract(context.getSystemService(RoleManager.class));
        // The role is added as available here too, so this works without dialerRoleAvailable.
        roles.addAvailableRole(RoleManager.ROLE_DIALER);
        roles.addHeldRole(RoleManager.ROLE_DIALER);
    }

    /** Setup done: the state ActivitySetup leaves once the role and the permissions are granted. */
    public static void finishSetup() {
        grantPermissions();
        makeDefaultDialer();
        // commit writes synchronously, so an activity started next already reads isFirstRun as
        // false.
        app().getSharedPreferences("PREFERENCE_DEF", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", false).commit();
    }

    /** The test's own purchase flag, where ActivityBuy keeps it. */
    public static void setPurchased(boolean purchased) throws Exception {
        Context context = app();
        // The file name, key scheme and both encryption schemes must match what ActivityBuy opens,
        // or it does not see this flag.
        MasterKey key = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        SharedPreferences prefs = EncryptedSharedPreferences.create(context, "com.wellero.strings", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        prefs.edit().putBoolean("pKey", purchased).commit();
    }

    /** The device's contacts and call-log providers, registered under their authorities (an earlier test's are shut down). */
    public static void providers() {
        // Only fresh, empty providers answer the two authorities after this, so contacts and calls
        // from an earlier test are gone.
        for (ContentProvider provider : PROVIDERS) provider.shutdown();
        PROVIDERS.clear();
        PROVIDERS.add(Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY));
        PROVIDERS.add(Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY));
    }

    /**
     * Adds a contact as a contacts app does, in one batch: a raw contact, then one data row per
     * {mimetype, column, value, column, value...}. Returns the contact id.
     */
    public static String addContact(String[]... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact is operation 0, so its result is results[0] and the back reference below
        // points to it.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(RawContacts.ACCOUNT_NAME, "owner@gmail.com").build());
        for (String[] row : rows) {
            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, row[0]);
            // Columns and values come in pairs after the mimetype, so a row of odd length throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 1; i < row.length; i += 2) op.withValue(row[i], row[i + 1]);
            ops.add(op.build());
        }
        ContentProviderResult[] results = app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // The id returned is the raw contact's CONTACT_ID, read back from the provider.
        try (Cursor c = app().getContentResolver().query(results[0].uri, new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Adds a call-log entry: number, CallLog.Calls type, date, duration in seconds. */
    public static void addCall(String number, int type, long date, int duration) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, duration);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** A swipe as ItemTouchHelper reports it to its callback once the row has left the screen. */
    public static void swipe(RecyclerView list, int position, int direction) throws Exception {
        // Stays null when no ItemTouchHelper is attached; if there are several, the last one wins.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // The private callback is called directly, so no swipe animation or touch events are
        // involved.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), direction);
    }
}
