/*
 * Base class for the app's screens that have a bottom navigation bar, built on an ad-capable
 * activity. Process-wide statics hold a map from class to its live activity (weakly held), a queue
 * of pending actions per class that runs on resume, bar heights saved across an ad below
 * Marshmallow, and pause flags. Each activity applies the dark or default theme, learns the status
 * and navigation bar heights (from window insets on M and later, otherwise from resources or the
 * saved values), and compares them with a global layout listener to detect the soft keyboard,
 * telling subclasses and local broadcast receivers. Navigation among the main, message and output
 * screens brings existing activities to the front and passes a back type that onBackPressed later
 * uses. When isAdReady allows, it goes through showAd first.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;
import core.ListenerRegistry;
import settings.Prefs;
import core.ServiceInitializer;
import androidx.core.content.ContextCompat;
import logging.Logger;
import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import locale.LocaleHelper;
import app.options.Toggleable;
import app.setup.JdkSetup;
import bootstrap.AppBootstrap;
import app.theme.DarkThemeCheck;
import app.ui.BadgeManager;
import app.ui.SnackbarHelper;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.screen.main.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseActivity extends InterstitialAdActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Ordinals travel in intents under backTypeKey and onCreate indexes values() with them, so the
     * order of the constants is part of that contract: MAIN 0, MESSAGE 1, OUTPUT 2, NONE 3.
     */
    public enum BackType {MAIN, MESSAGE, OUTPUT, NONE}

    /**
     * Added to the lifecycle log keys together with hashCode so that entries from different
     * screens and instances can be told apart.
     */
    private final String className = getClass().getSimpleName();
    public BackType type;
    /**
     * Set when the class loads, so it can still be null at that point; onCreate fills it with the
     * application context if so.
     */
    public static Context appContext = Application.instance;
    public static boolean hasInitialized;
    public static final boolean isMarshmallowOrLater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    public static final boolean isOreoOrLater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    public static FirebaseAnalytics analytics;
    public boolean error;
    public static Class<?> lastClass;
    public static float density;
    public static String backTypeKey;
    /**
     * isPaused holds from onPause until onResume or onRestoreInstanceState. onSaveInstanceState
     * sets it again only if a pause came first, which wasPausedOnSave records.
     */
    public static boolean isPaused = false;
    public static boolean wasPausedOnSave = false;

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    public BottomNavigationView bottomNavigationView;
    private int statusBarHeight;
    private int bottomBarHeight;
    private boolean keyboardListenersAttached;
    private ViewGroup rootLayout;

    public abstract int getNavigationItemId();

    private boolean dark;
    private int themeId;
    /**
     * Navigation item ids of live activities, kept only below Marshmallow. There navigateTo shows
     * an ad only when the target screen is already in this set.
     */
    public static ArraySet<Integer> activityIds = new ArraySet<>();
    private boolean set;
    /**
     * -1 means nothing saved. navigateTo fills these before an ad below M, restoreBarHeights reads
     * them, and resetSavedBarHeights puts them back to -1.
     */
    public static int savedStatusBarHeight = -1;
    public static int savedBottomBarHeight = -1;

    public BaseActivity() {
        this.keyboardListenersAttached = false;
        // On every global layout, a gap between the root view and the tracked layout that differs
        // from the two bar heights counts as the keyboard. The bar heights are subtracted to give
        // its height, which goes to onKeyboardShow and to a KeyboardWillShow broadcast. Otherwise
        // it calls onKeyboardHide and sends KeyboardWillHide. It fires on every layout pass, not
        // only on changes.
        this.keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height gap other than the bar insets means the soft keyboard is shown.
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                rootLayout.getRootView().getWidth();
                rootLayout.getWidth();
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);
                DebugLog.logInfo("BASE", "KEYBOARD\t" + heightDiff + "\t" + bottomBarHeight + "\t" + statusBarHeight + "\t" +
                        rootLayout.getRootView().getHeight() + "\t" + rootLayout.getHeight() + "\t" +
                        getWindow().getDecorView().getHeight());

                if (!isInsetChanged(heightDiff)) {
                    onKeyboardHide();
                    broadcastManager.sendBroadcast(new Intent("KeyboardWillHide"));
                } else {
                    // Example: root view 2000, layout 1100, status bar 60, bottom bar 120. The gap
                    // is 900, which is not 180, so the keyboard height reported is 900 - 180 =
                    // 720.
                    heightDiff = heightDiff - statusBarHeight - bottomBarHeight;
                    onKeyboardShow(heightDiff);
                    Intent intent = new Intent("KeyboardWillShow");
                    intent.putExtra("KeyboardHeight", heightDiff);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * A gap equal to the status bar plus the bottom bar means no keyboard. Stale bar heights
     * therefore make a keyboard look shown or hidden when it is not.
     */
    public final boolean isInsetChanged(int heightDiff) {
        return heightDiff != statusBarHeight + bottomBarHeight;
    }

    /**
     * Queue lists are created per class in onStart. Until that has run for a class,
     * addPendingAction drops actions aimed at it.
     */
    public static final HashMap<Class, List<ActivityAction>> pendingActions = new HashMap<>();
    public static HashMap<Class<?>, WeakReference<BaseActivity>> activeActivities = new HashMap<>();

    /**
     * Marker type. onDestroy removes queued actions that implement it from the class's queue,
     * while plain actions stay queued for the class's next resume.
     */
    public interface PersistentAction extends ActivityAction {
    }

    public interface ActivityAction {
        void run(BaseActivity activity);
    }

    /**
     * Does nothing if no MainActivity is registered or its weak reference has been cleared.
     */
    public static void refreshMainActivity() {
        if (activeActivities.get(MainActivity.class) != null && activeActivities.get(MainActivity.class).get() != null) {
            ((MainActivity) activeActivities.get(MainActivity.class).get()).invalidateOptionsMenuLater();
        }
    }

    public static boolean isOutsideTestLab() {
        String str = Settings.System.getString(appContext.getContentResolver(), appContext.getString(R.string.misc_firebase_test_lab));
        // True outside Firebase Test Lab, i.e. when its setting is missing or differs from the
        // expected string. Analytics events are sent only then.
        return str == null || !str.equals(appContext.getString(R.string.misc_true));
    }

    public void setupBottomNavigation() {
        bottomNavigationView = findViewById(R.id.nav_bottom);
        bottomNavigationView.setSelectedItemId(getNavigationItemId());
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        BaseActivity.setViewElevation(bottomNavigationView, getResources().getDimension(R.dimen.elevation_bottom));
    }

    /**
     * Attaches only once per activity, and rootLayout is kept for the listener and for removal in
     * onDestroy. Later calls with a different layout are ignored.
     */
    public void attachKeyboardListener(ViewGroup rootLayout) {
        if (keyboardListenersAttached) {
            return;
        }

        this.rootLayout = rootLayout;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }

    private void runPendingAction(ActivityAction actionInQueue) {
        actionInQueue.run(this);
    }

    /**
     * Prefers heights saved before an ad, so the next screen below M reuses the previous screen's
     * values. Otherwise it reads them from the window or resources.
     */
    private void restoreBarHeights() {
        if (savedStatusBarHeight > -1) {
            statusBarHeight = savedStatusBarHeight;
        } else {
            loadStatusBarHeight();
        }

        if (savedBottomBarHeight > -1) {
            bottomBarHeight = savedBottomBarHeight;
        } else {
            loadNavigationBarHeight();
        }

        DebugLog.logInfo("RR", "TOP\t" + statusBarHeight);
        DebugLog.logInfo("RR", "BOTTOM\t" + bottomBarHeight);
    }

    public static void resetSavedBarHeights() {
        savedBottomBarHeight = -1;
        savedStatusBarHeight = -1;
    }

    public static void logAnalyticsEvent(String eventName) {
        logAnalyticsEventWithBundle(eventName, new Bundle());
    }

    public static void logAnalyticsEventWithBundle(String eventName, Bundle bundle) {
        if (isOutsideTestLab() && analytics != null) {
            analytics.logEvent(eventName, bundle);
        }
    }

    /**
     * A null type means lastClass, the most recently created activity class, and is accepted only
     * while some activity is registered. The action is dropped silently if no queue exists for the
     * resolved class.
     */
    public static void addPendingAction(Class<?> type, ActivityAction action) {
        if (pendingActions.get(type == null ? lastClass : type) != null && (type != null || activeActivities.size() > 0)) {
            pendingActions.get(type == null ? lastClass : type).add(action);
        }
    }

    /**
     * Below Lollipop the call goes through ViewCompat, and from Lollipop on straight to
     * View.setElevation. The value is used as given and is not converted from dp.
     */
    public static void setViewElevation(View view, float dpValue) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setElevation(view, dpValue);
        } else {
            view.setElevation(dpValue);
        }
    }

    /**
     * Re-runs bootstrap and locale setup on every call, then forces either the style id returned
     * by addon 0's getLimit or AppTheme onto the theme, depending on the dark setting.
     */
    @Override
    public Resources.Theme getTheme() {
        attachResourceContext();
        Resources.Theme theme = super.getTheme();

        theme.applyStyle(DarkThemeCheck.isDarkThemeEnabled() ? ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit() : R.style.AppTheme, true);
        return theme;
    }

    /**
     * Clears MainActivity's isAttachedBaseContext, then lets it recreate itself if its dark state
     * no longer matches.
     */
    public static void recheckMainActivityTheme() {
        if (activeActivities.get(MainActivity.class) != null) {
            ((MainActivity) activeActivities.get(MainActivity.class).get()).isAttachedBaseContext = false;
            activeActivities.get(MainActivity.class).get().applyThemeIfChanged();
        }
    }

    /**
     * Compares against the dark flag captured in onCreate. While addon 0 is inactive, a dark
     * activity is always recreated so that it drops back to the default theme. recreate goes
     * through runOnUiThread, so callers may be on any thread.
     */
    public final void applyThemeIfChanged() {
        if (AddonManager.isAddonActive(0)) {
            if (DarkThemeCheck.isDarkThemeEnabled() != dark) {
                runOnUiThread(BaseActivity.this::recreate);
            }
        } else {
            if (dark) {
                runOnUiThread(BaseActivity.this::recreate);
            }
        }
    }

    /**
     * From M on, onApplyThemeResource is called directly with first set to false. Earlier versions
     * use setTheme.
     */
    public final void applyThemeCompat(int themeId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.onApplyThemeResource(this.getTheme(), themeId, false);
        } else {
            this.setTheme(themeId);
        }
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    /**
     * If the layout resource is not found, bootstrap is reset and re-applied, the onCreate theme
     * is applied again, and inflation is retried once. A second failure is recorded and sets error
     * instead of being thrown. postBarHeightUpdate runs in every case.
     */
    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Resources.NotFoundException e) {
            AppBootstrap.reset(this);
            AppBootstrap.apply(this);
            applyThemeCompat(themeId);
            try {
                super.setContentView(layoutResID);
            } catch (Throwable ex) {
                Logger.getInstance().recordException(ex);
                error = true;
            }
        }

        postBarHeightUpdate();
    }

    /**
     * Same retry as the layout-id variant, except that the theme is not re-applied before
     * retrying.
     */
    @Override
    public void setContentView(View view) {
        try {

            super.setContentView(view);
        } catch (Resources.NotFoundException e) {
            AppBootstrap.reset(this);
            AppBootstrap.apply(this);
            try {
                super.setContentView(view);
            } catch (Throwable ex) {
                Logger.getInstance().recordException(ex);
                error = true;
            }
        }

        postBarHeightUpdate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        attachResourceContext();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        attachResourceContext();
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Called from attachBaseContext, getTheme and configuration changes, so bootstrap and locale
     * setup are in place before resources are resolved.
     */
    public final void attachResourceContext() {
        Context context = this;
        initLibraries(context);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        attachResourceContext();
    }

    public final void initLibraries(Context context) {
        AppBootstrap.apply(context);
        LocaleHelper.apply(context);
    }

    /**
     * set is true only below M, from onCreate, so the first content view posts restoreBarHeights
     * once. The reset is posted after it on the same decor view queue, so saved heights are read
     * before they are cleared and serve only one activity.
     */
    public final void postBarHeightUpdate() {
        if (set) {
            getWindow().getDecorView().post(this::restoreBarHeights);
            set = false;
        }

        getWindow().getDecorView().post(BaseActivity::resetSavedBarHeights);
    }

    /**
     * One-time static setup is guarded by hasInitialized. The theme is chosen and applied to both
     * the activity and the decor view context before super.onCreate, so views inflate with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (appContext == null) {
            appContext = getApplicationContext();
        }
        LocalizedStrings.loadStrings();

        if (!hasInitialized) {
            appContext = getApplicationContext();
            density = getResources().getDisplayMetrics().density;
            JdkSetup.init(getApplicationContext());
            backTypeKey = appContext.getString(R.string.base_back_type);
            hasInitialized = true;
        }

        dark = DarkThemeCheck.isDarkThemeEnabled();
        themeId = dark ? ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit() : R.style.AppTheme;

        applyThemeCompat(themeId);

        if (getWindow() != null && getWindow().getDecorView().getContext().getTheme() != null) {
            getWindow().getDecorView().getContext().getTheme().applyStyle(DarkThemeCheck.isDarkThemeEnabled() ? ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit() : R.style.AppTheme, true);
        }

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A restored instance or MainActivity always counts as MAIN. Otherwise the extra is used,
        // with NONE as the default. Example: navigateTo from OutputActivity puts 2, and
        // values()[2] is OUTPUT.
        int index = (savedInstanceState != null || (this instanceof MainActivity))
                ? BackType.MAIN.ordinal()
                : intent.getIntExtra(backTypeKey, BackType.NONE.ordinal());
        type = BackType.values()[index];

        // Below M no insets listener is installed. Heights come from restoreBarHeights after the
        // content view is set.
        if (!isMarshmallowOrLater) {
            set = true;
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    DebugLog.logInfo("RR", insets.getStableInsetTop() + "\tTTT\t" + insets.getStableInsetBottom());
                    // Top and bottom system window insets replace the bar heights on each
                    // dispatch, and the main view is laid out again so the keyboard check sees the
                    // new values.
                    statusBarHeight = insets.getSystemWindowInsetTop();
                    bottomBarHeight = insets.getSystemWindowInsetBottom();
                    if (getMainContentView() != null) {
                        BaseActivity.this.getMainContentView().requestLayout();
                    }
                    return ViewCompat.onApplyWindowInsets(v, insets);
                }
            });
        }
        if (!isMarshmallowOrLater) {
            activityIds.add(getNavigationItemId());
        }
        // Replaces any earlier entry for the same class and makes this class the target for
        // addPendingAction calls with a null type.
        activeActivities.put(lastClass = getClass(), new WeakReference<>(this));
    }

    /**
     * From Lollipop on, the height of the navigation bar background view is used, or 0 if it is
     * absent. Earlier versions read the system showNavigationBar flag (false gives 0), then the
     * system navigation bar dimension. If that resource is missing, the old value stays.
     */
    public final void loadNavigationBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View barBackground = getWindow().findViewById(android.R.id.navigationBarBackground);
            if (barBackground == null) {
                bottomBarHeight = 0;
                return;
            }
            bottomBarHeight = barBackground.getHeight();
        } else {
            int navBarOverrideId = getResources().getIdentifier(getString(R.string.base_config_showNavigationBar), getString(R.string.misc_bool), getString(R.string.misc_android));
            if (navBarOverrideId > 0 && !getResources().getBoolean(navBarOverrideId)) {
                bottomBarHeight = 0;
                return;
            }

            int resourceId = getResources().getIdentifier(getString(R.string.base_navigation_bar_height), getString(R.string.misc_dimen), getString(R.string.misc_android));
            if (resourceId > 0) {
                bottomBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
    }

    /**
     * If the system dimension is not found, statusBarHeight keeps its current value.
     */
    public final void loadStatusBarHeight() {
        int resourceId = getResources().getIdentifier(getString(R.string.base_status_bar_height), getString(R.string.misc_dimen), getString(R.string.misc_android));
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * The queue is created before super.onStart and before any resume, because onResume reads it
     * without a null check.
     */
    @Override
    public void onStart() {
        if (pendingActions.get(getClass()) == null) {
            pendingActions.put(getClass(), new ArrayList<>());
        }
        super.onStart();
        BadgeManager.initBadges(this);
        SnackbarHelper.registerActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Prefs.isAnimationEnabled()) {
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return navigateTo(item.getItemId(), null, -1);
    }

    /**
     * Returns false when itemId is already selected, and true without starting anything when it is
     * this screen's own item. Only the editor, message and console items build an intent. filePath
     * and extra (-1 means none) are added as extras.
     */
    public boolean navigateTo(int itemId, String filePath, int extra) {
        if (bottomNavigationView.getSelectedItemId() == itemId) {
            return false;
        }

        if (itemId == getNavigationItemId()) {
            return true;
        }

        final Intent intent;

        if (itemId == R.id.action_editor) {
            intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // REORDER_TO_FRONT brings an existing instance forward rather than creating one, and
            // onNewIntent then plays the slide animation if animations are on.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(backTypeKey, getBackTypeOrdinal());
        } else if (itemId == R.id.action_message) {
            intent = new Intent(this, MessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(getString(R.string.bundle_run), false);
            intent.putExtra(backTypeKey, getBackTypeOrdinal());
        } else if (itemId == R.id.action_console) {
            intent = new Intent(this, OutputActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(getString(R.string.bundle_run), false);
            intent.putExtra(backTypeKey, getBackTypeOrdinal());
        } else {
            intent = null;
        }

        if (filePath != null) {
            intent.putExtra(getString(R.string.bundle_path), filePath);
        }

        if (extra != -1) {
            intent.putExtra(getString(R.string.bundle_extra), extra);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle opts = ActivityOptionsCompat.makeCustomAnimation(BaseActivity.this,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right).toBundle();

                if (Prefs.isAnimationEnabled()) {
                    ContextCompat.startActivity(BaseActivity.this, intent, opts);
                } else {
                    startActivity(intent);
                }
            }
        };

        // An ad runs first on M and later, or below M only when the target screen is alive, and in
        // both cases only if an ad is ready. Below M the current bar heights are saved so that the
        // screen brought forward can reuse them.
        if ((isMarshmallowOrLater || activityIds.contains(itemId)) && isAdReady()) {
            showAd(runnable);
            if (!isMarshmallowOrLater) {
                savedStatusBarHeight = statusBarHeight;
                savedBottomBarHeight = bottomBarHeight;
            }
        } else {
            runnable.run();
        }

        return true;
    }

    /**
     * Any other subclass gets -1, which is not a valid BackType ordinal.
     */
    public int getBackTypeOrdinal() {
        if (this instanceof MainActivity) {
            return BackType.MAIN.ordinal();
        } else if (this instanceof OutputActivity) {
            return BackType.OUTPUT.ordinal();
        } else if (this instanceof MessageActivity) {
            return BackType.MESSAGE.ordinal();
        } else {
            return -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 77 coming back with resultCode 0 (RESULT_CANCELED) dismisses the download
        // dialog nested inside the setup dialog fragment, if both are present.
        if (requestCode == 77 && resultCode == 0) {
            Fragment fragment = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_setup));
            androidx.fragment.app.DialogFragment downloadDialogFragment = null;
            if (fragment != null) {
                downloadDialogFragment = (androidx.fragment.app.DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(getString(R.string.tag_download));
            }

            if (downloadDialogFragment != null) {
                downloadDialogFragment.dismiss();
            }
        }
    }

    /**
     * Detaches the keyboard listener and the navigation listener, removes the navigation id below
     * M, drops persistent actions from this class's queue, and unregisters the activity by class.
     */
    @Override
    public void onDestroy() {
        Logger.getInstance().log("on_destroy_" + className + "_" + hashCode());
        super.onDestroy();
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }

        if (bottomNavigationView != null) {
            bottomNavigationView.setOnNavigationItemSelectedListener(null);
        }

        if (!isMarshmallowOrLater) {
            activityIds.remove(getNavigationItemId());
        }

        List<ActivityAction> actions = pendingActions.get(getClass());
        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                if (actions.get(i) instanceof PersistentAction) {
                    // The post-decrement keeps the index on the element that shifted into the
                    // removed slot. Example: for [P, Q] with P persistent, i goes 0 → -1 → 0, so Q
                    // is still checked.
                    actions.remove(i--);
                }
            }
        }

        SnackbarHelper.unregisterActivity(this);
        activeActivities.remove(getClass());
        ListenerRegistry.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.getInstance().log("on_save_instance_state_" + className + "_" + hashCode());
        if (wasPausedOnSave) {
            isPaused = true;
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Each queued action is handed to SafeRunner with its own lambda before the list is cleared,
     * so clearing does not drop the actions already handed over.
     */
    @Override
    public void onResume() {
        Logger.getInstance().log("on_resume_" + className + "_" + hashCode());
        super.onResume();
        wasPausedOnSave = false;
        isPaused = false;
        List<ActivityAction> actionsToRun = pendingActions.get(getClass());

        for (ActivityAction actionInQueue : actionsToRun) {
            SafeRunner.execute(() -> runPendingAction(actionInQueue));
        }
        actionsToRun.clear();

        int checkedItem = getNavigationItemId();

        // Selecting the item calls onNavigationItemSelected → navigateTo. There the item matches
        // getNavigationItemId and navigateTo returns true without starting an activity.
        if (bottomNavigationView.getSelectedItemId() != checkedItem) {
            bottomNavigationView.setSelectedItemId(checkedItem);
        }

        SnackbarHelper.setCurrentActivity(this);
        applyThemeIfChanged();

        // Pending notices are shown by whichever screen resumes first.
        if (ServiceInitializer.hasPendingNotice()) {
            ServiceInitializer.showNotice(this);
        }
    }

    @Override
    public void onPause() {
        Logger.getInstance().log("on_pause_" + className + "_" + hashCode());
        super.onPause();
        isPaused = true;
        wasPausedOnSave = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.getInstance().log("on_restore_instance_state_" + className + "_" + hashCode());
        super.onRestoreInstanceState(savedInstanceState);
        isPaused = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * MAIN and OUTPUT bring those screens to the front. MESSAGE and NONE send the whole task to
     * the background instead.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        switch (type) {
            case MAIN:
                intent = new Intent(this, MainActivity.class);
                break;
            case OUTPUT:
                intent = new Intent(this, OutputActivity.class);
                break;
            case MESSAGE:
                moveTaskToBack(true);
                return;
            default:
                moveTaskToBack(true);
                return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Empty by default. Subclasses can override it to act once setup finishes.
     */
    public void onSetupComplete() {
    }

    /**
     * May return null, and the insets listener checks for that before requesting layout.
     */
    public abstract View getMainContentView();

    public abstract void onKeyboardHide();

    public abstract void onKeyboardShow(int height);
}
