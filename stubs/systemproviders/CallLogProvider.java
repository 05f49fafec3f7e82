// Stand-in for the device's call-log provider (authority "call_log"), which Robolectric does not
// have: an in-memory SQLite table of calls with the CallLog.Calls columns the app reads and
// writes, serving calls, calls/<id> and calls/filter/<number> (the calls whose number is that
// one, compared as the telephony code does). The tests and the start run register it under its
// authority, as the system holds it.
package systemproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CallLogProvider extends ContentProvider {
    private static final int CALLS = 1, CALL = 2, FILTER = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(CallLog.AUTHORITY, "calls", CALLS);
        URIS.addURI(CallLog.AUTHORITY, "calls/#", CALL);
        URIS.addURI(CallLog.AUTHORITY, "calls/filter/*", FILTER);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
                        + " type INTEGER, new INTEGER, is_read INTEGER, name TEXT, geocoded_location TEXT, subscription_id TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No call-log permission is checked here, unlike the system provider.
        return db.query("calls", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URIS.match(uri) != CALLS) throw new IllegalArgumentException("Unknown URI " + uri);
        // No change is ever announced to observers here, unlike on a device.
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("calls", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("calls", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // The system provider gives CallLog.Calls.CONTENT_TYPE or CONTENT_ITEM_TYPE.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    private String where(Uri uri, String selection) {
        switch (URIS.match(uri)) {
            case CALLS:
                return selection;
            case CALL:
                return DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case FILTER:
                List<Long> ids = new ArrayList<>();
                try (Cursor c = db.query("calls", new String[]{"_id", "number"}, null, null, null, null, null)) {
                    while (c.moveToNext()) {
                        if (PhoneNumberUtils.compare(uri.getLastPathSegment(), c.getString(1))) ids.add(c.getLong(0));
                    }
                }
                return DatabaseUtils.concatenateWhere(selection, "_id IN (" + TextUtils.join(",", ids) + ")");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
