/*
 * Reads the device contacts provider and turns its rows into app model lists: groups, contacts
 * filtered by group, by starred flag or by search text, phone numbers, and single-contact details
 * such as organization, photo URI and last update time. Each public load method delegates to a
 * private query. That query runs synchronously through CursorLoader.loadInBackground or
 * ContentResolver.query, walks the cursor, maps each row to a ContactEntry, SizedValue or
 * ContactPhone, and closes the cursor. All four contact-list queries empty and refill the one
 * shared contacts list, so a list returned by one call changes on the next; callers that keep
 * results must copy them. Most queries catch every exception, log it and return whatever was
 * collected so far.
 */
package app.reminder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import app.model.ContactEntry;
import app.model.ContactPhone;
import app.model.SizedValue;

import app.contacts.AppSettings;
import app.data.ContactSource;
import timber.log.Timber;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Implements ContactSource by forwarding each load method to a private query below. An instance
 * holds a Context and the shared result list, so concurrent loads on one instance would clear and
 * fill the same list.
 */
public class ContactDataSource implements ContactSource {
    private Context context;
    /**
     * Shared result list for every query method; each clears it first and returns this same list
     * object.
     */
    private List<ContactEntry> contacts = new ArrayList<ContactEntry>();

    /**
     * Columns read by getPhotoUri: the contact id and its thumbnail URI.
     */
    private final String[] photoProjection = new String[]{
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };
    /**
     * Columns read by getOrganization; values are looked up by column name, so the order here does
     * not matter.
     */
    private final String[] organizationProjection = new String[]{
        ContactsContract.CommonDataKinds.Organization.COMPANY,
        ContactsContract.CommonDataKinds.Organization.TITLE,
        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,};

    /**
     * Keeps the Context for every later provider query and string or resource lookup.
     */
    public ContactDataSource(Context context) {
        this.context = context;
        new AppSettings(context);
    }

    private void clearCache() {
        this.contacts.clear();
    }

    /**
     * Returns the contact's CONTACT_LAST_UPDATED_TIMESTAMP (milliseconds since the epoch) as a
     * string, or null when no contact has this id or the cursor is null. The query matches _ID, so
     * at most one row comes back, and the loop keeps the last row's value.
     */
    public String getLastUpdated(String id) {
        String lastUpdate = null;
        Cursor cr = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP}, ContactsContract.Contacts._ID + " = ? ", new String[]{id}, null).loadInBackground();
        if (cr != null) {
            int indexContactLastTimeStamp = cr.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
            while (cr.moveToNext()) {
                lastUpdate = cr.getString(indexContactLastTimeStamp);
            }
            cr.close();
        }

        return lastUpdate;
    }

    /**
     * Builds the group filter list: a first entry with id -1 for "show all", then one entry for
     * each provider group that has at least one member, in provider order. A failure part way
     * through keeps the entries added so far.
     */
    private List<SizedValue> getGroups() {
        List<SizedValue> groups = new ArrayList<SizedValue>();
        groups.add(new SizedValue(-1, context.getString(R.string.show_all)));
        try {
            String[] projection = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.SUMMARY_COUNT};
            Cursor cr = new CursorLoader(context, ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, null, null, null).loadInBackground();
            if (cr != null) {
                int iId = cr.getColumnIndex(ContactsContract.Groups._ID);
                int iTitle = cr.getColumnIndex(ContactsContract.Groups.TITLE);
                int iCount = cr.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT);
                while (cr.moveToNext()) {
                    int id = cr.getInt(iId);
                    String title = cr.getString(iTitle);
                    int count = cr.getInt(iCount);
                    // Groups with a zero SUMMARY_COUNT are left out, so empty groups never appear
                    // in the list.
                    if (count > 0) {
                        // system group titles are replaced by localized ones
                        int typeGroup = -1;
                        // Known system titles map to a type code, and the second switch swaps in
                        // the localized string; for example "Family" gives 2 and is shown as the
                        // family resource. Other titles keep typeGroup -1 and pass through
                        // unchanged, and a null title stays null.
                        if (!TextUtils.isEmpty(title))
                            switch (title) {
                                case "My Contacts":
                                    typeGroup = 1;
                                    break;
                                case "Family":
                                    typeGroup = 2;
                                    break;
                                case "Coworkers":
                                    typeGroup = 3;
                                    break;
                                case "Starred in Android":
                                    typeGroup = 0;
                                    break;
                            }
                        switch (typeGroup) {
                            case 0:
                                title = context.getString(R.string.favourites);
                                break;
                            case 3:
                                title = context.getString(R.string.coworkers);
                                break;
                            case 2:
                                title = context.getString(R.string.family);
                                break;
                            case 1:
                                title = context.getString(R.string.my_contacts);
                                break;

                        }
                        groups.add(new SizedValue(id, title));
                    }
                }
                cr.close();
            }
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return groups;
    }

    /**
     * A null argument drops the filter and reads every Data row; the argument is matched against
     * GROUP_ROW_ID.
     */
    private List<ContactEntry> getContactsByGroup(String groupId) {
        try {
            clearCache();
            // Selects the group-membership Data rows whose GROUP_ROW_ID equals the given group.
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? ";
            String[] args = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groupId};
            if (groupId == null) {
                selection = null;
                args = null;
            }
            String contactId = null;
            String display_name = null;
            String id = null;
            String timestamp = null;

            // Rows come back in localized display-name order, so the list is alphabetical and the
            // row kept for each contact below is its first in that order.
            String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
            String[] projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data._ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP};

            Cursor cr = new CursorLoader(context, ContactsContract.Data.CONTENT_URI, projection, selection, args, sortOrder).loadInBackground();
            if (cr != null) {
                // A contact can have several matching Data rows (with no filter, one for each data
                // kind), so only the first row for each CONTACT_ID becomes an entry.
                HashSet<String> seenContactIds = new HashSet<>();
                int indexContactId = cr.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
                int indexDisplayName = cr.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int indexId = cr.getColumnIndex(ContactsContract.Data._ID);
                int indexContactLastTimeStamp = cr.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);

                while (cr.moveToNext()) {
                    if (seenContactIds.add(cr.getString(indexContactId))) {
                        contactId = cr.getString(indexContactId);
                        display_name = cr.getString(indexDisplayName);
                        // id is the Data row's own _ID, not the contact id; with a group filter it
                        // is the membership row.
                        id = cr.getString(indexId);
                        timestamp = cr.getString(indexContactLastTimeStamp);
                        // Contacts without a display name are shown as "?".
                        if (TextUtils.isEmpty(display_name))
                            display_name = "?";
                        contacts.add(new ContactEntry(contactId, display_name, id, timestamp, null));
                    }
                }
                cr.close();
            }

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return contacts;
    }

    /**
     * Lists the members of group id with names built from their structured-name parts in the given
     * format. It runs two queries: the first collects the CONTACT_IDs of the group's membership
     * rows, and the second reads the StructuredName rows of those contacts, sorted by family name.
     * With a null id the first query still runs but its ids go unused, and the second reads the
     * structured name of every contact.
     */
    private List<ContactEntry> getFormattedContacts(int format, String id) {
        try {
            clearCache();
            String selection;
            HashSet<Long> ids = new HashSet<Long>();

            String[] projection = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};

            //GroupMember filter
            selection = ContactsContract.Data.MIMETYPE +
                "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'" +
                " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";

            // Ids are gathered as longs into a set, so the IN list built below holds only numbers
            // and each contact once.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, new String[]{String.valueOf(id)}, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            // Writes every row of the membership cursor to the system log.
            DatabaseUtils.dumpCursor(cursor);

            cursor.close();

            // contact_id in long type list
            selection = ContactsContract.Data.CONTACT_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + ContactsContract.Data.MIMETYPE + " = ?";
            // Example: members 7 and 12 give a CONTACT_ID IN list holding both ids, and the only
            // bound argument is the StructuredName item type.
            String[] args = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            // Without a group the id filter is dropped and every contact's structured name row is
            // read.
            if (id == null) {
                selection = ContactsContract.Data.MIMETYPE + " = ?";
                args = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            }
            projection = new String[]{
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName._ID,
                ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP,
                ContactsContract.CommonDataKinds.GroupMembership.DATA1,
            };
            // Sorted by family name, so the list follows that order and the row kept for each
            // contact is its first in that order.
            String sortOrder = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " COLLATE LOCALIZED ASC ";
            Cursor cr = new CursorLoader(context, ContactsContract.Data.CONTENT_URI, projection, selection, args, sortOrder).loadInBackground();
            if (cr != null) {
                HashSet<String> seenContactIds = new HashSet<>();
                int indexContactId = cr.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
                int indexMiddleName = cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                int indexFamilyName = cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int indexGivenName = cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int indexId = cr.getColumnIndex(ContactsContract.Data._ID);
                int indexLastTimeStamp = cr.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);
                while (cr.moveToNext()) {
                    // Only the first StructuredName row of each contact is used.
                    if (seenContactIds.add(cr.getString(indexContactId))) {
                        String contactId = cr.getString(indexContactId),
                            name = "";
                        String givenName = cr.getString(indexGivenName);
                        String middleName = cr.getString(indexMiddleName);
                        String familyName = cr.getString(indexFamilyName);
                        // _id is the StructuredName Data row's id, and contactStatus holds the
                        // contact's last-update timestamp.
                        String _id = cr.getString(indexId);
                        String contactStatus = cr.getString(indexLastTimeStamp);
                        // 1: given name first, 2: family name first; any other value leaves the name empty
                        switch (format) {
                            // Example: given "G", middle "M" and family "F" give "G M F" for
                            // format 1 and "F, G M" for format 2; with only family "F", format 1
                            // gives " F" with a leading space.
                            case 1:
                                name = givenName != null ? givenName : "";
                                name += middleName != null ? " " + middleName : "";
                                name += familyName != null ? " " + familyName : "";
                                break;
                            case 2:
                                name = familyName != null ? familyName + "," : "";
                                name += givenName != null ? " " + givenName : "";
                                name += middleName != null ? " " + middleName : "";
                                break;
                        }
                        // Covers unknown formats and contacts with no name parts.
                        if (TextUtils.isEmpty(name))
                            name = "?";

                        contacts.add(new ContactEntry(contactId, name, _id, contactStatus, null));
                    }
                }
                cr.close();
            }

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }
        return contacts;
    }

    /**
     * Finds contacts whose display name or Phone.NUMBER column contains query as a substring, one
     * entry for each contact, in display-name order. The query is wrapped in % and bound as an
     * argument, so % or _ in the text act as LIKE wildcards rather than literal characters.
     */
    public List<ContactEntry> searchContacts(String query) {
        try {
            // The shared list is emptied first, so results of earlier loads do not mix into it.
            clearCache();
            query = "%" + query + "%";
            String[] args = new String[]{query, query};
            String contactId = null;
            String display_name = null;
            String id = null;
            String timestamp = null;
            String[] projection = new String[]{
                ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data._ID,
                ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP};
            String selection = "(" + ContactsContract.Data.DISPLAY_NAME + " LIKE ?) OR " + "(" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)";
            String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            Cursor cr = new CursorLoader(context, ContactsContract.Data.CONTENT_URI, projection, selection, args, sortOrder).loadInBackground();
            if (cr != null) {
                HashSet<String> seenContactIds = new HashSet<>();
                int indexContactId = cr.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID);
                int indexDisplayName = cr.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int indexId = cr.getColumnIndex(ContactsContract.Data._ID);
                int indexContactLastTimeStamp = cr.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
                while (cr.moveToNext()) {
                    contactId = cr.getString(indexContactId);
                    contactId = cr.getString(indexContactId);
                    display_name = cr.getString(indexDisplayName);
                    id = cr.getString(indexId);
                    timestamp = cr.getString(indexContactLastTimeStamp);
                    if (TextUtils.isEmpty(display_name))
                        display_name = "?";
                    // Only the first matching row of each contact becomes an entry, carrying that
                    // row's id and name.
                    if (seenContactIds.add(contactId)) {
                        contacts.add(new ContactEntry(contactId, display_name, id, timestamp, null));
                    }
                }
                cr.close();
            }

        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        }
        return contacts;
    }

    /**
     * Lists the contacts whose STARRED flag is 1 from the Contacts table, in display-name order.
     * That table has one row for each contact, so no duplicate check is needed, and contactId and
     * id both come from the contact's _ID.
     */
    private List<ContactEntry> getStarredContacts() {
        try {
            clearCache();
            String selection = ContactsContract.Contacts.STARRED + " = ? ";
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
            String[] args = new String[]{"1"};
            String[] projection = new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP};
            Cursor cr = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI, projection, selection, args, sortOrder).loadInBackground();
            int indexId, indexDisplayName, indexContactId, indexContactLastTimeStamp;
            if (cr != null) {
                String contactId, display_name, id, timestamp;
                indexId = cr.getColumnIndex(ContactsContract.Contacts._ID);
                indexDisplayName = cr.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                indexContactId = cr.getColumnIndex(ContactsContract.Contacts._ID);
                indexContactLastTimeStamp = cr.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP);

                while (cr.moveToNext()) {
                    contactId = cr.getString(indexId);
                    display_name = cr.getString(indexDisplayName);
                    id = cr.getString(indexContactId);
                    timestamp = cr.getString(indexContactLastTimeStamp);
                    if (TextUtils.isEmpty(display_name))
                        display_name = "?";
                    contacts.add(new ContactEntry(contactId, display_name, id, timestamp, null));
                }
                cr.close();
            }

        } catch (Exception e) {
            Timber.e(e, "ERROR ==> ");
        }

        return contacts;
    }

    /**
     * Returns one ContactPhone for each distinct phone number across all contacts, in display-name
     * order, in a new list rather than the shared contacts list. Uniqueness uses the normalized
     * number, but the stored number is the raw NUMBER value, and the fourth field is always empty.
     * A number is recorded as seen before HAS_PHONE_NUMBER is checked, so a row skipped by that
     * check still blocks later rows with the same number.
     */
    private List<ContactPhone> getPhoneNumbers() {
        List<ContactPhone> contactPhones = new ArrayList<ContactPhone>();
        try {
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
            String sortedOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            Cursor cr = new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortedOrder).loadInBackground();
            if (cr != null) {
                HashSet<String> mPhoneNumbers = new HashSet<>();
                int indexId = cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int indexDisplayName = cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int indexHasPhone = cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                int indexNumber = cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                while (cr.moveToNext()) {
                    // Entries are unique by normalized number, or by the raw number when there is
                    // none; the first by display-name order wins.
                    if (mPhoneNumbers.add(cr.getString(indexNumber) != null ? cr.getString(indexNumber) : cr.getString(cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) && cr.getInt(indexHasPhone) > 0) {
                        String id = cr.getString(indexId);
                        String name = cr.getString(indexDisplayName);
                        String pNumber = cr.getString(cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (TextUtils.isEmpty(name))
                            name = "?";
                        contactPhones.add(new ContactPhone(id, name, pNumber, ""));
                    }
                }
                cr.close();
            }
        } catch (Exception e) {
            Timber.e(e, "Error ==>");
        }
        return contactPhones;
    }

    /**
     * Builds one line from the contact's first Organization row as "title, company department ",
     * dropping absent parts. For example, title "Lead", company "Co" and no department give "Lead,
     * Co ". Returns null when the contact has no Organization row and an empty string when all
     * three fields of the row are null.
     */
    public String getOrganization(String mContactId) {
        String organization = null;
        String selection = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?";
        String[] args = new String[]{mContactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

        Cursor cursorOrganizations = new CursorLoader(context, ContactsContract.Data.CONTENT_URI, organizationProjection, selection, args, null).loadInBackground();
        if (cursorOrganizations != null) {
            int titlePositionIndex = cursorOrganizations.getColumnIndex
                (ContactsContract.CommonDataKinds.Organization.TITLE);
            int companyIndex = cursorOrganizations.getColumnIndex
                (ContactsContract.CommonDataKinds.Organization.COMPANY);
            int departmentIndex = cursorOrganizations.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
            if (cursorOrganizations.moveToFirst()) {
                organization = "";
                if (cursorOrganizations.getString(titlePositionIndex) != null) {
                    organization += cursorOrganizations.getString(titlePositionIndex) + ", ";
                }
                if (cursorOrganizations.getString(companyIndex) != null) {
                    organization += cursorOrganizations.getString(companyIndex) + " ";
                }
                if (cursorOrganizations.getString(departmentIndex) != null) {
                    organization += cursorOrganizations.getString(departmentIndex) + " ";
                }

            }
            cursorOrganizations.close();
        }
        return organization;
    }

    /**
     * Returns the contact's thumbnail URI, or an android.resource URI of the bundled default
     * avatar when the contact is missing, has no thumbnail or the cursor is null, so the result is
     * never empty.
     */
    public String getPhotoUri(String mContactId) {
        String photURI = "";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, photoProjection, "_id = ?", new String[]{String.valueOf(mContactId)}, null);
        int indexPhotoUrl;
        // The drawable is addressed by its numeric resource id, which the android.resource scheme
        // accepts in place of a type and name.
        String defPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.drawable.ic_avatar_default;
        if (cur != null) {
            indexPhotoUrl = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
            if (cur.moveToNext()) {
                if (cur.getString(indexPhotoUrl) != null)
                    photURI = cur.getString(indexPhotoUrl);
                else
                    photURI = defPath;
            }
            cur.close();
        }
        if (photURI.equals(""))
            photURI = defPath;
        return photURI;
    }

    @Override
    public List<SizedValue> loadGroups() {
        return getGroups();
    }

    @Override
    public List<ContactEntry> loadFormattedContacts(int sorting, String item) {

        return getFormattedContacts(sorting, item);
    }

    @Override
    public List<ContactEntry> loadStarredContacts() {
        return getStarredContacts();
    }

    @Override
    public List<ContactEntry> loadContactsByGroup(String group) {

        return getContactsByGroup(group);
    }

    @Override
    public List<ContactPhone> loadPhoneNumbers() {
        return getPhoneNumbers();
    }

    @Override
    public List<ContactEntry> searchByKeyword(String keyWord) {
        return searchContacts(keyWord);
    }

    @Override
    public String loadPhotoUri(String contactId) {
        return getPhotoUri(contactId);
    }

    @Override
    public String loadOrganization(String contactId) {
        return getOrganization(contactId);
    }

    @Override
    public String loadLastUpdated(String contactId) {
        return getLastUpdated(contactId);
    }
}
