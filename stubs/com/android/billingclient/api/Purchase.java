// Stand-in for the Play Billing Library's Purchase (not served by Maven): an owned in-app item.
// Real ones come from Play; here only tests (or a stand-in purchase flow) create them.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        /** Not read by the app; for tests that need a purchase which is not complete. */
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    public Purchase(List<String> products, int purchaseState, boolean acknowledged, String purchaseToken) {
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * The library's Purchase never changes once made; this one can.
     */
    void markAcknowledged() {
        acknowledged = true;
    }
}
