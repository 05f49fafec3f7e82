/*
 * Runs on the handler's main thread and applies what a PhotoLoader gathered to its row. The name
 * and organization text are set first, then the photo is loaded through Glide with a circle crop,
 * a placeholder thumbnail and the loader's signature as cache key. Photo loading is skipped once
 * the adapter's Activity is finishing.
 */
package app.contact.website;

import android.app.Activity;

import com.wellero.contactskv.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.wellero.contactskv.Third.GlideApp;

class PhotoUpdater implements Runnable {

    final PhotoLoader loader;

    PhotoUpdater(PhotoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.nameView.setText(loader.displayName);
        loader.orgView.setText(loader.organization);
        // The context is cast to Activity, so the adapter must have been built with one.
        if (!((Activity) (loader.adapter.context)).isFinishing()) {
            // A default-avatar URI with nonzero photoMode loads the generated bitmap; with
            // photoMode 0 the default resource URI itself is loaded, and any other photo URI is
            // loaded directly in the outer else.
            if (loader.photoUrl.contains("android.resource://com.wellero.contactskv/" + R.drawable.ic_avatar_default)) {
                if (loader.adapter.photoMode != 0) {
                    // Only this branch sets the disk cache strategy.
                    GlideApp.with(loader.adapter.context)
                            .load(loader.avatarBitmap)
                            .apply(RequestOptions.circleCropTransform())
                            .thumbnail(GlideApp.with(loader.photoView).load(R.drawable.noavatar))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(new ObjectKey(loader.photoSignature))
                            .dontAnimate()
                            .into(loader.photoView);
                } else {
                    GlideApp.with(loader.adapter.context)
                            .load(loader.photoUrl)
                            .apply(RequestOptions.circleCropTransform())
                            .thumbnail(GlideApp.with(loader.photoView).load(R.drawable.noavatar))
                            .signature(new ObjectKey(loader.photoSignature))
                            .dontAnimate()
                            .into(loader.photoView);
                }
            } else {
                GlideApp.with(loader.adapter.context)
                        .load(loader.photoUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .thumbnail(GlideApp.with(loader.photoView).load(R.drawable.noavatar))
                        .signature(new ObjectKey(loader.photoSignature))
                        .dontAnimate()
                        .into(loader.photoView);
            }
        }
    }
}
