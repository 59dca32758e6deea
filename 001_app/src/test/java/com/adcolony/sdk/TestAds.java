package com.adcolony.sdk;

/** The tests' side of the AdColony stand-in: interstitials on hand, which open and close when shown. */
public final class TestAds {

    /** How many stocked interstitials were shown. */
    public static int shown;

    private TestAds() {
    }

    /** Puts one interstitial on hand; it fills the next interstitial request. */
    public static void stockInterstitial() {
        AdColony.inventory.add(new AdColonyInterstitial() {
            @Override
            public boolean show() {
                shown++;
                listener.onOpened(this);
                listener.onClosed(this);
                return true;
            }

            @Override
            public boolean isExpired() {
                return false;
            }
        });
    }

    public static int onHand() {
        return AdColony.inventory.size();
    }

    public static void clear() {
        AdColony.inventory.clear();
        shown = 0;
    }
}
