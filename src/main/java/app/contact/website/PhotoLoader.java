/*
 * Gathers one row's data off the main thread. It reads the display name, ID and signature of the
 * row at a fixed position, then queries the adapter's repository for the photo URI and
 * organization. When the URI is the default avatar resource and photoMode is nonzero, it also
 * generates a 150 by 150 avatar from the name. Last, it posts a PhotoUpdater, which reads these
 * fields on the handler's thread.
 */
package app.contact.website;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellero.contactskv.R;

class PhotoLoader implements Runnable {

    final ContactsAdapter adapter;
    final int position;
    final Handler handler;
    final TextView nameView;
    final TextView orgView;
    final ImageView photoView;
    String contactId;
    String displayName;
    String organization;
    String photoUrl;
    String photoSignature;
    Bitmap avatarBitmap;

    PhotoLoader(ContactsAdapter adapter, int position, Handler handler, TextView nameView, TextView orgView, ImageView photoView) {
        this.adapter = adapter;
        this.position = position;
        this.handler = handler;
        this.nameView = nameView;
        this.orgView = orgView;
        this.photoView = photoView;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Reads the row at the position captured at bind time; a row no longer in the list loads
        // nothing.
        if (position >= adapter.contacts.size()) return;
        displayName = adapter.contacts.get(position).getSubtitle();
        contactId = adapter.contacts.get(position).getTitle();
        photoSignature = adapter.contacts.get(position).getUrl();
        photoUrl = adapter.contactRepo.getPhotoUri(contactId);
        organization = adapter.contactRepo.getOrganization(contactId);

        if (TextUtils.isEmpty(photoSignature)) {
            // An empty signature is replaced with the current time, so the Glide key differs on
            // every load and no cached image is reused for that row.
            photoSignature = String.valueOf(System.currentTimeMillis());
        }

        if (photoUrl.contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default)) {
            if (adapter.photoMode != 0) {
                // With photoMode 0 the bitmap stays null and PhotoUpdater loads the URI instead.
                avatarBitmap = adapter.avatarGenerator.load(150, 150, displayName);
            }
        }
        handler.post(new PhotoUpdater(this));
    }
}
