/*
 * Reads one contact's data from the Android contacts provider and turns each kind of row into the
 * app's model objects; it also writes name and starred changes and deletes contacts. An
 * AndroidContactSource is bound to a single contact id when it is built, and the constructor at
 * once looks up a raw contact id, which the given, middle and family name queries then filter on.
 * Each public getter hands off to one private method that runs a CursorLoader query, walks the
 * cursor, closes it, and falls back to an empty list, null or a default string when the cursor is
 * null. Provider type codes are translated in two switch steps: the first turns the stored text
 * into an int, and the second picks a label string and an int type, with the custom type taking
 * the row's own LABEL. loadSocialAccounts stores the last matched handles in skypeId and icqId,
 * and loadImAccounts reads them to drop repeats, so calling the social query first changes the IM
 * result.
 */
package app.reminder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.wellero.contactskv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.source.ContactDataSource;
import app.contacts.PermissionChecker;
import app.model.AccountInfo;
import app.model.AddressEntry;
import app.model.ContactDetails;
import app.model.ContactMessenger;
import app.model.EmailInfo;
import app.model.EventDate;
import app.model.ImInfo;
import app.model.WebsiteInfo;
import androidx.loader.content.CursorLoader;
import timber.log.Timber;

/**
 * Implements ContactDataSource on top of ContactsContract. Every read calls
 * CursorLoader.loadInBackground directly, which runs the provider query on the calling thread
 * instead of scheduling it. Each getter therefore does blocking I/O wherever it is called from,
 * and so does the constructor.
 */
public class AndroidContactSource implements ContactDataSource {
    /**
     * Projection for queryDisplayName. Only the name column is needed because the row is already
     * picked out by its _ID.
     */
    private final String[] displayNameColumns = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
    /**
     * Projection for queryPhotoUri. _ID is requested alongside, but only PHOTO_URI is read back.
     */
    private final String[] photoColumns = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.PHOTO_URI
    };
    /**
     * Projection for queryOrganization. Columns are read back by name through getColumnIndex, so
     * their order in this array does not matter.
     */
    private final String[] organizationColumns = new String[] {
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT
    };


    /**
     * Projection for queryRawContactId. Only the id of the first returned raw contact row is kept.
     */
    private final String[] rawContactIdColumns = new String[]{
            ContactsContract.RawContacts._ID
    };

    /**
     * Projection for loadPhoneNumbers. NORMALIZED_NUMBER is the dedupe key, and NUMBER is the
     * value shown and stored; NUMBER also serves as the key when the normalized form is null.
     */
    private final String[] phoneColumns = new String[] {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
    };

    /**
     * Projection for loadEmails. DATA holds the address, while TYPE and LABEL decide the label
     * text.
     */
    private final String[] emailColumns = new String[]{
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };

    /**
     * Projection for loadImAccounts. Im.DATA, PROTOCOL and CUSTOM_PROTOCOL are the generic DATA1,
     * DATA5 and DATA6 columns, which is why loadImAccounts finds them through the
     * ContactsContract.Data names.
     */
    private final String[] imColumns = new String[]{
            ContactsContract.CommonDataKinds.Im.DATA,
            ContactsContract.CommonDataKinds.Im.PROTOCOL,
            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
    };

    /**
     * Projection for loadWebsites. URL becomes the entry value, and TYPE and LABEL decide its
     * label.
     */
    private final String[] websiteColumns = new String[]{
            ContactsContract.CommonDataKinds.Website.URL,
            ContactsContract.CommonDataKinds.Website.TYPE,
            ContactsContract.CommonDataKinds.Website.LABEL
    };

    /**
     * Projection for loadAddresses. Each of the five address parts may be null on a row and is
     * passed on as null in that case.
     */
    private final String[] addressColumns = new String[]{
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL
    };

    /**
     * Projection for loadEvents. START_DATE is passed on as the raw text the provider stores,
     * without parsing.
     */
    private final String[] eventColumns = new String[]{
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.LABEL
    };

    /**
     * The messenger projections from here on all carry _ID and MIMETYPE. They differ only in which
     * generic DATA column the matching block in loadSocialAccounts reads as the handle; this one
     * reads DATA3.
     */
    private final String[] whatsappColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.MIMETYPE,
    };

    private final String[] viberColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Adds DATA1 to _ID, DATA3 and MIMETYPE, because its block uses DATA1 as a dedupe key and
     * DATA3 as the handle.
     */
    private final String[] bipColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Reads DATA3 as the handle; its block compares MIMETYPE against telegramTypes.
     */
    private final String[] telegramColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Reads DATA1, which its block passes as the fourth ContactMessenger argument, not the second.
     */
    private final String[] duoColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Shared by two blocks of loadSocialAccounts. Both read DATA1 as the handle and pass the
     * MIMETYPE text as the second ContactMessenger argument.
     */
    private final String[] chatColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * Its block takes DATA1 as the id and DATA3 as the second argument; _ID is selected but not
     * read.
     */
    private final String[] skypeColumns = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.MIMETYPE,
    };

    /**
     * MIMETYPE values accepted by the four-account-type block of loadSocialAccounts. A row must
     * match one of these exactly, since the check goes through List.contains and not a substring
     * test.
     */
    private final String[] telegramTypes = new String[]{
            "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile",
            "vnd.android.cursor.item/vnd.org.telegram.plus.android.profile",
            "vnd.android.cursor.item/vnd.ir.ilmili.telegraph.android.profile"
    };

    /**
     * Used by every method that has no Context parameter, such as the phone, name, photo,
     * organization, starred, delete and write methods. Methods that take a context use their
     * parameter instead, which shadows this field.
     */
    private Context context;

    /**
     * Contact id that every read filters on, fixed for the life of the instance. updateName,
     * setStarred and deleteContact ignore it and use their own id argument.
     */
    private String contactId;
    /**
     * Raw contact id found when the instance was built. The three name queries filter on it, so
     * for a contact joined from several raw contacts they read only this one.
     */
    private String rawContactId;
    /**
     * DATA1 of the last matching row in the ICQ-account block of loadSocialAccounts. It stays null
     * until that method runs.
     */
    private String icqId;
    /**
     * Handle of the last matching row in the Skype-account block of loadSocialAccounts, with "8:"
     * removed. It stays null until that method runs.
     */
    private String skypeId;

    /**
     * Runs a provider query during construction to fill rawContactId. An instance built without
     * contacts permission still gets built, but the lookup may come back empty.
     */
    public AndroidContactSource(Context context, String contactId) {
        this.context = context;
        this.contactId = contactId;
        rawContactId = queryRawContactId();
    }

    /**
     * Builds IM entries from Data rows of the contact whose DATA5 protocol text is in the listed
     * set, turning each protocol code into a label and an int type. A row whose DATA1 equals a
     * handle already found by loadSocialAccounts is skipped.
     */
    private List<ImInfo> loadImAccounts(Context context) {
        List<ImInfo> imInfo = new ArrayList<>();
        // The IN list is written out as SQL literals and includes -1, the stored value the first
        // switch below sends to the custom branch.
        String where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " +
                ContactsContract.Data.DATA5 + " in (5,6,7,1,8,4,3,2,0,-1)";
        String[] whereParameters = new String[]{contactId};
        String sellType;
        ImInfo inf;
        int type = 0;
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                imColumns,
                where,
                whereParameters,
                null).loadInBackground();

        // A null cursor leaves the list empty; the method never returns null.
        if (cursor != null) {

            int typeOfIMIndex = cursor.getColumnIndex(ContactsContract.Data.DATA5);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.Data.DATA6);
            int contactDataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);

            while (cursor.moveToNext()) {
                String typeMsg = "";
                // A null protocol is treated as "-1", so such a row takes the custom-label path
                // and reads DATA6.
                sellType = cursor.getString(typeOfIMIndex);
                if (sellType == null) {
                    Timber.tag("ERROR CATCH").e(" IM Typer is NULL !!!!");
                    sellType = "-1";
                }
                int sellV = -1;
                // Shifts each protocol text up by one: "0" gives 1 and so on up to "8", which
                // gives 9; "" gives 0 and "-1" gives 10. Any other text leaves sellV at -1, which
                // no case of the next switch matches, so typeMsg stays "".
                switch (sellType) {
                    case "0":
                        sellV = 1;
                        break;
                    case "1":
                        sellV = 2;
                        break;
                    case "2":
                        sellV = 3;
                        break;
                    case "3":
                        sellV = 4;
                        break;
                    case "4":
                        sellV = 5;
                        break;
                    case "5":
                        sellV = 6;
                        break;
                    case "6":
                        sellV = 7;
                        break;
                    case "7":
                        sellV = 8;
                        break;
                    case "8":
                        sellV = 9;
                        break;
                    case "":
                        sellV = 0;
                        break;
                    case "-1":
                        sellV = 10;
                        break;

                }

                boolean isCustomLabel = false;
                // For sellV 1 to 9 the type is sellV minus one, so the int type equals the stored
                // protocol number. For example, text "3" gives sellV 4, which sets type 3 with its
                // fixed label. Empty text gives type -2, and "-1" gives -1 with the localized
                // custom label.
                switch (sellV) {
                    case 0:
                        typeMsg = "Unknown";
                        type = -2;
                        break;
                    case 1:
                        typeMsg = "Aim";
                        type = 0;
                        break;
                    case 2:
                        typeMsg = "Msn";
                        type = 1;
                        break;
                    case 3:
                        typeMsg = "Yahoo";
                        type = 2;
                        break;
                    case 4:
                        typeMsg = "Skype";
                        type = 3;
                        break;
                    case 5:
                        typeMsg = "QQ";
                        type = 4;
                        break;
                    case 6:
                        typeMsg = "Google Talk";
                        type = 5;
                        break;
                    case 7:
                        typeMsg = "Icq";
                        type = 6;
                        break;
                    case 8:
                        typeMsg = "Jabber";
                        type = 7;
                        break;
                    case 9:
                        typeMsg = "Netmeeting";
                        type = 8;
                        break;
                    case 10:
                        isCustomLabel = true;
                        typeMsg = context.getString(R.string.custom);
                        type = -1;
                        break;
                }

                // The custom label comes from DATA6. Any exception while reading it is printed,
                // and the localized custom text is kept instead.
                if (isCustomLabel) {
                    try {
                        String label = cursor.getString(customLabelIndex);
                        if (label != null)
                            typeMsg = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Drops the row when its DATA1 equals skypeId or icqId. For example, after
                // loadSocialAccounts set skypeId to "live:abc", an IM row with DATA1 "live:abc" is
                // not added. Before that method has run, both fields are null and every row is
                // kept.
                if (skypeId == null || !skypeId.equals(cursor.getString(contactDataIndex))) {
                    if (icqId == null || !icqId.equals(cursor.getString(contactDataIndex))) {
                        inf = new ImInfo(cursor.getString(contactDataIndex), typeMsg, type, contactId);
                        imInfo.add(inf);
                    }
                }

            }
            cursor.close();
        }
        return imInfo;
    }

    /**
     * Runs eight queries in turn, one per messenger account-type group. Each filters on the
     * contact id and on RawContacts.ACCOUNT_TYPE and then tests each row's MIMETYPE. Entries are
     * appended in block order, and the method records skypeId and icqId as a side effect. The
     * cursor, where and index locals are reused by every block, so each block fetches its own
     * column indices again.
     */
    private List<ContactMessenger> loadSocialAccounts(Context context) {

        List<ContactMessenger> messengerList = new ArrayList<>();
        Cursor cursor;
        String where;
        String[] whereParameters;

        String chatId, sender, chatType, dataMimeType;

        int idIndex;
        int typeIndex;
        int m3IDIndex;
        int contactDataIndex;
        // WhatsApp, GBWhatsApp or WhatsApp Business
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?,?,?)";
        // Three account types share one IN list, so all their rows come back from a single query
        // and go through the same MIMETYPE test.
        whereParameters = new String[]{contactId,
                "com.whatsapp",
                "com.gbwhatsapp",
                "com.whatsapp.w4b"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                whatsappColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
            while (cursor.moveToNext()) {
                dataMimeType = cursor.getString(typeIndex);

                // A substring test, so any MIMETYPE that contains this text is accepted. The row's
                // _ID becomes the first ContactMessenger argument and DATA3 the second.
                if(dataMimeType.contains("vnd.android.cursor.item/vnd.com.whatsapp.profile")) {
                    chatId = cursor.getString(idIndex);
                    sender = cursor.getString(m3IDIndex);
                    chatType = "WhatsApp";
                    messengerList.add(new ContactMessenger(chatId, sender, chatType, null , null));
                }
            }
            cursor.close();
        }

        // GOOGLE DUO
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?)";
        // A single account type. The IN (?) form keeps the same where shape as the other blocks.
        whereParameters = new String[]{contactId,
                "com.google.android.apps.tachyon"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                duoColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(typeIndex);
                // Unlike most blocks, this one passes the MIMETYPE text as the second argument and
                // the DATA1 handle as the fourth.
                if(mimeType.contains("vnd.android.cursor.item/com.google.android.apps.tachyon.phone")) {
                    chatId = cursor.getString(idIndex);
                    sender = cursor.getString(m3IDIndex);
                    chatType = "Duo";
                    messengerList.add(new ContactMessenger(chatId, mimeType, chatType, sender , null));
                }
            }
            cursor.close();
        }

        // VIBER
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?)";
        whereParameters = new String[]{contactId,
                "com.viber.voip"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                viberColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
            while (cursor.moveToNext()) {
                dataMimeType = cursor.getString(typeIndex);

                // Same pattern as the first block: _ID first, DATA3 second, matched by substring.
                if(dataMimeType.contains("vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message")) {
                    chatId = cursor.getString(idIndex);
                    sender = cursor.getString(m3IDIndex);
                    chatType = "Viber";
                    messengerList.add(new ContactMessenger(chatId, sender, chatType, null , null));
                }
            }
            cursor.close();
        }

        // TURCELL BIP
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?)";
        whereParameters = new String[]{contactId,
                "com.turkcell.bip"};

        // Holds the DATA1 values seen so far; HashSet.add returns false for a repeat, so only the
        // first row for each DATA1 can produce an entry. The add runs before the MIMETYPE test, so
        // a non-matching row that comes first with the same DATA1 keeps a later matching row out.
        Set<String> bipRecognized = new HashSet<>();
        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                bipColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
            int dataNoIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);

            while (cursor.moveToNext()) {
                dataMimeType = cursor.getString(typeIndex);
                if (bipRecognized.add(cursor.getString(dataNoIndex))){
                    if(dataMimeType.contains("vnd.android.cursor.item/vnd.com.turkcell.bip.profile")) {
                        chatId = cursor.getString(idIndex);
                        sender = cursor.getString(m3IDIndex);
                        chatType = "Bip";
                        messengerList.add(new ContactMessenger(chatId, sender, chatType, null, null));
                    }
                }
            }
            cursor.close();
        }

        // Telegram
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?,?,?,?)";
        // Four account types are queried, and rows are then kept only when their MIMETYPE is one
        // of the three telegramTypes.
        whereParameters = new String[]{contactId,
                "org.telegram.messenger",
                "org.thunderdog.challegram",
                "ir.ilmili.telegraph",
                "org.telegram.plus"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                telegramColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
            while (cursor.moveToNext()) {
                dataMimeType = cursor.getString(typeIndex);

                // TextUtils.isEmpty guards against a null MIMETYPE before the lookup. The matched
                // MIMETYPE is passed as the fifth argument, so a caller can tell which variant the
                // row came from.
                if(!TextUtils.isEmpty(dataMimeType) && Arrays.asList(telegramTypes).contains(dataMimeType)){
                    chatId = cursor.getString(idIndex);
                    sender = cursor.getString(m3IDIndex);
                    chatType = "Telegram";
                    messengerList.add(new ContactMessenger(chatId, sender, chatType, null , dataMimeType));
                }
            }
            cursor.close();
        }

        // Skype
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?,?)";
        whereParameters = new String[]{contactId,
                "com.skype.raider",
                "com.skype.insiders",
        };

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                skypeColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            // This block reads no _ID; DATA1 itself is the id, after cleaning.
            contactDataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);

            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            m3IDIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
            while (cursor.moveToNext()) {
                String id = cursor.getString(contactDataIndex);
                dataMimeType = cursor.getString(typeIndex);
                // Exact equality here, where most other blocks use a substring test.
                if (dataMimeType.equals("vnd.android.cursor.item/com.skype4life.message")) {
                    chatType = "Skype";
                    // String.replace removes every "8:" in the value, not only a leading one:
                    // "8:live:abc" becomes "live:abc", and "8:a8:b" becomes "ab".
                    id = id.replace("8:", "");
                    messengerList.add(new ContactMessenger(id, cursor.getString(m3IDIndex), chatType, null , null));
                    // Overwritten on each match, so after the loop it holds the last matching
                    // handle. loadImAccounts compares against this one value only.
                    skypeId = id;
                }
            }
            cursor.close();
        }

        // ICQ
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?)";
        whereParameters = new String[]{contactId,
                "com.icq.mobile.client"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                chatColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            contactDataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            while (cursor.moveToNext()) {
                chatId = cursor.getString(idIndex);
                dataMimeType = cursor.getString(typeIndex);
                sender = cursor.getString(contactDataIndex);
                // Here DATA1 is the handle and the MIMETYPE text goes into the second argument,
                // the same argument order as the Duo-account block.
                if(dataMimeType.contains("vnd.android.cursor.item/vnd.icq.chat")) {
                    chatType = "Icq";
                    messengerList.add(new ContactMessenger(chatId, dataMimeType, chatType, sender , null));
                    // Like skypeId, holds only the last match, which loadImAccounts then uses to
                    // drop repeats.
                    icqId = sender;
                }
            }
            cursor.close();
        }

        // Agent
        where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE+ " IN (?)";
        whereParameters = new String[]{contactId,
                "ru.mail.client"};

        cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                chatColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
            contactDataIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            while (cursor.moveToNext()) {
                chatId = cursor.getString(idIndex);
                dataMimeType = cursor.getString(typeIndex);
                sender = cursor.getString(contactDataIndex);
                // Same layout as the ICQ-account block, but nothing is recorded for
                // loadImAccounts.
                if(dataMimeType.contains("vnd.android.cursor.item/vnd.agent.chat")) {
                    chatType = "Agent";
                    messengerList.add(new ContactMessenger(chatId, dataMimeType, chatType, sender , null));
                }
            }
            cursor.close();
        }

        // Never null; the list is empty when every cursor was null or nothing matched.
        return messengerList;
    }

    /**
     * Builds phone entries, keeping the first row for each distinct NORMALIZED_NUMBER (NUMBER when
     * it has none) and logging the rest. The phone TYPE maps one to one onto the type code, and type 0 uses the row's
     * LABEL.
     */
    private List<ContactDetails> loadPhoneNumbers() {

        // Filled in cursor order, so the first row for each key decides which number and label are
        // kept.
        List<ContactDetails> phone = new ArrayList<>();
        String publishPhoneNumber;
        String contactNumber;
        String sellD;
        ContactDetails item;
        int type = 0;

        Cursor cursor = new CursorLoader(context,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneColumns,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND 012456789101314151617181920",
                new String[]{contactId},
                null).loadInBackground();
        if (cursor != null) {

            // Keys seen during this call only; a new call starts with an empty set.
            Set<String> dublChecker = new HashSet<>();
            int contactNormalIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            int contactDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int typeOfNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

            while (cursor.moveToNext()) {
                // contactNumber may be null. It is also passed on as the last ContactDetails
                // argument, so a kept row without a normalized form carries null there.
                contactNumber = cursor.getString(contactNormalIndex);
                // A row with no normalized number is told apart by its raw number.
                if (dublChecker.add(contactNumber != null ? contactNumber : cursor.getString(contactDataIndex))){
                    String typeMsg = "";
                    // A null TYPE defaults to "7", which gives the "other" label and type 7.
                    sellD = cursor.getString(typeOfNumberIndex);
                    publishPhoneNumber = cursor.getString(contactDataIndex);
                    if (sellD == null) {
                        Timber.tag("ERROR CATCH").e("phoneType is NULL !!!!");
                        sellD = "7";
                    }

                    int sellV = -1;
                    // Maps "0" to "20" onto the same int. Any other text leaves sellV at -1, which
                    // matches no case below, so typeMsg stays "".
                    switch (sellD) {
                        case "0":
                            sellV = 0;
                            break;
                        case "1":
                            sellV = 1;
                            break;
                        case "2":
                            sellV = 2;
                            break;
                        case "3":
                            sellV = 3;
                            break;
                        case "4":
                            sellV = 4;
                            break;
                        case "5":
                            sellV = 5;
                            break;
                        case "6":
                            sellV = 6;
                            break;
                        case "7":
                            sellV = 7;
                            break;
                        case "8":
                            sellV = 8;
                            break;
                        case "9":
                            sellV = 9;
                            break;
                        case "10":
                            sellV = 10;
                            break;
                        case "11":
                            sellV = 11;
                            break;
                        case "12":
                            sellV = 12;
                            break;
                        case "13":
                            sellV = 13;
                            break;
                        case "14":
                            sellV = 14;
                            break;
                        case "15":
                            sellV = 15;
                            break;
                        case "16":
                            sellV = 16;
                            break;
                        case "17":
                            sellV = 17;
                            break;
                        case "18":
                            sellV = 18;
                            break;
                        case "19":
                            sellV = 19;
                            break;
                        case "20":
                            sellV = 20;
                            break;
                    }
                    boolean isCustomLabel = false;
                    // Each case picks a string resource and sets type equal to sellV. For example,
                    // TYPE "2" gives the mobile label with type 2, and "0" gives the custom path.
                    switch (sellV) {
                        case 1:
                            typeMsg = context.getString(R.string.home);
                            type = 1;
                            break;
                        case 2:
                            typeMsg = context.getString(R.string.mobile);
                            type = 2;
                            break;
                        case 3:
                            typeMsg = context.getString(R.string.work);
                            type = 3;
                            break;
                        case 4:
                            typeMsg = context.getString(R.string.work_fax);
                            type = 4;
                            break;
                        case 5:
                            typeMsg = context.getString(R.string.home_fax);
                            type = 5;
                            break;
                        case 6:
                            typeMsg = context.getString(R.string.pager);
                            type = 6;
                            break;
                        case 7:
                            typeMsg = context.getString(R.string.other);
                            type = 7;
                            break;
                        case 8:
                            typeMsg = context.getString(R.string.callback);
                            type = 8;
                            break;
                        case 9:
                            typeMsg = context.getString(R.string.car);
                            type = 9;
                            break;
                        case 10:
                            typeMsg = context.getString(R.string.company_main);
                            type = 10;
                            break;
                        case 11:
                            typeMsg = context.getString(R.string.isdn);
                            type = 11;
                            break;
                        case 12:
                            typeMsg = context.getString(R.string.main);
                            type = 12;
                            break;
                        case 13:
                            typeMsg = context.getString(R.string.other_fax);
                            type = 13;
                            break;
                        case 14:
                            typeMsg = context.getString(R.string.radio);
                            type = 14;
                            break;
                        case 15:
                            typeMsg = context.getString(R.string.telex);
                            type = 15;
                            break;
                        case 16:
                            typeMsg = context.getString(R.string.tty_ttd);
                            type = 16;
                            break;
                        case 17:
                            typeMsg = context.getString(R.string.work_mobile);
                            type = 17;
                            break;
                        case 18:
                            typeMsg = context.getString(R.string.work_pager);
                            type = 18;
                            break;
                        case 19:
                            typeMsg = context.getString(R.string.assistant);
                            type = 19;
                            break;
                        case 20:
                            typeMsg = context.getString(R.string.mms);
                            type = 20;
                            break;
                        case 0:
                            isCustomLabel = true;
                            typeMsg = context.getString(R.string.custom);
                            type = 0;
                            break;
                    }

                    // A null LABEL keeps the localized custom text.
                    if (isCustomLabel) {
                        String label = cursor.getString(customLabelIndex);
                        if (label != null)
                            typeMsg = label;
                    }

                    item = new ContactDetails(publishPhoneNumber,
                            typeMsg,
                            type,
                            contactId,
                            contactNumber);
                    phone.add(item);
                } else {
                    // Duplicates are logged with their raw NUMBER. For example, two rows that both
                    // normalize to "+15550100" keep the first and log the second here.
                    String out = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Timber.tag("WARNING").w("Phone OUT  << %s >>",out);
                }
            }
            cursor.close();
        }
        return phone;
    }

    /**
     * Builds website entries for the contact's Website rows, sorted by DATA1 (the URL) in
     * descending text order. The MIMETYPE is inlined in the SQL as a quoted literal rather than
     * bound as an argument.
     */
    private List<WebsiteInfo> loadWebsites(Context context) {
        List<WebsiteInfo> homepageInfo = new ArrayList<>();
        String where = ContactsContract.Data.CONTACT_ID + " = ? " +
                " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
        String orderBy = ContactsContract.Data.DATA1 + " DESC";
        WebsiteInfo inf;
        int type = 0;
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                websiteColumns,
                where,
                new String[]{contactId},
                orderBy).loadInBackground();

        if (cursor != null) {
            int typeOfWebIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL);
            int contactDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL);

            while (cursor.moveToNext()) {
                String typeMsg = "";
                // A null TYPE defaults to "7", giving the "other" label.
                String sellType = cursor.getString(typeOfWebIndex);
                if (sellType == null) {
                    Timber.tag("ERROR CATCH").e("Website Typer is NULL !!!!");
                    sellType = "7";
                }

                int sellV = -1;
                // Text "0" to "7" maps to the same int. Other text leaves sellV at -1, which no
                // case below matches, so typeMsg stays "".
                switch (sellType) {
                    case "0":
                        sellV = 0;
                        break;
                    case "1":
                        sellV = 1;
                        break;
                    case "2":
                        sellV = 2;
                        break;
                    case "3":
                        sellV = 3;
                        break;
                    case "4":
                        sellV = 4;
                        break;
                    case "5":
                        sellV = 5;
                        break;
                    case "6":
                        sellV = 6;
                        break;
                    case "7":
                        sellV = 7;
                        break;
                }

                boolean isCustomLabel = false;
                // Types 1 to 7 each map to a fixed label with type equal to sellV, and 0 takes the
                // custom path that reads LABEL.
                switch (sellV) {
                    case 1:
                        typeMsg = context.getString(R.string.homepage);
                        type = 1;
                        break;
                    case 2:
                        typeMsg = context.getString(R.string.blog);
                        type = 2;
                        break;
                    case 3:
                        typeMsg = context.getString(R.string.profile);
                        type = 3;
                        break;
                    case 4:
                        typeMsg = context.getString(R.string.home);
                        type = 4;
                        break;
                    case 5:
                        typeMsg = context.getString(R.string.work);
                        type = 5;
                        break;
                    case 6:
                        typeMsg = context.getString(R.string.ftp);
                        type = 6;
                        break;
                    case 7:
                        typeMsg = context.getString(R.string.other);
                        type = 7;
                        break;
                    case 0:
                        isCustomLabel = true;
                        typeMsg = context.getString(R.string.custom);
                        type = 0;
                        break;
                }

                if (isCustomLabel) {
                    String label = cursor.getString(customLabelIndex);
                    if (label != null)
                        typeMsg = label;
                }

                inf = new WebsiteInfo(
                        cursor.getString(contactDataIndex),
                        typeMsg,
                        type,
                        contactId);

                homepageInfo.add(inf);
            }
            cursor.close();
        }
        return homepageInfo;
    }

    /**
     * Reads FAMILY_NAME from the first StructuredName row of rawContactId, or returns null when
     * there is no row or no cursor. If rawContactId is null, String.valueOf turns it into the text
     * "null" for the bound argument.
     */
    private String queryFamilyName() {
        String familyName = null;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};

        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?";
        String[] whereParameters = new String[]{String.valueOf(rawContactId)};
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                projection,
                where,
                whereParameters,
                null).loadInBackground();
        // Only the first row is read; any further StructuredName rows for the same raw contact are
        // ignored.
        if (cursor != null) {
            int nam = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            if (cursor.moveToFirst()) {
                familyName = cursor.getString(nam);

            }
            cursor.close();
        }
        return familyName;
    }

    /**
     * Same query shape as queryFamilyName but for GIVEN_NAME. Reading all three name parts
     * therefore costs three separate provider queries.
     */
    private String queryGivenName() {
        String givenName = null;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME};

        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?";
        String[] whereParameters = new String[]{String.valueOf(rawContactId)};
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                projection,
                where,
                whereParameters,
                null).loadInBackground();

        if (cursor != null) {
            int nam = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            if (cursor.moveToFirst()) {
                givenName = cursor.getString(nam);

            }
            cursor.close();
        }
        return givenName;
    }

    /**
     * Same query shape as queryFamilyName but for MIDDLE_NAME, with the same null results when no
     * row is found.
     */
    private String queryMiddleName() {
        String middleName = null;
        String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME};

        String where = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?";
        String[] whereParameters = new String[]{String.valueOf(rawContactId)};
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                projection,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            int nam = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
            if (cursor.moveToFirst()) {
                middleName = cursor.getString(nam);

            }
            cursor.close();
        }
        return middleName;
    }

    /**
     * Returns the _ID of the first raw contact row for contactId, in whatever order the provider
     * returns since no sort order is given, or null when there is none.
     */
    private String queryRawContactId() {
        // A missing permission is only logged; the query still runs afterwards.
        if (!PermissionChecker.hasContactsPermission(context))
            Timber.e(new ReminderException(String.format("Permissions Denied %s  ","Only happens with some android 10!")),"ERROR ==> No Contacts Permissions Were Given");
        String rawContactId = null;
        String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] whereParameters = new String[]{String.valueOf(contactId)};
        Cursor cursor = new CursorLoader(context,
                ContactsContract.RawContacts.CONTENT_URI,
                rawContactIdColumns,
                where,
                whereParameters,
                null).loadInBackground();
        if (cursor != null) {
            int id = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getString(id);
            }
            cursor.close();
        }
        return rawContactId;
    }

    /**
     * Returns "" when the cursor opened but the name is missing or empty, and null only when the
     * cursor itself is null.
     */
    private String queryDisplayName() {
        String dispName = null;
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Contacts.CONTENT_URI,
                displayNameColumns,
                ContactsContract.Contacts._ID + " = ?",
                new String[]{String.valueOf(contactId)},
                null).loadInBackground();

        if (cursor != null) {
            int name = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            if (cursor.moveToFirst()) {
                dispName = cursor.getString(name);
            }

            cursor.close();
            if (dispName == null || dispName.isEmpty())
                return "";
        }
        return dispName;
    }

    /**
     * Joins title, company and department from the first Organization row of the contact. It
     * returns null when there is no row and "" when the row has all three empty.
     */
    private String queryOrganization() {
        String result = null;
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                organizationColumns,
                where,
                whereParameters,
                null).loadInBackground();

        if (cursor != null) {
            int titleIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            int companyIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            int departmentIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT);

            if (cursor.moveToFirst()) {
                // Title gets ", " after it, while company and department each get a trailing
                // space. For example, title "Lead", company "Alpha" and department "Ops" give
                // "Lead, Alpha Ops ", and company "Alpha" alone gives "Alpha ".
                result = cursor.getString(titleIndex) != null ? cursor.getString(titleIndex) + ", " : "";
                result += cursor.getString(companyIndex) != null ? cursor.getString(companyIndex) + " " : "";
                result += cursor.getString(departmentIndex) != null ? cursor.getString(departmentIndex) + " " : "";
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns "" when the cursor is null or the contact row is missing. When the row exists with
     * no photo, it returns the fixed resource URI below instead.
     */
    private String queryPhotoUri() {
        String photoUri = "";
        String where = ContactsContract.Contacts._ID + " = ?";
        Cursor cursor = new CursorLoader(context, ContactsContract.Contacts.CONTENT_URI,
                photoColumns, where, new String[]{contactId}, null).loadInBackground();
        if (cursor != null) {
            int uriIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
            if (cursor.moveToNext()) {
                photoUri = cursor.getString(uriIndex) !=
                        null ? cursor.getString(uriIndex) : "android.resource://com.wellero.contactskv/2131230886";
            }
            cursor.close();
        }
        return photoUri;
    }

    /**
     * Deletes the contact with the given id through its lookup key.
     * @return true when the last delete removed at least one row
     */
    private boolean deleteContactById(final String _contactId) {
        ContentResolver cr = context.getContentResolver();
        String contactID = _contactId;
        boolean check = false;
        String where = ContactsContract.Contacts._ID + " = ? ";
        String[] params = new String[] {contactID};
        // A null projection returns every column, which is why LOOKUP_KEY can be read from each
        // row.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI
                , null, where, params, null);
        int deletedRows = 0;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try{
                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    // Overwritten on each iteration, so only the count from the last delete
                    // decides the result.
                    deletedRows = cr.delete(uri, null, null);
                } catch (Exception e){
                    Timber.e(e,"ERROR ==> DELETING");
                }

            }
        }

        if (cursor != null) {
            cursor.close();
        }
        if (deletedRows < 1) {
            check = false;
        } else {
            check = true;
        }
        return check;
    }

    /**
     * Reads every blocked number on the device and logs each one; nothing is returned. The
     * platform restricts the blocked-number provider to certain apps, and any exception from the
     * query is caught and logged here rather than thrown.
     */
    private void logBlockedNumbers(Context context){
        try{
            final String[] projection = new String[]{
                    BlockedNumberContract.BlockedNumbers.COLUMN_ID,
                    BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                    BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER
            };
            final Cursor cursor = new CursorLoader(context,BlockedNumberContract.BlockedNumbers.CONTENT_URI, projection,
                    null,null, null).loadInBackground();

            if (cursor!=null)
            {    // Determine the column index of the columns we want to read.
                int blockIdIndex = cursor.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ID);
                int originalNumberIndex = cursor.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER);
                int e164NumberIndex = cursor.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER);
                while (cursor.moveToNext()) {
                    Timber.i("ID :: %s Org :: %s E164 :: %s",
                            cursor.getString(blockIdIndex),
                            cursor.getString(originalNumberIndex),
                            cursor.getString(e164NumberIndex));
                }
                cursor.close();
            }
        } catch (Exception ex){
            Timber.e(ex,"ERROR ==>");
        }
    }

    /**
     * Lists the account name and type of every raw contact of this contact. Known account types
     * are renamed to readable labels, and unknown ones are kept as raw text. Rows with a null name
     * or type are skipped, and repeats are kept, so two raw contacts on one account give two
     * entries.
     */
    private List<AccountInfo> loadAccounts(Context context) {
        List<AccountInfo> accounts = new ArrayList<>();
        String[] projection = new String[]{
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };

        String where = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] whereParameters = new String[]{String.valueOf(contactId)};

        Cursor cursor = new CursorLoader(context,
                ContactsContract.RawContacts.CONTENT_URI,
                projection,
                where,
                whereParameters,
                null).loadInBackground();

        // A null cursor yields an empty list, the same result as a contact with no raw contacts.
        if (cursor == null)
            return accounts;

        else {
            // Determine the column index of the columns we want to read.
            int nameIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            int typeIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);

            while (cursor.moveToNext()) {
                String accountName = cursor.getString(nameIndex);
                String accountType = cursor.getString(typeIndex);
                if (accountName != null && accountType != null) {
                    // Two account types fold into the same label here, so callers cannot tell them
                    // apart by the label alone.
                    switch (accountType){

                        case "com.icq.mobile.client":
                            accountType = "Icq";
                            break;
                        case "org.telegram.messenger":
                        case "org.thunderdog.challegram":
                            accountType = "Telegram";
                            break;
                        case "ru.mail.client":
                            accountType = "Mail.Ru Agent";
                            break;
                        case "com.turkcell.bip":
                            accountType = "Turkcell Bip";
                            break;
                        case "com.turkcell.sesplus.accountsync":
                            accountType = "Turkcell Upcall";
                            break;
                        case "com.viber.voip":
                            accountType = "Viber";
                            break;
                        case "org.telegram.plus":
                            accountType = "Telegram (Unofficial PlusMessenger Client)";
                            break;
                        case "ir.ilmili.telegraph":
                            accountType = "Telegram (Unofficial Telegraph Client)";
                            break;
                        case "com.google":
                            accountType = "Google";
                            break;
                        case "com.samsung.android.coreapps":
                            accountType = "Samsung";
                            break;
                        default:
                            break;
                    }
                    AccountInfo account = new AccountInfo(accountName, accountType);
                    accounts.add(account);
                }
            }
            cursor.close();
            return accounts;
        }
    }

    /**
     * Builds address entries for the contact's StructuredPostal rows, mapping TYPE to a label and
     * type code. Each address part is passed on as stored, or null.
     */
    private List<AddressEntry> loadAddresses(Context context) {
        List<AddressEntry> addresses = new ArrayList<>();
        String where = ContactsContract.Data.CONTACT_ID + " = ? " +
                " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";

        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                addressColumns,
                where,
                new String[]{contactId},
                null).loadInBackground();

        if (cursor != null) {
            int typeOfAddressIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
            int streetIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            int cityIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
            int regionIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
            int postcodeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
            int countryIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

            int type = 0;
            while (cursor.moveToNext()) {
                String street = null;
                String city = null;
                String region = null;
                String postcode = null;
                String country = null;
                String typeMsg = "";
                String sellType = cursor.getString(typeOfAddressIndex);
                if (sellType == null) {
                    Timber.tag("ERROR !!!").e("Address Typer is NULL !!!!");
                }

                int sellV = -1;
                // A null TYPE sets sellV to 4, which no case of the next switch matches, so the
                // "other" label and type 101 set here are what the entry gets. Text outside "0" to
                // "3" leaves sellV at -1 and typeMsg at "".
                if (sellType == null) {
                    sellV = 4;
                    typeMsg = context.getString(R.string.other);
                    type = 101;
                } else {
                    switch (sellType) {
                        case "0":
                            sellV = 0;
                            break;
                        case "1":
                            sellV = 1;
                            break;
                        case "2":
                            sellV = 2;
                            break;
                        case "3":
                            sellV = 3;
                            break;
                    }
                }
                boolean isCustomLabel = false;
                // Types 1 to 3 map to the home, work and other labels with the same int, and 0
                // takes the custom path.
                switch (sellV) {
                    case 1:
                        typeMsg = context.getString(R.string.home);
                        type = 1;
                        break;
                    case 2:
                        typeMsg = context.getString(R.string.work);
                        type = 2;
                        break;
                    case 3:
                        typeMsg = context.getString(R.string.other);
                        type = 3;
                        break;
                    case 0:
                        isCustomLabel = true;
                        typeMsg = context.getString(R.string.custom);
                        type = 0;
                        break;
                }

                if (isCustomLabel) {
                    String label = cursor.getString(customLabelIndex);
                    if (label != null)
                        typeMsg = label;
                }

                // street, city, region, postcode and country start as null for each row and are
                // only set when the value is non-null.
                if (cursor.getString(streetIndex) != null) {
                    street = cursor.getString(streetIndex);
                }
                if (cursor.getString(cityIndex) != null) {
                    city = cursor.getString(cityIndex);
                }
                if (cursor.getString(regionIndex) != null) {
                    region = cursor.getString(regionIndex);
                }
                if (cursor.getString(postcodeIndex) != null) {
                    postcode = cursor.getString(postcodeIndex);
                }
                if (cursor.getString(countryIndex) != null) {
                    country = cursor.getString(countryIndex);
                }
                AddressEntry entry = new AddressEntry(street,
                        city,
                        region,
                        postcode,
                        country,
                        typeMsg,
                        type,
                        contactId);
                addresses.add(entry);
            }
            cursor.close();
        }
        return addresses;
    }

    /**
     * Builds email entries for the contact from the Email table, mapping TYPE "0" to "4" to a
     * label. A null TYPE is read as "3", the "other" label.
     */
    private List<EmailInfo> loadEmails(Context context) {
        String email;
        List<EmailInfo> emails = new ArrayList<>();
        Cursor cursor = new CursorLoader(context,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                emailColumns,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? AND 0123",
                new String[]{contactId},
                null).loadInBackground();

        if (cursor != null) {

            int typeOfEmailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
            int emailDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            int type = 0;
            while (cursor.moveToNext()) {
                String typeMsg = "";
                String sellType = cursor.getString(typeOfEmailIndex);
                if (sellType == null) {
                    Timber.i("Email Typer is NULL !!!!");
                    sellType = "3";
                }

                int sellV = -1;
                // Text outside "0" to "4" leaves sellV at -1, which no case below matches, so
                // typeMsg stays "".
                switch (sellType) {
                    case "0":
                        sellV = 0;
                        break;
                    case "1":
                        sellV = 1;
                        break;
                    case "2":
                        sellV = 2;
                        break;
                    case "3":
                        sellV = 3;
                        break;
                    case "4":
                        sellV = 4;
                        break;
                }

                boolean isCustomLabel = false;
                switch (sellV) {
                    case 1:
                        typeMsg = context.getString(R.string.home);
                        type = 1;
                        break;
                    case 2:
                        typeMsg = context.getString(R.string.work);
                        type = 2;
                        break;
                    case 3:
                        typeMsg = context.getString(R.string.other);
                        type = 3;
                        break;
                    case 4:
                        typeMsg = context.getString(R.string.mobile);
                        type = 4;
                        break;
                    case 0:
                        isCustomLabel = true;
                        typeMsg = context.getString(R.string.custom);
                        type = 0;
                        break;
                }

                if (isCustomLabel) {
                    String label = cursor.getString(customLabelIndex);
                    if (label != null)
                        typeMsg = label;
                }

                // The address text is passed on as stored; a null DATA gives an entry with a null
                // email.
                email = cursor.getString(emailDataIndex);
                EmailInfo info = new EmailInfo(email, typeMsg, type, contactId);
                emails.add(info);
            }
            cursor.close();
        }
        return emails;
    }

    /**
     * Builds event entries for the contact's Event rows, passing START_DATE on as text. A null
     * TYPE is read as "2", the "other" label.
     */
    private List<EventDate> loadEvents(Context context) {
        List<EventDate> eventsInfo = new ArrayList<>();

        String where = ContactsContract.Data.CONTACT_ID + " = ? " +
                " AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";

        Cursor cursor = new CursorLoader(context,
                ContactsContract.Data.CONTENT_URI,
                eventColumns,
                where,
                new String[]{contactId},
                null).loadInBackground();

        if (cursor != null) {
            int typeOfEventIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE);
            int customLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL);
            int eventDataIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            int type = 0;

            while (cursor.moveToNext()) {
                String typeMsg = "";
                String sellType = cursor.getString(typeOfEventIndex);
                if (sellType == null) {
                    Timber.tag("ERROR CATCH").e("Event Typer is NULL !!!!");
                    sellType = "2";
                }
                int sellV = -1;
                switch (sellType) {
                    case "0":
                        sellV = 0;
                        break;
                    case "1":
                        sellV = 1;
                        break;
                    case "2":
                        sellV = 2;
                        break;
                    case "3":
                        sellV = 3;
                        break;
                }

                boolean isCustomLabel = false;
                // The default branch sets type 0 with typeMsg "". For example, TYPE "5" gives
                // sellV -1, which lands there. Unlike the custom case 0, it never reads LABEL.
                switch (sellV) {
                    case 1:
                        typeMsg = context.getString(R.string.aniversary);
                        type = 1;
                        break;
                    case 2:
                        typeMsg = context.getString(R.string.other);
                        type = 2;
                        break;
                    case 3:
                        typeMsg = context.getString(R.string.birthday);
                        type = 3;
                        break;
                    case 0:
                        isCustomLabel = true;
                        typeMsg = context.getString(R.string.custom);
                        type = 0;
                        break;
                    default:
                        type = 0;
                        break;
                }

                if (isCustomLabel) {
                    String label = cursor.getString(customLabelIndex);
                    if (label != null)
                        typeMsg = label;
                }
                EventDate info = new EventDate(cursor.getString(eventDataIndex), typeMsg, type, contactId);
                eventsInfo.add(info);
            }
            cursor.close();
        }
        // Runs after the event cursor is closed, on every getEvents call. Its failures are caught
        // inside it, so they never affect the returned list.
        logBlockedNumbers(context);
        return eventsInfo;
    }

    /**
     * Reads [ContactsContract.Contacts.STARRED] to tell whether the contact is a favourite.
     * @return boolean
     */
    private boolean isStarred() {
        // The selection itself requires STARRED = '1', so a row comes back only for a starred
        // contact. No row leaves starred null and the result false; a row reading "1" gives true.
        String starred = null;
        boolean result = false;
        try {
            Cursor cursor = new CursorLoader(context,
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED },
                    ContactsContract.Contacts._ID + " = ? AND " + ContactsContract.Contacts.STARRED + " = '1' ",
                    new String[]{ String.valueOf(contactId) },
                    null).loadInBackground();
            if (cursor != null) {
                final int v = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
                if (cursor.moveToNext()) {
                    starred =  cursor.getString(v);
                }
                cursor.close();
            }
            if ( (starred != null) && !starred.equals("0") ) {
                result = true;
            }
        } catch (Exception ex) {
            Timber.e(ex,"ERROR ==> getContactFavoriteStatus");
            return false;
        }
        return result;
    }

    /**
     * Like every getter below, this runs a fresh provider query on each call; nothing is cached
     * between calls.
     */
    @Override
    public String getPhotoUri() {
        return queryPhotoUri();
    }

    @Override
    public String getMiddleName() {
        return queryMiddleName();
    }

    @Override
    public String getDisplayName() {
        return queryDisplayName();
    }

    @Override
    public String getOrganization() {
        return queryOrganization();
    }

    @Override
    public List<ContactMessenger> getSocialAccounts(Context context) {
        return loadSocialAccounts(context);
    }

    @Override
    public List<ImInfo> getImAccounts(Context context) {
        return loadImAccounts(context);
    }

    @Override
    public List<ContactDetails> getPhoneNumbers() {
        return loadPhoneNumbers();
    }

    /**
     * Queries again instead of returning the rawContactId field set in the constructor, so the
     * result can differ if the raw contacts changed since then.
     */
    @Override
    public String getRawContactId() {
        return queryRawContactId();
    }

    @Override
    public String getFamilyName() {
        return queryFamilyName();
    }

    /**
     * Builds one update for every Data row of the given contactId that has the StructuredName
     * MIMETYPE, writing given, middle and family names. It returns true whenever applyBatch
     * returns, even when no row matched. The two checked exceptions are logged and turn into
     * false, while any other exception propagates to the caller.
     */
    @Override
    public boolean updateName(String contactId,String rawContactId,String dName ,String pName,String gName, String mName, String fName) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
        op.withSelection(ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});

        // TextUtils.isEmpty is true for both null and "", so either one clears the column to null.
        // A value of only spaces is not empty; it is trimmed and written as "".
        if(!TextUtils.isEmpty(gName)) {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, gName.trim());
        } else {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,null);
        }
        if(!TextUtils.isEmpty(mName)) {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, mName.trim());
        }else{
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,null);
        }
        if(!TextUtils.isEmpty(fName)) {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, fName.trim());
        } else {
            op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,null);
        }
        ops.add(op.build());
        boolean anyResult = false;
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY,
                    ops
            );
            // Each ContentProviderResult is logged; the update count it reports is not checked.
            for (ContentProviderResult result : results) {
                Timber.i(result.toString());
            }
            anyResult =  true;
        } catch (OperationApplicationException ex) {
            Timber.e(ex, "ERROR ==> OperationApplicationException");
        } catch (RemoteException ex) {
            Timber.e(ex, "ERROR ==> RemoteException");
        }
        return anyResult;
    }

    @Override
    public List<AddressEntry> getAddresses(Context context){
        return loadAddresses(context);
    }

    /**
     * Sets STARRED to 1 or 0 through the raw contacts table. The selection uses the _id column, so
     * the argument is compared with raw contact ids. As in updateName, true only means applyBatch
     * did not throw.
     */
    @Override
    public boolean setStarred(final String contactId,boolean value) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(ContactsContract.Contacts._ID + " = ?", new String[] {
                        contactId
                })
                .withValue(ContactsContract.Contacts.STARRED, value ? 1 : 0)
                .build());
        boolean anyResult = false;
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY,
                    ops
            );
            for (ContentProviderResult result : results) {
                Timber.i(result.toString());
            }
            anyResult =  true;
        } catch (OperationApplicationException ex) {
            Timber.e(ex, "ERROR ==> OperationApplicationException");
        } catch (RemoteException ex) {
            Timber.e(ex, "ERROR ==> RemoteException");
        }

        return anyResult;
    }

    @Override
    public List<EmailInfo> getEmails(Context context) {
        return loadEmails(context);
    }

    @Override
    public List<WebsiteInfo> getWebsites(Context context) {
        return loadWebsites(context);
    }

    @Override
    public List<AccountInfo> getAccounts(Context context) {
        return loadAccounts(context);
    }

    @Override
    public List<EventDate> getEvents(Context context) {
        return loadEvents(context);
    }

    /**
     * Runs the starred query each time and reports false when it fails, so a failure cannot be
     * told apart from an unstarred contact.
     */
    @Override
    public boolean isFavorite() {
        return isStarred();
    }

    @Override
    public String getGivenName() {
        return queryGivenName();
    }

    /**
     * Passes its second argument to deleteContactById, which compares it against the contacts
     * table's _ID. The context argument is not used; the field context does the work.
     */
    @Override
    public boolean deleteContact(Context context, String rawContactId) {
        return deleteContactById(rawContactId);
    }


}
