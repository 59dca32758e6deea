// Stand-in for the AdColony SDK: a filled interstitial; the stand-in has none of its own.
package com.adcolony.sdk;

public abstract class AdColonyInterstitial {
    /** The listener of the request it filled, told when it opens and closes. */
    AdColonyInterstitialListener listener;

    public abstract boolean show();

    public abstract boolean isExpired();
}
