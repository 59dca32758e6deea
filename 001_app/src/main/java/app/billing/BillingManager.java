package app.billing;

import app.common.ListenerRegistry;
import app.common.Prefs;
import app.io.SafeRunner;
import app.ui.ActivityContract;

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

import l2.a_2;
import l2.e_2;
import l2.f_2;
import l2.g_2;
import l2.l_2;
import l2.m_2;
import l2.n_2;

public class BillingManager {

    public static BillingManager instance;
    public static BillingManager getInstance() {
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public static double totalPrice;

    public static final String PRODUCT_BUNDLE = "product_bundle";
    public static final String PRODUCT_DARK_THEME = "product_dark_theme";
    public static final String PRODUCT_ADVANCED_CUSTOMIZATION = "product_advanced_customization";
    public static final String PRODUCT_REMOVE_ADS = "product_remove_ads";
    public static final String PRODUCT_MAIN_TOOLS = "product_main_tools";
    public static final String PRODUCT_ADVANCED_GRADLE = "product_advanced_gradle";

    public static final String[] PRODUCT_IDS = {
            PRODUCT_BUNDLE,
            PRODUCT_DARK_THEME,
            PRODUCT_ADVANCED_CUSTOMIZATION,
            PRODUCT_REMOVE_ADS,
            PRODUCT_MAIN_TOOLS,
            PRODUCT_ADVANCED_GRADLE
    };

    public final static List<n_2.b_2> productQueries = new ArrayList<>();

    public final static Map<Integer, l2.j_2> productsByAddonId = new LinkedHashMap<>();
    public final static Map<String, Integer> addonIdsByProduct = new LinkedHashMap<>();

    public boolean ready;

    public final m_2 purchaseListener = (result, purchases) -> {
        // response code 7: unlock the add-on whose purchase flow was started last
        if (result.a() == 7) {

            SafeRunner.run(this::unlockPendingAddon);

        } else if (purchases != null) {

            for (Purchase purchase : purchases) {
                SafeRunner.run(() -> unlockPurchasedAddon(purchase));
                handlePurchase(purchase);
            }

        }
    };

    private void unlockPendingAddon() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        unlockAddon(pendingAddonId);
    }

    private void unlockPurchasedAddon(Purchase purchase) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        unlockAddon(addonIdsByProduct.get(purchase.b().get(0)));
    }

    private void unlockAddon(int addonId) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // add-on 8 also grants every add-on listed in AddonManager
        if (addonId == 8) {
            DialogListenerImpl.EventRunnable progressEvent = new DialogListenerImpl.EventRunnable();
            ProgressDialogFragment.showProgress(activity, activity.getFragmentHost(), ListenerRegistry.register(progressEvent), R.string.dialog_title_unlock_addons, null, -1);
            try {
                grantAddon(addonId);
                for (int id : AddonManager.purchasedAddonIds) {
                    grantAddon(id);
                }
            } catch (Throwable thr) {
                SafeRunner.handle(thr);
            } finally {
                progressEvent.markFinished();
            }
        } else {
            grantAddon(addonId);
        }
    }

    private void grantAddon(int addonId) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Prefs.get().edit().putBoolean(AddonManager.getRewardTitle(addonId), true).apply();
        if (!AddonManager.isAddonActive(addonId)) {
            AddonManager.requestAddon(addonId, activity.getFragmentHost(), new AddonAdapter.OnSuccessListener(addonId, false), true);
        }
    }

    public final l2.c_2 billingClient;

    public final ActivityContract activity;

    public int pendingAddonId;

    static {
        for (String productId : PRODUCT_IDS) {
            productQueries.add(n_2.b_2.a()
                    .b(productId)
                    .c("inapp")
                    .a());
        }
    }

    public BillingManager(ActivityContract activity) {
        this.activity = activity;
        billingClient = l2.c_2.c(activity)
                .c(purchaseListener)
                .b()
                .a();
        instance = this;
    }

    public void startConnection(final e_2 listener) {
        billingClient.f(new e_2() {

            private static int compareProducts(l2.j_2 product0, l2.j_2 product1) {
                if (product0.c().equals(PRODUCT_BUNDLE)) return -1;
                if (product1.c().equals(PRODUCT_BUNDLE)) return 1;
                if (product0.c().equals(PRODUCT_ADVANCED_CUSTOMIZATION)) return -1;
                if (product1.c().equals(PRODUCT_ADVANCED_CUSTOMIZATION)) return 1;
                if (product0.c().equals(PRODUCT_REMOVE_ADS)) return -1;
                if (product1.c().equals(PRODUCT_REMOVE_ADS)) return 1;
                if (product0.c().equals(PRODUCT_MAIN_TOOLS)) return -1;
                if (product1.c().equals(PRODUCT_MAIN_TOOLS)) return 1;
                if (product0.c().equals(PRODUCT_DARK_THEME)) return -1;
                if (product1.c().equals(PRODUCT_DARK_THEME)) return 1;
                return product0.e().compareTo(product1.e());
            }

            private static void loadProducts(g_2 result, List<l2.j_2> productDetailsList) {
                addonIdsByProduct.clear();
                productsByAddonId.clear();
                Collections.sort(productDetailsList, (product0, product1) -> compareProducts(product0, product1));
                totalPrice = 0;
                for (l2.j_2 product : productDetailsList) {
                    if (!product.c().equals(PRODUCT_BUNDLE)) {
                        totalPrice += product.b().b();
                    }
                    addonIdsByProduct.put(product.c(), AddonManager.productToAddonId(product));
                    productsByAddonId.put(AddonManager.productToAddonId(product), product);
                }
                if (totalPrice > 0) {
                    totalPrice = totalPrice / 1000000;
                }
            }

            @Override
            public void a(g_2 result) {
                if (result.a() == 0) {
                    listener.a(result);
                    ready = true;
                    n_2.a_2 paramsBuilder = n_2.a();
                    paramsBuilder.b(productQueries);
                    billingClient.d(paramsBuilder.a(), (productResult, list) -> loadProducts(productResult, list));
                }
            }

            @Override
            public void b() {
                listener.b();
            }

        });
    }

    public void queryProducts(l_2 productDetailsResponse) {
        billingClient.e(
                l2.o_2.a().b("inapp").a(), productDetailsResponse);
    }

    public void handlePurchase(Purchase purchase) {
        if (purchase.f()) {
            return;
        }
        consumePurchase(purchase, new l2.b_2() {
            public byte attempts;
            @Override
            public void a(g_2 result) {
                if (result.a() != 0 && result.a() != 7 && result.a() != 1) {
                    if (attempts++ < 3) {
                        consumePurchase(purchase, this);
                    }
                }
            }
        });
    }

    public final void consumePurchase(Purchase purchase, l2.b_2 listener) {
        if (purchase.c() != 1 || purchase.f()) {
            return;
        }
        a_2 consumeParams =
                a_2.b()
                        .b(purchase.d())
                        .a();
        billingClient.a(consumeParams, listener);
    }

    public boolean isReady() {
        return ready;
    }

    public void launchPurchaseFlow(int addonId, l2.j_2 details) {
        this.pendingAddonId = addonId;
        List<f_2.b_2> productList = Collections.singletonList(
                f_2.b_2.a()
                        .b(details)
                        .a());
        f_2 flowParams = f_2.a()
                .b(productList)
                .a();
        billingClient.b(activity, flowParams).a();
    }

}
