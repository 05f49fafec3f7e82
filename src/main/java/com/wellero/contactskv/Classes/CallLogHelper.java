/*
 * Reads and updates the device call log through the platform call-log provider.
 * markMissedCallsRead clears the new flag on every row still flagged new and marks that row read.
 * getMissedCalls turns the unread missed-call rows into RelativeDateLabel items, newest first, for
 * the notifier in this package. Both methods run their query synchronously on the calling thread
 * and close the cursor themselves.
 */
package com.wellero.contactskv.Classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.wellero.contactskv.R;

import androidx.loader.content.CursorLoader;
import timber.log.Timber;
import app.model.RelativeDateLabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallLogHelper{

    private Context context;

    public CallLogHelper(Context context) {
        this.context = context;
    }

    /**
     * Selects every row still flagged new, of any call type, then updates each one by its id. The
     * update repeats NEW = 1 in its filter, so a row already cleared between the query and the
     * update is left as is.
     */
    public void markMissedCallsRead() {
        String[] strFields = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
        String strOrder = CallLog.Calls.DATE + " DESC ";
        String WHERE_CLAUSE = CallLog.Calls.NEW + "=1";
        // loadInBackground runs the query directly on the calling thread, so that thread blocks
        // until the provider answers.
        CursorLoader callLogQuery = new CursorLoader(context, CallLog.Calls.CONTENT_URI, strFields, WHERE_CLAUSE, null, strOrder);
        Cursor cursor = callLogQuery.loadInBackground();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int colIdx = cursor.getColumnIndex(CallLog.Calls._ID);
                // One values object serves every row: NEW becomes 0 and IS_READ becomes 1.
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NEW, 0);
                values.put(CallLog.Calls.IS_READ, 1);
                while (cursor.moveToNext()) {
                    // A failed update is logged and the loop moves on to the next row instead of
                    // aborting.
                    try {
                        context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls.NEW + " = 1 AND " + CallLog.Calls._ID + " = ?", new String[]{cursor.getString(colIdx)});
                    } catch (Exception ex) {
                        Timber.e(ex, "ERROR ==> Cleaning missing calls ");
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Type 3 is the platform's missed-call type, and together with NEW = 1 only unseen missed
     * calls are returned. A null cursor or zero rows yields an empty list.
     */
    List<RelativeDateLabel> getMissedCalls() {
        List<RelativeDateLabel> missedCaller = new ArrayList<>();
        String[] strFields = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
        String strOrder = CallLog.Calls.DATE + " DESC ";
        String WHERE_CLAUSE = CallLog.Calls.TYPE + " = 3 AND " + CallLog.Calls.NEW + " = 1";
        CursorLoader callLogQuery = new CursorLoader(context, CallLog.Calls.CONTENT_URI, strFields, WHERE_CLAUSE, null, strOrder);
        Cursor cursor = callLogQuery.loadInBackground();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                int colNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int colContact = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int colRecent = cursor.getColumnIndex(CallLog.Calls.DATE);

                while (cursor.moveToNext()) {
                    String number = cursor.getString(colNumber);
                    String caption = cursor.getString(colContact);
                    String text;
                    String tag;

                    // With no cached name, the number becomes the caption and the unknown-caller
                    // string becomes the text. A named caller keeps its name as the caption and
                    // the number as the text.
                    if (caption == null) {
                        text = context.getString(R.string.unknown_caller);
                        // marks a caller without a contact name
                        tag = "*noc*";
                        caption = number;
                    } else {
                        tag = String.valueOf(colNumber);
                        text = number;
                    }

                    String dateString = cursor.getString(colRecent);
                    // DATE holds epoch milliseconds as text, so a stored value of 60000 gives a
                    // Date one minute after the epoch.
                    Date callDayTime = new Date(Long.parseLong(dateString));
                    // An empty number replaces the caption with the private-number string, even
                    // when a name was cached.
                    if (number.isEmpty()) caption = context.getString(R.string.private_number);

                    missedCaller.add(new RelativeDateLabel(caption, text, number, tag, callDayTime));
                }
            }
            cursor.close();
        }
        return missedCaller;
    }
}
