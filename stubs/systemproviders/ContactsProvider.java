// Stand-in for the device's contacts provider (authority "com.android.contacts"), which Robolectric
// does not have: an in-memory SQLite database with contacts, raw_contacts, data and groups tables,
// serving only what the app's code uses: Contacts (by id, by lookup key, photo and display_photo),
// RawContacts, Data with its phones and emails views, PhoneLookup's filter, Groups and their
// summary. Each raw contact makes its own contact (no aggregation). As in the real provider, the
// display name, starred, photo and has-phone columns of a contact follow its raw contacts' rows,
// a name row's display name is composed from its parts and a phone row gets its E.164 number.
// Batches go through ContentProvider.applyBatch (back references included). The tests and the
// start run register it under its authority, as the system holds it.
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
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, PHOTO = 4, RAW = 5, RAW_ID = 6,
            DATA = 7, DATA_ID = 8, PHONES = 9, PHONE_ID = 10, EMAILS = 11, PHONE_LOOKUP = 12,
            GROUPS = 13, GROUPS_SUMMARY = 14;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "contacts/#", CONTACT);
        URIS.addURI(a, "contacts/lookup/*", LOOKUP);
        URIS.addURI(a, "contacts/lookup/*/#", LOOKUP);
        URIS.addURI(a, "contacts/#/photo", PHOTO);
        URIS.addURI(a, "contacts/#/display_photo", PHOTO);
        URIS.addURI(a, "raw_contacts", RAW);
        URIS.addURI(a, "raw_contacts/#", RAW_ID);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "data/#", DATA_ID);
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "data/phones/#", PHONE_ID);
        URIS.addURI(a, "data/emails", EMAILS);
        URIS.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        URIS.addURI(a, "groups", GROUPS);
        URIS.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, photo_id INTEGER, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                        + " contact_last_updated_timestamp INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0" + data + ", data15 BLOB)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT)");
                String photo = "'content://" + ContactsContract.AUTHORITY + "/contacts/' || _id";
                db.execSQL("CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL ELSE " + photo
                        + " || '/display_photo' END AS photo_uri, CASE WHEN photo_id IS NULL THEN NULL ELSE " + photo
                        + " || '/photo' END AS photo_thumb_uri FROM contacts");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                        + " r.account_type AS account_type, c.display_name AS display_name, c.starred AS starred,"
                        + " c.photo_id AS photo_id, c.lookup AS lookup, c.has_phone_number AS has_phone_number,"
                        + " c.contact_last_updated_timestamp AS contact_last_updated_timestamp, c.photo_uri AS photo_uri,"
                        + " c.photo_thumb_uri AS photo_thumb_uri FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " JOIN view_contacts c ON c._id = r.contact_id");
                db.execSQL("CREATE VIEW view_groups_summary AS SELECT g.*, (SELECT COUNT(DISTINCT r.contact_id) FROM data d"
                        + " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE d.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE
                        + "' AND d.data1 = g._id) AS summ_count FROM groups g");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = uri.getLastPathSegment();
        switch (URIS.match(uri)) {
            case CONTACT:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case CONTACTS:
                return db.query("view_contacts", projection, selection, args, null, null, sortOrder);
            case LOOKUP:
                // Only the lookup key is matched, and a trailing contact id in the URI is ignored.
                // The real provider also uses that id to find the contact.
                return db.query("view_contacts", projection, DatabaseUtils.concatenateWhere(selection, "lookup = ?"),
                        DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getPathSegments().get(2)}), null, null, sortOrder);
            case PHOTO:
                return db.query("data", projection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                        new String[]{uri.getPathSegments().get(1)}, null, null, null);
            case RAW_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case RAW:
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case PHONE_ID:
            case DATA_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case DATA:
            case PHONES:
            case EMAILS:
                return db.query("view_data", projection, whereMime(uri, selection), args, null, null, sortOrder);
            case PHONE_LOOKUP:
                return db.query("(SELECT contact_id AS _id, display_name, lookup, starred, photo_id, photo_uri, photo_thumb_uri,"
                        + " has_phone_number, data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number FROM view_data"
                        + " WHERE _id IN (" + TextUtils.join(",", phonesMatching(id)) + "))", projection, selection, args, null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, args, null, null, sortOrder);
            case GROUPS_SUMMARY:
                return db.query("view_groups_summary", projection, selection, args, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        switch (URIS.match(uri)) {
            case RAW: {
                long contactId = db.insertOrThrow("contacts", "lookup", new ContentValues());
                values.put("contact_id", contactId);
                long rawId = db.insertOrThrow("raw_contacts", null, values);
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"0r" + rawId, contactId});
                refresh(rawId);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
            }
            case DATA: {
                fixData(values, new ContentValues());
                long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                long id = db.insertOrThrow("data", null, values);
                refresh(rawId);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            case GROUPS:
                return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = URIS.match(uri);
        if (match == RAW_ID || match == DATA_ID) selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
        if (match == RAW || match == RAW_ID) {
            List<Long> raws = ids("raw_contacts", "_id", selection, args);
            for (long rawId : raws) {
                db.update("raw_contacts", values, "_id = " + rawId, null);
                refresh(rawId);
            }
            return raws.size();
        }
        if (match != DATA && match != DATA_ID) throw new IllegalArgumentException("Unknown URI " + uri);
        int count = 0;
        try (Cursor rows = db.query("view_data", null, selection, args, null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(rows, row);
                ContentValues change = new ContentValues(values);
                fixData(change, row);
                count += db.update("data", change, "_id = " + row.getAsLong("_id"), null);
                refresh(row.getAsLong("raw_contact_id"));
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<Long> contacts = null;
        switch (URIS.match(uri)) {
            case DATA_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case DATA: {
                List<Long> raws = ids("view_data", "raw_contact_id", selection, args);
                int count = db.delete("data", "_id IN (SELECT _id FROM view_data" + (selection == null ? "" : " WHERE " + selection) + ")", args);
                for (long rawId : raws) refresh(rawId);
                return count;
            }
            case RAW_ID:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case RAW:
                // Rows are removed at once here. The real provider, when the caller is not a sync
                // adapter, only marks the raw contacts as deleted and removes them after the sync.
                contacts = ids("raw_contacts", "contact_id", selection, args);
                break;
            case LOOKUP:
                selection = DatabaseUtils.concatenateWhere(selection, "lookup = ?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getPathSegments().get(2)});
                break;
            case CONTACT:
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + ContentUris.parseId(uri));
            case CONTACTS:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (contacts == null) contacts = ids("view_contacts", "_id", selection, args);
        String in = TextUtils.join(",", contacts);
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + in + "))");
        db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (" + in + ")");
        db.execSQL("DELETE FROM contacts WHERE _id IN (" + in + ")");
        return contacts.size();
    }

    /** A contact's photo (thumbnail and display photo alike): the bytes of its photo row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = null;
        if (URIS.match(uri) == PHOTO) {
            try (Cursor c = query(uri, new String[]{Photo.PHOTO}, null, null, null)) {
                if (c.moveToFirst()) photo = c.getBlob(0);
            }
        }
        if (photo == null) throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null here, while the real provider returns the MIME type for
        // each URI it serves (for example, Contacts.CONTENT_TYPE for the contacts list).
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    private static String whereMime(Uri uri, String selection) {
        int match = URIS.match(uri);
        String mime = match == PHONES || match == PHONE_ID ? Phone.CONTENT_ITEM_TYPE : match == EMAILS ? Email.CONTENT_ITEM_TYPE : null;
        return mime == null ? selection : DatabaseUtils.concatenateWhere(selection, "mimetype = '" + mime + "'");
    }

    /** The phone rows whose number is the given one, compared as the telephony code does. */
    private List<Long> phonesMatching(String number) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("data", new String[]{"_id", "data1"}, "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
            while (c.moveToNext()) if (PhoneNumberUtils.compare(number, c.getString(1))) ids.add(c.getLong(0));
        }
        return ids;
    }

    private List<Long> ids(String table, String column, String selection, String[] args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(true, table, new String[]{column}, selection, args, null, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /**
     * What the provider derives in a data row it writes: a name's display name from its parts
     * (when the parts change without it), a phone's E.164 number (when the number changes without it).
     */
    private static void fixData(ContentValues values, ContentValues old) {
        String mime = values.containsKey("mimetype") ? values.getAsString("mimetype") : old.getAsString("mimetype");
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mime) && !values.containsKey(StructuredName.DISPLAY_NAME)) {
            StringBuilder name = new StringBuilder();
            for (String part : new String[]{StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                    StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
                String value = values.containsKey(part) ? values.getAsString(part) : old.getAsString(part);
                if (!TextUtils.isEmpty(value)) name.append(name.length() > 0 ? " " : "").append(value);
            }
            values.put(StructuredName.DISPLAY_NAME, name.length() > 0 ? name.toString() : null);
        }
        if (Phone.CONTENT_ITEM_TYPE.equals(mime) && values.containsKey(Phone.NUMBER) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
            String number = values.getAsString(Phone.NUMBER);
            values.put(Phone.NORMALIZED_NUMBER, number == null ? null : PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry()));
        }
    }

    /** The raw contact's display name (name, else organization, phone, e-mail) and its contact's columns. */
    private void refresh(long rawId) {
        // A nickname row never becomes the display name here. The real provider ranks a nickname
        // between a structured name and an organization.
        String first = "(SELECT data1 FROM data WHERE raw_contact_id = ?1 AND mimetype = '%s' AND data1 IS NOT NULL ORDER BY _id LIMIT 1)";
        db.execSQL("UPDATE raw_contacts SET display_name = COALESCE(" + String.format(first, StructuredName.CONTENT_ITEM_TYPE) + ", "
                + String.format(first, Organization.CONTENT_ITEM_TYPE) + ", " + String.format(first, Phone.CONTENT_ITEM_TYPE) + ", "
                + String.format(first, Email.CONTENT_ITEM_TYPE) + ") WHERE _id = ?1", new Object[]{rawId});
        for (long contactId : ids("raw_contacts", "contact_id", "_id = " + rawId, null)) refreshContact(contactId);
    }

    private void refreshContact(long contactId) {
        String rows = "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = ?1 AND d.mimetype = ";
        db.execSQL("UPDATE contacts SET display_name = (SELECT display_name FROM raw_contacts WHERE contact_id = ?1 ORDER BY _id LIMIT 1),"
                + " starred = (SELECT IFNULL(MAX(starred), 0) FROM raw_contacts WHERE contact_id = ?1),"
                + " has_phone_number = EXISTS(SELECT 1 " + rows + "'" + Phone.CONTENT_ITEM_TYPE + "'),"
                + " photo_id = (SELECT d._id " + rows + "'" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL"
                + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1), contact_last_updated_timestamp = ?2 WHERE _id = ?1",
                new Object[]{contactId, System.currentTimeMillis()});
    }
}
