/*
 * Decides whether the dark theme addon at addon index 0 is switched on, after initialising the JDK
 * setup and loading the installed addons from the app context. If the addon is reported active but
 * not downloaded, it logs the installed module list and an exception and returns false. If it is
 * active and an instance can be fetched, that instance's own toggle gives the answer, and every
 * other path returns false.
 */
package app.theme;

import app.io.LocalizedStrings;
import app.io.SafeRunner;
import logging.Logger;
import app.options.Toggleable;
import settings.Prefs;
import app.setup.JdkSetup;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;

import java.util.Arrays;

/**
 * Simple check if the Dark Theme Addon is enabled.
 */
public final class DarkThemeCheck {

    public static boolean isDarkThemeEnabled() {

        JdkSetup.init(BaseActivity.appContext);
        AddonManager.loadInstalledAddons(BaseActivity.appContext);

        if (AddonManager.isAddonActive(0)) {

            if (!AddonManager.isDownloaded(0)) {

                SafeRunner.runSafely(DarkThemeCheck::logAddonList);

                Logger.getInstance().error(new Exception());

                return false;
            }

            Toggleable addon = (Toggleable) AddonManager.getInstalledAddon(0);

            // A second lookup is made only when the first one returned null and an app context
            // exists.
            if (addon == null && BaseActivity.appContext != null) {

                addon = (Toggleable) AddonManager.getInstalledAddon(0);
            }

            if (addon != null) {

                return addon.isEnabled();
            }

            // When no addon instance is found, the install preference, the download state and the
            // loaded flag are joined with tabs into a logged exception message, and control falls
            // through to false.
            boolean installed = Prefs.getPrefs().getBoolean(
                    BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), false);

            boolean downloaded = AddonManager.isDownloaded(0);

            Logger.getInstance().error(new Exception(
                    installed + LocalizedStrings.tab + downloaded + LocalizedStrings.tab + AddonManager.loaded
            ));
        }

        return false;
    }

    public static void logAddonList() {

        // Module listing is skipped when JdkSetup has no client.
        if (JdkSetup.client != null) {

            Logger.getInstance().debug("" + Arrays.toString(JdkSetup.client.getInstalledModules().toArray()));
        }
    }
}
