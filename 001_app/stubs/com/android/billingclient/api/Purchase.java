// Stand-in for Play Billing: a purchase; only tests (same package) make one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    /**
     * Not final: BillingClient.acknowledgePurchase sets it to true on each purchase whose token
     * matches, and nothing shown sets it back.
     */
    boolean acknowledged;

    /**
     * Package-private, so only code in this package, such as tests, can create a purchase.
     */
    Purchase(List<String> products, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
