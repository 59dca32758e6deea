/*
 * Sells and unlocks the app's in-app add-ons through the Play Billing client. A static initializer
 * prepares detail queries for the six product ids. Once startConnection reports a successful
 * setup, the product details are fetched, sorted, indexed both ways between product ids and add-on
 * ids, and their summed price is stored in totalPrice. launchPurchaseFlow records the add-on being
 * bought in pendingAddonId and starts the flow. Results come back to purchaseListener, which
 * unlocks add-ons by saving a preference flag and asking AddonManager to activate them, then
 * acknowledges each purchase.
 */
package app.billing;

import core.ListenerRegistry;
import settings.Prefs;
import app.io.SafeRunner;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.fragments.dialog.ProgressDialogFragment;
import com.zennotor.igneous.screen.main.dialog.DialogListenerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryPurchasesParams;

public class BillingManager {

    /**
     * Set by the constructor, so it holds the most recently built manager; after clearInstance,
     * getInstance returns null until another manager is constructed.
     */
    public static BillingManager instance;
    public static BillingManager getInstance() {
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Sum of the one-time prices of every loaded product except the bundle, in currency units
     * after loadProducts divides the micros by 1,000,000.
     */
    public static double totalPrice;

    public static final String PRODUCT_BUNDLE = "product_bundle";
    public static final String PRODUCT_DARK_THEME = "product_dark_theme";
    public static final String PRODUCT_ADVANCED_CUSTOMIZATION = "product_advanced_customization";
    public static final String PRODUCT_REMOVE_ADS = "product_remove_ads";
    public static final String PRODUCT_MAIN_TOOLS = "product_main_tools";
    public static final String PRODUCT_ADVANCED_GRADLE = "product_advanced_gradle";

    /**
     * The order here sets the order of the queries that the static block builds.
     */
    public static final String[] PRODUCT_IDS = {
            PRODUCT_BUNDLE,
            PRODUCT_DARK_THEME,
            PRODUCT_ADVANCED_CUSTOMIZATION,
            PRODUCT_REMOVE_ADS,
            PRODUCT_MAIN_TOOLS,
            PRODUCT_ADVANCED_GRADLE
    };

    /**
     * Filled by the static block with one "inapp" query per id in PRODUCT_IDS and reused for every
     * details request.
     */
    public final static List<QueryProductDetailsParams.Product> productQueries = new ArrayList<>();

    /**
     * Both maps are cleared and rebuilt by loadProducts after each successful setup; as
     * LinkedHashMaps, they iterate in the sorted product order.
     */
    public final static Map<Integer, ProductDetails> productsByAddonId = new LinkedHashMap<>();
    public final static Map<String, Integer> addonIdsByProduct = new LinkedHashMap<>();

    /**
     * Set only after a setup result with response code 0, and not reset in this class, not even on
     * disconnection.
     */
    public boolean ready;

    public final PurchasesUpdatedListener purchaseListener = (result, purchases) -> {
        // response code 7: unlock the add-on whose purchase flow was started last
        if (result.getResponseCode() == 7) {

            // The add-on id comes from pendingAddonId as recorded by launchPurchaseFlow, not from
            // the purchases list.
            SafeRunner.runSafely(this::unlockPendingAddon);

        } else if (purchases != null) {

            // Each purchase is unlocked first and then handed to handlePurchase for
            // acknowledgement.
            for (Purchase purchase : purchases) {
                SafeRunner.runSafely(() -> unlockPurchasedAddon(purchase));
                handlePurchase(purchase);
            }

        }
    };

    private void unlockPendingAddon() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        unlockAddon(pendingAddonId);
    }

    private void unlockPurchasedAddon(Purchase purchase) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Only the purchase's first product id is looked up, so this depends on loadProducts
        // having filled addonIdsByProduct.
        unlockAddon(addonIdsByProduct.get(purchase.getProducts().get(0)));
    }

    private void unlockAddon(int addonId) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // add-on 8 also grants every add-on listed in AddonManager
        if (addonId == 8) {
            // The event is registered with ListenerRegistry for the progress dialog, and the
            // finally block marks it finished whether or not a grant throws.
            DialogListenerImpl.EventRunnable progressEvent = new DialogListenerImpl.EventRunnable();
            ProgressDialogFragment.showProgress(activity, activity.getSupportFragmentManager(), ListenerRegistry.register(progressEvent), R.string.dialog_title_unlock_addons, null, -1);
            try {
                grantAddon(addonId);
                // Add-on 8 itself is granted first, then each id in AddonManager.purchasedAddonIds
                // in turn.
                for (int id : AddonManager.purchasedAddonIds) {
                    grantAddon(id);
                }
            } catch (Throwable thr) {
                SafeRunner.reportError(thr);
            } finally {
                progressEvent.markFinished();
            }
        } else {
            grantAddon(addonId);
        }
    }

    /**
     * Stores true under the key from AddonManager.getRewardTitle, then requests the add-on through
     * the activity's fragment manager only when it is not already active, so granting an active
     * add-on just rewrites the flag.
     */
    private void grantAddon(int addonId) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Prefs.get().edit().putBoolean(AddonManager.getRewardTitle(addonId), true).apply();
        if (!AddonManager.isAddonActive(addonId)) {
            AddonManager.requestAddon(addonId, activity.getSupportFragmentManager(), new AddonAdapter.OnSuccessListener(addonId, false), true);
        }
    }

    public final BillingClient billingClient;

    public final AppCompatActivity activity;

    /**
     * Written by launchPurchaseFlow and read by unlockPendingAddon when the purchase listener gets
     * response code 7.
     */
    public int pendingAddonId;

    static {
        // Runs once when the class loads and adds one query per product id.
        for (String productId : PRODUCT_IDS) {
            productQueries.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType("inapp")
                    .build());
        }
    }

    public BillingManager(AppCompatActivity activity) {
        this.activity = activity;
        // Attaching the listener here sends every purchase result from this client to
        // purchaseListener.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        instance = this;
    }

    public void startConnection(final BillingClientStateListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {

            // Sorts the bundle first, then advanced customization, remove ads, main tools and dark
            // theme; any other product, such as advanced gradle, comes after these, ordered by
            // title.
            private static int compareProducts(ProductDetails product0, ProductDetails product1) {
                if (product0.getProductId().equals(PRODUCT_BUNDLE)) return -1;
                if (product1.getProductId().equals(PRODUCT_BUNDLE)) return 1;
                if (product0.getProductId().equals(PRODUCT_ADVANCED_CUSTOMIZATION)) return -1;
                if (product1.getProductId().equals(PRODUCT_ADVANCED_CUSTOMIZATION)) return 1;
                if (product0.getProductId().equals(PRODUCT_REMOVE_ADS)) return -1;
                if (product1.getProductId().equals(PRODUCT_REMOVE_ADS)) return 1;
                if (product0.getProductId().equals(PRODUCT_MAIN_TOOLS)) return -1;
                if (product1.getProductId().equals(PRODUCT_MAIN_TOOLS)) return 1;
                if (product0.getProductId().equals(PRODUCT_DARK_THEME)) return -1;
                if (product1.getProductId().equals(PRODUCT_DARK_THEME)) return 1;
                return product0.getTitle().compareTo(product1.getTitle());
            }

            // Clears both maps before refilling them, so products missing from a new result drop
            // out. Example: products at 1,990,000 and 2,490,000 micros plus the bundle give a
            // total of 4,480,000, which becomes 4.48 after the division.
            private static void loadProducts(BillingResult result, List<ProductDetails> productDetailsList) {
                addonIdsByProduct.clear();
                productsByAddonId.clear();
                Collections.sort(productDetailsList, (product0, product1) -> compareProducts(product0, product1));
                totalPrice = 0;
                for (ProductDetails product : productDetailsList) {
                    if (!product.getProductId().equals(PRODUCT_BUNDLE)) {
                        totalPrice += product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    }
                    // productToAddonId is evaluated separately for each map.
                    addonIdsByProduct.put(product.getProductId(), AddonManager.productToAddonId(product));
                    productsByAddonId.put(AddonManager.productToAddonId(product), product);
                }
                if (totalPrice > 0) {
                    totalPrice = totalPrice / 1000000;
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // On any other response code, neither the caller's listener nor the product query
                // runs, and ready keeps its earlier value.
                if (result.getResponseCode() == 0) {
                    listener.onBillingSetupFinished(result);
                    ready = true;
                    QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                    paramsBuilder.setProductList(productQueries);
                    // Products load asynchronously, so the maps and totalPrice can still be empty
                    // or stale just after setup reports success.
                    billingClient.queryProductDetailsAsync(paramsBuilder.build(), (productResult, list) -> loadProducts(productResult, list));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection is only passed on to the caller; this class starts no new
                // connection.
                listener.onBillingServiceDisconnected();
            }

        });
    }

    /**
     * Asks the client for the user's owned "inapp" purchases and passes the result directly to the
     * given listener.
     */
    public void queryProducts(PurchasesResponseListener productDetailsResponse) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), productDetailsResponse);
    }

    /**
     * Purchases that are already acknowledged are skipped; any other purchase is sent for
     * acknowledgement and retried on failure.
     */
    public void handlePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) {
            return;
        }
        consumePurchase(purchase, new AcknowledgePurchaseResponseListener() {
            // Retry count for this one purchase, kept in the listener, which passes itself back to
            // consumePurchase.
            public byte attempts;
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                // Codes 0, 7 and 1 end the chain. Any other code retries while attempts is below
                // 3, so a purchase gets at most four requests: the first, plus retries when
                // attempts is 0, 1 and 2.
                if (result.getResponseCode() != 0 && result.getResponseCode() != 7 && result.getResponseCode() != 1) {
                    if (attempts++ < 3) {
                        consumePurchase(purchase, this);
                    }
                }
            }
        });
    }

    public final void consumePurchase(Purchase purchase, AcknowledgePurchaseResponseListener listener) {
        // Only purchases in state 1 that are not yet acknowledged are sent; any other purchase
        // returns without the listener being called, which also ends a retry chain.
        if (purchase.getPurchaseState() != 1 || purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams consumeParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(consumeParams, listener);
    }

    public boolean isReady() {
        return ready;
    }

    public void launchPurchaseFlow(int addonId, ProductDetails details) {
        // Must be set before the flow starts, because a response code 7 result is resolved through
        // this field.
        this.pendingAddonId = addonId;
        List<BillingFlowParams.ProductDetailsParams> productList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();
        // The outcome of the purchase arrives later through purchaseListener.
        billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
    }

}
