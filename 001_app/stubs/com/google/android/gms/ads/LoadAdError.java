// Stand-in for Google Mobile Ads: why a load failed.
package com.google.android.gms.ads;

public final class LoadAdError {
    LoadAdError() {
    }
}
