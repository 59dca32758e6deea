package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.adcolony.sdk.TestAds;
import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.MessageActivity;
import com.zennotor.igneous.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.billing.BillingManager;

/** Jobs 23 and 27: a paid remove-ads add-on stops the interstitial and hides the banner. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @After
    public void clear() {
        TestPurchases.clear();
        TestAds.clear();
    }

    @Test
    public void removeAdsStopsTheInterstitialAndTheBanner() {
        TestPurchases.pay(BillingManager.PRODUCT_REMOVE_ADS);
        setupDone().commit();
        Activity main = start().get();
        TestAds.stockInterstitial();

        // The cycle runs out, but no interstitial is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
        idle(200);
        assertEquals(1, TestAds.onHand());

        // Messages opens at once, with neither the ad nor the banner's placeholder.
        main.findViewById(R.id.action_message).performClick();
        idle(200);
        assertEquals(0, TestAds.shown);
        Activity messages = next(main).get();
        assertTrue(messages instanceof MessageActivity);
        idle(300);
        assertEquals(View.GONE, messages.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, messages.findViewById(R.id.dummy).getVisibility());
    }
}
