package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

/**
 * The app's own preference store. It is apart from the settings screen's default store, so the
 * settings handlers can keep typed values (ints, longs) under keys whose list and text preferences
 * hold strings. Every accessor below returns the same store; the no-argument ones need
 * BaseActivity.appContext and answer null before it is set.
 */
public class Prefs {

    public static final String NAME = "app";

    public static SharedPreferences preferences;

    /**
     * Opens the store, so its file is loaded before the first read.
     */
    public static void init() {
        get();
    }

    public static synchronized SharedPreferences get(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static SharedPreferences get() {
        return preferences != null || BaseActivity.appContext == null ? preferences : get(BaseActivity.appContext);
    }

    public static SharedPreferences of(Context context) {
        return get(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return get(context);
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return get(context);
    }

    public static SharedPreferences getPrefs() {
        return get();
    }

    public static SharedPreferences getPreferences() {
        return get();
    }

    public static SharedPreferences getAppPreferences() {
        return get();
    }

    public static SharedPreferences getDefault() {
        return get();
    }

    public static SharedPreferences getInstance() {
        return get();
    }

    public static SharedPreferences sharedPreferences() {
        return get();
    }

    /**
     * The animation setting; off until the settings screen turns it on.
     */
    public static boolean isAnimationEnabled() {
        return get().getBoolean(BaseActivity.appContext.getString(R.string.pref_animation), false);
    }

    public static boolean animationsEnabled() {
        return isAnimationEnabled();
    }

    public static boolean isAnimated() {
        return isAnimationEnabled();
    }

    /**
     * Whether the completion popup is shown and hidden with animation.
     */
    public static boolean getCompletionStyle() {
        return isAnimationEnabled();
    }
}
