/*
 * Watches a project's folders and turns file events into updates of MainActivity's change state
 * and project tree. The root observer covers the source directory, or the project path when there
 * is none, and startWatching adds child observers that forward absolute paths to onEvent. Paths in
 * the static pendingWrites set skip the refresh handling until CLOSE_WRITE removes them, or until
 * the expiry thread drops them once recordWrite has timestamped them. Refreshes use a one-second
 * debounced handler post while the UI is active, and otherwise set flags or queue runnables on the
 * activity. For Maven projects, events are dropped while the project's own build runs, and one
 * refresh follows when it ends.
 */
package com.zennotor.igneous.screen.main;

import android.os.FileObserver;
import android.os.Handler;
import android.util.Pair;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;

import classmodel.ExploreCoordinator;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.process.ProcessEntry;

public class ProjectWatcher
extends FileObserver {
    public static final String logTag = ProjectWatcher.class.getSimpleName();
    /**
     * Shared by every watcher: a path in this set skips the MODIFY, move and DELETE handling and
     * the CREATE refresh. Compound steps lock on this set, and the expiry thread also guards
     * recentEvents with this same lock.
     */
    public static final Set<String> pendingWrites = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds System.nanoTime() stamps for pending paths and is filled only by recordWrite; the
     * expiry thread uses it to drop paths that never got a CLOSE_WRITE.
     */
    public static final List<Pair<String, Long>> recentEvents = Collections.synchronizedList(new ArrayList<>());

    static {
        // background thread that expires recorded writes
        new Thread(() -> ProjectWatcher.expirePendingWrites()).start();
    }

    public final Handler handler;
    /**
     * Kept in a field so that removeCallbacks in scheduleUiRefresh finds and cancels an earlier
     * post of this same instance.
     */
    public Runnable refreshTask = () -> runRefresh();
    /**
     * Child observers keyed by watched path; the map stays null until the first startWatching, and
     * stopWatching depends on it existing.
     */
    public HashMap<String, FileObserver> observers;
    public Project project;
    public final boolean isMavenProject;
    public WeakReference<MainActivity> activityRef;
    public ProcessService.ProcessListener processListener;
    /**
     * True while a build of this Maven project runs; onEvent drops every event while it is set.
     */
    public boolean buildRunning;
    public ProcessService processService;
    public String projectPath;

    public ProjectWatcher(Project project, ProcessService processService, Handler handler) {
        // The root watch is the source directory when there is one and otherwise the project path;
        // projectPath repeats the same choice so that relative event names can be resolved against
        // it.
        super(project.getSourceDirectory() == null ? project.getPath() : project.getSourceDirectory().getPath());
        this.handler = handler;
        this.projectPath = project.getSourceDirectory() == null ? project.getPath() : project.getSourceDirectory().getPath();
        this.project = project;
        new StringBuilder().append(project.getPath()).append(LocalizedStrings.backslash).append(BaseActivity.appContext.getString(R.string.project_src));
        new StringBuilder().append(project.getPath()).append(LocalizedStrings.backslash).append(BaseActivity.appContext.getString(R.string.project_lib));
        this.isMavenProject = project instanceof MavenProject;
        if (this.isMavenProject) {
            this.bindProcessService(processService);
        }
        // Because these sets are static, building any watcher also drops the pending marks
        // recorded for earlier watchers.
        Set<String> set = pendingWrites;
        synchronized (set) {
            pendingWrites.clear();
            recentEvents.clear();
        }
    }

    /**
     * These static accessors are used by the anonymous ProcessListener in bindProcessService.
     */
    public static boolean checkOwnProjectBuild(ProjectWatcher projectWatcher, ProcessEntry task) {
        return projectWatcher.isOwnProjectBuild(task);
    }

    public static boolean isBuildRunning(ProjectWatcher projectWatcher) {
        return projectWatcher.buildRunning;
    }

    public static boolean setBuildRunning(ProjectWatcher projectWatcher, boolean running) {
        projectWatcher.buildRunning = running;
        return running;
    }

    public static void requestRefresh(ProjectWatcher projectWatcher) {
        projectWatcher.scheduleUiRefresh();
    }

    /**
     * Marks a path so its later events are skipped; the mark ends at CLOSE_WRITE, or through
     * expiry once recordWrite has stamped it.
     */
    public static void markPendingWrite(String path) {
        Set<String> set = pendingWrites;
        synchronized (set) {
            pendingWrites.add(path);
        }
    }

    /**
     * Any exception, including the NullPointerException when the weak reference has been cleared,
     * resets MainActivity.refreshInProgress so that a later refresh can start.
     */
    private void refreshActivity() {
        try {
            this.activityRef.get().refreshProjectTree();
        }
        catch (Exception exception) {
            MainActivity.refreshInProgress = false;
        }
    }

    /**
     * Runs on the handler's thread after the debounce delay, then moves to the UI thread, where
     * refreshActivity does the work.
     */
    private void runRefresh() {
        if (this.activityRef.get() != null) {
            this.activityRef.get().runOnUiThread(() -> this.refreshActivity());
        }
    }

    /**
     * refreshProjectsAfterResult runs on the UI thread even when this is called from an observer
     * thread.
     */
    public static void refreshTree(MainActivity mainActivity) {
        mainActivity.runOnUiThread(mainActivity::refreshProjectsAfterResult);
    }

    /**
     * Runs forever on the thread started in the static block. Each pass sleeps 30 seconds, then
     * drops every recorded event older than 30 seconds, and its path leaves pendingWrites.
     */
    public static void expirePendingWrites() {
        while (true) {
            try {
                while (true) {
                    Thread.sleep(30000);
                    synchronized (pendingWrites) {
                        ArrayList<Pair<String, Long>> expired = new ArrayList<Pair<String, Long>>();
                        for (Pair<String, Long> pair : recentEvents) {
                            // An event recorded at nanoTime t expires once nanoTime reaches t +
                            // 30,000,000,000. Passes are 30 seconds apart, so a recorded path
                            // stays pending for between 30 and 60 seconds.
                            if (System.nanoTime() - 1000000000L * 30L >= pair.second) {
                                pendingWrites.remove(pair.first);
                                expired.add(pair);
                            }
                        }
                        recentEvents.removeAll(expired);
                    }
                }
            }
            catch (InterruptedException interruptedException) {
                // keep running after an interrupt
            }
        }
    }

    /**
     * Only paths that are already pending get a timestamp, so recording an unmarked path does
     * nothing. A path recorded twice gets two entries and leaves pendingWrites at the first
     * expiry.
     */
    public static void recordWrite(String path) {
        Set<String> set = pendingWrites;
        synchronized (set) {
            if (pendingWrites.contains(path)) {
                recentEvents.add(new Pair<String, Long>(path, System.nanoTime()));
            }
        }
    }

    public final void watchDirectory(String directory) {
        FileObserver observer = new FileObserver(directory) {
            public String directoryPath;

            {
                directoryPath = directory;
            }

            @Override
            public void onEvent(int event, String path) {
                if (path == null) {
                    return;
                }
                // Child events carry names relative to directoryPath, so the full path is built
                // here before the root handler is reused. That path contains a slash, so onEvent
                // does not prefix it again.
                ProjectWatcher.this.onEvent(event, directoryPath + "/" + path);
            }
        };
        // Observers of one directory share a watch, so the old one stops before the new one starts.
        FileObserver previous = this.observers.remove(directory);
        if (previous != null) {
            previous.stopWatching();
        }
        observer.startWatching();
        this.observers.put(directory, observer);
    }

    public final void watchSubdirectories(String directory, boolean recursive) {
        File root;
        try {
            // Without storage permission nothing is watched, and no error reaches the caller.
            root = FileUtils.fileOf(directory);
        }
        catch (StoragePermissionNotGrantedException storagePermissionNotGrantedException) {
            return;
        }
        // listFiles gives null when the path cannot be listed as a directory, and that case counts
        // as having no children.
        File[] children = root.listFiles();
        if (children != null) {
            for (File file : children) {
                if (!file.isDirectory()) continue;
                this.watchDirectory(file.getAbsolutePath());
                // When recursive is false, only the immediate child directories get observers, not
                // their descendants.
                if (!recursive) continue;
                this.watchSubdirectories(file.getAbsolutePath(), recursive);
            }
        }
    }

    public final boolean isOwnProjectBuild(ProcessEntry task) {
        // Only build targets whose projectPath equals this project's path match, so other
        // projects' builds and non-build tasks leave buildRunning as it is.
        return task.getTarget().isBuild && task.getTarget().projectPath.equals(this.project.getPath());
    }

    public final boolean isPendingWrite(String path) {
        Set<String> set = pendingWrites;
        synchronized (set) {
            return pendingWrites.contains(path);
        }
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null) {
            return;
        }
        // Events during the project's own Maven build are dropped here; the listener's refresh
        // after the build covers them.
        if (this.buildRunning) {
            return;
        }
        if (ExploreCoordinator.isExploring() || MainActivity.fileEventsPaused) {
            return;
        }
        // The root observer reports bare names, so Main.java becomes projectPath + "/Main.java";
        // child observers already pass full paths.
        if (!path.contains("/")) {
            path = this.projectPath + "/" + path;
        }
        // Masking with 0xFFF keeps only the low twelve event bits, so an event that carries extra
        // high flag bits still reaches its case.
        switch (event & 0xFFF) {
            case 1: {
                return;
            }
            case 2: {
                DebugLog.logInfo(logTag, path + "\tMODIFY\t" + pendingWrites);
                if (this.isPendingWrite(path) || path.startsWith(this.project.getBinPath())) {
                    return;
                }
                // Appends to the static modifiedFiles array by copying it into an array one
                // longer, so [a, b] becomes [a, b, path]. A path modified twice is appended twice.
                String[] modified = MainActivity.modifiedFiles;
                String[] updated = new String[modified.length + 1];
                int length = modified.length;
                int from = 0;
                int to = 0;
                while (from < length) {
                    updated[to] = modified[from];
                    ++from;
                    ++to;
                }
                updated[to] = path;
                MainActivity.modifiedFiles = updated;
                // The reload runs only while the UI is active; otherwise the path just stays in
                // modifiedFiles.
                if (MainActivity.uiActive && this.activityRef.get() != null) {
                    this.activityRef.get().runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            ProjectWatcher.this.activityRef.get().reloadModifiedFiles();
                        }
                    });
                }
                return;
            }
            case 256: {
                DebugLog.logInfo(logTag, path + "\tCREATE");
                // filesChanged is set before the bin check, so output written under the bin path
                // also marks the files as changed.
                MainActivity.filesChanged = true;
                if (path.startsWith(this.project.getBinPath())) {
                    return;
                }
                if (!this.isPendingWrite(path)) {
                    // A refresh is scheduled only when the new path maps to an element in the
                    // source tree or to a library path.
                    Element element = this.project.findDescendant(Element.class, path);
                    if (element != null && (this.project.isInSourceTree(element) || this.project.isLibraryPath(path))) {
                        this.scheduleUiRefresh();
                    }
                }
                // Any created path, pending or not, gets its own observer, so entries added inside
                // a new directory are reported; an existing observer for that path is replaced.
                this.watchDirectory(path);
                return;
            }
            case 8: {
                DebugLog.logInfo(logTag, path + "\tCLOSE_WRITE");
                // Ends the pending mark so later events for this path are handled again; its
                // recentEvents entry stays until an expiry pass removes it.
                pendingWrites.remove(path);
                return;
            }
            case 32: {
                DebugLog.logInfo(logTag, path + "\tOPEN");
                return;
            }
            case 4: 
            case 16: 
            case 4095: {
                return;
            }
            // MOVE_SELF and MOVED_FROM have no break and fall through, so they also log the later
            // labels and share the MOVED_TO refresh.
            case 2048: {
                DebugLog.logInfo(logTag, path + "\tMOVE_SELF");
            }
            case 64: {
                DebugLog.logInfo(logTag, path + "\tMOVED_FROM");
            }
            case 128: {
                DebugLog.logInfo(logTag, path + "\tMOVED_TO");
                MainActivity.filesChanged = true;
                if (this.isPendingWrite(path) || path.startsWith(this.project.getBinPath())) break;
                MainActivity mainActivity = this.activityRef.get();
                if (mainActivity == null) break;
                // refreshTree posts its work to the UI thread itself, so it can run directly here
                // on the observer thread.
                Runnable runnable = () -> ProjectWatcher.refreshTree(mainActivity);
                // With the UI active, the tree refresh runs now. Otherwise it is appended to the
                // activity's pendingRunnables array to run later.
                if (MainActivity.uiActive) {
                    runnable.run();
                    break;
                }
                // Grows the queue by one slot, so an array of length 2 becomes length 3 with the
                // runnable at index 2.
                mainActivity.pendingRunnables = Arrays.copyOf(mainActivity.pendingRunnables, mainActivity.pendingRunnables.length + 1);
                mainActivity.pendingRunnables[mainActivity.pendingRunnables.length - 1] = runnable;
                break;
            }
            case 512: {
                MainActivity.filesChanged = true;
                if (path.startsWith(this.project.getBinPath())) {
                    return;
                }
                if (this.isPendingWrite(path)) break;
                Element element = this.project.findDescendant(Element.class, path);
                // Deletions outside the source tree and library paths end here, with no log and no
                // refresh.
                if (element == null || !(this.project.isInSourceTree(element) || this.project.isLibraryPath(path))) break;
                DebugLog.logInfo(logTag, path + "\tDELETE");
                // May be null; the refresh and the deletedFiles bookkeeping still run, and only
                // the activity callbacks are skipped.
                MainActivity mainActivity = this.activityRef.get();
                this.scheduleUiRefresh();
                String[] deleted = MainActivity.deletedFiles;
                String[] updated = new String[deleted.length + 1];
                int length = deleted.length;
                int from = 0;
                int to = 0;
                while (from < length) {
                    updated[to] = deleted[from];
                    ++from;
                    ++to;
                }
                updated[to] = path;
                MainActivity.deletedFiles = updated;
                if (MainActivity.uiActive && mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            mainActivity.reloadOpenTabs();
                        }
                    });
                }
                // The observer of a deleted directory is stopped and removed, so the map keeps no
                // watch on a path that is gone.
                if (this.observers.containsKey(path)) {
                    this.observers.get(path).stopWatching();
                    this.observers.remove(path);
                }
                // Deleting the project root unloads the project: at once while the UI is active,
                // otherwise queued on pendingRunnables, and not at all when there is no activity.
                if (this.project == null || !this.project.getPath().equals(path)) break;
                ProjectUnloadTask projectUnloadTask = new ProjectUnloadTask(this, mainActivity);
                if (MainActivity.uiActive) {
                    projectUnloadTask.run();
                    break;
                }
                if (mainActivity == null) break;
                mainActivity.pendingRunnables = Arrays.copyOf(mainActivity.pendingRunnables, mainActivity.pendingRunnables.length + 1);
                mainActivity.pendingRunnables[mainActivity.pendingRunnables.length - 1] = projectUnloadTask;
                break;
            }
            case 1024: {
                DebugLog.logInfo(logTag, path + "\tDELETE_SELF");
                MainActivity.filesChanged = true;
                break;
            }
            default: {
                DebugLog.logInfo(logTag, path + "\t" + event);
            }
        }
    }

    /**
     * Debounces refreshes: each call cancels the pending post and posts again, so events at 0, 200
     * and 400 ms give one refresh at about 1400 ms. Without an active UI or activity it only sets
     * refreshPending.
     */
    public final void scheduleUiRefresh() {
        if (MainActivity.uiActive && this.activityRef.get() != null) {
            this.handler.removeCallbacks(this.refreshTask);
            this.handler.postDelayed(this.refreshTask, 1000L);
        } else {
            MainActivity.refreshPending = true;
        }
    }

    @Override
    public void startWatching() {
        // Child observers are built only on the first call, while observers is null; later calls
        // restart only the root watch.
        if (this.observers == null) {
            this.observers = new HashMap<>();
            // A Maven project is watched from its whole project path, and other projects only from
            // the source directory down.
            if (this.isMavenProject) {
                this.watchSubdirectories(this.project.getPath(), true);
            } else {
                this.watchSubdirectories(this.projectPath, true);
            }
            // The library directory is watched itself plus one level of subdirectories.
            Element element = this.project.getLibraryDirectory();
            if (element != null) {
                this.watchDirectory(element.getPath());
                this.watchSubdirectories(element.getPath(), false);
            }
            // The project path gets an observer too, so entries at its top level outside the
            // source directory are reported.
            this.watchDirectory(this.project.getPath());
        }
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        // Must follow startWatching, which creates observers; the map keeps its entries after they
        // stop.
        for (String path : this.observers.keySet()) {
            this.observers.get(path).stopWatching();
        }
        if (this.processService != null) {
            this.processService.removeListener(this.processListener);
        }
        super.stopWatching();
    }

    public void bindProcessService(ProcessService processService) {
        // Non-Maven projects never bind, so for them buildRunning stays false and no listener is
        // registered.
        if (!this.isMavenProject) {
            return;
        }
        this.processService = processService;
        if (processService != null) {
            // The scan and the registration run under one lock on the processes collection, the
            // same lock that the listener callbacks take.
            synchronized (processService.getProcesses()) {
                for (ProcessEntry task : processService.getProcesses()) {
                    // A build that is already running when binding happens sets buildRunning at
                    // once.
                    if (!this.isOwnProjectBuild(task)) continue;
                    this.buildRunning = true;
                    break;
                }
                processService.addListener(this.processListener = new ProcessService.ProcessListener(){

                    @Override
                    public void onProcessRemoved(ProcessEntry task) {
                        synchronized (processService.getProcesses()) {
                            // Only the end of this project's build, while the flag is set, clears
                            // the flag and requests one refresh for the events dropped in the
                            // meantime.
                            if (ProjectWatcher.checkOwnProjectBuild(ProjectWatcher.this, task) && ProjectWatcher.isBuildRunning(ProjectWatcher.this)) {
                                ProjectWatcher.setBuildRunning(ProjectWatcher.this, false);
                                ProjectWatcher.requestRefresh(ProjectWatcher.this);
                            }
                            return;
                        }
                    }

                    @Override
                    public void onProcessAdded(ProcessEntry task) {
                        synchronized (processService.getProcesses()) {
                            if (ProjectWatcher.checkOwnProjectBuild(ProjectWatcher.this, task)) {
                                ProjectWatcher.setBuildRunning(ProjectWatcher.this, true);
                            }
                            return;
                        }
                    }
                });
            }
        }
    }

}
