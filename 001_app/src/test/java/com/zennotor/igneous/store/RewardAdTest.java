package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.AddonView;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 23 and 27: an add-on without a product (Maven) is offered for a reward ad. No ad fills
 * here, and the app grants the reward when none could be had.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAdTest {

    @Test
    public void watchingTheRewardAdUnlocksMaven() {
        setupDone().commit();
        FragmentActivity main = (FragmentActivity) start().get();
        assertTrue(tapMenu(main, R.id.action_addon));
        AddonDialogFragment addons = await(main, AddonDialogFragment.class);
        AddonView list = addons.getDialog().findViewById(R.id.recycler_view);
        assertFalse(AddonManager.isAddonActive(3));

        row(list, 6).performClick();
        ConfirmDialogFragment watch = await(main, ConfirmDialogFragment.class);
        assertEquals(main.getString(R.string.dialog_button_watch),
                ((AlertDialog) watch.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(watch, DialogInterface.BUTTON_POSITIVE);
        idle(300);

        // Rewarded: Maven is unlocked for its hour and its installation has begun.
        assertTrue(prefs().getBoolean(main.getString(R.string.pref_reward_addon_maven), false));
        assertTrue(AddonManager.isAddonActive(3));
    }
}
