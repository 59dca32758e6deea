/*
 * Abstract activity base that shows a banner ad in the layout's adView and shows or hides a
 * placeholder view depending on whether a banner arrived. onResume decides each time it runs. If
 * remote config disables ads or the remove-ads preference is set, it hides the ad view and the
 * placeholder. Otherwise, when no ad view is bound yet and ads are not disabled globally, it
 * starts a banner request on a new thread. The listener adds a filled banner into adView, or shows
 * the placeholder and retries after ten seconds. The pause flag, set in onPause and cleared in
 * onResume, stops those retries, and onDestroy destroys both ad views.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.ads2.AdCounters;
import app.io.ToastUtils;

import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdViewListener;

import com.google.android.gms.ads.AdView;
import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.MessageActivity;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;

import settings.Prefs;

public abstract class AdActivity extends BaseActivity {
    private AdView adView;
    private FrameLayout adViewContainer;
    private View dummyView;
    /**
     * Set in onPause and cleared in onResume; retryLoad reads it to decide whether to request
     * again.
     */
    private boolean pause;

    /**
     * Holds the filled banner so onDestroy can destroy it; it is assigned only through
     * setAdColonyBanner.
     */
    private com.adcolony.sdk.AdColonyAdView adColonyAdView;

    /**
     * Not assigned in this class; getMainContentView returns whatever has been stored here.
     */
    public ViewGroup root;

    @Override
    public View getMainContentView() {
        return root;
    }

    /**
     * Binds adView and adViewContainer, then requests a banner whose unit id depends on whether
     * this activity is a MessageActivity. It runs on the thread started in onResume. Because
     * adView becomes non-null here, later onResume calls take the resume branch instead of loading
     * again.
     */
    private void loadBannerAd() {
        adView = (AdView) findViewById(R.id.adView);
        adViewContainer = (FrameLayout) findViewById(R.id.adViewContainer);
        com.adcolony.sdk.AdColony.requestAdView(AdCounters.getBannerAdUnitId(this instanceof MessageActivity), new AdColonyAdViewListener() {

            // Sleeps ten seconds, then repeats the same request with this same listener. A zone
            // that keeps failing therefore loops through request, not-filled and retry until one
            // fills or pause is set. The pause check happens only before the sleep.
            private void retryLoad() {
                if (pause) {
                    return;
                }
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    // ignored
                }
                com.adcolony.sdk.AdColony.requestAdView(AdCounters.getBannerAdUnitId(AdActivity.this instanceof MessageActivity), this, AdColonyAdSize.BANNER);
            }

            @Override
            public void onOpened(com.adcolony.sdk.AdColonyAdView ad) {
                logAnalyticsEvent(appContext.getString(R.string.firebase_event_ads_banner));
            }

            @Override
            public void onRequestFilled(com.adcolony.sdk.AdColonyAdView ad) {
                ToastUtils.showToast(AdActivity.this, "onBannerAdLoadSuccess", Toast.LENGTH_SHORT);
                // On an OutputActivity, the container's bottom margin is set to the ad view's
                // measured height so the content sits above the banner.
                if (AdActivity.this instanceof OutputActivity) {
                    ViewGroup.LayoutParams params = findViewById(R.id.container).getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams)params).bottomMargin = AdActivity.getAdView(AdActivity.this).getMeasuredHeight();
                    }
                }
                AdActivity.getAdView(AdActivity.this).addView(setAdColonyBanner(AdActivity.this, ad));
                // The placeholder is hidden once a real banner is in place, and requestLayout
                // makes the visibility change take effect in layout.
                getDummyView(AdActivity.this).setVisibility(View.GONE);
                getDummyView(AdActivity.this).requestLayout();
            }

            @Override
            public void onRequestNotFilled(com.adcolony.sdk.AdColonyZone error) {
                ToastUtils.showToast(AdActivity.this, "onBannerAdLoadFailed", Toast.LENGTH_SHORT);
                // Shows the placeholder where the banner would be, then starts a new thread for
                // the delayed retry so the ten-second sleep runs off the callback's thread.
                getDummyView(AdActivity.this).setVisibility(View.VISIBLE);
                getDummyView(AdActivity.this).requestLayout();
                new Thread(() -> retryLoad()).start();
            }
        }, AdColonyAdSize.BANNER);
    }

    /**
     * Stores the banner on the activity and returns it, so the listener can keep the view and add
     * it in one call.
     */
    private static com.adcolony.sdk.AdColonyAdView setAdColonyBanner(AdActivity activity, com.adcolony.sdk.AdColonyAdView adColonyAdView) {
        return activity.adColonyAdView = adColonyAdView;
    }

    private static AdView getAdView(AdActivity activity) {
        return activity.adView;
    }

    private static View getDummyView(AdActivity activity) {
        return activity.dummyView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either view can be null here: adView when onResume bound no ad view, and adColonyAdView
        // when no request was ever filled.
        if (adView != null) {
            adView.destroy();
        }
        if (adColonyAdView != null) {
            adColonyAdView.destroy();
        }
    }

    @Override
    public void onPause() {
        pause = true;
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        pause = false;
        super.onResume();

        // Looked up on every resume because both listener callbacks and the disabled branch below
        // use dummyView.
        dummyView = findViewById(R.id.dummy);

        // Ads count as off when a loaded remote config sets the disable flag, or when the
        // remove-ads preference is true. Because && binds tighter than ||, the preference alone is
        // enough even when remoteConfig is null.
        if (((Application) getApplication()).remoteConfig != null && ((Application) getApplication()).remoteConfig.getBoolean(getString(R.string.pref_config_disable_ads)) || Prefs.get().getBoolean(getString(R.string.pref_remove_ads_installed), false)) {
            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
            dummyView.setVisibility(View.GONE);
            adViewContainer = (FrameLayout) findViewById(R.id.adViewContainer);
        } else if (adView == null && !Application.adsDisabled) {
            // A load starts only when Play Services are available; otherwise nothing is bound and
            // the next resume checks again.
            if (isPlayServicesAvailable(this)) {
                new Thread(() -> loadBannerAd()).start();
            }
        } else if (adView != null) {
            // On later resumes the existing view is only resumed, with no new request.
            adView.resume();
        }
    }
}
