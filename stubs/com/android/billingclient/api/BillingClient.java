// Stand-in for the Play Billing Library's BillingClient (not served by Maven): a billing service
// that owns nothing and offers no product. Only a test can put owned purchases or offered
// products in it (setOwnedPurchasesForTest / setProductDetailsForTest). Answers come on the main
// thread, as from the real service.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The one product type this stand-in knows: one-time in-app items. */
    private static final String INAPP = "inapp";

    // What the "Play account" holds; shared by all clients, empty unless a test fills it.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<ProductDetails> offeredProducts = new ArrayList<>();

    /** For tests only: the purchases the user owns from now on. */
    public static synchronized void setOwnedPurchasesForTest(List<Purchase> purchases) {
        ownedPurchases.clear();
        ownedPurchases.addAll(purchases);
    }

    /** For tests only: the in-app products offered for sale from now on. */
    public static synchronized void setProductDetailsForTest(List<ProductDetails> products) {
        offeredProducts.clear();
        offeredProducts.addAll(products);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The Play Billing Library's build also throws without a context or without
         * enablePendingPurchases. This stub checks only the listener and never uses the context.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup here always connects and answers OK; the real service can fail setup.
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        List<Purchase> answer = new ArrayList<>();
        if (connected && INAPP.equals(params.productType)) {
            synchronized (BillingClient.class) {
                answer.addAll(ownedPurchases);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(code), answer));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        List<ProductDetails> answer = new ArrayList<>();
        if (connected) {
            synchronized (BillingClient.class) {
                for (QueryProductDetailsParams.Product wanted : params.products) {
                    ProductDetails offered = findOffered(wanted.productId);
                    if (offered != null && INAPP.equals(wanted.productType)) {
                        answer.add(offered);
                    }
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(code), answer));
    }

    /** No payment can be made through this stand-in: the flow never starts and nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (Purchase owned : ownedPurchases) {
                    if (owned.getPurchaseToken() != null && owned.getPurchaseToken().equals(params.purchaseToken)) {
                        owned.markAcknowledged();
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static ProductDetails findOffered(String productId) {
        for (ProductDetails offered : offeredProducts) {
            if (offered.getProductId().equals(productId)) {
                return offered;
            }
        }
        return null;
    }
}
