/*
 * Shows a contact's photo on its own screen and lets the user pinch to enlarge it. onCreate reads
 * the "contactPhotoId" extra and loads it with Glide into the image view. If that load fails, a
 * bundled drawable is shown instead. Every touch event goes to a ScaleGestureDetector, whose
 * listener multiplies a shared zoom factor and applies it to both axes of the view.
 */
package com.wellero.contactskv.Activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.wellero.contactskv.R;

import java.util.Objects;

public class ContactImageActivity extends AppCompatActivity {

    // ===============================================================================================================
    // ATTRIBUTES
    private ImageView imageView;
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom accumulated across all pinch gestures; 1.0 means unscaled, and onScale keeps it from
     * going below that.
     */
    private float scaleFactor = 1.0f;

    // ===============================================================================================================
    // METODS

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the custom fade and slide replace the default exit
        // transition.
        overridePendingTransition(R.animator.fadein_fast, R.anim.slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resources turn off the enter animation for this screen.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_contact_image);
        imageView = findViewById(R.id.contactImageView);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // Throws if the launching intent carried no extras, so callers must always supply the
            // photo extra.
            Objects.requireNonNull(extras);
            String resourceId = extras.getString("contactPhotoId");
            // Integer.MIN_VALUE is Glide's original-size value, so the photo is decoded at full
            // resolution in ARGB_8888.
            Glide.with(this).load(resourceId).format(DecodeFormat.PREFER_ARGB_8888).override(Integer.MIN_VALUE).error(Glide.with(imageView).load("android.resource://com.wellero.contactskv/" + R.drawable.me2)).into(imageView);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        return scaleDetector.onTouchEvent(event);
    }

    // ===============================================================================================================
    // SUBCLASSES
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports the change since the last callback, so factors compound: 1.0 ×
            // 1.2 = 1.2, then 1.2 × 0.9 = 1.08.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the image get smaller than its original size.
            if (scaleFactor < 1.0F) {
                scaleFactor = 1.0F;
            }

            imageView.setScaleX(scaleFactor);
            imageView.setScaleY(scaleFactor);
            // Returning true marks the step as consumed, so the next factor is measured from the
            // current span.
            return true;
        }
    }
}
