package app.contact.website;

import android.app.Activity;

import com.wellero.contactskv.R;

import image.ImageLoader;

/**
 * Runs on the main thread and applies the results PhotoLoader gathered to the row views.
 */
class PhotoUpdater implements Runnable {

    final PhotoLoader loader;

    PhotoUpdater(PhotoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // The text is set even when the activity is finishing. Only the image load is skipped in
        // that case.
        loader.nameView.setText(loader.displayName);
        loader.orgView.setText(loader.organization);
        // Image loading needs a live Activity, so nothing is loaded once it is finishing. The
        // context must be an Activity for this cast.
        if (!((Activity) (loader.adapter.context)).isFinishing()) {
            // For the fixed resource URI, photo mode chooses between the generated bitmap (not 0)
            // and the URI itself (0).
            if (loader.photoUrl.contains("android.resource://com.wellero.contactskv/2131230943")) {
                if (loader.adapter.photoMode != 0) {
                    // Only this branch applies the extra transform.
                    ImageLoader.with(loader.adapter.context)
                            .load(loader.avatarBitmap)
                            .apply(i2.g_2.r0())
                            .thumbnail(ImageLoader.requestFor(loader.photoView).error(R.drawable.noavatar))
                            .transform(t1.j_2.a)
                            .signature(new l2.d_2(loader.photoSignature))
                            .dontTransition()
                            .into(loader.photoView);
                } else {
                    ImageLoader.with(loader.adapter.context)
                            .load(loader.photoUrl)
                            .apply(i2.g_2.r0())
                            .thumbnail(ImageLoader.requestFor(loader.photoView).error(R.drawable.noavatar))
                            .signature(new l2.d_2(loader.photoSignature))
                            .dontTransition()
                            .into(loader.photoView);
                }
            } else {
                // Real photo URIs are loaded directly. The signature keeps cache entries apart per
                // contact value.
                ImageLoader.with(loader.adapter.context)
                        .load(loader.photoUrl)
                        .apply(i2.g_2.r0())
                        .thumbnail(ImageLoader.requestFor(loader.photoView).error(R.drawable.noavatar))
                        .signature(new l2.d_2(loader.photoSignature))
                        .dontTransition()
                        .into(loader.photoView);
            }
        }
    }
}
