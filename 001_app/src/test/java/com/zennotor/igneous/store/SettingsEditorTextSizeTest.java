/*
 * With the customization add-on recorded as paid, the test changes advanced settings and checks
 * that the open editor and the main screen react at once. A project with an open page provides the
 * editor, whose text size is captured first. The text size is set to 20 through its edit dialog,
 * and the test waits until the editor's size changes. It then compares that size with 20 sp in
 * pixels and turns off the symbol bar, which must hide immediately.
 */
package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;

import com.android.billingclient.api.TestPurchases;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.CodeEditorFragment;
import com.zennotor.igneous.screen.main.CustomEditTextPreferenceDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.billing.BillingManager;
import settings.SettingsFragment;

/** Job 24: a setting changed on the settings screen takes effect in the editor and main screen that read it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditorTextSizeTest {

    @After
    public void clearPurchases() {
        // Clearing recorded purchases keeps the paid add-on from carrying into the next test.
        TestPurchases.clear();
    }

    @Test
    public void textSizeAndSymbolBarSetInAdvancedSettingsApplyAtOnce() throws Exception {
        // The purchase is recorded before launch so it is restored when the app starts.
        TestPurchases.pay(BillingManager.PRODUCT_ADVANCED_CUSTOMIZATION);
        // An open page is needed so there is an editor whose text size can change.
        projectWithOpenPage(setupDone());
        FragmentActivity main = (FragmentActivity) start().get();
        CodeEditorFragment editor = await(main, CodeEditorFragment.class);
        // The starting size is kept so the wait below can detect the change.
        float before = editor.binding.core.getTextSize();
        View symbolBar = main.findViewById(R.id.symbol_toolbar);
        assertEquals(View.VISIBLE, symbolBar.getVisibility());

        assertTrue(tapMenu(main, R.id.action_settings));
        FragmentActivity settings = (FragmentActivity) next(main).get();
        tapPreference(find(settings, SettingsFragment.class), settings.getString(R.string.pref_key_general_advanced));
        SettingsFragment advanced = await(settings, SettingsFragment.class);
        // The restored purchase unlocked the screen.
        assertTrue(advanced.findPreference(settings.getString(R.string.pref_text_size)).isEnabled());

        tapPreference(advanced, settings.getString(R.string.pref_text_size));
        CustomEditTextPreferenceDialog dialog = await(settings, CustomEditTextPreferenceDialog.class);
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("20");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // For example, at a scaled density of 1.0 this is 20 px, and at 2.0 it is 40 px.
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics());
        // The new size arrives after the dialog closes, so the test polls for up to 5 seconds.
        AppDriver.waitFor(() -> editor.binding.core.getTextSize() != before, 5000);
        // The size is allowed to differ by up to 1 px from the converted value.
        assertEquals(expected, editor.binding.core.getTextSize(), 1f);
        // The setting's summary shows the value that was entered.
        assertEquals("20", advanced.findPreference(settings.getString(R.string.pref_text_size)).getSummary().toString());

        // The symbol bar, shown on a new install, is turned off.
        CheckBoxPreference symbolBarSetting = advanced.findPreference(settings.getString(R.string.pref_symbol_bar));
        assertTrue(symbolBarSetting.isChecked());
        // Tapping a checkbox preference toggles it.
        tapPreference(advanced, settings.getString(R.string.pref_symbol_bar));
        assertFalse(symbolBarSetting.isChecked());
        // The bar on the main screen hides without the main screen being reopened.
        assertEquals(View.GONE, symbolBar.getVisibility());
    }
}
