/*
 * Fills in missing cached contact names in the call log. For each entry with a number but no
 * cached name, it looks the number up through ContactsContract.PhoneLookup. If a display name is
 * found, it is written to every call log row with that exact number string. As in the geo service,
 * onHandleWork needs READ_CALL_LOG, the scan runs on a single-thread executor, and the job waits
 * at most 4 seconds for it.
 */
package com.wellero.contactskv.Services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class CallLogNameService extends JobIntentService {


    final String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
    /**
     * PhoneLookup matches numbers the way the contacts provider compares phone numbers, so
     * formatting differences can still match; only the first hit's name is used.
     */
    final String[] displayNameProjection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

    public CallLogNameService() {
    }
    // fills in the missing contact names of call log entries
    private void refreshNames() {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<String> future = executor.submit(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                    ContentResolver cr = CallLogNameService.this.getBaseContext().getContentResolver();
                    Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);

                    if (cursor != null) {
                        Cursor c;
                        String number, name;
                        int numID = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                        int nameID = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                        while (cursor.moveToNext()) {
                            number = cursor.getString(numID);
                            name = cursor.getString(nameID);
                            if (TextUtils.isEmpty(number))continue;
                            if (TextUtils.isEmpty(name)) {
                                // Uri.encode keeps characters such as + or # from breaking the
                                // lookup path.
                                Uri filter = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                                c = getContentResolver().query(filter, displayNameProjection, null, null, null);
                                Uri uri = Uri.parse("content://call_log/calls");
                                ContentValues values = new ContentValues();
                                if (c != null) {
                                    if (c.moveToFirst()) {
                                        name = c.getString(0);
                                        if (!TextUtils.isEmpty(name)) {
                                            values.put(CallLog.Calls.CACHED_NAME, name);
                                            String[] args = {number};
                                            // The update matches on NUMBER rather than _id, so one
                                            // lookup names every row that stores exactly the same
                                            // number string.
                                            getContentResolver().update(uri, values, CallLog.Calls.NUMBER + "=?", args);
                                        }
                                    }
                                    // The lookup cursor is closed whether or not a name was found.
                                    c.close();
                                }
                            }
                        }
                        cursor.close();
                    }
                } catch (InterruptedException ie) {
                    Timber.e(ie, "ERROR ==> InterruptedException ");
                } catch (Exception e) {
                    Timber.e(e,"ERROR ==> checkAndUpdateCallLogs");
                }
            }
        }, "success");
        try {
            // A timeout returns control to the job while the scan may still be running;
            // executor.shutdown does not interrupt it.
            String result = future.get(4000, TimeUnit.MILLISECONDS);
            Timber.i("CallLog Refresh %s", result);
        } catch (TimeoutException e) {
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e, "ERROR ==> InterruptedException | ExecutionException ");
        }finally {
            executor.shutdown();
        }
    }


    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires every enqueue for this class to use the same job id, here
        // 96598.
        JobIntentService.enqueueWork(context, CallLogNameService.class, 96598, work);
    }

    @Override
    protected void onHandleWork(@Nullable Intent workIntent) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            refreshNames();
        }
    }
}
