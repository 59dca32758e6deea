package com.android.billingclient.api;

import java.util.Collections;

/** Test hook of the billing stand-in for the build tools' tests: the user owns a product. */
public final class BuildToolsPurchases {

    private BuildToolsPurchases() {
    }

    /** The user owns nothing. */
    public static void clear() {
        BillingClient.purchases.clear();
    }

    /** Marks the product paid (bought and acknowledged), as a completed purchase leaves it. */
    public static void pay(String productId) {
        BillingClient.purchases.clear();
        BillingClient.purchases.add(new Purchase(Collections.singletonList(productId), 1, "token-" + productId, true));
    }
}
