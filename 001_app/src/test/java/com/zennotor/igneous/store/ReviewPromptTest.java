package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.google.android.play.core.review.testing.FakeReviewManager;
import com.zennotor.igneous.R;
import com.zennotor.igneous.helper.ReviewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 27: the review prompt, after an hour of use and then at most once a week. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    @Test
    public void reviewIsAskedAfterAnHourOfUse() {
        setupDone().putLong(app().getString(R.string.pref_usage_time), 2 * 60 * 60 * 1000L).commit();
        ActivityController<? extends Activity> main = start();
        String lastReview = app().getString(R.string.pref_last_interval);

        // The app asks Play for a review; the Play Store app is absent here, so the served review
        // package answers with an error: no prompt, nothing recorded.
        assertTrue(ReviewHelper.isEligible());
        assertNotNull(ReviewHelper.reviewManager);
        assertNull(ReviewHelper.reviewInfo);
        assertFalse(prefs().contains(lastReview));

        // Where Play answers (its own test double in the Store app's place), the prompt comes on the
        // next return to the main screen, and its time is kept so it waits seven days.
        FakeReviewManager play = new FakeReviewManager(app());
        ReviewHelper.reviewManager = play;
        ReviewHelper.onReviewInfoLoaded(play.requestReviewFlow());
        main.pause().resume();
        idle(200);
        assertTrue(prefs().getLong(lastReview, 0) > 0);
        assertNull(ReviewHelper.reviewManager);
        assertFalse(ReviewHelper.checkEligibility());
    }
}
