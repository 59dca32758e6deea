/*
 * With no purchase recorded, the test opens the settings from the main menu and checks that the
 * paid options stay disabled. It checks the dark theme switch on the general screen, then opens
 * the advanced screen and walks every category to assert that each setting is disabled. Finally it
 * taps the text size setting and confirms that no edit dialog appears.
 */
package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceGroup;

import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.CustomEditTextPreferenceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.SettingsFragment;

/** Job 24: the advanced settings stay locked behind the customization add-on while it is unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsLockedTest {

    @Test
    public void advancedScreenStaysLockedUnpaid() {
        // The setup preferences are committed before the activity starts, so it reads them at
        // launch.
        setupDone().commit();
        FragmentActivity main = (FragmentActivity) start().get();
        assertTrue(tapMenu(main, R.id.action_settings));
        FragmentActivity settings = (FragmentActivity) next(main).get();

        SettingsFragment general = find(settings, SettingsFragment.class);
        // The dark theme's switch is locked as well.
        assertFalse(general.findPreference(settings.getString(R.string.pref_theme_dark)).isEnabled());

        tapPreference(general, settings.getString(R.string.pref_key_general_advanced));
        SettingsFragment advanced = await(settings, SettingsFragment.class);
        // One SettingsFragment class serves every screen; preferenceKey shows which screen this
        // instance holds.
        assertEquals(settings.getString(R.string.pref_key_general_advanced), advanced.preferenceKey);
        assertEquals("Requires addon installation", ((Toolbar) settings.findViewById(R.id.toolbar)).getSubtitle().toString());
        // Every setting on it is disabled, and tapping one opens nothing.
        PreferenceGroup screen = advanced.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // The cast assumes each top-level item is a category; any other kind would throw
            // ClassCastException.
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                // Passing the key as the message names the setting that failed.
                assertFalse(category.getPreference(j).getKey(), category.getPreference(j).isEnabled());
            }
        }
        tapPreference(advanced, settings.getString(R.string.pref_text_size));
        // find returns null when no fragment of that class is shown, so null means the dialog
        // never opened.
        assertNull(find(settings, CustomEditTextPreferenceDialog.class));
    }
}
