// Stand-in for the Google Mobile Ads SDK's AdListener (not served by Maven): callbacks of an
// AdView, empty unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
