/*
 * Supplies the dark-theme addon's values and install state through the ThemeAddon interface. Most
 * getters return fixed style or color resource ids, and indexOfFlag picks between two dialog
 * styles. The enabled flag starts from a stored preference. prepare clears the installed and
 * enabled preferences and hands the addon's module name to JdkSetup with an uninstalled key, while
 * finish stores the addon as installed.
 */
package com.zennotor.igneous.addons.theme.dark;

import app.setup.JdkSetup;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import java.util.Arrays;

import app.theme.ThemeAddon;

import settings.Prefs;

public class DarkThemeImpl implements ThemeAddon
{
    /**
     * Read once, when the object is built. setAutoSave later changes only this field, never the
     * stored preference.
     */
    public boolean enabled = Prefs.getPrefs().getBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark), false);

    @Override
    public String[] getSourceArgs()
    {
        return new String[0];
    }

    @Override
    public String[] getOutputArgs()
    {
        return new String[0];
    }

    @Override
    public int getLimit()
    {
        return R.style.AppThemeDark;
    }

    @Override
    public int getMinVersion()
    {
        return R.color.runIndicatorTintDark;
    }

    @Override
    public int getMaxVersion()
    {
        return R.color.runTintDark;
    }

    @Override
    public int getSelectedIndex()
    {
        return R.style.SettingsThemeDark;
    }

    @Override
    public int indexOfFlag(boolean flag)
    {
        // true selects the ViewClass dialog style and false the AppCompat one.
        return flag ? R.style.ViewClassAlertDialogStyle
                : R.style.AppCompatAlertDialogStyle;
    }

    @Override
    public void prepare()
    {
        /* mark the addon as uninstalled and disabled */
        Prefs.getPrefs().edit()
                .putBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), false)
                .putBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark), false).apply();
        // The preferences above are queued with apply, which writes them asynchronously. finish
        // uses commit, which writes before it returns.
        JdkSetup.submitList(Arrays.asList(BaseActivity.appContext.getString(R.string.module_addon_theme_dark)), BaseActivity.appContext.getString(R.string.pref_module_theme_dark_uninstalled));
    }

    @Override
    public void setAutoSave(boolean enabled)
    {
        this.enabled = enabled;
    }


    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void finish()
    {
        Prefs.getPrefs().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_theme_dark_installed), true).commit();
    }

    @Override
    public int getPriority()
    {
        return R.color.stopTintDark;
    }

    @Override
    public int getSortOrder()
    {
        return R.color.stopIndicatorTintDark;
    }

}
