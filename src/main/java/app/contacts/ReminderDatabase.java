/*
 * Keeps reminders in one SQLite table and provides insert, lookup, listing and deletion, each of
 * which opens and closes the database within the call. Rows are matched by uniqueId for deletion
 * and by the time string for lookup and expiry.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.api.ReminderRepository;
import app.model.Reminder;

import java.util.ArrayList;
import java.util.List;

public class ReminderDatabase extends SQLiteOpenHelper implements ReminderRepository {

    public ReminderDatabase(Context context) {
        super(context, "remindersdb", null, 1);
    }

    /**
     * Returns false when SQLiteDatabase.insert reports failure with -1; no constraint stops two
     * rows from sharing a uniqueId or a time.
     */
    public boolean insertReminder(String uniqueId, String name, String phone, String time, String note) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("uniqueId", uniqueId);
        contentValues.put("name", name);
        contentValues.put("number", phone);
        contentValues.put("time", time);
        contentValues.put("note", note);
        long insertResult = db.insert("reminders", null, contentValues);
        db.close();
        return insertResult != -1;
    }

    /**
     * Uses exact string equality on time with LIMIT 1, and returns true if any reminder has that
     * time.
     */
    public boolean reminderExists(String time) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("reminders", new String[]{"time"}, "time =?", new String[]{time}, null, null, null, "1");
        boolean result = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return result;
    }

    @Override
    public List<Reminder> getAllReminders() {
        List<Reminder> remindersList = new ArrayList<Reminder>();
        // There is no ORDER BY, so callers must not depend on the order of the returned reminders.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT uniqueId, name, number, time, note FROM reminders";
        Cursor cursor = db.rawQuery(selectQuery, null);
        int uniqueIdIndex = cursor.getColumnIndex("uniqueId");
        int nameIndex = cursor.getColumnIndex("name");
        int phoneNumberIndex = cursor.getColumnIndex("number");
        int timeIndex = cursor.getColumnIndex("time");
        int noteIndex = cursor.getColumnIndex("note");
        while (cursor.moveToNext()) {
            Reminder reminder = new Reminder(cursor.getString(uniqueIdIndex), cursor.getString(nameIndex), cursor.getString(phoneNumberIndex), cursor.getString(timeIndex), cursor.getString(noteIndex));
            remindersList.add(reminder);
        }
        cursor.close();
        db.close();
        return remindersList;
    }

    /**
     * Treats time as epoch milliseconds in decimal and deletes rows at or before now. The column
     * is TEXT and the argument is bound as a string, so the comparison is textual and matches
     * numeric order only when both strings have the same number of digits.
     */
    public void deleteExpired() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("reminders", "time <= ?", new String[]{String.valueOf(System.currentTimeMillis())});
        db.close();
    }

    /**
     * Removes every row with this uniqueId and returns how many were deleted, or 0 when none
     * matched.
     */
    public int deleteReminder(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete("reminders", "uniqueId = ?", new String[]{id});
        db.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reminders(id INTEGER PRIMARY KEY AUTOINCREMENT,uniqueId TEXT, name TEXT,number TEXT,time TEXT,note TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops all stored reminders before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS reminders");
        onCreate(db);
    }
}
