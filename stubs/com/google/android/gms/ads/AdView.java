// Stand-in for the Google Mobile Ads SDK's AdView (not served by Maven): a plain FrameLayout that
// can sit in layouts; with no ad network here, every loadAd reports a failure to its AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** Code sent with the failure: the request went through but no ad was there to fill it. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Answers later on the main thread, as a real network load would, so a listener set right
     * after this call still gets the failure.
     */
    public void loadAd(AdRequest request) {
        // Ad size and unit id go unchecked; the SDK throws without them.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad network available"));
            }
        });
    }
}
