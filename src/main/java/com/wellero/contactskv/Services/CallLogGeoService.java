/*
 * Fills in the geocoded location of call log entries that lack one, using
 * PhoneNumberFormatter.formatWithLocation on each entry's number. onHandleWork runs the scan only
 * when READ_CALL_LOG is granted. The scan runs on a one-thread executor while the job thread waits
 * for it for at most 4 seconds. Each row that has a number and an empty location, and gets a
 * non-empty formatted result, is updated by its _id.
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
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import app.reminder.PhoneNumberFormatter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

public class CallLogGeoService extends JobIntentService {


    /**
     * Only number, id and location are read; the id selects the single row to update.
     */
    final String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.GEOCODED_LOCATION};

    public CallLogGeoService() {
    }

    // fills in the missing geocoded location of call log entries
    private void fixGeoLocations(final Context ctx) {
        final PhoneNumberFormatter formatter = new PhoneNumberFormatter(ctx);
        // The scan runs on its own thread so the wait can be bounded. After 4 s the job returns,
        // but the scan keeps going, since shutdown does not interrupt a running task.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<String> future = executor.submit(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                try {
                    Thread.sleep(150);
                    ContentResolver cr = CallLogGeoService.this.getBaseContext().getContentResolver();
                    String[] args;
                    Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
                    if (cursor != null) {
                        int numColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                        int geoColumn = cursor.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION);
                        int idColumn = cursor.getColumnIndex(CallLog.Calls._ID);
                        String number, geo, id;
                        while (cursor.moveToNext()) {
                            number = cursor.getString(numColumn);
                            geo = cursor.getString(geoColumn);
                            id = cursor.getString(idColumn);
                            Uri uri = Uri.parse("content://call_log/calls");
                            ContentValues values = new ContentValues();
                            // Rows without a number are skipped. Rows that already have a
                            // location, or for which no location can be derived, are left
                            // unchanged.
                            if (TextUtils.isEmpty(number)) continue;
                            if (TextUtils.isEmpty(geo)) {
                                geo = formatter.formatWithLocation(number);
                                if (TextUtils.isEmpty(geo)) continue;
                                values.put(CallLog.Calls.GEOCODED_LOCATION, geo);
                                args = new String[]{id};
                                getContentResolver().update(uri, values, "_id=?", args);
                            }
                        }
                        cursor.close();
                    }
                } catch (InterruptedException e) {
                    Timber.e(e, "ERROR ==> InterruptedException ");
                } catch (Exception e) {
                    Timber.e(e, "ERROR ==> checkAndFixCallLogs");
                }
            }
        }, "success");
        try {
            // A timeout is not logged; the job ends while the scan may still be running.
            String result = future.get(4000, TimeUnit.MILLISECONDS);
            Timber.i("CallLog Fix %s", result);
        } catch (TimeoutException e) {
        } catch (InterruptedException | ExecutionException e) {
            Timber.e(e, "ERROR ==> InterruptedException | ExecutionException ");
        } finally {
            executor.shutdown();
        }
    }


    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires every enqueue for this class to use the same job id, here
        // 96498.
        JobIntentService.enqueueWork(context, CallLogGeoService.class, 96498, work);
    }

    @Override
    protected void onHandleWork(@Nullable Intent workIntent) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            fixGeoLocations(this);
        }
    }
}
