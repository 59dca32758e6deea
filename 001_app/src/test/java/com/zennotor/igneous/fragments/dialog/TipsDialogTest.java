/*
 * Checks the tip dialog that a started app shows when first-run setup is already marked done. The
 * app is started after a fresh install with the init preference set, and the test finds the dialog
 * fragment by its tag. Every check goes through the dialog's own window, where the pager, counter
 * and arrows live. The page helper settles the pager and returns the bound page view, and the text
 * helper reads that page's tip. The test steps right once and then left twice, checking the text,
 * images, counter and saved index at each step.
 */
package com.zennotor.igneous.fragments.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.Prefs;

/** Job 25: the tips a later start shows, page by page. */
@RunWith(RobolectricTestRunner.class)
public class TipsDialogTest {

    /** The page the pager shows, once it has settled there. */
    private static View page(ViewPager2 pager, int position) {
        // Idling a second of main-looper time lets the page change and its layout run, so the
        // holder below is bound before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position, pager.getCurrentItem());
        // ViewPager2 keeps its pages in a RecyclerView as its first child; a position not laid out
        // gives a null holder, which the next assert reports.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        assertNotNull("page " + position + " not shown", holder);
        return holder.itemView;
    }

    private static String text(View page) {
        return ((TextView) page.findViewById(R.id.tip_text)).getText().toString();
    }

    /**
     * The tip module's pages (text and art from TipHelperImpl) show one at a time; the arrows move
     * through them, the counter follows, and going back from the first wraps to the last.
     */
    @Test
    public void tipsShowTheirPagesAndTheArrowsMoveThroughThem() {
        SetupSupport.newInstall();
        Context app = RuntimeEnvironment.getApplication();
        // With the init flag set before the start, the app skips its first run and opens the tip
        // dialog; commit writes the flag before the activity reads it, which apply would not
        // ensure.
        Prefs.get(app).edit().putBoolean(app.getString(R.string.pref_init), true).commit();
        FragmentActivity main = (FragmentActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        // The pager, counter and arrows are inside the dialog's window, not the activity's, so
        // every lookup starts from this decor view.
        View tips = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tag_tip)))
                .getDialog().getWindow().getDecorView();
        ViewPager2 pager = tips.findViewById(R.id.viewpager);
        TextView count = tips.findViewById(R.id.tip_count);

        View first = page(pager, 0);
        assertEquals(main.getString(R.string.message_tip_explorer_hold), text(first));
        // A non-null bitmap in the first image shows that the tip's art was loaded, not just that
        // the view exists.
        assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.tip_image)).getDrawable()).getBitmap());
        assertEquals(View.GONE, first.findViewById(R.id.tip_image_second).getVisibility());
        // The counter reads position plus one over the page count: "1/10" at position 0 of ten.
        assertEquals("1/10", count.getText().toString());

        tips.findViewById(R.id.arrow_right).performClick();
        View second = page(pager, 1);
        assertEquals(main.getString(R.string.message_tip_lock_editor), text(second));
        assertEquals(View.VISIBLE, second.findViewById(R.id.tip_image_second).getVisibility());
        assertEquals("2/10", count.getText().toString());

        tips.findViewById(R.id.arrow_left).performClick();
        page(pager, 0);
        // Going left from position 0 gives position 9, the last of the ten pages.
        tips.findViewById(R.id.arrow_left).performClick();
        assertEquals(main.getString(R.string.message_tip_maven_run_configuration), text(page(pager, 9)));
        assertEquals("10/10", count.getText().toString());
        // The tip preference holds the index last shown; a -1 here would mean it was never
        // written.
        assertEquals(9, Prefs.get().getInt(main.getString(R.string.pref_tip), -1));
    }
}
