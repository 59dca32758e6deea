package com.android.billingclient.api;

import java.util.Collections;

/** The tests' side of the billing stand-in: products the user has paid for. */
public final class TestPurchases {

    private TestPurchases() {
    }

    /** Marks a product paid: a purchase in state PURCHASED (1), already acknowledged. */
    public static void pay(String productId) {
        BillingClient.purchases.add(new Purchase(Collections.singletonList(productId), 1, "token-" + productId, true));
    }

    public static void clear() {
        BillingClient.purchases.clear();
    }
}
