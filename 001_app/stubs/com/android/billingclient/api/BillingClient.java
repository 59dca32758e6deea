// Stand-in for Play Billing (not served): a store that sells every product asked for, none of them paid;
// only tests add purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The user's purchases: empty unless a test (same package) adds some. */
    static final List<Purchase> purchases = new ArrayList<>();

    // Response codes as the real library numbers them.
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        // The catalog: each product asked for is on sale under its id, at one price.
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            found.add(new ProductDetails(wanted.productId, wanted.productId, wanted.productId,
                    new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990000, "USD")));
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>(purchases);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(OK), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = OK;
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** No payment can be made here: a product already owned answers so, any other is unavailable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = BILLING_UNAVAILABLE;
        for (BillingFlowParams.ProductDetailsParams wanted : params.productDetailsParamsList) {
            for (Purchase purchase : purchases) {
                if (wanted.productDetails != null && purchase.getProducts().contains(wanted.productDetails.getProductId())) {
                    code = ITEM_ALREADY_OWNED;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
