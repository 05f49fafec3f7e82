/*
 * Finds a caller's contact photo by phone number through ContactsContract.PhoneLookup and returns
 * it cropped to a circle. Empty or null numbers and the voicemail number return the stock
 * drawables unchanged. A number with no matching contact also returns the default drawable
 * unchanged, but a contact without a photo gets the default drawable circle-cropped. The lookup
 * runs synchronously on the calling thread.
 */
package app.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;

import com.wellero.contactskv.R;

import androidx.loader.content.CursorLoader;
import timber.log.Timber;

import java.io.IOException;
import java.io.InputStream;

public class ContactPhotoLoader {

    private Context context;

    public ContactPhotoLoader(Context context) {
        this.context = context;
    }

    /**
     * Takes the centred square of the shorter side. Example: 200x100 gives xOffset 50, source rect
     * (50,0,150,100) and radius 50. The source bitmap is recycled, so callers must not use it
     * afterwards.
     */
    public Bitmap circleCrop(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();

        Bitmap cropped;
        Rect srcRect, dstRect;
        float radius;

        if (w > h) {
            // Landscape — crop left/right
            cropped = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
            int xOffset = (w - h) / 2;
            srcRect = new Rect(xOffset, 0, xOffset + h, h);
            dstRect = new Rect(0, 0, h, h);
            radius = h / 2f;
        } else {
            // Portrait — crop top/bottom
            cropped = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            int yOffset = (h - w) / 2;
            srcRect = new Rect(0, yOffset, w, yOffset + w);
            dstRect = new Rect(0, 0, w, w);
            radius = w / 2f;
        }

        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Clears to transparent so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawCircle(radius, radius, radius, paint);

        // SRC_IN keeps source pixels only where the circle was drawn; the circle's grey only sets
        // the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, srcRect, dstRect, paint);

        source.recycle();
        return cropped;
    }

    public Bitmap loadContactPhoto(String number, Context context) {

        // Both stock icons are decoded on every call, even when neither is returned.
        Bitmap defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.img);

        Bitmap voicemailIcon;

        voicemailIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.voicemail_icon);


        if (number == null || number.equals("")) return defaultIcon;

        try {
            if (number.equals(PermissionChecker.getVoiceMailNumber(context))) return voicemailIcon;
        } catch (Exception e) {
            Timber.e(e, "ERROR ==> VoiceMail null");
        }


        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID};
        CursorLoader uriCursor = new CursorLoader(context, contactUri, projection, null, null, null);

        Cursor cursor = uriCursor.loadInBackground();
        String contactId = null;
        if (cursor != null) {
            // If several contacts match, the last row's ID is used.
            while (cursor.moveToNext()) {
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        }

        if (contactId == null) return defaultIcon;

        Bitmap photo = null;
        InputStream photo_stream = null;
        try {
            photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
            if (photo_stream != null) {
                photo = BitmapFactory.decodeStream(photo_stream);
            }
        } catch (Exception e) {
            Timber.e(e, "ERROR ==>");
        } finally {
            try {
                if (photo_stream != null) {
                    photo_stream.close();
                }
            } catch (IOException e) {
                Timber.e(e, "ERROR ==>");
            }
        }


        // The default icon then goes through circleCrop, which recycles the decoded default
        // bitmap.
        if (photo == null) photo = defaultIcon;

        return circleCrop(photo);

    }

}
