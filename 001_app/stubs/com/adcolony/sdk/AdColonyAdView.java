// Stand-in for the AdColony SDK: a filled banner, which the stand-in never delivers.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AdColonyAdView extends FrameLayout {
    AdColonyAdView(Context context) {
        super(context);
    }

    public abstract boolean destroy();
}
