package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.adcolony.sdk.TestAds;
import com.zennotor.igneous.MessageActivity;
import com.zennotor.igneous.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 27: the interstitial owed after 45 minutes of use, and the banner's placeholder. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @After
    public void clearAds() {
        TestAds.clear();
    }

    @Test
    public void interstitialShowsAfterItsCycleThenTheBannerPlaceholder() {
        setupDone().commit();
        Activity main = start().get();
        TestAds.stockInterstitial();

        // 45 minutes of use: an interstitial is owed and fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
        idle(200);
        assertTrue(prefs().getBoolean(main.getString(R.string.admob_pref_show_add), false));
        assertEquals(0, TestAds.onHand());

        // Going to Messages shows it first; once it closes, Messages opens and the ad is no longer owed.
        main.findViewById(R.id.action_message).performClick();
        idle(200);
        assertEquals(1, TestAds.shown);
        assertFalse(prefs().getBoolean(main.getString(R.string.admob_pref_show_add), true));
        Activity messages = next(main).get();
        assertTrue(messages instanceof MessageActivity);

        // No banner fills, so its placeholder takes the place.
        idle(300);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.dummy).getVisibility());
    }
}
