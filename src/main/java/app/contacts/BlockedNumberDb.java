/*
 * Stores blocked phone numbers in an SQLite table, one row per number holding both the entered
 * form and an E.164 form, and exposes them through the BlockList methods at the bottom. Adding
 * goes through insertNumber, which listens briefly to ActivityKv.statusSubject for a status of
 * 1001, counts the rows, and refuses the insert once three rows exist unless the premium flag is
 * set. A refused insert sets limitExceeded, which callers read through getResult. Lookups and
 * deletes match on the E.164 column, and listing returns the newest row first. Each database
 * method opens the database and closes it before returning.
 */
package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wellero.contactskv.Activity.ActivityKv;

import java.util.ArrayList;
import java.util.List;

import app.blocking.BlockList;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;
import timber.log.Timber;
import app.model.BlockEntry;

public class BlockedNumberDb extends SQLiteOpenHelper implements BlockList {
    // DB VERSION
    private static final int DATABASE_VERSION = 1;

    //DB NAME
    private static final String DATABASE_NAME = "blocked_list_db";
    private static final String TABLE_NAME = "numbers";

    private static final String ID = "id";
    private static final String NUMBER = "number";
    /**
     * Column that contains and remove match against, so callers must pass the E.164 form there.
     */
    private static final String NUMBER_E = "number_e";


    /**
     * Set only by the status subscription in insertNumber and never cleared in this class, so it
     * stays true for the life of the instance.
     */
    private boolean premium = false;
    /**
     * Set when an insert is refused for the row cap and never reset here, so getResult keeps
     * returning true after the first refusal.
     */
    private boolean limitExceeded = false;


    private Context context;
    /**
     * Replaced with a new container on every insert while the status subject exists, and disposed
     * before that insert returns.
     */
    private CompositeDisposable disposables;


    public BlockedNumberDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        //TABLE CREATION
        String CREATE_CONTACTS_TABLE =
                "CREATE TABLE " + TABLE_NAME
                        + "(" + ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + NUMBER + " TEXT," + NUMBER_E + " TEXT" + ")";

        // A duplicate (number, number_e) pair makes insert return -1, so add reports false for it;
        // by SQLite rules, rows with NULL in either column do not collide.
        String UNIQ_INDEX = "CREATE UNIQUE INDEX numbers_index ON " + TABLE_NAME + " (" + NUMBER + ", " + NUMBER_E + ")";

        // A failure here is only logged, so the helper can be left without the table or the index.
        try {
            db.execSQL(CREATE_CONTACTS_TABLE);
            db.execSQL(UNIQ_INDEX);

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }


    }

    /**
     * Runs only when DATABASE_VERSION is raised; it drops every stored number before recreating
     * the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //DROP TABLE IF ALREADY EXISTS
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        //CREATE TABLE
        onCreate(db);
    }


    private boolean insertNumber(String number, String e164) {

        // Without the subject no subscription is made and premium keeps whatever value an earlier
        // insert gave it.
        if (ActivityKv.statusSubject != null) {
            disposables = new CompositeDisposable();

            disposables.add(ActivityKv.statusSubject
                    .filter(new Predicate<Integer>() {
                        @Override
                        public boolean test(Integer type) {
                            // A status of -1 is dropped before it reaches the consumer.
                            return type != -1;
                        }
                    })
                    .subscribe(new Consumer<Integer>() {
                                   @Override
                                   public void accept(Integer type) {
                                       // Any other status leaves premium unchanged; the value only
                                       // counts for this insert if it arrives before the row count
                                       // below, since the subscription is disposed before
                                       // returning.
                                       if (type == 1001) premium = true;
                                   }
                               }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable t) {
                                       Timber.e(t, "ERROR ==>");
                                   }
                               }
                    ));
        }


        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

            // Counts every row. Example: with 3 rows and premium false the insert is refused; with
            // 2 rows it goes ahead, leaving 3.
            long numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME);
            if (numRows >= 3 && !premium) {
                limitExceeded = true;
                sqLiteDatabase.close();
                disposeSubscriptions();
                return false;
            }


            ContentValues contentValues = new ContentValues();
            contentValues.put(NUMBER, number);
            contentValues.put(NUMBER_E, e164);

            boolean succ = false;

            // insert returns -1 on failure, including a breach of the unique index.
            long result = sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
            if (result != -1) succ = true;
            sqLiteDatabase.close();

            disposeSubscriptions();

            return succ;
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");

            disposeSubscriptions();

            // Exceptions are logged and reported as false, and they do not set limitExceeded.
            return false;
        }
    }

    public boolean hasNumber(String number) {

        try {
            boolean hasNumber = false;

            // "%2B" is the URL encoding of '+', so "%2B15551234567" becomes "+15551234567" and can
            // match a stored E.164 value.
            if (number.startsWith("%2B")) {
                number = number.replaceFirst("%2B", "+");
            }

            SQLiteDatabase db = this.getWritableDatabase();
            String[] columns = {NUMBER_E};
            String selection = NUMBER_E + " =?";
            String[] selectionArgs = {number};
            // Only existence matters, so one matching row is enough.
            String limit = "1";

            Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, limit);

            if (cursor.getCount() > 0) hasNumber = true;

            cursor.close();
            db.close();
            return hasNumber;

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
            return false;
        }

    }

    /**
     * Deletes by number_e and returns the deleted row count, 0 when nothing matched; exceptions
     * here reach the caller.
     */
    public int deleteNumber(String number) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        int i = sqLiteDatabase.delete(TABLE_NAME, NUMBER_E + " = ?", new String[]{number});

        sqLiteDatabase.close();

        return i;

    }

    private List<BlockEntry> queryAllNumbers() {

        List<BlockEntry> contactList = new ArrayList<>();

        try {
            SQLiteDatabase database = this.getWritableDatabase();

            // ID DESC puts the most recently added number first.
            Cursor cursor = database.rawQuery("SELECT " + NUMBER + ", " + NUMBER_E + " FROM " +
                    TABLE_NAME + " ORDER BY " + ID + " DESC", null);

            int number = cursor.getColumnIndex(NUMBER);
            int number_e = cursor.getColumnIndex(NUMBER_E);

            while (cursor.moveToNext()) {

                String num = cursor.getString(number);
                String num_e = cursor.getString(number_e);

                contactList.add(new BlockEntry(num, num_e));

            }

            cursor.close();
            database.close();

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }

        // On error the list holds only the rows read before the failure, possibly none.
        return contactList;
    }

    private void disposeSubscriptions() {

        if (disposables != null) {
            // Skips the calls when isDisposed() is true; the handle stays set after disposing.
            if (!disposables.isDisposed()) {
                // The disposed container is not reused; the next insert creates a fresh one.
                disposables.dispose();
                disposables.clear();
            }
        }
    }


    private boolean isLimitExceeded() {
        return limitExceeded;
    }


    @Override
    public boolean add(String number, String e164) {
        return insertNumber(number, e164);
    }

    @Override
    public boolean contains(String e164) {
        return hasNumber(e164);
    }

    @Override
    public boolean getResult() {
        // True once any add has been refused for the row cap on this instance.
        return isLimitExceeded();
    }

    @Override
    public int remove(String number) {
        return deleteNumber(number);
    }

    @Override
    public List<BlockEntry> getAll() {
        return queryAllNumbers();
    }

}
