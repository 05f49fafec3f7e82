// Stand-in for the Play Billing Library's AcknowledgePurchaseResponseListener (not served by
// Maven): answer to acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
