// Stand-in for the Play Billing Library's PurchasesUpdatedListener (not served by Maven): told of
// purchases made through a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
