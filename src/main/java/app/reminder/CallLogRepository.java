package app.reminder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import androidx.loader.content.CursorLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.CallRecord;
import app.model.ContactDetails;

/**
 * Reads the system call log into CallRecords, filled the way CallRowLoader, HistoryLoader and
 * CallLogAdapter read them: phone = number shown, email = raw number (empty for a private one),
 * city = "-1" (no contact resolved yet), company = the app's call-type code, date, duration in
 * seconds, status = "1" for an entry still flagged new, label = the call-log _ID, photoUrl = the
 * geocoded location, notes = the phone account id.
 */
public class CallLogRepository {

    private static final String[] COLUMNS = {
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NEW,
            CallLog.Calls.GEOCODED_LOCATION, CallLog.Calls.PHONE_ACCOUNT_ID};

    private final Context context;

    public CallLogRepository(Context context) {
        this.context = context;
    }

    /**
     * All calls, newest first; with a number as filter, only the calls with that number (the call
     * log's own number matching).
     */
    public List<CallRecord> getCallLogs(Context context, String filter) {
        Uri uri = filter == null ? CallLog.Calls.CONTENT_URI
                : Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(filter));
        List<CallRecord> records = new ArrayList<>();
        Cursor cursor = new CursorLoader(context, uri, COLUMNS, null, null, CallLog.Calls.DATE + " DESC").loadInBackground();
        if (cursor == null) return records;
        while (cursor.moveToNext()) {
            String number = cursor.getString(1) == null ? "" : cursor.getString(1);
            records.add(new CallRecord(cursor.getString(2), number, number, "-1",
                    typeCode(cursor.getInt(3), cursor.getLong(5)), new Date(cursor.getLong(4)),
                    cursor.getString(5), cursor.getInt(6) == 1 ? "1" : "0", cursor.getString(0),
                    cursor.getString(7), cursor.getString(8)));
        }
        cursor.close();
        return records;
    }

    /** The calls with any of the contact's numbers (ContactDetails.getName() holds the number), newest first. */
    public List<CallRecord> toCallRecords(Context context, List<ContactDetails> numbers) {
        List<CallRecord> records = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ContactDetails number : numbers) {
            for (CallRecord record : getCallLogs(context, number.getName())) {
                if (seen.add(record.getLabel())) records.add(record);
            }
        }
        records.sort((a, b) -> b.getDate().compareTo(a.getDate()));
        return records;
    }

    /**
     * CallLog.Calls.TYPE to the app's code: 1 received, 2 outgoing not answered, 3 outgoing,
     * 4 rejected, 5 missed, 7 blocked, 8 voicemail; other types keep their number.
     */
    private static String typeCode(int type, long duration) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return "1";
            case CallLog.Calls.OUTGOING_TYPE:
                return duration > 0 ? "3" : "2";
            case CallLog.Calls.MISSED_TYPE:
                return "5";
            case CallLog.Calls.REJECTED_TYPE:
                return "4";
            case CallLog.Calls.BLOCKED_TYPE:
                return "7";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "8";
            default:
                return String.valueOf(type);
        }
    }
}
