// Stand-in for the AdColony SDK (not served): it has no ads, so every request ends not filled.
// Only tests (same package) put interstitials in its inventory, which then fill requests.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

    /** Interstitials on hand: empty unless a test adds some. Each fills one request. */
    static final List<AdColonyInterstitial> inventory = new ArrayList<>();

    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
    }

    /** Nothing is ever shown, so no reward is ever given and the listener is not kept. */
    public static void setRewardListener(AdColonyRewardListener listener) {
    }

    public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (inventory.isEmpty()) {
                listener.onRequestNotFilled(new AdColonyZone());
            } else {
                AdColonyInterstitial ad = inventory.remove(0);
                ad.listener = listener;
                listener.onRequestFilled(ad);
            }
        });
    }

    public static void requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onRequestNotFilled(new AdColonyZone()));
    }
}
