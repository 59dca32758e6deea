/*
 * Keeps the app's registry of addons: a static array of loaded Launcher objects, a set of ids
 * enabled in this process, and listeners told when an addon changes. Integer addon ids link
 * billing product ids, module names, reward and installed flags in shared preferences, and the
 * Launcher class for each addon. loadInstalledAddons runs once to rebuild the array from
 * downloaded modules and stored reward flags, and queryPurchases runs once to restore acknowledged
 * purchases through installAddon. requestAddon is the entry point for enabling an addon: it routes
 * unowned paid ids to the purchase flow and otherwise installs directly or through download and
 * install dialogs, and uninstallAddon reverses it. All state is static, so every caller shares one
 * registry.
 */
package com.zennotor.igneous.addons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.RemoveAdsAction;

import app.billing.BillingManager;

import bootstrap.AppBootstrap;

import bundled.BundleAddon;

import com.android.billingclient.api.Purchase;
import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.AddonDialogFragment;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.fragments.dialog.DownloadDialogFragment;
import com.zennotor.igneous.fragments.dialog.InstallDialogFragment;

import core.ListenerRegistry;
import settings.Prefs;

import customization.CustomizationAddon;

import app.gradle2.GradleAddonSetup;

import io.sentry.Scope;
import io.sentry.Sentry;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import s9.ProcessAddon;

import app.launch.Launcher;

import app.launcher.JdtProcessLauncher;

import t9.MavenAddon;

import app.setup.JdkSetup;

import app.options.Toggleable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import app.ui.SnackbarHelper;

import app.io.LocalizedStrings;
import app.io.SafeRunner;

/**
 * All members are static; the id switch statements below must be kept in step with each other when
 * an addon id is added or changed.
 */
public class AddonManager {

    /**
     * Never written into after assignment: each add copies into an array one longer and each
     * removal builds a new one, so a reference read earlier stays a consistent snapshot.
     * installAddon and loadInstalledAddons append without checking for an existing entry of the
     * same class, so installing the same id twice leaves two entries.
     */
    public static Launcher[] installedAddons = new Launcher[0];
    /**
     * Changed only under the class lock by addListener and removeListener; installAddon notifies
     * these while holding that same lock.
     */
    public static final List<AddonListener> listeners = new ArrayList<>();
    /**
     * Ids turned on in this process; isAddonActive treats membership as active even when the
     * stored installed flag is false. Writers lock on the set itself rather than on the class.
     */
    public static final Set<Integer> enabledAddonIds = new HashSet<>();

    /**
     * Held weakly so the manager does not keep a closed dialog alive; it is null until
     * setDialogFragment runs, so readers check both the reference and get().
     */
    public static WeakReference<AddonDialogFragment> addonDialog;
    /**
     * Set before any loading work, so a failure part way through does not cause
     * loadInstalledAddons to run again in the same process.
     */
    public static boolean loaded;
    /**
     * Set at the end of restorePurchases; both queryPurchases and restorePurchases return early
     * once it is true, so purchases are restored once per process.
     */
    public static boolean purchasesChecked;

    // Addons included in the bundle purchase.
    public static final int[] purchasedAddonIds = {1, 6, 7, 2, 0};

    /**
     * Synchronized on the class so an addition cannot interleave with the notify loop in
     * installAddon. A listener added twice is notified twice.
     */
    public static synchronized void addListener(AddonListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first equal entry and does nothing when the listener is
     * absent.
     */
    public static synchronized void removeListener(AddonListener listener) {
        listeners.remove(listener);
    }

    /**
     * Later download, install, confirm and uninstall dialogs are shown as children of this
     * fragment while it is still alive.
     */
    public static void setDialogFragment(AddonDialogFragment newDialog) {
        addonDialog = new WeakReference<>(newDialog);
    }

    /**
     * Leaves addonDialog non-null with get() returning null, so the checks in showDownloadDialog
     * and showInstallDialog fall back to the passed fragment manager.
     */
    public static void clearDialogFragment() {
        addonDialog = new WeakReference<>(null);
    }

    /**
     * Maps a billing product id to an addon id by comparing strings in turn; for example
     * "product_main_tools" gives 6. Any other product gives -1, which requestAddon treats as a
     * no-op.
     */
    public static int productToAddonId(ProductDetails product) {
        if (product.getProductId().equals("product_dark_theme"))
            return 0;
        if (product.getProductId().equals("product_advanced_customization"))
            return 1;
        if (product.getProductId().equals("product_remove_ads"))
            return 2;
        if (product.getProductId().equals("product_main_tools"))
            return 6;
        if (product.getProductId().equals("product_advanced_gradle"))
            return 7;
        if (product.getProductId().equals("product_bundle"))
            return 8;
        return -1;
    }

    /**
     * The class returned is used with isInstance to find an addon in installedAddons, so
     * subclasses and implementers also match. Id 4 and any id without a case give null.
     */
    public static Class<?> getAddonClass(int addonId) {
        switch (addonId) {
            case 0:
                return Toggleable.class;
            case 1:
                return CustomizationAddon.class;
            case 2:
                return RemoveAdsAction.class;
            case 3:
                return MavenAddon.class;
            case 5:
                return ProcessAddon.class;
            case 6:
                return JdtProcessLauncher.class;
            case 7:
                return GradleAddonSetup.class;
            case 8:
                return BundleAddon.class;
        }
        return null;
    }

    /**
     * Reverse of getModuleName for the downloadable modules, compared against localized string
     * resources, so BaseActivity.appContext must already be set. It returns 4 for the git module
     * although getAddonClass and installAddon have no case for 4; unknown names give -1.
     */
    public static int moduleToAddonId(String module) {
        if (module.equals(BaseActivity.appContext.getString(R.string.module_addon_maven)))
            return 3;
        if (module.equals(BaseActivity.appContext.getString(R.string.module_addon_git)))
            return 4;
        if (module.equals(BaseActivity.appContext.getString(R.string.module_addon_jshell)))
            return 5;
        if (module.equals(BaseActivity.appContext.getString(R.string.module_addon_theme_dark)))
            return 0;
        return -1;
    }

    /**
     * Only ids 0, 3 and 5 have a module; every other id yields an empty name.
     */
    public static String getModuleName(int addonId) {
        switch (addonId) {
            case 0:
                return BaseActivity.appContext.getString(R.string.module_addon_theme_dark);
            case 3:
                return BaseActivity.appContext.getString(R.string.module_addon_maven);
            case 5:
                return BaseActivity.appContext.getString(R.string.module_addon_jshell);
        }
        return "";
    }

    /**
     * Builds the title and module arguments for the download dialog; an id without a title case
     * keeps an empty title.
     */
    public static void showDownloadDialog(int addonId, FragmentManager fragmentManager) {
        String dialogTitle = "";
        switch (addonId) {
            case 0:
                dialogTitle = BaseActivity.appContext.getString(R.string.dialog_title_download_theme_dark);
                break;
            case 3:
                dialogTitle = BaseActivity.appContext.getString(R.string.dialog_title_download_maven);
                break;
            case 5:
                dialogTitle = BaseActivity.appContext.getString(R.string.dialog_title_download_jshell);
                break;
        }
        String moduleName = getModuleName(addonId);
        DownloadDialogFragment dialogFragment = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putString(BaseActivity.appContext.getString(R.string.bundle_title), dialogTitle);
        args.putString(BaseActivity.appContext.getString(R.string.bundle_module), moduleName);
        dialogFragment.setArguments(args);
        // While the addon dialog lives, the download dialog is shown with it as target so its
        // result goes back to that dialog; otherwise it is shown plainly with the passed manager.
        if (addonDialog != null && addonDialog.get() != null)
            dialogFragment.showWithTarget(addonDialog.get(), fragmentManager, addonDialog.get().getString(R.string.tag_download));
        else
            dialogFragment.show(fragmentManager, BaseActivity.appContext.getString(R.string.tag_download));
    }

    /**
     * Looks up the module name from getModuleName in the installed modules reported by
     * JdkSetup.client.
     */
    public static boolean isDownloaded(int addonId) {
        return JdkSetup.client.getInstalledModules().contains(getModuleName(addonId));
    }

    /**
     * Linear scan that returns the first entry matching the id's class, or null. The id must be
     * one that getAddonClass maps to a class once the array is non-empty, since isInstance is
     * called on that class.
     */
    public static Launcher getInstalledAddon(int addonId) {
        Class<?> addonClass = getAddonClass(addonId);
        for (Launcher addon : installedAddons)
            if (addonClass.isInstance(addon))
                return addon;
        return null;
    }

    /**
     * The strings returned are the same resources that loadInstalledAddons and requestAddon use as
     * reward-flag preference keys. Ids 3 and 5 have reward keys in requestAddon but get an empty
     * string here.
     */
    public static String getRewardTitle(int addonId) {
        String rewardTitle = "";
        switch (addonId) {
            case 0:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_theme_dark);
                break;
            case 1:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_customization);
                break;
            case 2:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_remove_ads);
                break;
            case 6:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_cmd);
                break;
            case 7:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_gradle);
                break;
            case 8:
                rewardTitle = BaseActivity.appContext.getString(R.string.pref_reward_addon_bundle);
                break;
        }
        return rewardTitle;
    }

    /**
     * Concatenates each installed addon's getOutputArgs in array order, growing the result with
     * Arrays.copyOf; for example [a, b] then [c] gives [a, b, c]. An addon that throws is reported
     * through SafeRunner and contributes nothing, so the others are still collected.
     */
    public static String[] collectAddonData() {
        String[] data = new String[0];
        for (Launcher launcher : installedAddons) {
            String[] d;
            try {
                d = launcher.getOutputArgs();
            } catch (Exception e) {
                SafeRunner.reportError(e);
                d = new String[0];
            }
            // Empty results are skipped so no copy is made for them.
            if (d.length != 0) {
                int outLength = data.length;
                data = Arrays.copyOf(data, outLength + d.length);
                for (String s : d)
                    data[outLength++] = s;
            }
        }
        return data;
    }

    /**
     * Same concatenation over getSourceArgs, but with no guard: an exception from any addon
     * propagates to the caller and no partial result is returned.
     */
    public static String[] collectAddonNames() {
        String[] names = new String[0];
        for (Launcher launcher : installedAddons) {
            String[] source = launcher.getSourceArgs();
            if (source.length != 0) {
                int outLength = names.length;
                names = Arrays.copyOf(names, outLength + source.length);
                for (String s : source)
                    names[outLength++] = s;
            }
        }
        return names;
    }

    /**
     * Copies every entry that is not an instance of the id's class into an array one shorter. The
     * length arithmetic assumes exactly one matching entry; for example [A, maven, B] with id 3
     * becomes [A, B].
     */
    public static void removeInstalledAddon(int addonId) {
        Class<?> addonClass = getAddonClass(addonId);
        Launcher[] newArray = new Launcher[installedAddons.length - 1];
        int index = 0;
        for (Launcher addon : installedAddons) {
            // Keep all classes but the requested addon.
            if (!addonClass.isInstance(addon))
                newArray[index++] = addon;
        }
        installedAddons = newArray;
    }

    /**
     * One-shot startup load. Maven and jshell are created by reflection from class-name resources
     * when their module is downloaded or flagged installed; the reward-flagged addons then go
     * through installAddon. Each step has its own try, so one failure does not stop the others.
     */
    public static void loadInstalledAddons(Context context) {
        if (loaded)
            return;
        loaded = true;
        SharedPreferences prefs = Prefs.get();
        // Maven addon.
        try {
            // Either a downloaded module or a stored installed flag is enough to load the addon.
            if (isDownloaded(3) || prefs.getBoolean(context.getString(R.string.pref_maven_installed), false)) {
                MavenAddon maven = (MavenAddon) Class.forName(context.getString(R.string.misc_package_maven)).newInstance();
                // finish() runs only when the installed flag is not yet set, that is, for a module
                // that was downloaded but not yet installed.
                if (!prefs.getBoolean(context.getString(R.string.pref_maven_installed), false))
                    maven.finish();
                // Appended by copying into an array one longer, keeping the never-mutated rule for
                // installedAddons.
                Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                newArray[newArray.length - 1] = maven;
                installedAddons = newArray;
            }
        } catch (Exception e) {
            // Any failure here, from a missing class or a bad cast to finish() throwing, clears
            // the installed flag, so the next start loads maven only if the module is downloaded.
            prefs.edit().putBoolean(context.getString(R.string.pref_maven_installed), false).apply();
        }
        // jshell addon.
        try {
            if (isDownloaded(5) || prefs.getBoolean(context.getString(R.string.pref_jshell_installed), false)) {
                ProcessAddon jshell = (ProcessAddon) Class.forName(context.getString(R.string.misc_package_jshell)).newInstance();
                if (!prefs.getBoolean(context.getString(R.string.pref_jshell_installed), false))
                    jshell.finish();
                Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                newArray[newArray.length - 1] = jshell;
                installedAddons = newArray;
            }
        } catch (Exception e) {
            // Same reset as for maven, for the jshell installed flag.
            prefs.edit().putBoolean(context.getString(R.string.pref_jshell_installed), false).apply();
        }
        // Rewarded addons.
        try {
            // Each reward flag set earlier installs its addon, in the order 0, 1, 2, 6, 7, 8;
            // failures are ignored so later addons still load.
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_theme_dark), false))
                installAddon(0, prefs, context);
        } catch (Exception ignore) {
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_customization), false))
                installAddon(1, prefs, context);
        } catch (Exception ignore) {
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_remove_ads), false))
                installAddon(2, prefs, context);
        } catch (Exception ignore) {
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_cmd), false))
                installAddon(6, prefs, context);
        } catch (Exception ignore) {
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_gradle), false))
                installAddon(7, prefs, context);
        } catch (Exception ignore) {
        }
        try {
            if (prefs.getBoolean(context.getString(R.string.pref_reward_addon_bundle), false))
                installAddon(8, prefs, context);
        } catch (Exception ignore) {
        }
    }

    /**
     * Creates the Launcher for the id under the class lock, runs finish() when its installed flag
     * is false, notifies listeners, then appends it and marks it enabled. Ids 3, 5 and any id
     * without a case leave addon null and change nothing. If finish() or reflection throws, the
     * exception propagates before listeners run and nothing is registered.
     */
    public static void installAddon(int addonId, SharedPreferences prefs, Context context) throws Exception {
        synchronized (AddonManager.class) {
            Launcher addon = null;
            boolean needs_install = false;
            switch (addonId) {
                case 0:
                    // The dark theme class is loaded reflectively from a class-name resource;
                    // lookup and instantiation exceptions propagate to the caller.
                    addon = (Launcher) Class.forName(context.getString(R.string.misc_package_theme_dark)).newInstance();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_theme_dark_installed), false);
                    break;
                case 1:
                    addon = new CustomizationAddon();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_customization_installed), false);
                    break;
                case 2:
                    addon = new RemoveAdsAction();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_remove_ads_installed), false);
                    break;
                case 6:
                    addon = new JdtProcessLauncher();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_cmd_installed), false);
                    break;
                case 7:
                    addon = new GradleAddonSetup();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_gradle_installed_addon), false);
                    break;
                case 8:
                    addon = new BundleAddon();
                    needs_install = !prefs.getBoolean(context.getString(R.string.pref_bundle_installed_addon), false);
                    break;
            }
            // Listeners are called before the array is replaced, so a listener that calls
            // getInstalledAddon during onAddonChanged does not see this addon yet.
            if (addon != null) {
                if (needs_install)
                    addon.finish();
                for (AddonListener listener : listeners)
                    listener.onAddonChanged(addonId);
                Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                newArray[newArray.length - 1] = addon;
                installedAddons = newArray;
                synchronized (enabledAddonIds) {
                    enabledAddonIds.add(addonId);
                }
            }
        }
    }

    /**
     * Fetches preferences now and hands BillingManager a callback that forwards its result to
     * restorePurchases. The purchasesChecked guard is checked again there because several queries
     * can be started before the first one completes.
     */
    public static void queryPurchases(final AppCompatActivity contract) {
        if (purchasesChecked)
            return;
        final SharedPreferences prefs = Prefs.get();
        BillingManager.getInstance().queryProducts((result, purchases) -> AddonManager.restorePurchases(prefs, contract, result, purchases));
    }

    /**
     * The BillingResult is not inspected. Each acknowledged purchase is mapped by product id to an
     * install; unacknowledged ones are skipped. purchasesChecked becomes true even for an empty
     * list.
     */
    public static void restorePurchases(SharedPreferences prefs, AppCompatActivity contract, BillingResult result,
                                        List<Purchase> purchases) {
        if (purchasesChecked)
            return;
        boolean itemsPurchased = false;
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged())
                continue;
            itemsPurchased = true;
            try {
                // Only the first product id of each purchase is used to choose the install.
                switch (purchase.getProducts().get(0)) {
                    case "product_dark_theme":
                        // The dark theme goes through grantDarkTheme, which stores its reward flag
                        // and requests it with the activity's fragment manager, not through
                        // installAddon.
                        grantDarkTheme(contract);
                        break;
                    case "product_advanced_customization":
                        installAddon(1, prefs, BaseActivity.appContext);
                        break;
                    case "product_remove_ads":
                        installAddon(2, prefs, BaseActivity.appContext);
                        break;
                    case "product_main_tools":
                        installAddon(6, prefs, BaseActivity.appContext);
                        break;
                    case "product_advanced_gradle":
                        installAddon(7, prefs, BaseActivity.appContext);
                        break;
                    // The bundle installs its own addon and then each id in purchasedAddonIds, {1,
                    // 6, 7, 2, 0}, with 0 sent to grantDarkTheme. The try wraps the whole switch,
                    // so if installAddon(6) throws, ids 7, 2 and 0 are skipped for that purchase
                    // and the loop moves to the next purchase.
                    case "product_bundle":
                        installAddon(8, prefs, BaseActivity.appContext);
                        for (int addon : purchasedAddonIds) {
                            if (addon == 0)
                                grantDarkTheme(contract);
                            else
                                installAddon(addon, prefs, BaseActivity.appContext);
                        }
                        break;
                }
            } catch (Exception ignore) {
            }
        }
        // Tags the Sentry scope only when at least one acknowledged purchase was seen.
        if (itemsPurchased)
            Sentry.configureScope(AddonManager::tagPurchased);
        purchasesChecked = true;
    }

    /**
     * Passes no fragment manager, so dialogs fall back to the addon dialog's child fragment
     * manager.
     */
    public static void requestAddonDefault(int addonId, OnSuccessListener onSuccess, boolean forceRewarded) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        requestAddon(addonId, null, onSuccess, forceRewarded);
    }

    /**
     * Shown over the addon dialog while it lives, else with fragmentManager. When there is
     * neither, no dialog is shown and the registered install task never runs.
     */
    private static void showInstallDialog(InstallDialogFragment dialogFragment, FragmentManager fragmentManager) {
        // Reading the weak reference once into a local keeps the fragment strongly held between
        // the check and its use.
        AddonDialogFragment targetDialog = addonDialog == null ? null : addonDialog.get();
        if (targetDialog != null || fragmentManager != null)
            dialogFragment.showWithTarget(targetDialog, targetDialog == null ?
                    fragmentManager : targetDialog.getChildFragmentManager(), BaseActivity.appContext.getString(R.string.tag_install));
    }

    /**
     * Looks up the id's reward flag, then gates access: without a reward or force, paid ids go to
     * billing and the rest get a watch-reward prompt. Past the gate, a dialog addon that is
     * neither loaded nor downloaded gets a download dialog; otherwise the id is marked enabled,
     * listeners are told, and the addon is installed if its installed flag is false.
     */
    public static void requestAddon(int addonId, FragmentManager fragmentManager, OnSuccessListener onSuccess, boolean forceRewarded) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // -1 is what productToAddonId and moduleToAddonId return for unknown input.
        if (addonId == -1)
            return;

        // Ids with no case here, such as 4, keep hasReward false.
        boolean hasReward = false;
        switch (addonId) {
            case 0:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_theme_dark), false);
                break;
            case 1:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_customization), false);
                break;
            case 2:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_remove_ads), false);
                break;
            case 3:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_maven), false);
                break;
            case 5:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_jshell), false);
                break;
            case 6:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_cmd), false);
                break;
            case 7:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_gradle), false);
                break;
            case 8:
                hasReward = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_bundle), false);
                break;
        }

        // forceRewarded skips both the purchase and reward checks; grantDarkTheme uses it after
        // storing the reward flag.
        if (!forceRewarded && !hasReward) {
            // isRewardAddon is true for exactly the ids productToAddonId produces (0, 1, 2, 6, 7,
            // 8), so these always go to the billing flow and return here.
            if (isRewardAddon(addonId)) {
                // When there is no BillingManager instance, nothing is launched and the method
                // still returns.
                if (BillingManager.getInstance() != null)
                    BillingManager.getInstance().launchPurchaseFlow(addonId, BillingManager.productsByAddonId.get(addonId));
                return;
            }
            // The prompt is shown only when ads are on and the addon dialog is attached to an
            // activity; otherwise the request ends silently.
            if (!Application.adsDisabled && addonDialog != null && addonDialog.get() != null && addonDialog.get().getActivity() != null) {
                ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                Bundle args = new Bundle();
                args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_reward));
                args.putString(BaseActivity.appContext.getString(R.string.bundle_message), BaseActivity.appContext.getString(R.string.dialog_message_reward));
                args.putString(BaseActivity.appContext.getString(R.string.bundle_button_positive), BaseActivity.appContext.getString(R.string.dialog_button_watch));
                // Code 3 and the addon id are passed back with the dialog result so the caller can
                // tell which addon the reward is for.
                args.putInt(BaseActivity.appContext.getString(R.string.bundle_code), 3);
                args.putInt(BaseActivity.appContext.getString(R.string.bundle_result), addonId);
                Intent intent = new Intent();
                // onSuccess travels inside an Intent extra through the Serializable overload,
                // which is why OnSuccessListener extends Serializable.
                intent.putExtra(BaseActivity.appContext.getString(R.string.bundle_intent), onSuccess);
                args.putParcelable(BaseActivity.appContext.getString(R.string.bundle_intent), intent);
                dialogFragment.setArguments(args);
                dialogFragment.showWithTarget(addonDialog.get(), addonDialog.get().getChildFragmentManager(), addonDialog.get().getString(R.string
                        .tag_confirm));
            }
            return;
        }
        // Example: id 3 with maven neither in installedAddons nor downloaded shows the download
        // dialog and returns before anything is enabled.
        Launcher addon = getInstalledAddon(addonId);
        if (addon == null && isDialogAddon(addonId) && !isDownloaded(addonId)) {
            // With no fragment manager passed, the addon dialog's child manager is used, so that
            // dialog must still be alive here.
            showDownloadDialog(addonId, fragmentManager == null ? addonDialog.get().getChildFragmentManager() : fragmentManager);
            return;
        }
        // The id is enabled and listeners are told before any install attempt, so isAddonActive
        // reports true even if the install later fails or its dialog is dismissed.
        synchronized (enabledAddonIds) {
            enabledAddonIds.add(addonId);
        }
        for (AddonListener listener : listeners)
            listener.onAddonChanged(addonId);

        // Ids 0, 3 and 5 defer the install: a lambda is registered with ListenerRegistry and its
        // id goes into the install dialog's arguments. Ids 1, 2, 6, 7 and 8 run finish() at once.
        // When the installed flag is already set, nothing more happens and onSuccess is never
        // called.
        switch (addonId) {
            case 0:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), false)) {
                    if (addon == null) {
                        // Created by reflection only when not already loaded, then appended so
                        // later lookups find it.
                        addon = (Launcher) Class.forName(BaseActivity.appContext.getString(R.string.misc_package_theme_dark)).newInstance();
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon;
                        installedAddons = newArray;
                    }
                    InstallDialogFragment dialogFragment = new InstallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_install_theme_dark));
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_module), getModuleName(addonId));
                    // The lambda needs an effectively final variable, and addon is reassigned
                    // above, hence this copy.
                    final Launcher toInstall = addon;
                    args.putInt(BaseActivity.appContext.getString(R.string.bundle_task), ListenerRegistry.register(() -> installDarkTheme(toInstall, onSuccess)));
                    dialogFragment.setArguments(args);
                    showInstallDialog(dialogFragment, fragmentManager);
                }
                break;
            case 1:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_customization_installed), false)) {
                    if (addon == null) {
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        // The chained assignment both stores the new addon in the last slot and
                        // keeps it in addon for finish() below.
                        newArray[newArray.length - 1] = addon = new CustomizationAddon();
                        installedAddons = newArray;
                    }
                    try {
                        // The addon was appended before finish(), so it stays in installedAddons
                        // even when finish() throws.
                        addon.finish();
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_customization_install), new Bundle());
                        onSuccess.onComplete(true);
                    } catch (Exception exception) {
                        // On failure the exception message is logged as an analytics value, the
                        // callback gets false, and a snackbar joins the addon title and failure
                        // text with LocalizedStrings.separator.
                        Bundle bundle = new Bundle();
                        bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), exception.getMessage());
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_customization_install_failed), bundle);
                        onSuccess.onComplete(false);
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_customization)
                                + LocalizedStrings.separator + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
                    }
                }
                break;
            case 2:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_remove_ads_installed), false)) {
                    if (addon == null) {
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon = new RemoveAdsAction();
                        installedAddons = newArray;
                    }
                    try {
                        addon.finish();
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_remove_ads_install), new Bundle());
                        onSuccess.onComplete(true);
                    } catch (Exception exception) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), exception.getMessage());
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_remove_ads_install_failed), bundle);
                        onSuccess.onComplete(false);
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_remove_ads)
                                + LocalizedStrings.separator + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
                    }
                }
                break;
            case 3:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_maven_installed), false)) {
                    if (addon == null) {
                        addon = (Launcher) Class.forName(BaseActivity.appContext.getString(R.string.misc_package_maven)).newInstance();
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon;
                        installedAddons = newArray;
                    }
                    InstallDialogFragment dialogFragment = new InstallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_install_maven));
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_module), getModuleName(addonId));
                    final Launcher toInstall = addon;
                    // Same deferred pattern as the dark theme, running installMaven when the
                    // registered task runs.
                    args.putInt(BaseActivity.appContext.getString(R.string.bundle_task), ListenerRegistry.register(() -> installMaven(toInstall, onSuccess)));
                    dialogFragment.setArguments(args);
                    showInstallDialog(dialogFragment, fragmentManager);
                }
                break;
            case 5:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jshell_installed), false)) {
                    if (addon == null) {
                        addon = (Launcher) Class.forName(BaseActivity.appContext.getString(R.string.misc_package_jshell)).newInstance();
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon;
                        installedAddons = newArray;
                    }
                    InstallDialogFragment dialogFragment = new InstallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_install_jshell));
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_module), getModuleName(addonId));
                    final Launcher toInstall = addon;
                    // Deferred install through installJshell, which also refreshes the main
                    // activity on success.
                    args.putInt(BaseActivity.appContext.getString(R.string.bundle_task), ListenerRegistry.register(() -> installJshell(toInstall, onSuccess)));
                    dialogFragment.setArguments(args);
                    showInstallDialog(dialogFragment, fragmentManager);
                }
                break;
            case 6:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_cmd_installed), false)) {
                    if (addon == null) {
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon = new JdtProcessLauncher();
                        installedAddons = newArray;
                    }
                    try {
                        addon.finish();
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_cmd_install), new Bundle());
                        onSuccess.onComplete(true);
                    } catch (Exception exception) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), exception.getMessage());
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_cmd_install_failed), bundle);
                        onSuccess.onComplete(false);
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_cmd)
                                + LocalizedStrings.separator + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
                    }
                }
                break;
            case 7:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_gradle_installed_addon), false)) {
                    if (addon == null) {
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon = new GradleAddonSetup();
                        installedAddons = newArray;
                    }
                    try {
                        addon.finish();
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_gradle_install), new Bundle());
                        onSuccess.onComplete(true);
                    } catch (Exception exception) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), exception.getMessage());
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_gradle_install_failed), bundle);
                        onSuccess.onComplete(false);
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_gradle_1)
                                + LocalizedStrings.separator + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
                    }
                }
                break;
            case 8:
                if (!Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_bundle_installed_addon), false)) {
                    if (addon == null) {
                        Launcher[] newArray = Arrays.copyOf(installedAddons, installedAddons.length + 1);
                        newArray[newArray.length - 1] = addon = new BundleAddon();
                        installedAddons = newArray;
                    }
                    try {
                        addon.finish();
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_bundle_install), new Bundle());
                        onSuccess.onComplete(true);
                    } catch (Exception exception) {
                        Bundle bundle = new Bundle();
                        bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), exception.getMessage());
                        BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_bundle_install_failed), bundle);
                        onSuccess.onComplete(false);
                        SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_bundle)
                                + LocalizedStrings.separator + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
                    }
                }
                break;
        }
    }

    /**
     * True for every id except 1, 2, 6, 7 and 8, including 4 and unknown ids; for example 3 gives
     * true and 7 gives false. requestAddon uses it to decide whether a missing module needs the
     * download dialog.
     */
    public static boolean isDialogAddon(int addonId) {
        return addonId != 1 && addonId != 2
                && addonId != 6 && addonId != 7
                && addonId != 8;
    }

    /**
     * Id 0 is both a reward addon and a dialog addon: it is paid for and still installed through a
     * downloaded module. Ids 3, 4 and 5 are dialog-only.
     */
    public static boolean isRewardAddon(int addonId) {
        return addonId == 0 || addonId == 1
                || addonId == 2 || addonId == 6
                || addonId == 7 || addonId == 8;
    }

    /**
     * Runs as the deferred install task: finish(), an analytics event, the success callback, then
     * AppBootstrap.install. Returns true only when every step completes; any exception logs its
     * message and calls the callback with false.
     */
    public static boolean installMaven(Launcher maven, OnSuccessListener onInstalled) {
        try {
            maven.finish();
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_maven_install), new Bundle());
            onInstalled.onComplete(true);
            AppBootstrap.install(BaseActivity.appContext);
            return true;
        } catch (Exception e) {
            // Log the error.
            Bundle bundle = new Bundle();
            bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), e.getMessage());
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_maven_install_failed), bundle);
            onInstalled.onComplete(false);
            return false;
        }
    }

    /**
     * Same steps as installMaven but refreshes the main activity after success and posts a failure
     * snackbar.
     */
    public static boolean installJshell(Launcher jshell, OnSuccessListener onInstalled) {
        try {
            jshell.finish();
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_jshell_install), new Bundle());
            onInstalled.onComplete(true);
            BaseActivity.refreshMainActivity();
            return true;
        } catch (Exception e) {
            // Log the error.
            Bundle bundle = new Bundle();
            bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), e.getMessage());
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_jshell_install_failed), bundle);
            onInstalled.onComplete(false);
            SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_jshell) + LocalizedStrings.separator
                    + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
            return false;
        }
    }

    /**
     * Same steps as installMaven, running AppBootstrap.install after success, and posts a failure
     * snackbar on error.
     */
    public static boolean installDarkTheme(Launcher darkTheme, OnSuccessListener onInstalled) {
        try {
            darkTheme.finish();
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_theme_dark_install), new Bundle());
            onInstalled.onComplete(true);
            AppBootstrap.install(BaseActivity.appContext);
            return true;
        } catch (Exception e) {
            // Log the error.
            Bundle bundle = new Bundle();
            bundle.putString(BaseActivity.appContext.getString(R.string.firebase_key_value), e.getMessage());
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_theme_dark_install_failed), bundle);
            onInstalled.onComplete(false);
            SnackbarHelper.postSnackbar(BaseActivity.appContext.getString(R.string.title_addon_theme_dark) + LocalizedStrings.separator
                    + BaseActivity.appContext.getString(R.string.message_other_installation_failed), -1);
            return false;
        }
    }

    /**
     * Storing the reward flag first makes loadInstalledAddons install the dark theme through
     * installAddon on later starts. The forced request then skips billing and shows either the
     * download dialog or the install dialog with the activity's fragment manager.
     */
    public static void grantDarkTheme(AppCompatActivity fragmentActivity) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Prefs.get().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_reward_addon_theme_dark), true).apply();
        requestAddon(0, fragmentActivity.getSupportFragmentManager(), AddonManager::onAddonResult, true);
    }

    /**
     * Deliberately empty callback; as a method reference it becomes an OnSuccessListener and so
     * can travel through an Intent.
     */
    public static void onAddonResult(boolean success) {
    }

    /**
     * Active means the stored installed flag is set or the id was enabled in this process. Ids
     * without a case, such as 4, depend only on enabledAddonIds.
     */
    public static boolean isAddonActive(int addonId) {
        boolean addonActive = false;
        switch (addonId) {
            case 0:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), false);
                break;
            case 1:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_customization_installed), false);
                break;
            case 2:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_remove_ads_installed), false);
                break;
            case 3:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_maven_installed), false);
                break;
            case 5:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jshell_installed), false);
                break;
            case 6:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_cmd_installed), false);
                break;
            case 7:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_gradle_installed_addon), false);
                break;
            case 8:
                addonActive = Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_bundle_installed_addon), false);
                break;
        }
        return addonActive || enabledAddonIds.contains(addonId);
    }

    /**
     * Runs as the deferred uninstall task. prepare() comes before removal, so if it throws the
     * addon stays in installedAddons and the callback gets false.
     */
    public static boolean uninstallMaven(Launcher maven, int addonId, OnSuccessListener onUninstalled) {
        try {
            maven.prepare();
            removeInstalledAddon(addonId);
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_maven_remove), new Bundle());
            onUninstalled.onComplete(true);
            return true;
        } catch (Exception e) {
            onUninstalled.onComplete(false);
            return false;
        }
    }

    /**
     * Same steps as uninstallMaven, then refreshes the main activity after success.
     */
    public static boolean uninstallJshell(Launcher jshell, int addonId, OnSuccessListener onUninstalled) {
        try {
            jshell.prepare();
            removeInstalledAddon(addonId);
            BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_jshell_remove), new Bundle());
            onUninstalled.onComplete(true);
            BaseActivity.refreshMainActivity();
            return true;
        } catch (Exception e) {
            onUninstalled.onComplete(false);
            return false;
        }
    }

    /**
     * Does nothing when the addon is not loaded or its installed flag is false, and the callback
     * then never fires. Ids 0, 1, 2, 6, 7 and 8 uninstall at once, and an exception from prepare()
     * propagates before removal. Ids 3 and 5 show a confirm-style install dialog on the addon
     * dialog, which must be alive. enabledAddonIds is left as is, so isAddonActive can keep
     * reporting the id for the rest of the process.
     */
    public static void uninstallAddon(int addonId, OnSuccessListener onUninstalled) throws Exception {
        Launcher addon = getInstalledAddon(addonId);
        if (addon == null)
            return;
        switch (addonId) {
            case 0:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_theme_dark_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                    // The dark theme also asks the main activity to recheck its theme after
                    // removal.
                    BaseActivity.recheckMainActivityTheme();
                }
                break;
            case 1:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_customization_installed), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_customization_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                }
                break;
            case 2:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_remove_ads_installed), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_remove_ads_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                }
                break;
            case 3:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_maven_installed), false)) {
                    InstallDialogFragment dialogFragment = new InstallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_module), getModuleName(addonId));
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_uninstall_maven));
                    // addon is never reassigned in this method, so the lambda can capture it
                    // directly.
                    args.putInt(BaseActivity.appContext.getString(R.string.bundle_task), ListenerRegistry.register(() -> uninstallMaven(addon, addonId, onUninstalled)));
                    dialogFragment.setArguments(args);
                    dialogFragment.showWithTarget(addonDialog.get(), addonDialog.get().getChildFragmentManager(), addonDialog.get().getString(R.string.tag_install));
                }
                break;
            case 5:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_jshell_installed), false)) {
                    InstallDialogFragment dialogFragment = new InstallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_module), getModuleName(addonId));
                    args.putString(BaseActivity.appContext.getString(R.string.bundle_title), BaseActivity.appContext.getString(R.string.dialog_title_uninstall_jshell));
                    args.putInt(BaseActivity.appContext.getString(R.string.bundle_task), ListenerRegistry.register(() -> uninstallJshell(addon, addonId, onUninstalled)));
                    dialogFragment.setArguments(args);
                    dialogFragment.showWithTarget(addonDialog.get(), addonDialog.get().getChildFragmentManager(), addonDialog.get().getString(R.string.tag_install));
                }
                break;
            case 6:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_cmd_installed), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_cmd_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                }
                break;
            case 7:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_gradle_installed_addon), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_gradle_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                }
                break;
            case 8:
                if (Prefs.get().getBoolean(BaseActivity.appContext.getString(R.string.pref_bundle_installed_addon), false)) {
                    addon.prepare();
                    removeInstalledAddon(addonId);
                    BaseActivity.logAnalyticsEventWithBundle(BaseActivity.appContext.getString(R.string.firebase_event_bundle_uninstall), new Bundle());
                    onUninstalled.onComplete(true);
                }
                break;
        }
    }

    /**
     * Called from installAddon under the class lock and from requestAddon, each time before the
     * addon is appended to installedAddons.
     */
    public interface AddonListener {

        /**
         * Receives the addon id that was installed or enabled.
         */
        void onAddonChanged(int result);
    }

    /**
     * Used as a method reference with Sentry.configureScope to tag the current scope as belonging
     * to a purchasing user.
     */
    public static void tagPurchased(Scope scope) {
        scope.setTag("purchased", "true");
    }

    /**
     * Serializable so requestAddon can put it into an Intent extra; anything a lambda captures
     * must then be serializable too.
     */
    public interface OnSuccessListener extends Serializable {

        /**
         * success is true when the install or uninstall step finished without an exception.
         */
        void onComplete(boolean success);
    }
}
