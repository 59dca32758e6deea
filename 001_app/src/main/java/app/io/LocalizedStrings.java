/*
 * Caches resource strings in static fields so other code can read them without a Context: Java
 * type names, punctuation, preference keys, bundle keys and the app data folder path. loadStrings
 * fills every field from BaseActivity.appContext and must run before any of them is read, because
 * each is null until then. Only the first call, while byteType is still null, does the work; later
 * calls log and return, so the values are never refreshed afterwards.
 */
package app.io;

import android.content.res.Resources;

import logging.Logger;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

public class LocalizedStrings {
    /**
     * Filled by loadStrings like the others; byteType also serves as the marker that loading has
     * already happened.
     */
    public static String byteType;
    public static String shortType;
    public static String intType;
    public static String longType;
    public static String floatType;
    public static String doubleType;
    public static String booleanType;
    public static String charType;
    public static String classExtension;
    public static String autocompleteLibrary;
    public static String dollarSign;
    public static String leftBracket;
    public static String rightBracket;
    public static String leftParen;
    public static String rightParen;
    public static String leftCurly;
    public static String rightCurly;
    public static String listSeparator;
    public static String semicolon;
    /**
     * hash and comma make up the integer part of FileUtils.formatFileSize's number pattern.
     */
    public static String hash;
    public static String colon;
    /**
     * FileUtils uses this as the joiner between path segments.
     */
    public static String backslash;
    public static String space;
    public static String tab;
    public static String comma;
    public static String point;
    public static String percentage;
    public static String underscore;
    public static String srcFolder;
    public static String initName;
    public static String clinitName;
    public static String textSizePref;
    public static String fontTypePref;
    public static String diagnosePref;
    public static String tabSizePref;
    public static String formatterPref;
    public static String fastDeletePref;
    public static String performanceModePref;
    public static String autocompleteDelayPref;
    public static String bundleTitle;
    public static String bundlePath;
    public static String bundleCode;
    public static String bundleConfirm;
    public static String bundleMessage;
    public static String jdkInstalledPref;
    /**
     * Absolute path of the app's files folder. Its last folder name and that name's separator are
     * removed when the name matches the misc_files resource. FileUtils.installNativeLibrary builds
     * its link path from this value.
     */
    public static String filesDir;
    /**
     * One of only two values not read straight from a resource: colon followed by space.
     */
    public static String separator;
    public static String bundleHasProjects;
    public static String bundleUnload;

    /**
     * Set by loadStrings and kept for later resource lookups.
     */
    public static Resources resources;

    public static void loadStrings(){
        // Logs byteType before the guard, so every call writes a log line, showing null on the
        // first call.
        Logger.getInstance().log("string_util_init=" + LocalizedStrings.byteType);
        if (LocalizedStrings.byteType != null) return;

        // resources must be assigned here, before the first resources.getString call below; the
        // first nine strings are read through the Context instead.
        resources = BaseActivity.appContext.getResources();
        LocalizedStrings.byteType = BaseActivity.appContext.getString(R.string.compiler_byte);
        LocalizedStrings.shortType = BaseActivity.appContext.getString(R.string.compiler_short);
        LocalizedStrings.intType = BaseActivity.appContext.getString(R.string.compiler_int);
        LocalizedStrings.longType = BaseActivity.appContext.getString(R.string.compiler_long);
        LocalizedStrings.floatType = BaseActivity.appContext.getString(R.string.compiler_float);
        LocalizedStrings.doubleType = BaseActivity.appContext.getString(R.string.compiler_double);
        LocalizedStrings.booleanType = BaseActivity.appContext.getString(R.string.compiler_boolean);
        LocalizedStrings.charType = BaseActivity.appContext.getString(R.string.compiler_char);
        LocalizedStrings.classExtension = BaseActivity.appContext.getString(R.string.compiler_class_extension);
        LocalizedStrings.autocompleteLibrary = resources.getString(R.string.autocomplete_library);
        LocalizedStrings.dollarSign = resources.getString(R.string.misc_dollar);
        LocalizedStrings.leftBracket = resources.getString(R.string.misc_left_bracket);
        LocalizedStrings.rightBracket = resources.getString(R.string.misc_right_bracket);
        LocalizedStrings.leftParen = resources.getString(R.string.misc_left_parenthesis);
        LocalizedStrings.rightParen = resources.getString(R.string.misc_right_parenthesis);
        LocalizedStrings.leftCurly = resources.getString(R.string.misc_left_parenthesis_curl);
        LocalizedStrings.rightCurly = resources.getString(R.string.misc_right_parenthesis_curl);
        LocalizedStrings.listSeparator = resources.getString(R.string.misc_bitwise_or);
        LocalizedStrings.semicolon = resources.getString(R.string.misc_semicolon);
        LocalizedStrings.hash = resources.getString(R.string.misc_hash);
        LocalizedStrings.colon = resources.getString(R.string.misc_colon);
        LocalizedStrings.backslash = resources.getString(R.string.misc_backslash);
        LocalizedStrings.space = resources.getString(R.string.misc_space);
        LocalizedStrings.tab = resources.getString(R.string.misc_tab);
        LocalizedStrings.comma = resources.getString(R.string.misc_comma);
        LocalizedStrings.point = resources.getString(R.string.misc_point);
        LocalizedStrings.percentage = resources.getString(R.string.misc_percentage);
        LocalizedStrings.underscore = resources.getString(R.string.misc_underscore);
        LocalizedStrings.srcFolder = resources.getString(R.string.project_src);
        LocalizedStrings.initName = resources.getString(R.string.misc_init);
        LocalizedStrings.clinitName = resources.getString(R.string.misc_clinit);
        LocalizedStrings.textSizePref = resources.getString(R.string.pref_text_size);
        LocalizedStrings.fontTypePref = resources.getString(R.string.pref_font_type);
        LocalizedStrings.diagnosePref = resources.getString(R.string.pref_type_diagnose);
        LocalizedStrings.tabSizePref = resources.getString(R.string.pref_tab_size);
        LocalizedStrings.formatterPref = resources.getString(R.string.pref_formatter);
        LocalizedStrings.fastDeletePref = resources.getString(R.string.pref_fast_delete);
        LocalizedStrings.performanceModePref = resources.getString(R.string.pref_performance_mode);
        LocalizedStrings.autocompleteDelayPref = resources.getString(R.string.pref_autocomplete_delay);
        LocalizedStrings.bundleTitle = resources.getString(R.string.bundle_title);
        LocalizedStrings.bundlePath = resources.getString(R.string.bundle_path);
        LocalizedStrings.bundleCode = resources.getString(R.string.bundle_code);
        LocalizedStrings.bundleConfirm = resources.getString(R.string.bundle_confirm);
        LocalizedStrings.bundleMessage = resources.getString(R.string.bundle_message);
        LocalizedStrings.bundleHasProjects = resources.getString(R.string.bundle_has_projects);
        LocalizedStrings.bundleUnload = resources.getString(R.string.bundle_unload);
        // Must follow the loading of colon and space; if it ran earlier, concatenating the two
        // nulls would store the text "nullnull".
        LocalizedStrings.separator = LocalizedStrings.colon + LocalizedStrings.space;
        resources.getString(R.string.module_hotspot_vm);
        LocalizedStrings.jdkInstalledPref = resources.getString(R.string.pref_jdk_installed);

        // getAbsolutePath returns a path without a trailing separator, so the suffix test below
        // sees the folder name at the very end.
        LocalizedStrings.filesDir = BaseActivity.appContext.getFilesDir().getAbsolutePath();
        // The length must exceed 5 so that a five-character suffix can be taken and one more
        // character removed.
        if (LocalizedStrings.filesDir.length() > 5) {
            // Trim the trailing files folder name and its separator
            if (LocalizedStrings.filesDir.substring(LocalizedStrings.filesDir.length() - 5).equals(BaseActivity.appContext.getString(R.string.misc_files))) {
                // Example: for a 24-character path whose last five characters match, substring(0,
                // 18) keeps characters 0 to 17, dropping the name and the one separator before it.
                LocalizedStrings.filesDir = LocalizedStrings.filesDir.substring(0, LocalizedStrings.filesDir.length() - 6);
            }
        }
    }
}
