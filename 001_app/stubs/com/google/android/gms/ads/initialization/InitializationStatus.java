// Stand-in for Google Mobile Ads: the state of SDK initialization.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
