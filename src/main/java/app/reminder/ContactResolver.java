package app.reminder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

/**
 * Resolves call-log numbers to contacts (PhoneLookup) and removes call-log entries, for the call
 * log list.
 */
public class ContactResolver {

    private final Context context;

    public ContactResolver(Context context) {
        this.context = context;
    }

    /** Deletes the call-log entry with this _ID; true when a row was removed. */
    public boolean removeCallLog(Context context, String callId) {
        return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{callId}) > 0;
    }

    /** The name of the first contact with this number, or null when none has it. */
    public String lookupDisplayName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    /** The contact _ID of the first contact with this number, or null when none has it. */
    public String lookupKey(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup._ID);
    }

    private String lookup(Context context, String number, String column) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
