/*
 * The test records a dark theme purchase before launch, then follows it from the add-ons list to
 * the settings. It installs the theme's add-on, turns the theme on in the settings, and checks the
 * primary colour of each screen's theme. That colour is compared with the light and dark colour
 * resources, first on the settings screen and then on the main screen after it resumes.
 */
package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonView;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.billing.BillingManager;
import settings.SettingsFragment;

/** Job 23: a paid dark theme is restored, installed from the add-ons and applied from the settings. */
@RunWith(RobolectricTestRunner.class)
public class DarkThemeAddonTest {

    @After
    public void clearPurchases() {
        // TestPurchases is cleared after each test so the paid product is not still recorded for
        // the next one.
        TestPurchases.clear();
    }

    /**
     * The third argument (resolveRefs true) follows attribute references, so value.data holds the
     * final colour int, not a reference.
     */
    private static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.primary, value, true);
        return value.data;
    }

    @Test
    public void paidDarkThemeApplies() {
        TestPurchases.pay(BillingManager.PRODUCT_DARK_THEME);
        setupDone().commit();
        ActivityController<? extends Activity> mainController = start();
        FragmentActivity main = (FragmentActivity) mainController.get();
        int light = ContextCompat.getColor(main, R.color.text_primary);
        int dark = ContextCompat.getColor(main, R.color.text_primary_dark);
        // The purchase alone does not change the theme; the main screen starts light.
        assertEquals(light, primary(main));

        // The restored purchase fetched the theme's module; it is installed from the add-ons list.
        assertTrue(tapMenu(main, R.id.action_addon));
        AddonDialogFragment addons = await(main, AddonDialogFragment.class);
        AddonView list = addons.getDialog().findViewById(R.id.recycler_view);
        // Row 4 is the dark theme add-on; it starts unchecked, so it is not yet installed.
        assertFalse(((CheckBox) row(list, 4).findViewById(R.id.checkbox)).isChecked());
        row(list, 4).performClick();
        // Installation runs in the background, so the test polls the checkbox for up to 15
        // seconds.
        AppDriver.waitFor(() -> ((CheckBox) row(list, 4).findViewById(R.id.checkbox)).isChecked(), 15000);
        press(addons, DialogInterface.BUTTON_POSITIVE);

        // Turned on in the settings: the settings screen comes back dark, then the main screen.
        assertTrue(tapMenu(main, R.id.action_settings));
        ActivityController<? extends Activity> settingsController = next(main);
        FragmentActivity settings = (FragmentActivity) settingsController.get();
        // The settings screen is still light before the switch is tapped.
        assertEquals(light, primary(settings));
        tapPreference(find(settings, SettingsFragment.class), settings.getString(R.string.pref_theme_dark));
        idle(300);
        // The activity is read from the controller again, not from the settings variable, so the
        // assertion sees the controller's current activity.
        assertEquals(dark, primary(settingsController.get()));
        settingsController.pause().stop().destroy();
        // Closing settings and pausing then resuming main stands in for returning to the main
        // screen, which must pick up the theme then.
        mainController.pause().resume();
        idle(300);
        assertEquals(dark, primary(mainController.get()));
    }
}
