// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served by Maven): the
// result handed to OnInitializationCompleteListener; with no ad adapters it carries nothing.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
