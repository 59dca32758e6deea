package com.zennotor.igneous.fragments.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.io.LocalizedStrings;
import app.process.ProcessFactory;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;

import core.AppDirs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import settings.Prefs;

/** Job 3: the first-run setup, from the first start of a new install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class FirstRunSetupTest {

    /**
     * The new user answers the welcome, chooses the default workspace and installs the Java tools
     * (SetupSupport.installVm does these clicks); the app then runs the java under its files dir,
     * and every part the setup lays is there.
     */
    @Test
    public void setupInstallsTheVmThatTheAppThenRuns() throws Exception {
        SetupSupport.newInstall();
        FragmentActivity main = (FragmentActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        // An earlier try that failed left its temp folder behind.
        assertTrue(new File(AppDirs.getStorageDir(), "temp").mkdirs());
        SetupSupport.installVm(main);

        Process java = ProcessFactory.start(new String[]{"-version"});
        String version = new String(java.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(version, 0, java.waitFor());
        assertTrue(version, version.contains(System.getProperty("java.specification.version")));

        String files = LocalizedStrings.filesDir;
        // jimage extracted the VM's modules (the compiler's boot class path); javac, the clone
        // helper's jars, JDT and its sources were copied.
        assertTrue(new File(files + main.getString(R.string.compiler_boot_class_path), "java.base/java/lang/Object.class").isFile());
        assertTrue(new File(files + main.getString(R.string.compiler_javac_path)).isFile());
        assertTrue(new File(files, "git/git.jar").isFile());
        assertTrue(new File(files, "git/org.eclipse.jgit.jar").isFile());
        assertTrue(new File(files, "jdt/plugins/org.eclipse.equinox.launcher_1.6.400.jar").isFile());
        assertTrue(new File(files + main.getString(R.string.misc_lib_sources)).isFile());
        assertTrue(new File(AppDirs.getStorageDir(), "temp").isDirectory());

        SharedPreferences prefs = Prefs.get();
        for (int flag : new int[]{R.string.pref_jdk_installed, R.string.pref_git_installed, R.string.pref_gradle_installed,
                R.string.pref_jdt_installed, R.string.pref_setup}) {
            assertTrue(main.getString(flag), prefs.getBoolean(main.getString(flag), false));
        }
        assertEquals(new File(AppDirs.getStorageDir(), "projects").getPath(), prefs.getString(main.getString(R.string.pref_workspace), ""));
    }

    /**
     * With the Java tools installed, the setup is still not done while the location field holds no
     * existing folder: it says so under the field, and only a chosen workspace completes it.
     */
    @Test
    public void setupIsNotCompleteWithoutAWorkspace() {
        SetupSupport.newInstall();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Prefs.get(app).edit().putBoolean(app.getString(R.string.pref_jdk_installed), true).commit();
        FragmentActivity main = (FragmentActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        FragmentManager fm = main.getSupportFragmentManager();
        SetupSupport.click(fm.findFragmentByTag(main.getString(R.string.tag_show_message)), DialogInterface.BUTTON_POSITIVE);
        SetupDialogFragment setup = (SetupDialogFragment) fm.findFragmentByTag(main.getString(R.string.tag_setup));
        TextView locationInfo = setup.dialogView.findViewById(R.id.location_info);

        assertEquals(main.getString(R.string.message_installed), setup.jreText.getText().toString());
        assertEquals(main.getString(R.string.dialog_message_choose_location), setup.locationText.getText().toString());
        assertEquals(main.getString(R.string.message_location_invalid), locationInfo.getText().toString());
        assertFalse(Prefs.get().getBoolean(main.getString(R.string.pref_setup), false));

        setup.locationText.performClick();
        AppDriver.waitFor(() -> setup.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_browse_folder)) != null, 20000);
        SetupSupport.click(setup.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_browse_folder)), DialogInterface.BUTTON_POSITIVE);

        String workspace = new File(AppDirs.getStorageDir(), "projects").getPath();
        assertEquals(workspace.substring(1), setup.locationText.getText().toString());
        assertEquals("", locationInfo.getText().toString());
        assertTrue(Prefs.get().getBoolean(main.getString(R.string.pref_setup), false));
        assertEquals(workspace, Prefs.get().getString(main.getString(R.string.pref_workspace), ""));
    }
}
