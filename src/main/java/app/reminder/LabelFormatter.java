package app.reminder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import timber.log.Timber;

/**
 * Looks a phone number up among the contacts (PhoneLookup) for the texts shown about a caller.
 */
public class LabelFormatter {

    private Context context;

    public LabelFormatter(Context context) {
        this.context = context;
    }

    /** The contact's name, or the number itself when no contact matches. */
    public String getContactName(String number, Context context) {
        String name = lookup(number, ContactsContract.PhoneLookup.DISPLAY_NAME, context);
        return name != null ? name : number;
    }

    /** The caller's name for the call notifications: the same as getContactName. */
    public String getCallerName(String number, Context context) {
        return getContactName(number, context);
    }

    /**
     * The caller's photo URI, which the call notifications and the call screen load; an empty
     * string when there is none, so they fall back to their own picture.
     */
    public String getCallerPhotoUri(String number, Context context) {
        String photo = lookup(number, ContactsContract.PhoneLookup.PHOTO_URI, context);
        return photo != null ? photo : "";
    }

    /** The column of the first contact matching the number, or null when none matches. */
    private String lookup(String number, String column, Context context) {
        if (number == null || number.isEmpty()) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> contact lookup");
        }
        return null;
    }
}
