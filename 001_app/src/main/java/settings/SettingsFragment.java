/*
 * Shows one settings screen, or the license text of one library, picked by the bundle_key
 * argument. onCreatePreferences reads that key and calls loadPreferences, which inflates the
 * matching XML and attaches click and change listeners. It then fills list entries on the general
 * and advanced screens, or builds license entries on the open-source screen. Change listeners
 * write new values to the Prefs store. From onStart to onStop the fragment listens on that store
 * and refreshes summaries through updateSummary. Static fields hold a queue of deferred actions
 * and lifecycle flags that all instances share.
 */
package settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.setup.JdkSetup;

import com.zennotor.igneous.Application;
import com.zennotor.igneous.CustomPreference;
import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.fragments.dialog.TipDialogFragment;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.CustomEditTextPreferenceDialog;

import dialogs.DialogOwner;

import app.io.LocalizedStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import logging.Logger;

import app.options.Toggleable;

import androidx.core.content.res.ResourcesCompat;

import core.AppDirs;

import app.support.MemoryUtils;

import android.view.ContextThemeWrapper;

import app.ui.CategoryDividerDecoration;
import app.ui.MessageDialogs;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so every instance shares one queue. It is run and then emptied in onResume, and emptied
     * without running in onDestroy. Actions must not queue further actions while running, since onResume walks
     * the list with a for-each loop and would throw ConcurrentModificationException.
     */
    public static final ArrayList<Runnable> pendingActions = new ArrayList<>();
    /**
     * Static flags shared by all instances. isCreated is set in onSaveInstanceState and cleared in
     * onResume; isResumed is true from onResume until onPause.
     */
    public static boolean isCreated;
    public static boolean isResumed;
    /**
     * Assigned from Prefs.get() in onStart and used in onStop to unregister, so onStop relies on
     * onStart having run.
     */
    public SharedPreferences preferences;
    /**
     * Stays null until loadPreferences runs. onResume, resolveTitle, onViewCreated and onStop all
     * call methods on it.
     */
    public String preferenceKey;
    /**
     * Built in onCreatePreferences from the activity theme's preferenceTheme attribute and used as
     * the context for the generated license entries. onDetach drops it so it no longer holds the
     * fragment's context.
     */
    public ContextThemeWrapper themedContext;

    /**
     * Like the other change listeners here, it copies the value into Prefs and returns true, which
     * tells the preference to accept the value. The (Boolean) cast assumes a checkbox-style
     * preference that delivers a Boolean.
     */
    private boolean onSymbolBarChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_symbol_bar), (Boolean) newValue).apply();

        return true;
    }

    /**
     * While this fragment is registered on Prefs, this write also triggers
     * onSharedPreferenceChanged for the same key.
     */
    private boolean onAutoCompleteScrollChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_auto_complete_scroll), (Boolean) newValue).apply();

        return true;
    }

    /**
     * Nothing is started unless getActivity() is non-null and some installed app resolves the link. The
     * click still counts as handled.
     */
    private boolean openCrowdinLink(Preference preference) {

        // resolveActivity returns null when no installed app handles the view intent. Skipping
        // startActivity in that case avoids ActivityNotFoundException.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.misc_link_crowdin)));

        if (getActivity() != null && i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }

        return true;
    }

    /**
     * Stored as a string, not an int, because updateSummary casts this key's value back with
     * (String).
     */
    private boolean onTypeDiagnoseChange(Preference preference, Object newValue) {

        Prefs.get().edit().putString(getString(R.string.pref_type_diagnose), newValue.toString()).apply();

        return true;
    }

    private boolean onAutoSelectRunChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_auto_select_run), (boolean) newValue).apply();

        return true;
    }

    /**
     * Disables the positive button and makes the dialog non-cancelable. A worker thread then
     * re-enables only the button after about 250 ms, so the dialog stays non-cancelable. Used as
     * the callback for the high-priority warning in onProcessPriorityChange.
     */
    public static void disablePositiveButtonTemporarily(DialogInterface dialogInterface) {

        AlertDialog alertDialog = (AlertDialog) dialogInterface;

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        alertDialog.setCancelable(false);

        // The wait runs on a separate thread so the main thread is not blocked while the button is
        // disabled.
        new Thread(() -> enablePositiveButtonDelayed(dialogInterface)).start();
    }

    private boolean onAnimationChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_animation), (boolean) newValue).apply();

        return true;
    }

    /**
     * The value is written to Prefs before addon 0 is checked. If that addon is not installed, a
     * diagnostic exception is reported and false is returned, so the checkbox keeps its old state.
     * Otherwise the addon receives the value and the activity is recreated.
     */
    private boolean onDarkThemeChange(Preference preference, Object newValue) {

        boolean isDark = (boolean) newValue;

        Prefs.get().edit().putBoolean(getString(R.string.pref_theme_dark), isDark).apply();

        if (AddonManager.getInstalledAddon(0) == null) {

            // Joins, with LocalizedStrings.tab between them, whether addon 0 is downloaded,
            // whether it is active, and the list of modules installed on JdkSetup.client.
            String clientNames = AddonManager.isDownloaded(0) + LocalizedStrings.tab
                    + AddonManager.isAddonActive(0)
                    + LocalizedStrings.tab + Arrays.toString(JdkSetup.client.getInstalledModules().toArray());

            Logger.getInstance().report(new Exception(clientNames));

            return false;
        } else {
            ((Toggleable) AddonManager.getInstalledAddon(0)).setAutoSave(isDark);
        }

        // recreate rebuilds the activity, and this fragment with it, so the new theme flag is read
        // again from Prefs.
        if (getActivity() != null) {
            getActivity().recreate();
        }

        return true;
    }

    private boolean onFormatterChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_formatter), (boolean) newValue).apply();

        return true;
    }

    private boolean onCompletePairChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_complete_pair), (boolean) newValue).apply();

        return true;
    }

    private boolean onPerformanceModeChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_performance_mode), (boolean) newValue).apply();

        return true;
    }

    private boolean onReadOnlyChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_read_only), (boolean) newValue).apply();

        return true;
    }

    /**
     * The action runs at the next onResume of any instance, unless an onDestroy clears the shared
     * list first.
     */
    public static void addPendingAction(Runnable action) {

        pendingActions.add(action);
    }

    /**
     * Opens the policy link in whichever app resolves it. Nothing happens if no app resolves it.
     */
    private boolean openPrivacyPolicy(Preference preference) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.misc_link_privacy_policy)));

        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }

        return true;
    }

    private boolean openTerms(Preference preference) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.misc_link_terms)));

        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }

        return true;
    }

    /**
     * Values come from the list built in onCreatePreferences, the strings "1" to the stored core count, so they
     * always parse.
     */
    private boolean onCpuChange(Preference preference, Object pref) {

        // Stored as an int because updateSummary casts pref_cpu values with (int). Storing a
        // string here would throw a ClassCastException there.
        Prefs.get().edit().putInt(getString(R.string.pref_cpu), Integer.parseInt(pref.toString())).apply();

        return true;
    }

    /**
     * A numeric value turns automatic mode off and stores the size. For example, "512" stores
     * auto=false and ram=512. Any value that fails to parse switches to automatic: auto=true,
     * ram=-1 and ram_max=0. updateSummary shows -1 as the first entry of jdt_ram_available.
     */
    private boolean onJdtRamChange(Preference preference, Object newValue) {

        try {

            int mb = Integer.parseInt(newValue.toString());

            Prefs.get().edit()
                    .putBoolean(getString(R.string.pref_jdt_ram_auto), false)
                    .putInt(getString(R.string.pref_jdt_ram), mb)
                    .apply();

        } catch (Exception e) {

            Prefs.get().edit()
                    .putBoolean(getString(R.string.pref_jdt_ram_auto), true)
                    .putInt(getString(R.string.pref_jdt_ram), -1)
                    .apply();

            // Applied as a separate edit after the auto flag and the -1 marker are written.
            Prefs.get().edit().putInt(getString(R.string.pref_ram_max), 0).apply();
        }

        return true;
    }

    /**
     * Unlike the other listeners, this one writes through ProjectProperties.setApi and not Prefs.
     * Byte.parseByte throws for text that is not a number or lies outside -128 to 127, and nothing
     * here catches it.
     */
    public static boolean onApiChange(Preference preference, Object pref) {

        ProjectProperties.setApi(Byte.parseByte(pref.toString()));

        return true;
    }

    private boolean chooseWorkspace(Preference preference) {

        // The browser starts in the current workspace, or in AppDirs' default directory while the
        // workspace string is empty.
        DirectoryNavigator.browseDirectory(getString(R.string.dialog_message_title_choose_root),
                ProjectProperties.workspace.isEmpty() ? AppDirs.getDefaultDirectory().getAbsolutePath()
                        : ProjectProperties.workspace, this, 1, true);

        return true;
    }

    /**
     * isAdded() is checked because getParentFragmentManager() throws IllegalStateException when
     * the fragment is not attached.
     */
    private boolean showTipDialog(Preference preference) {

        // Does nothing unless pref_tip_installed is true and isAdded() also holds.
        if (Prefs.get().getBoolean(getString(R.string.pref_tip_installed), false) && isAdded())
            TipDialogFragment.showTipDialog(getParentFragmentManager());

        return true;
    }

    private boolean onTextSizeChange(Preference preference, Object newValue) {

        // Integer.parseInt throws NumberFormatException for text that is not a number. Unlike
        // onJdtRamChange, this listener and the similar ones below do not catch it.
        Prefs.get().edit().putInt(getString(R.string.pref_text_size), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    private boolean onFontTypeChange(Preference preference, Object newValue) {

        // Kept as a string because updateSummary hands this key's value to ListPreference.setValue
        // through a (String) cast.
        Prefs.get().edit().putString(getString(R.string.pref_font_type), newValue.toString()).apply();

        return true;
    }

    private boolean onTabSizeChange(Preference preference, Object newValue) {

        Prefs.get().edit().putInt(getString(R.string.pref_tab_size), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    private boolean onAutocompleteDelayChange(Preference preference, Object newValue) {

        // updateSummary shows this value followed by a space and the millisecond unit.
        Prefs.get().edit().putInt(getString(R.string.pref_autocomplete_delay), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    private boolean onUndoLimitChange(Preference preference, Object newValue) {

        // updateSummary shows a limit of zero or less as the pref_undo_info text instead of a
        // number.
        Prefs.get().edit().putInt(getString(R.string.pref_undo_limit), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    private boolean openGitter(Preference preference) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.misc_link_gitter)));

        if (getActivity() != null && i.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(i);
        }

        return true;
    }

    private boolean onFastDeleteChange(Preference preference, Object newValue) {

        Prefs.get().edit().putBoolean(getString(R.string.pref_fast_delete), (Boolean) newValue).apply();

        return true;
    }

    private boolean onThreadPriorityChange(Preference preference, Object newValue) {

        // The list offers 1, 5 and 10, set up in onCreatePreferences.
        Prefs.get().edit().putInt(getString(R.string.pref_thread_priority), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    /**
     * Touches a view, so it must run on the main thread. enablePositiveButtonDelayed ensures this
     * by posting to the main looper.
     */
    public static void enablePositiveButton(DialogInterface dialogInterface) {

        ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Runs on the worker thread started by disablePositiveButtonTemporarily. An interrupt only
     * shortens the wait; the button is still re-enabled.
     */
    public static void enablePositiveButtonDelayed(DialogInterface dialogInterface) {

        try {
            Thread.sleep(250);
        } catch (InterruptedException ignored) {
        }

        new Handler(Looper.getMainLooper()).post(() -> enablePositiveButton(dialogInterface));
    }

    /**
     * -2 is the value behind the high label in onCreatePreferences. The warning appears only the first time it is
     * chosen, because the flag recorded below suppresses it afterwards. The priority is stored
     * either way.
     */
    private boolean onProcessPriorityChange(Preference preference, Object newValue) {

        int priority = Integer.parseInt(newValue.toString());

        // The flag is read before it is set below. For example, the first choice of -2 shows the
        // dialog and sets the flag, and any later choice of -2 skips the dialog.
        if (priority == -2 && !Prefs.get().getBoolean(getString(R.string.pref_java_priority_high), false)) {

            // The dialog passes itself to disablePositiveButtonTemporarily, so its confirm button
            // is briefly unusable.
            MessageDialogs.showMessage(getString(R.string.misc_title_java_priority_high),
                    getString(R.string.misc_message_java_priority_high), 0, getChildFragmentManager(),
                    SettingsFragment::disablePositiveButtonTemporarily);

            Prefs.get().edit().putBoolean(getString(R.string.pref_java_priority_high), true).apply();
        }

        Prefs.get().edit().putInt(getString(R.string.pref_process_priority), priority).apply();

        return true;
    }

    private boolean onConsoleTextSizeChange(Preference preference, Object newValue) {

        Prefs.get().edit().putInt(getString(R.string.pref_text_size_console), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    private boolean onConsoleLimitChange(Preference preference, Object newValue) {

        // updateSummary shows zero or less as the pref_console_info text, and a positive value as
        // the count followed by the line unit.
        Prefs.get().edit().putInt(getString(R.string.pref_console_limit), Integer.parseInt(newValue.toString())).apply();

        return true;
    }

    /**
     * 0, 1 and 2 are the slow, normal and fast values set up in onCreatePreferences.
     */
    private boolean onConsoleUpdateRateChange(Preference preference, Object newValue) {

        int interval = Integer.parseInt(newValue.toString());

        Prefs.get().edit().putInt(getString(R.string.pref_console_update_rate), interval).apply();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The path comes from the returned intent's action string, which is read before any
        // branch.
        String pathThatWillOpen = data.getAction();

        if (requestCode == Activity.RESULT_OK) {
            // Sets both the stored flag and the checkbox on screen. The cast needs
            // pref_hotspot_native to be a CheckBoxPreference on the current screen.
            Prefs.get().edit().putBoolean(getString(R.string.pref_hotspot_native), true).apply();
            ((CheckBoxPreference) findPreference(getString(R.string.pref_hotspot_native))).setChecked(true);
        } else if (requestCode == Activity.RESULT_CANCELED) {
            ProjectProperties.touch(pathThatWillOpen);
        } else {
            ProjectProperties.setWorkspace(pathThatWillOpen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // PreferenceFragmentCompat calls onCreatePreferences from inside super.onCreate, so that
        // call finishes before loadStrings below runs.
        super.onCreate(savedInstanceState);

        getArguments();

        // onCreateView, onResume and updateSummary read LocalizedStrings fields later, after this
        // call.
        LocalizedStrings.loadStrings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The bundle_key argument must be present. Otherwise getArguments() or the startsWith call
        // below throws.
        String key = getArguments().getString(getString(R.string.bundle_key));

        String keyPrefix = getString(R.string.pref_license_);
        View v;

        // License keys are built in onCreatePreferences as pref_license_ plus the title with whitespace replaced,
        // so each resource name compared below must match that form.
        if (key.startsWith(keyPrefix)) {

            v = DialogOwner.inflateView(getActivity(), R.layout.preference_license_view);

            // Strips the prefix to leave the library part of the key. For example, prefix "P" and
            // key "PFoo_Bar" give "Foo_Bar", which is compared against resource names in the same
            // underscored form.
            String libName = key.substring(keyPrefix.length());

            String licence;

            if (libName.equals(getString(R.string.pref_Android_SDK))) {

                licence = getResources().getString(R.string.android_sdk);

            } else if (libName.equals(getString(R.string.pref_BadgedTabLayout))
                    || libName.equals(getString(R.string.pref_Animal_Sniffer_Annotations))
                    || libName.equals(getString(R.string.pref_Simple_Logging_Facade_for_Java))) {

                licence = getResources().getString(R.string.mit);

            } else if (libName.equals(getString(R.string.pref_OpenJDK))) {

                licence = getResources().getString(R.string.gpl_classpath);

            } else if (libName.equals(getString(R.string.pref_Android_Open_Source_Project))) {

                licence = getResources().getString(R.string.aosp) + "\n\n" + getResources().getString(R.string.apache_2_0);

            } else if (libName.equals(getString(R.string.pref_Common_Annotations_for_the_JavaTM_Platform_1_0))) {

                // This license text and the two below come from the array returned by
                // AddonManager.collectAddonData(). This entry uses index 1 and the other two use
                // index 0.
                licence = AddonManager.collectAddonData()[1];

            } else if (libName.equals(getString(R.string.pref_Sisu))) {

                licence = AddonManager.collectAddonData()[0];

            } else if (libName.equals(getString(R.string.pref_Checker_Framework))) {

                licence = getResources().getString(R.string.gpl_classpath);

            } else if (libName.equals(getString(R.string.pref_Logback))) {

                licence = AddonManager.collectAddonData()[0];

            } else if (libName.equals(getString(R.string.pref_jdt))) {

                licence = getResources().getString(R.string.epl_2_0);

            } else {

                // Any library name not matched above gets the Apache 2.0 text.
                licence = getResources().getString(R.string.apache_2_0);

            }

            ((TextView) v.findViewById(R.id.license)).setText(licence);

        } else {

            // Non-license screens keep the list view built by PreferenceFragmentCompat.
            v = super.onCreateView(inflater, container, savedInstanceState);
        }

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The list is static, so destroying any one instance also drops actions queued for the
        // others.
        pendingActions.clear();
    }

    /**
     * Maps preferenceKey to the toolbar title. Keys not listed, such as the main screen, give an
     * empty title.
     */
    public final String resolveTitle() {

        String title = "";

        if (preferenceKey.startsWith(getString(R.string.pref_license))) {
            // Undoes the whitespace replacement made when the license entries were built in onCreatePreferences, so
            // multi-word titles read as listed. Tabs and other whitespace all come back as spaces.
            title = preferenceKey.substring(getString(R.string.pref_license_).length())
                    .replaceAll(LocalizedStrings.underscore, LocalizedStrings.space);
        } else if (preferenceKey.equals(getString(R.string.pref_key_general))) {
            title = getString(R.string.word_settings);
        } else if (preferenceKey.equals(getString(R.string.pref_key_about))) {
            title = getString(R.string.word_about);
        } else if (preferenceKey.equals(getString(R.string.pref_key_general_advanced))) {
            title = getString(R.string.word_advanced);
        } else if (preferenceKey.equals(getString(R.string.pref_key_open_source))) {
            title = getString(R.string.word_open_source);
        }

        return title;
    }

    /**
     * preferenceKey is recorded first because resolveTitle, onViewCreated and onStop read it later.
     */
    public void loadPreferences(String key) {

        preferenceKey = key;

        if (key.equals(getString(R.string.pref_key_main))) {

            addPreferencesFromResource(R.xml.preferences);

            // getActivity() must implement Preference.OnPreferenceClickListener, or these casts throw.
            // Clicks on entries that lead to other screens go there.
            findPreference(getString(R.string.pref_key_general)).setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        } else if (key.equals(getString(R.string.pref_key_about))) {

            addPreferencesFromResource(R.xml.preferences_about);

            findPreference(getString(R.string.pref_key_open_source)).setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

            findPreference(getString(R.string.pref_key_privacy_policy)).setOnPreferenceClickListener(this::openPrivacyPolicy);

            findPreference(getString(R.string.pref_key_terms)).setOnPreferenceClickListener(this::openTerms);

            findPreference(getString(R.string.pref_key_copyright)).setSummary(getString(R.string.misc_copyright)
                    .replace("%s", String.valueOf(Application.currentYear)));

            findPreference(getString(R.string.pref_key_gitter)).setOnPreferenceClickListener(this::openGitter);

            findPreference(getString(R.string.pref_key_crowdin)).setOnPreferenceClickListener(this::openCrowdinLink);


        } else if (key.equals(getString(R.string.pref_key_open_source))) {

            addPreferencesFromResource(R.xml.preferences_open_source);

        } else if (key.equals(getString(R.string.pref_key_general))) {

            addPreferencesFromResource(R.xml.preferences_general);

            findPreference(getString(R.string.pref_animation)).setOnPreferenceChangeListener(this::onAnimationChange);

            Preference dark_theme = findPreference(getString(R.string.pref_theme_dark));

            // The theme toggle can be used only while addon 0 is active. onDarkThemeChange checks
            // again that the addon is installed.
            dark_theme.setEnabled(AddonManager.isAddonActive(0));

            dark_theme.setOnPreferenceChangeListener(this::onDarkThemeChange);

            findPreference(getString(R.string.pref_formatter)).setOnPreferenceChangeListener(this::onFormatterChange);

            findPreference(getString(R.string.pref_complete_pair)).setOnPreferenceChangeListener(this::onCompletePairChange);

            findPreference(getString(R.string.pref_performance_mode)).setOnPreferenceChangeListener(this::onPerformanceModeChange);

            findPreference(getString(R.string.pref_read_only)).setOnPreferenceChangeListener(this::onReadOnlyChange);

            findPreference(getString(R.string.pref_cpu)).setOnPreferenceChangeListener(this::onCpuChange);

            findPreference(getString(R.string.pref_jdt_ram)).setOnPreferenceChangeListener(this::onJdtRamChange);

            findPreference(getString(R.string.pref_api)).setOnPreferenceChangeListener(SettingsFragment::onApiChange);

            findPreference(getString(R.string.pref_workspace)).setOnPreferenceClickListener(this::chooseWorkspace);

            findPreference(getString(R.string.pref_tip)).setOnPreferenceClickListener(this::showTipDialog);

            // These two entries open other screens, so their clicks go to the activity, as with
            // the general entry on the main screen.
            findPreference(getString(R.string.pref_key_about)).setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

            findPreference(getString(R.string.pref_key_general_advanced)).setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());

        } else if (key.equals(getString(R.string.pref_key_general_advanced))) {

            addPreferencesFromResource(R.xml.preferences_general_advanced);

            // Read once, when the screen is built. If it is false, the entries below keep whatever
            // enabled state the XML declares, because the block at the end only ever enables them.
            boolean customizationInstalled = Prefs.get().getBoolean(getString(R.string.pref_customization_installed), false);

            Preference textSize = findPreference(getString(R.string.pref_text_size));

            textSize.setOnPreferenceChangeListener(this::onTextSizeChange);

            Preference fontType = findPreference(getString(R.string.pref_font_type));

            fontType.setOnPreferenceChangeListener(this::onFontTypeChange);

            Preference tabSize = findPreference(getString(R.string.pref_tab_size));

            tabSize.setOnPreferenceChangeListener(this::onTabSizeChange);

            Preference autoCompleteDelay = findPreference(getString(R.string.pref_autocomplete_delay));

            autoCompleteDelay.setOnPreferenceChangeListener(this::onAutocompleteDelayChange);

            Preference undoLimit = findPreference(getString(R.string.pref_undo_limit));

            undoLimit.setOnPreferenceChangeListener(this::onUndoLimitChange);

            Preference fastDelete = findPreference(getString(R.string.pref_fast_delete));

            fastDelete.setOnPreferenceChangeListener(this::onFastDeleteChange);

            Preference threadPriority = findPreference(getString(R.string.pref_thread_priority));

            threadPriority.setOnPreferenceChangeListener(this::onThreadPriorityChange);

            Preference processPriority = findPreference(getString(R.string.pref_process_priority));

            processPriority.setOnPreferenceChangeListener(this::onProcessPriorityChange);

            Preference consoleTextSize = findPreference(getString(R.string.pref_text_size_console));

            consoleTextSize.setOnPreferenceChangeListener(this::onConsoleTextSizeChange);

            Preference consoleLimit = findPreference(getString(R.string.pref_console_limit));

            consoleLimit.setOnPreferenceChangeListener(this::onConsoleLimitChange);

            Preference consoleRate = findPreference(getString(R.string.pref_console_update_rate));

            consoleRate.setOnPreferenceChangeListener(this::onConsoleUpdateRateChange);

            Preference symbolBar = findPreference(getString(R.string.pref_symbol_bar));

            symbolBar.setOnPreferenceChangeListener(this::onSymbolBarChange);

            Preference autoCompleteScroll = findPreference(getString(R.string.pref_auto_complete_scroll));

            autoCompleteScroll.setOnPreferenceChangeListener(this::onAutoCompleteScrollChange);

            Preference typeDiagnose = findPreference(getString(R.string.pref_type_diagnose));

            typeDiagnose.setOnPreferenceChangeListener(this::onTypeDiagnoseChange);

            Preference autoSelectRun = findPreference(getString(R.string.pref_auto_select_run));

            autoSelectRun.setOnPreferenceChangeListener(this::onAutoSelectRunChange);

            if (customizationInstalled) {

                textSize.setEnabled(true);

                fontType.setEnabled(true);

                tabSize.setEnabled(true);

                autoCompleteDelay.setEnabled(true);

                undoLimit.setEnabled(true);

                fastDelete.setEnabled(true);

                threadPriority.setEnabled(true);

                processPriority.setEnabled(true);

                consoleTextSize.setEnabled(true);

                consoleLimit.setEnabled(true);

                consoleRate.setEnabled(true);

                symbolBar.setEnabled(true);

                typeDiagnose.setEnabled(true);

                autoCompleteScroll.setEnabled(true);

                autoSelectRun.setEnabled(true);
            }
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        themedContext = null;
    }

    /**
     * Puts a stored value back into the widget and summary, choosing the handling by key or
     * preference type. The value comes from SharedPreferences as stored, so the casts assume the
     * types the change listeners write: int for api, cpu, ram, console rate and priorities, String
     * for font and diagnose, boolean for checkboxes. Branches that do not return fall through to
     * the summary block at the end.
     */
    public final void updateSummary(Preference preference, Object value) {

        if (preference == null) {
            return;
        } else if (preference instanceof EditTextPreference) {

            EditTextPreference c = (EditTextPreference) preference;

            // EditTextPreference gets only its text here. Its summary is set by the block at the
            // end of the method.
            c.setText(value.toString());
        } else {

            if (preference.getKey().equals(getString(R.string.pref_api))
                    || preference.getKey().equals(getString(R.string.pref_cpu))
                    || preference.getKey().equals(getString(R.string.pref_jdt_ram))) {

                int intValue = (int) value;

                String stringValue = String.valueOf(intValue);

                boolean ram = preference.getKey().equals(getString(R.string.pref_jdt_ram));

                // -1 is the automatic marker written by onJdtRamChange, and it is shown as the
                // first entry of jdt_ram_available.
                if (ram && intValue == -1) {

                    String[] ramOptions = getResources().getStringArray(R.array.jdt_ram_available);

                    stringValue = ramOptions[0];
                }

                if (ram) preference.setTitle(getString(R.string.pref_title_jdt_ram));

                ((ListPreference) preference).setValue(stringValue);

                // For example, 512 gives "512 MB (Device RAM: 3.7 GB)" when the device reports 3.7
                // GB, while -1 shows the plain label. String.format uses the default locale, so
                // the decimal separator can be a comma.
                preference.setSummary(stringValue + (ram && intValue != -1 ? " MB (Device RAM: "
                        + String.format("%.1f", MemoryUtils.getTotalMemoryGb(requireContext())) + " GB)" : ""));

                return;
            } else if (preference.getKey().equals(getString(R.string.pref_console_update_rate))) {

                int i = (int) value;
                String selected;

                // 0, 1 and 2 read as slow, normal and fast, and any other value also reads as
                // fast.
                switch (i) {
                    case 0:
                        selected = getString(R.string.pref_option_slow);
                        break;

                    case 1:
                        selected = getString(R.string.pref_option_normal);
                        break;

                    default:
                    case 2:
                        selected = getString(R.string.pref_option_fast);
                        break;
                }

                ((ListPreference) preference).setValue(value.toString());

                preference.setSummary(selected);

                return;
            } else if (preference.getKey().equals(getString(R.string.pref_process_priority))) {

                int priority = (int) value;
                String selected;

                // 19, 10 and -2 are the low, normal and high values set in onCreatePreferences. default falls
                // through to case -2, so anything else reads as high.
                switch (priority) {
                    case 10:
                        selected = getString(R.string.pref_option_normal);
                        break;

                    case 19:
                        selected = getString(R.string.pref_option_low);
                        break;

                    default:
                    case -2:
                        selected = getString(R.string.pref_option_high);
                }

                ((ListPreference) preference).setValue(value.toString());

                preference.setSummary(selected);

                return;
            } else if (preference.getKey().equals(getString(R.string.pref_thread_priority))) {

                int priority = (int) value;
                String selected;

                // 1, 5 and 10 match the low, normal and high values set in onCreatePreferences. Unknown values read
                // as high.
                switch (priority) {
                    case 5:
                        selected = getString(R.string.pref_option_normal);
                        break;

                    case 1:
                        selected = getString(R.string.pref_option_low);
                        break;

                    default:
                    case 10:
                        selected = getString(R.string.pref_option_high);
                        break;

                }

                ((ListPreference) preference).setValue(value.toString());

                preference.setSummary(selected);

                return;
            } else if (preference.getKey().equals(getString(R.string.pref_font_type))) {

                ((ListPreference) preference).setValue(((String) value));
            } else if (preference.getKey().equals(getString(R.string.pref_type_diagnose))) {

                ((ListPreference) preference).setValue(((String) value));
            } else if (preference instanceof CheckBoxPreference) {
                ((CheckBoxPreference) preference).setChecked((boolean) value);
                return;
            } else if (preference instanceof CustomPreference) {

                String customValue = value.toString();

                // Drops the first character of the stored string. For example, "xabc" shows "abc",
                // and an empty string stays empty.
                preference.setSummary(customValue.isEmpty() ? customValue : customValue.substring(1));

                return;
            }
        }


        if (preference.getKey().equals(getString(R.string.pref_autocomplete_delay))) {
            preference.setSummary(value.toString() + LocalizedStrings.space + getString(R.string.misc_millisecond));
        } else if (preference.getKey().equals(getString(R.string.pref_undo_limit))) {
            int limit = Integer.parseInt(value.toString());
            // For example, 50 shows "50", while 0 or a negative value shows the pref_undo_info
            // text.
            preference.setSummary(limit > 0 ? String.valueOf(limit) : getString(R.string.pref_undo_info));
        } else if (preference.getKey().equals(getString(R.string.pref_console_limit))) {
            int limit = Integer.parseInt(value.toString());
            preference.setSummary(limit > 0 ? limit + LocalizedStrings.space + getString(R.string.misc_line)
                    : getString(R.string.pref_console_info));
        } else {
            preference.setSummary(value.toString());
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        isResumed = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {

        super.onResume();

        isResumed = true;

        // Cleared together with running the queue, so from here until the next onSaveInstanceState
        // the flag reads false.
        isCreated = false;

        // Actions run on the main thread in insertion order, and the list is cleared only after
        // all of them finish.
        for (Runnable action : pendingActions) {

            action.run();
        }

        pendingActions.clear();

        if (getActivity() != null) {

            ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle(resolveTitle());

            if (getContext() != null) {

                ((Toolbar) getActivity().findViewById(R.id.toolbar))
                        .setSubtitle(preferenceKey.equals(getString(R.string.pref_key_general_advanced)) &&
                                !Prefs.get().getBoolean(getString(R.string.pref_customization_installed), false) ? "Requires addon installation" : "");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        isCreated = true;
    }

    @Override
    public void onStart() {

        super.onStart();

        preferences = Prefs.get();

        // Registered before the sync loop, so summaries stay current for as long as the fragment
        // is started.
        preferences.registerOnSharedPreferenceChangeListener(this);

        Map<String, ?> map = preferences.getAll();

        // Syncs every stored entry whose key has a preference on this screen. Keys without one are
        // skipped.
        for (Map.Entry<String, ?> entry : map.entrySet()) {

            Preference p = findPreference(entry.getKey());

            if (p != null) {

                updateSummary(p, entry.getValue());
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Pairs with the registration in onStart.
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // Only on the OpenJDK license screen, a view with id view is removed from the toolbar if
        // it is present.
        if (preferenceKey.equals(getString(R.string.pref_license_) + getString(R.string.pref_OpenJDK))) {

            View v = getActivity().findViewById(R.id.view);

            if (v != null) {

                ((Toolbar) getActivity().findViewById(R.id.toolbar)).removeView(v);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The license layout's root has id license_view and no preference list, so the list
        // styling below is skipped.
        if (view.getId() == R.id.license_view) return;

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        Drawable dividerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.symbol_toolbar_divider, getActivity().getTheme());

        if (preferenceKey.equals(getString(R.string.pref_key_general))
                || preferenceKey.equals(getString(R.string.pref_key_general_advanced))) {
            recyclerView.addItemDecoration(new CategoryDividerDecoration(dividerDrawable,
                    preferenceKey.equals(getString(R.string.pref_key_general)) ? 4 : 0));
        }

        // Removes the default dividers between items, so on general and advanced only the category
        // decoration draws lines.
        setDivider(null);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // A dialog still attached under this class name's tag blocks another one, so a quick
        // second tap does not stack dialogs.
        if (getFragmentManager().findFragmentByTag(this.getClass().getName()) != null) return;

        if (preference instanceof EditTextPreference) {
            CustomEditTextPreferenceDialog f = CustomEditTextPreferenceDialog.newInstance(preference.getKey());
            // The target fragment is how the dialog finds this fragment and its preference.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), this.getClass().getName());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Reads the new value from the full map. findPreference returns null for keys not on this
        // screen, and updateSummary then returns at once.
        updateSummary(findPreference(key), sharedPreferences.getAll().get(key));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.preferenceTheme, typedValue, true);
        int themeId = typedValue.resourceId;

        // Preferences created in code, such as the license entries, use this context so they get
        // the preference theme.
        themedContext = new ContextThemeWrapper(getContext(), themeId);

        final String key = getArguments().getString(getString(R.string.bundle_key));

        // The XML must be loaded before the findPreference calls below can find anything.
        loadPreferences(key);

        // ListPreference
        if (key.equals(getString(R.string.pref_key_general))) {
            ListPreference cpu = (ListPreference) findPreference(getString(R.string.pref_cpu));

            // A missing preference is reported with whether getPreferenceManager() is null and, if not,
            // getPreferenceManager().getPreferenceScreen().
            // The method then returns, so the lists after it stay unfilled.
            if (cpu == null) {

                boolean b = getPreferenceManager() == null;

                String nullC = b + "\t";

                if (getPreferenceManager() != null) {

                    nullC += getPreferenceManager().getPreferenceScreen();
                }

                Logger.getInstance().report(new Exception(nullC));

                return;
            }

            // The core count is read from Prefs with a default of 0, which leaves the list empty.
            // For example, 4 gives entries "1", "2", "3" and "4", with each label equal to its
            // value.
            int cpuCore = Prefs.get().getInt(getString(R.string.pref_cpu_core), 0);

            CharSequence[] cpuCoreStrings = new CharSequence[cpuCore];

            for (int i = 0; i < cpuCoreStrings.length; i++) cpuCoreStrings[i] = String.valueOf(i + 1);

            cpu.setEntries(cpuCoreStrings);

            cpu.setEntryValues(cpuCoreStrings);

            ListPreference jdtRam = (ListPreference) findPreference(getString(R.string.pref_jdt_ram));

            if (jdtRam == null) {

                boolean b = getPreferenceManager() == null;

                String nullC = b + "\t";

                if (getPreferenceManager() != null) {

                    nullC += getPreferenceManager().getPreferenceScreen();
                }

                Logger.getInstance().report(new Exception(nullC));

                return;
            }

            String[] jdtOptions = getResources().getStringArray(R.array.jdt_ram_available);

            // Labels and values are the same strings, which is why onJdtRamChange sees the label
            // text and treats a non-numeric first entry as automatic.
            jdtRam.setEntries(jdtOptions);

            jdtRam.setEntryValues(jdtOptions);

        } else if (key.equals(getString(R.string.pref_key_general_advanced))) {
            ListPreference consoleRate = (ListPreference) findPreference(getString(R.string.pref_console_update_rate));

            CharSequence[] consoleRateStrings = {
                    getString(R.string.pref_option_slow),
                    getString(R.string.pref_option_normal),
                    getString(R.string.pref_option_fast)
            };

            CharSequence[] consoleRateValues = {
                    String.valueOf(0),
                    String.valueOf(1),
                    String.valueOf(2),
            };

            if (consoleRate == null) {

                boolean b = getPreferenceManager() == null;

                String nullC = b + "\t";

                if (getPreferenceManager() != null) {

                    nullC += getPreferenceManager().getPreferenceScreen();
                }

                Logger.getInstance().report(new Exception(nullC));

                return;
            }

            consoleRate.setEntries(consoleRateStrings);

            consoleRate.setEntryValues(consoleRateValues);

            ListPreference threadPriority = (ListPreference) findPreference(getString(R.string.pref_thread_priority));

            ListPreference processPriority = (ListPreference) findPreference(getString(R.string.pref_process_priority));

            CharSequence[] threadPriorityStrings = {
                    getString(R.string.pref_option_low),
                    getString(R.string.pref_option_normal),
                    getString(R.string.pref_option_high),
            };

            CharSequence[] threadPriorityValues = {
                    String.valueOf(1),
                    String.valueOf(5),
                    String.valueOf(10),
            };

            CharSequence[] processPriorityValues = {
                    String.valueOf(19),
                    String.valueOf(10),
                    String.valueOf(-2),
            };

            threadPriority.setEntries(threadPriorityStrings);
            threadPriority.setEntryValues(threadPriorityValues);

            // The process list reuses the thread labels with values 19, 10 and -2. Low maps to 19,
            // normal to 10 and high to -2, and onProcessPriorityChange warns on -2.
            processPriority.setEntries(threadPriorityStrings);
            processPriority.setEntryValues(processPriorityValues);
        } else if (key.equals(getString(R.string.pref_key_about))) {

            // The version summary is a fixed literal plus build number, joined by LocalizedStrings
            // pieces with the number in parentheses after a hash sign.
            findPreference(getString(R.string.pref_key_version)).setSummary("1.4" + LocalizedStrings.space +
                    LocalizedStrings.leftParen + LocalizedStrings.hash + "117011237" + LocalizedStrings.rightParen);
        } else if (key.equals(getString(R.string.pref_key_open_source))) {
            String[] titles = getResources().getStringArray(R.array.open_source_licenses_title);

            // Addon names are appended after the resource titles. For example, 3 titles and 2
            // addon names give 5 entries, with the addon names at indexes 3 and 4.
            String[] addonLicenses = AddonManager.collectAddonNames();

            if (addonLicenses.length > 0) {

                int index = titles.length;

                titles = Arrays.copyOf(titles, titles.length + addonLicenses.length);

                for (String s : addonLicenses) titles[index++] = s;
            }

            // The XML must declare pref_key_screen as a PreferenceScreen, or the cast or the addPreference
            // call fails.
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen));

            for (String title : titles) {
                Preference p = new Preference(themedContext);
                p.setTitle(title);
                // For example, the title "Foo Bar" gets the key pref_license_ followed by
                // "Foo_Bar". resolveTitle turns that back into "Foo Bar", and onCreateView matches
                // the underscored form.
                p.setKey(getString(R.string.pref_license_) + title.replaceAll("\\s", LocalizedStrings.underscore));
                // Clicks go to the activity, which opens the license screen for the entry's key.
                p.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
                screen.addPreference(p);
            }
        } else {
            key.startsWith(getString(R.string.pref_license));
        }
    }
}
