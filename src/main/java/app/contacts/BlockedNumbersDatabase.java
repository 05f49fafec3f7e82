/*
 * Stores phone numbers in a SQLite table and answers whether a number is blocked, implementing
 * BlacklistStore by passing each public method to a private helper. Each helper opens the
 * database, runs one query or change and closes it again, so no connection is held between calls.
 * The blocking check matches prefixes against every stored entry, while hasNumber checks exact
 * equality. Inserts stop at three rows unless an unlock value has been seen from
 * ActivityKv.statusSubject, and a refusal is remembered in a flag that getResult returns.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;
import timber.log.Timber;

import app.api.BlacklistStore;
import app.model.TextHolder;

import com.wellero.contactskv.Activity.ActivityKv;

import java.util.ArrayList;
import java.util.List;

/**
 * <i>BlockedNumbersDatabase</i>  database class.
 */
public class BlockedNumbersDatabase extends SQLiteOpenHelper implements BlacklistStore {

    /**
     * Holds the statusSubject subscription that insertNumber creates; it is replaced on each
     * insert and disposed before that insert returns.
     */
    private CompositeDisposable subscriptions;
    /**
     * Set when value 1001 arrives from statusSubject and never reset to false, so it lifts the row
     * cap for all later inserts on this instance.
     */
    private boolean premiumUnlocked = false;
    /**
     * Set when the row cap refuses an insert; nothing in this class clears it, so getResult keeps
     * returning true afterwards.
     */
    private boolean limitReached = false;

    public BlockedNumbersDatabase(final Context context) {
        super(context, "rule_numbers_list_db", null, 1);
    }

    /**
     * Exact match using a bound parameter and LIMIT 1; any exception is logged and reported as not
     * found.
     */
    private boolean existsExact(String number) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor c = db.query("numbers", new String[]{"number"}, "number =?",
                    new String[]{number}, null, null, null, "1");

            boolean exists = (c.getCount() > 0);
            c.close();
            db.close();
            return exists;
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
            return false;
        }
    }

    /**
     * Returns true when the number starts with any stored entry, so an entry "0900" blocks
     * "09001234". A leading "%2B", the percent-encoded plus sign, is first turned into "+" so that
     * encoded numbers match entries saved with "+". Rows are read until one matches; a null number
     * or any exception yields false.
     */
    private boolean matchesPrefix(String number) {
        try {
            if (number != null && number.startsWith("%2B")) {
                number = number.replaceFirst("%2B", "+");
            }

            SQLiteDatabase db = this.getWritableDatabase();

            String selectQuery = "SELECT number FROM numbers";
            Cursor c = db.rawQuery(selectQuery, null);
            int fNumber = c.getColumnIndex("number");

            while (c.moveToNext()) {
                if (number != null && number.startsWith(c.getString(fNumber))) {
                    c.close();
                    db.close();
                    return true;
                }
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
        return false;
    }

    /**
     * Database errors are not caught here and reach the caller. Returns the number of rows
     * removed, at most one because of the unique index.
     */
    private int deleteNumber(String number) {
        SQLiteDatabase db = this.getWritableDatabase();
        int num = db.delete("numbers", "number = ?",
                new String[]{number});
        db.close();

        return num;
    }

    private void disposeSubscription() {
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
            subscriptions.clear();
        }
    }

    /**
     * Newest entries come first, ordered by descending id; on error, the rows read so far are
     * returned instead of an exception.
     */
    private List<TextHolder> loadNumbers() {
        List<TextHolder> list = new ArrayList<TextHolder>();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT number FROM numbers ORDER BY id DESC";
            Cursor c = db.rawQuery(selectQuery, null);
            int fNumber = c.getColumnIndex("number");
            while (c.moveToNext()) {
                TextHolder item = new TextHolder(c.getString(fNumber));
                list.add(item);
            }
            c.close();
            db.close();

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
        return list;
    }

    private boolean insertNumber(String number) {

        // Only values delivered while this subscription is active can set premiumUnlocked. Values
        // of -1 are filtered out, and every value other than 1001 is ignored.
        if (ActivityKv.statusSubject != null) {
            subscriptions = new CompositeDisposable();
            subscriptions.add(ActivityKv.statusSubject.filter(new Predicate<Integer>() {
                @Override
                public boolean test(Integer choice) {
                    return choice != -1;
                }
            }).subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer choice) {
                    if (choice == 1001) {
                        premiumUnlocked = true;
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    Timber.e(throwable, "ERROR ==>");
                }
            }));
        }

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // With three rows already stored, num is 3, so unless premiumUnlocked is set the
            // insert is refused and limitReached is set.
            final long num = DatabaseUtils.queryNumEntries(db, "numbers");
            // Without the unlock only a small number of entries is allowed
            if (num >= 3 && !premiumUnlocked) {
                limitReached = true;
                db.close();
                disposeSubscription();
                return false;
            }

            ContentValues values = new ContentValues();
            values.put("number", number);
            // A duplicate number breaks the unique index; SQLiteDatabase.insert then returns -1
            // instead of throwing, so this method returns false.
            long result = db.insert("numbers", null, values);
            db.close();
            disposeSubscription();

            return result != -1;
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
            disposeSubscription();
            return false;
        }
    }

    private boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public boolean isNumberBlocked(String number) {
        // Blocking uses prefix matching, not the exact check behind hasNumber.
        return matchesPrefix(number);
    }

    public int removeNumber(String number) {
        return deleteNumber(number);
    }

    @Override
    public boolean hasNumber(String number) {
        return existsExact(number);
    }

    @Override
    public boolean getResult() {
        return isLimitReached();
    }

    @Override
    public List<TextHolder> getAllNumbers() {
        return loadNumbers();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String CREATE_REFS_TABLE = "CREATE TABLE numbers(id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT)";
            db.execSQL(CREATE_REFS_TABLE);

            // This unique index is what makes duplicate inserts fail.
            String CREATE_BLACK_LIST_TABLE_IDX = "CREATE UNIQUE INDEX numbers_index ON numbers (number)";
            db.execSQL(CREATE_BLACK_LIST_TABLE_IDX);
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating the table discards every stored number on a version change.
        db.execSQL("DROP TABLE IF EXISTS numbers");
        onCreate(db);
    }

    @Override
    public boolean addNumber(String s) {
        return insertNumber(s);
    }

}
