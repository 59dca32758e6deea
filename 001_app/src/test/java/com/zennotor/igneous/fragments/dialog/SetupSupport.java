package com.zennotor.igneous.fragments.dialog;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.io.LocalizedStrings;
import app.setup.JdkSetup;

import classmodel.ProjectSession;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.tools.ToolFragment;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLooper;

import settings.Prefs;

/**
 * Installs the VM as a new user does, for the tests that need it. Give the test class
 * {@code @Config(shadows = SetupSupport.RealSymlink.class)}, then in each test:
 * <pre>
 *     SetupSupport.newInstall();
 *     FragmentActivity main = (FragmentActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
 *     File java = SetupSupport.installVm(main);   // about 15 s
 * </pre>
 */
public final class SetupSupport {

    private SetupSupport() {
    }

    /**
     * Robolectric's Os.symlink does nothing; a device's makes the link. The setup links the VM's
     * launcher (filesDir/jdk/bin/java) to the native library the installer unpacked.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
    public static class RealSymlink extends ShadowLinux {

        @Implementation
        protected void symlink(String oldPath, String newPath) throws ErrnoException {
            try {
                Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
            } catch (IOException e) {
                throw new ErrnoException("symlink", OsConstants.EEXIST);
            }
        }
    }

    /**
     * A new process of a new install, to call before AppDriver.start: Robolectric runs every test in
     * one process, so the app's process-wide state the setup reads (the preference store, the
     * strings and files dir LocalizedStrings loaded, the module store client, the workspace and
     * open project, the tools sheet's pages, the tips loaded) would otherwise be the last test's.
     */
    public static void newInstall() {
        Prefs.preferences = null;
        LocalizedStrings.byteType = null;
        JdkSetup.client = null;
        ProjectProperties.workspace = "";
        ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        ToolFragment.backStack.clear();
        TipDialogFragment.helperReady = false;
    }

    /**
     * Gives the app what a device's installer gives it, the native library folder with the VM
     * launcher as libmunera.so (this machine's java); then, on the main screen of a first start,
     * answers the first-run message, chooses the default workspace in the setup, installs the Java
     * tools and closes the setup and the tips that follow. Returns the java the setup left under
     * the app's files dir (LocalizedStrings.filesDir + R.string.compiler_java_path).
     */
    public static File installVm(FragmentActivity main) {
        File lib = new File(main.getCacheDir().getParentFile(), "lib");
        try {
            lib.mkdirs();
            Files.deleteIfExists(new File(lib, "libmunera.so").toPath());
            Files.createSymbolicLink(new File(lib, "libmunera.so").toPath(), Paths.get(System.getProperty("java.home"), "bin", "java"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        main.getApplicationInfo().nativeLibraryDir = lib.getPath();

        FragmentManager fm = main.getSupportFragmentManager();
        click(fm.findFragmentByTag(main.getString(R.string.tag_show_message)), DialogInterface.BUTTON_POSITIVE);
        SetupDialogFragment setup = (SetupDialogFragment) fm.findFragmentByTag(main.getString(R.string.tag_setup));
        setup.locationText.performClick();
        FragmentManager inSetup = setup.getChildFragmentManager();
        AppDriver.waitFor(() -> inSetup.findFragmentByTag(main.getString(R.string.tag_browse_folder)) != null, 20000);
        click(inSetup.findFragmentByTag(main.getString(R.string.tag_browse_folder)), DialogInterface.BUTTON_POSITIVE);
        setup.jreText.performClick();
        AppDriver.waitFor(() -> inSetup.findFragmentByTag(main.getString(R.string.tag_download)) != null, 20000);
        String installed = main.getString(R.string.message_installed);
        AppDriver.waitFor(() -> installed.contentEquals(setup.jreText.getText()) || inSetup.getFragments().isEmpty(), 300000);
        assertTrue("the setup ended without installing", installed.contentEquals(setup.jreText.getText()));
        click(setup, DialogInterface.BUTTON_NEGATIVE);
        Fragment tip = fm.findFragmentByTag(main.getString(R.string.tag_tip));
        if (tip != null) {
            click(tip, DialogInterface.BUTTON_NEGATIVE);
        }
        File java = new File(LocalizedStrings.filesDir + main.getString(R.string.compiler_java_path));
        assertTrue("no java under the files dir: @Config(shadows = SetupSupport.RealSymlink.class)?", java.canExecute());
        return java;
    }

    /** Clicks a button of a shown dialog fragment and runs what that posted on the main looper. */
    static void click(Fragment dialogFragment, int button) {
        ((AlertDialog) ((DialogFragment) dialogFragment).getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
