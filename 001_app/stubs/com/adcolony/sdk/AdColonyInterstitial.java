// Stand-in for the AdColony SDK: a filled interstitial, which the stand-in never delivers.
package com.adcolony.sdk;

public abstract class AdColonyInterstitial {
    public abstract boolean show();

    public abstract boolean isExpired();
}
