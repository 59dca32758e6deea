package com.zennotor.igneous.screen.main;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.billing.BillingManager;
import app.io.FileUtils;
import app.io.SafeRunner;
import app.menu.MainMenuController;
import app.project.DrawerFragmentAction;
import app.project.FragmentShowAction;
import app.project.MainProjectHandler;
import app.project.ProjectLaunchHandler;
import app.project.ProjectLoadHandler;
import app.project.ProjectLoader;
import app.project.ProjectOpenObserver;
import app.project.ProjectShowHandler;
import app.project.ShowProjectDialogTask;
import app.ui.JavacSession;
import app.ui.MessageDialogs;
import app.ui.RefactorManager;

import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ixdavan.badgedtablayout.BadgedTabLayout;
import com.zennotor.igneous.AdRewardActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.TipDialogFragment;
import com.zennotor.igneous.fragments.tools.ToolsSheetController;
import com.zennotor.igneous.helper.ReviewHelper;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.screen.main.dialog.DialogListenerImpl;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import projectmenu.ContextMenuHelper;

import settings.Prefs;

import ui.project.ProjectTreeFragment;

/**
 * The editor screen: project tree drawer, file tabs, tools sheet and the options menu. It holds the
 * loaded projects and follows the process service while it runs.
 */
public class MainActivity extends AdRewardActivity implements DialogListener {

    /**
     * Told when the process service is bound.
     */
    public interface ServiceCallback {
        void onServiceConnected(ProcessService service);
    }

    /**
     * Set by the project-map handlers; read by every screen that works on the open project.
     */
    public static ProjectManager projectHolder;
    public static final UndoRedoRegistry undoRedoRegistry = new UndoRedoRegistry();
    public static boolean busy, ready, launching, debugEnabled, storagePermissionGranted;
    /**
     * File events kept by ProjectWatcher while the screen is away; onResume handles them.
     */
    public static boolean uiActive, filesChanged, refreshPending, refreshInProgress, fileEventsPaused;
    public static String[] modifiedFiles = new String[0], deletedFiles = new String[0];

    /**
     * Actions queued by ProjectWatcher and ProjectMenuHandler; onResume runs and clears them.
     */
    public Runnable[] pendingRunnables = new Runnable[0];
    public ProcessService mService;
    private ServiceCallback serviceCallback;
    /**
     * Guards a run launch; cleared when the screen is back in front.
     */
    public final AtomicBoolean run = new AtomicBoolean();
    /**
     * ProjectLoader waits on it while a Gradle project builds in the Console; set on the way back.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    public boolean jshell, reformat, searchExpanded, isAttachedBaseContext, wide, paused, open;
    public boolean mExternalStorageAvailable, mExternalStorageWriteable;
    public int disabled, id, select;
    /**
     * Source and destination of a project import; open asks to switch to it when it is done.
     */
    public String importSource, importTarget;
    public View mDrawerLayout;
    public BadgedTabLayout tabLayout;
    public ViewPager2 viewPager;
    public TabPagerHelper tabViewPager;
    public ToolsSheetController toolsManager;
    public ViewGroup root;

    private final MainMenuController menuController = new MainMenuController();
    private final ContextMenuHelper contextMenuHelper = new ContextMenuHelper();
    private final ViewCache viewCache = new ViewCache();
    private DialogListenerImpl dialogListener;
    private ProjectWatcher projectWatcher;
    /**
     * Shows or hides the symbol bar when the advanced settings change it; held here, as the store
     * keeps its listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener symbolBarListener = (preferences, key) -> showSymbolBar();
    private final app.ui.ProjectLoader.ProjectListener treeListener = new app.ui.ProjectLoader.ProjectListener() {
        @Override
        public void onProjectLoaded(Project project) {
            refreshInProgress = false;
        }

        @Override
        public void onProjectLoading() {
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that carries no binder of the service leaves mService unset.
            if (!(service instanceof ProcessService.LocalBinder)) {
                return;
            }
            mService = ((ProcessService.LocalBinder) service).getService();
            if (projectWatcher != null) {
                projectWatcher.bindProcessService(mService);
            }
            if (serviceCallback != null) {
                serviceCallback.onServiceConnected(mService);
            }
            invalidateOptionsMenuLater();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        isAttachedBaseContext = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.root);
        TaskRunner.init();
        EditorSessions.init();
        FileUtils.setupActivity(this);
        ExploreCoordinator.setActivity(this);
        // The add-ons dialog reads the billing state; owned add-ons are restored once it is set up.
        new BillingManager(this).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                AddonManager.queryPurchases(MainActivity.this);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        storagePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.disabled, value, true);
        disabled = value.data;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer);
        wide = findViewById(R.id.navigation_wide) != null;
        if (mDrawerLayout instanceof DrawerLayout) {
            DrawerLayout drawer = (DrawerLayout) mDrawerLayout;
            toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));
            // DrawerFragmentAction hides the tree while the drawer is closed.
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    findViewById(R.id.fragment).setVisibility(View.VISIBLE);
                }
            });
        }
        registerForContextMenu(findViewById(R.id.nav_header_title));
        findViewById(R.id.nav_header_title).setOnClickListener(v -> ContextMenuHelper.showProjectInfo(this));

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.editor);
        TabPagerAdapter adapter = new TabPagerAdapter(this);
        viewPager.setAdapter(adapter);
        tabViewPager = new TabPagerHelper(viewPager, adapter);
        tabViewPager.setSelectionListener((position, batch) -> onTabSelected(position));
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(adapter, tab, position)).attach();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(adapter, position);
            }
        });
        TabBadges.bind(tabLayout, adapter);

        // The builder must exist before the project manager registers with it.
        View progress = findViewById(R.id.progress_navigation);
        if (ProjectBuilder.getInstance() == null) {
            ProjectBuilder.replaceInstance(progress);
        } else {
            ProjectBuilder.reattachView(progress);
        }
        app.ui.ProjectLoader.getInstance().addListener(treeListener);
        // Before the project manager is made, which scans the restored workspace.
        ProjectProperties.restoreWorkspace(this::onWorkspaceChanged);
        dialogListener = new DialogListenerImpl(this);
        toolsManager = new ToolsSheetController(this, viewCache, savedInstanceState == null);
        setupBottomNavigation();
        attachKeyboardListener(root);
        showSymbolBar();
        Prefs.getPreferences().registerOnSharedPreferenceChangeListener(symbolBarListener);

        ProjectSession.initialize(new MainProjectHandler(getIntent().getExtras(), true));
        if (savedInstanceState == null) {
            boolean firstRun = !Prefs.getPreferences().getBoolean(getString(R.string.pref_init), false);
            TipDialogFragment.maybeStartInstall(this, firstRun);
            // The message reports BUTTON_POSITIVE, which DialogListenerImpl answers with the setup.
            if (firstRun) {
                MessageDialogs.showMessage(getString(R.string.main_first_run_title), getText(R.string.main_first_run_message),
                        DialogInterface.BUTTON_POSITIVE, getSupportFragmentManager(), null);
            } else {
                showTipDialogIfNeeded();
            }
        }
        onSetupComplete();
    }

    /**
     * A new workspace gets a new project manager; its list replaces the old one.
     */
    private void onWorkspaceChanged(String workspace) {
        ProjectManager manager = ProjectSession.getManager();
        if (manager != null && !manager.store.root.equals(workspace)) {
            ProjectSession.setManager(new ProjectManager(new MainProjectHandler(null, false), MainActivity.class));
        }
    }

    private void showSymbolBar() {
        boolean shown = Prefs.getPreferences().getBoolean(getString(R.string.pref_symbol_bar), true);
        findViewById(R.id.symbol_toolbar).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getTitle(position));
        registerForContextMenu(tab.view);
    }

    /**
     * Posted, because TabPagerHelper reports the selection before it notifies the adapter.
     */
    private void onTabSelected(int position) {
        if (position >= 0) {
            viewPager.post(() -> viewPager.setCurrentItem(position, false));
        }
    }

    private void onPageShown(TabPagerAdapter adapter, int position) {
        if (!adapter.isValidPosition(position)) {
            return;
        }
        String path = adapter.getPath(position);
        undoRedoRegistry.setCurrentKey(path);
        reformat = path.endsWith(getString(R.string.compiler_java_extension));
        if (projectHolder != null && projectHolder.getCurrentProject() != null) {
            projectHolder.getCurrentProject().getProperties().savePageSelected(path);
        }
        invalidateOptionsMenuLater();
    }

    /**
     * Path of the selected tab, or null without tabs.
     */
    public final String getCurrentPath() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        int position = viewPager.getCurrentItem();
        return position < adapter.getItemCount() ? adapter.getPath(position) : null;
    }

    @Override
    public View getMainContentView() {
        return root;
    }

    @Override
    public int getNavigationItemId() {
        return R.id.action_editor;
    }

    @Override
    public void onKeyboardShow(int height) {
        bottomNavigationView.setVisibility(View.GONE);
    }

    @Override
    public void onKeyboardHide() {
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuController.bindMenu(this, menu, cancelled);
        return true;
    }

    /**
     * Updates the menu items for the selected tab on the next loop pass.
     */
    public void invalidateOptionsMenuLater() {
        handler.post(() -> menuController.refreshMenuWithText(this, getCurrentPath()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v instanceof TabLayout.TabView) {
            select = ((ViewGroup) v.getParent()).indexOfChild(v);
        }
        contextMenuHelper.populateContextMenu(this, menu, v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return contextMenuHelper.handleContextItem(this, item) || super.onContextItemSelected(item);
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {
        dialogListener.onDialogDismissed(dialog);
    }

    @Override
    public void onDialogResult(DialogFragment dialog, Object... data) {
        dialogListener.onDialogResult(dialog, data);
    }

    public void setServiceCallback(ServiceCallback callback) {
        serviceCallback = callback;
    }

    public void showAd() {
        showAd(null);
    }

    public void closeKeyboard(View view) {
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showTipDialogIfNeeded() {
        if (Prefs.getPreferences().getBoolean(getString(R.string.pref_tip_show), true)) {
            TipDialogFragment.showTipDialog(getSupportFragmentManager());
        }
    }

    /**
     * The tree fragment in the drawer, or null before a project is shown.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public ProjectTreeFragment getProjectFragment() {
        return (ProjectTreeFragment) getCurrentFragment();
    }

    /**
     * The tree the project's file operations report to, or null without a tree.
     */
    public ExplorerCallbacks getProjectTabs() {
        ProjectTreeFragment fragment = getProjectFragment();
        return fragment == null ? null : fragment.treeController;
    }

    /**
     * Shows the panel ProjectBuilder reports its progress in.
     */
    public void showProgress(boolean show) {
        findViewById(R.id.progress_navigation).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the open-project dialog once a load has answered.
     */
    public void hideDialog() {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(getString(R.string.tag_open));
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Brings the title, the tree and the tabs in line with the current project.
     */
    public void refreshViews() {
        busy = false;
        Project project = projectHolder == null ? null : projectHolder.getCurrentProject();
        String title = project == null ? getString(R.string.app_name) : project.getName();
        getSupportActionBar().setTitle(title);
        ((TextView) findViewById(R.id.nav_header_title)).setText(title);
        if (project == null) {
            if (projectWatcher != null) {
                projectWatcher.stopWatching();
                projectWatcher = null;
            }
            tabViewPager.clearTabs();
            EditorSessions.closeAll();
            new FragmentShowAction().run(this);
        }
        invalidateOptionsMenuLater();
    }

    /**
     * Shows a loaded project and builds it. Without one, the project saved last is loaded.
     */
    public void showProject(Bundle extras, Project project) {
        if (project == null) {
            refreshViews();
            new ShowProjectDialogTask(this, cancelled).run();
            return;
        }
        prepareProject(extras, project);
        RefactorManager.attachProject(project);
        try {
            ProjectBuilder.requestBuild();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the screen up for a project: compiler session, file watcher, its saved tabs, the tree and
     * the file the extras name, if any.
     */
    public void prepareProject(Bundle extras, Project project) {
        if (projectWatcher == null || !projectWatcher.project.getPath().equals(project.getPath())) {
            tabViewPager.clearTabs();
            EditorSessions.closeAll();
        }
        preInitProject(project);
        watchProject(project);
        openPages(project);
        new DrawerFragmentAction().run(this);
        if (extras != null && extras.getString(getString(R.string.bundle_path)) != null) {
            openFileWithPosition(extras.getString(getString(R.string.bundle_path)), extras.getInt(getString(R.string.bundle_extra), -1), 0);
        }
        refreshViews();
    }

    /**
     * Called from a worker thread once a Maven task has changed the project.
     */
    public void displayProject(Project project) {
        runOnUiThread(() -> prepareProject(null, project));
    }

    /**
     * Starts the compiler session over the project's sources, javac options, modules and libraries.
     */
    public void preInitProject(Project project) {
        ProjectProperties properties = project.getProperties();
        // 1: the javac options
        SafeRunner.runSafely(() -> JavacSession.init(project, properties.getArguments((byte) 1), new ArrayList<>(properties.getLibrary())));
    }

    private void watchProject(Project project) {
        if (projectWatcher != null) {
            projectWatcher.stopWatching();
        }
        projectWatcher = new ProjectWatcher(project, mService, handler);
        projectWatcher.activityRef = new WeakReference<>(this);
        projectWatcher.startWatching();
    }

    /**
     * Reopens the tabs saved with the project; files gone since are dropped by TabPagerHelper.
     */
    private void openPages(Project project) {
        Map<Pair<File, Boolean>, String> pages = new LinkedHashMap<>();
        for (String page : project.getProperties().getPages()) {
            File file = new File(page);
            pages.put(new Pair<>(file, file.exists()), file.exists() ? FileUtils.readFile(page) : "");
        }
        tabViewPager.addFiles(project, pages);
        tabViewPager.selectTab(project.getProperties().getSelectedPage(), false);
    }

    /**
     * Opens the project at a path, or the one saved last for a null path.
     */
    public void switchToProject(String projectPath) {
        busy = true;
        ExploreCoordinator.startExplore(new ProjectLoader(this, cancelled, projectPath), new ProjectLoadHandler(), MainActivity.class);
    }

    /**
     * Scans the project and shows it. Both callers pass no extras.
     */
    public void loadProject(Bundle extras, Project project) {
        busy = true;
        ExploreCoordinator.explore(project, new ProjectShowHandler());
    }

    /**
     * Scans the current project again; launchProject receives the options.
     */
    public void reloadProjectWithOptions(boolean showDialog, boolean animate, boolean clearStack) {
        Project project = projectHolder.getCurrentProject();
        launching = true;
        ExploreCoordinator.explore(project, new ProjectLaunchHandler(project, showDialog, animate, clearStack));
    }

    /**
     * Shows a project scanned by reloadProjectWithOptions, the old one if the scan gave none.
     * showDialog shows the progress panel, animate opens the drawer on the tree and clearStack
     * drops the runnables still waiting for the scan.
     */
    public void launchProject(Project loaded, Project project, boolean showDialog, boolean animate, boolean clearStack) {
        if (clearStack) {
            ExploreCoordinator.clearPending();
        }
        showProject(null, loaded != null ? loaded : project);
        if (showDialog) {
            showProgress(true);
        }
        if (animate && mDrawerLayout instanceof DrawerLayout) {
            ((DrawerLayout) mDrawerLayout).openDrawer(GravityCompat.START);
        }
    }

    /**
     * Takes a project off the screen: its watcher, tabs and tree.
     */
    public void unloadProject(Project project) {
        if (projectHolder != null && projectHolder.getCurrentProject() == project) {
            projectHolder.clearCurrent();
        }
        refreshViews();
    }

    /**
     * Rebuilds the tree of the current project after outside changes.
     */
    public void refreshProjectTree() {
        refreshPending = false;
        Project project = projectHolder == null ? null : projectHolder.getCurrentProject();
        if (refreshInProgress || project == null) {
            return;
        }
        refreshInProgress = true;
        app.ui.ProjectLoader.getInstance().openProject(project);
    }

    /**
     * Scans the current project after files moved and shows the result.
     */
    public void refreshProjectsAfterResult() {
        if (projectHolder != null && projectHolder.getCurrentProject() != null) {
            ExploreCoordinator.explore(projectHolder.getCurrentProject(), new ProjectOpenObserver());
        }
    }

    /**
     * Reloads the open tabs whose files were changed outside.
     */
    public void reloadModifiedFiles() {
        String[] modified = modifiedFiles;
        modifiedFiles = new String[0];
        for (String file : modified) {
            if (TabPagerAdapter.tabPaths.contains(file)) {
                TabPagerAdapter.pageManager.updatePage(file, FileUtils.readFile(file), true);
            }
        }
    }

    /**
     * Closes the tabs whose files were deleted outside.
     */
    public void reloadOpenTabs() {
        String[] deleted = deletedFiles;
        deletedFiles = new String[0];
        closeTabs(deleted);
    }

    public void closeTabs(String[] paths) {
        Project project = projectHolder == null ? null : projectHolder.getCurrentProject();
        for (String file : paths) {
            tabViewPager.removeTabByPath(file);
            EditorSessions.close(file);
            undoRedoRegistry.remove(file);
            if (project != null) {
                project.getProperties().removePage(file);
            }
        }
        tabViewPager.adapter.notifyTabsChanged();
    }

    public void openFile(String file) {
        openTab(file, null, null);
    }

    /**
     * Opens a file with the selection start and length CodeEditorFragment applies; -1 sets none.
     */
    public void openFileWithPosition(String file, Integer start, Integer length) {
        Bundle args = new Bundle();
        args.putInt(getString(R.string.bundle_args1), start);
        args.putInt(getString(R.string.bundle_args2), length);
        openTab(file, null, args);
    }

    /**
     * Opens a file just written, with its text when given, and builds the project.
     */
    public void runBuildTask(String file, String content) {
        openTab(file, content, null);
        try {
            ProjectBuilder.requestBuild();
        } catch (Exception ignored) {
        }
    }

    private void openTab(String filePath, CharSequence content, Bundle args) {
        File file = new File(filePath);
        String absolutePath = file.getAbsolutePath();
        if (!TabPagerAdapter.tabPaths.contains(absolutePath)) {
            tabViewPager.insertFile(file, content != null ? content : file.exists() ? FileUtils.readFile(absolutePath) : "", file.exists(), args);
            if (file.exists() && projectHolder != null && projectHolder.getCurrentProject() != null) {
                projectHolder.getCurrentProject().getProperties().addPage(absolutePath);
            }
        } else {
            tabViewPager.selectTab(absolutePath, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: a failed download, 2: a project import, 3: a library import.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            MessageDialogs.showSimpleMessage(getString(R.string.message_error_occured), data.getAction(), getSupportFragmentManager());
        } else if (requestCode == 2 && resultCode == RESULT_OK && open) {
            open = false;
            switchToProject(importTarget);
        } else if (requestCode == 3 && resultCode == RESULT_OK && projectHolder != null && projectHolder.getCurrentProject() != null) {
            reloadProjectWithOptions(false, false, false);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Back from the Console: a Gradle project load waiting for its build may go on.
        if (ExploreCoordinator.isExploring()) {
            cancelled.set(true);
        }
        String file = intent.getStringExtra(getString(R.string.bundle_path));
        if (file != null) {
            openFileWithPosition(file, intent.getIntExtra(getString(R.string.bundle_extra), -1), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, ProcessService.class), connection, 0);
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        uiActive = true;
        run.set(false);
        String state = Environment.getExternalStorageState();
        mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
        mExternalStorageAvailable = mExternalStorageWriteable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        Runnable[] queued = pendingRunnables;
        pendingRunnables = new Runnable[0];
        for (Runnable action : queued) {
            action.run();
        }
        if (refreshPending) {
            refreshProjectTree();
        }
        if (modifiedFiles.length > 0) {
            reloadModifiedFiles();
        }
        if (deletedFiles.length > 0) {
            reloadOpenTabs();
        }
        ready = true;
        invalidateOptionsMenuLater();
        ReviewHelper.launchReviewFlow(this);
    }

    @Override
    public void onPause() {
        paused = true;
        uiActive = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout instanceof DrawerLayout && ((DrawerLayout) mDrawerLayout).isDrawerOpen(GravityCompat.START)) {
            ((DrawerLayout) mDrawerLayout).closeDrawer(GravityCompat.START);
        } else if (!toolsManager.onBackPressed()) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ready = false;
        if (projectWatcher != null) {
            projectWatcher.stopWatching();
        }
        app.ui.ProjectLoader.getInstance().removeListener(treeListener);
        ProjectProperties.clearListener();
        Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(symbolBarListener);
        dialogListener.release();
        TabBadges.unbind();
        if (ExploreCoordinator.activityRef.get() == this) {
            ExploreCoordinator.resetActivity();
        }
    }
}
