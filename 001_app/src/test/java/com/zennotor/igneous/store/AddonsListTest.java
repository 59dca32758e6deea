package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zennotor.igneous.Application;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonView;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the add-ons list, and buying while the store takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class AddonsListTest {

    @Test
    public void listsTheProductsUnpaidAndBuyingLeavesThemLocked() {
        setupDone().commit();
        FragmentActivity main = (FragmentActivity) start().get();

        assertTrue(tapMenu(main, R.id.action_addon));
        AddonDialogFragment dialog = await(main, AddonDialogFragment.class);
        AddonView list = dialog.getDialog().findViewById(R.id.recycler_view);

        // Every product of the store, the bundle first, then the add-ons without a product.
        String[] names = {"product_bundle", "product_advanced_customization", "product_remove_ads",
                "product_main_tools", "product_dark_theme", "product_advanced_gradle", "Maven", "JShell"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
            assertFalse(((CheckBox) row(list, i).findViewById(R.id.checkbox)).isChecked());
        }
        // None is paid: each shows its price; the bundle shows the sum of the others struck through.
        assertEquals("Price: $0.99 $4.95", ((TextView) row(list, 0).findViewById(R.id.price)).getText().toString());
        assertEquals("Save 80%", ((TextView) row(list, 0).findViewById(R.id.save)).getText().toString());
        assertEquals("Price: $0.99", ((TextView) row(list, 2).findViewById(R.id.price)).getText().toString());

        // Buying remove-ads: the store takes no payment, so it stays locked and ads stay on.
        row(list, 2).performClick();
        idle(300);
        assertFalse(((CheckBox) row(list, 2).findViewById(R.id.checkbox)).isChecked());
        assertFalse(prefs().getBoolean(main.getString(R.string.pref_remove_ads_installed), false));
        assertFalse(Application.adsDisabled);
    }
}
