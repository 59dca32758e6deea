package com.zennotor.igneous.store;

import static com.zennotor.igneous.store.StoreSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.DirectoryBrowserView;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.DirectoryBrowserFragment;
import com.zennotor.igneous.screen.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import settings.SettingsFragment;

/** Job 24: the general, about and licence screens, the build's threads and the workspace chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void aboutLicencesAndWorkspaceChooser() throws Exception {
        // A file of the workspace's project is open in a tab.
        File workspace = projectWithOpenPage(setupDone()).getParentFile().getParentFile().getParentFile();
        File other = new File(workspace, "other");
        other.mkdirs();
        MainActivity main = (MainActivity) start().get();
        AppDriver.waitFor(() -> main.getCurrentPath() != null, 10000);
        assertTrue(tapMenu(main, R.id.action_settings));
        FragmentActivity settings = (FragmentActivity) next(main).get();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        SettingsFragment general = await(settings, SettingsFragment.class);
        assertEquals(settings.getString(R.string.word_settings), toolbar.getTitle().toString());
        // The build runs on one thread up to one per core.
        ListPreference threads = general.findPreference(settings.getString(R.string.pref_cpu));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), threads.getEntries()[threads.getEntries().length - 1]);

        // The workspace chooser: a folder picked in the browser becomes the workspace.
        tapPreference(general, settings.getString(R.string.pref_workspace));
        DirectoryBrowserFragment browser = await(settings, DirectoryBrowserFragment.class);
        DirectoryBrowserView folders = browser.getDialog().findViewById(R.id.list);
        row(folders, folders.adapter.entries.indexOf(other.getAbsolutePath())).performClick();
        idle(100);
        press(browser, DialogInterface.BUTTON_POSITIVE);
        assertEquals(other.getAbsolutePath(), prefs().getString(settings.getString(R.string.pref_workspace), ""));
        assertTrue(general.findPreference(settings.getString(R.string.pref_workspace)).getSummary().toString().endsWith("ws/other"));
        // The new workspace holds no project: the main screen closes the tab.
        AppDriver.waitFor(() -> main.getCurrentPath() == null, 10000);

        // About, with the version; from it the open source licences, and one licence's text.
        tapPreference(general, settings.getString(R.string.pref_key_about));
        SettingsFragment about = await(settings, SettingsFragment.class);
        assertEquals(settings.getString(R.string.word_about), toolbar.getTitle().toString());
        assertEquals("1.4 (#117011237)", about.findPreference(settings.getString(R.string.pref_key_version)).getSummary().toString());
        tapPreference(about, settings.getString(R.string.pref_key_open_source));
        SettingsFragment licences = await(settings, SettingsFragment.class);
        assertEquals(settings.getString(R.string.word_open_source), toolbar.getTitle().toString());
        tapPreference(licences, settings.getString(R.string.pref_license_) + "OpenJDK");
        await(settings, SettingsFragment.class);
        assertEquals("OpenJDK", toolbar.getTitle().toString());
        assertEquals(settings.getString(R.string.gpl_classpath), ((TextView) settings.findViewById(R.id.license)).getText().toString());
    }
}
