/*
 * Runs one background explore at a time on TaskRunner and lets other code hook into its start and
 * end. startExplore claims the exploring flag under exploreLock and submits doExplore. On
 * TaskRunner's thread, doExplore attaches the caller's result listener and any queued ones, tells
 * the class listeners, runs the task, then polls until the needed screens are present again. The
 * value it returns, the current activity and dialog paired with the task result, reaches the
 * registered listeners through TaskRunner, tagged with ExploreCoordinator.class. All state is
 * static and shared by every caller.
 */
package classmodel;

import android.util.Pair;

import classmodel.TaskRunner.ResultListener;
import classmodel.TaskRunner.Task;

import app.io.DebugLog;
import app.io.SafeRunner;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExploreCoordinator {
    public static final String tag = "n";

    /**
     * Weak references do not keep a screen alive; the set and reset methods replace the reference
     * object instead of clearing it.
     */
    public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    public static WeakReference<OpenDialogFragment> dialogRef = new WeakReference<>(null);
    /**
     * When true, doExplore does not wait for the dialog when the target is not MainActivity;
     * MainActivity targets wait regardless.
     */
    public static boolean skipDialogWait;
    /**
     * exploring lasts from startExplore to the end of doExplore. running is set only once
     * doExplore has attached its listeners, and addResultListener uses it to choose between
     * attaching a listener directly and queueing it.
     */
    public static volatile boolean exploring, running;

    public static final Object exploreLock = new Object();
    public static final List<ClassListener<ExploreCoordinator>> classListeners = new ArrayList<>();
    public static final List<ResultListener<?>> pendingResults = new ArrayList<>();

    public static final Object listenerLock = new Object();


    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void resetActivity() {
        activityRef = new WeakReference<>(null);
    }
    public static void setDialog(OpenDialogFragment dialog) {
        dialogRef = new WeakReference<>(dialog);
    }

    public static void resetDialog() {
        dialogRef = new WeakReference<>(null);
    }
    public static boolean isExploring() {
        return exploring;
    }
    /**
     * A listener added during an explore is called at once on the caller's thread, outside
     * listenerLock. It is also called at the start of each later explore.
     */
    public static void addClassListener(ClassListener<ExploreCoordinator> listener) {
        if (exploring) {
            listener.onClassEvent(ExploreCoordinator.class);
        }
        synchronized (listenerLock) {
            classListeners.add(listener);
        }

    }
    public static void removeClassListener(ClassListener<?> listener) {
        synchronized (listenerLock) {
            classListeners.remove(listener);
        }
    }
    /**
     * Holds the runnables deferred with onlyIfPending; clearPending empties it, which cancels
     * those that have not run yet.
     */
    public static ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    public static ArrayList getPendingRunnables() {
        return pendingRunnables;
    }

    public static void clearPending() {
        pendingRunnables.clear();
    }

    /**
     * Outside an explore the runnable runs at once on the calling thread. During one, a TaskRunner
     * listener runs it once the current task reports, on TaskRunner's thread and inside its lock.
     * The listener then marks itself pending, so it is dropped after that one round.
     */
    public static void runAfterExplore(final Runnable runnable, final boolean onlyIfPending) {
        if (exploring) {
            if (onlyIfPending) {
                pendingRunnables.add(runnable);
            }
            TaskRunner.addListener(new ResultListener() {

                @Override
                public void onResult(Class targetClass, Object result) {
                    // With onlyIfPending the runnable runs only if it is still listed, and it is
                    // not removed from the list after it runs.
                    if (onlyIfPending) {
                        ArrayList pending = pendingRunnables;
                        if (pending.contains(runnable)) {
                            runnable.run();
                        }
                    } else {
                        runnable.run();
                    }
                    TaskRunner.addPendingListener(this);
                }
            });
        } else {
            runnable.run();
        }
    }
    public interface ClassListener<T> {
        void onClassEvent(Class<T> cls);
    }

    public static void explore(final Project project, ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>,Project>> resultListener) {
        startExplore(() -> exploreProject(project), resultListener, MainActivity.class);
    }

    /**
     * A call made while an explore is under way returns at once, and its task and listener are
     * never submitted. targetClass only picks which screen reference doExplore waits for.
     */
    public static <U, T> void startExplore(final Task<T> task, final ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, T>> resultListener, final Class<U> targetClass) {
        DebugLog.logInfo("YY2", "EXPLORE\t" + exploring);
        synchronized(exploreLock) {
            if (exploring) return;
            exploring = true;
            com.zennotor.igneous.builder.ProjectBuilder.setProgressHidden(true);
            TaskRunner.submit(() -> doExplore(resultListener, task, targetClass), ExploreCoordinator.class);
        }
    }
    public static Pair doExplore(ResultListener resultListener, Task task, Class targetClass) {
        Object result = null;
        DebugLog.logInfo(tag, "explore Scheduler");
        // running flips inside the same lock that drains pendingResults, so addResultListener
        // cannot queue a listener after the queue has been drained.
        synchronized (exploreLock) {
            TaskRunner.addListener(resultListener);
            running = true;
            for (ResultListener listener : pendingResults) {
                TaskRunner.addListener(listener);
            }
            pendingResults.clear();
        }
        // Each class listener hears ExploreCoordinator.class once per explore, on TaskRunner's
        // thread.
        synchronized (listenerLock) {
            for (ClassListener<ExploreCoordinator> listener : classListeners) {
                listener.onClassEvent(ExploreCoordinator.class);
            }
        }
        // A failing task goes to SafeRunner.handle and leaves the result null; the wait and the
        // cleanup below still run.
        try {
            result = task.run();
        } catch (Exception e) {
            SafeRunner.handle(e);
        }

        WeakReference<?> ref = selectRef(targetClass);
        // Polls every two seconds; an interrupt or other exception ends the waiting early, and the
        // flags are still cleared.
        try {
            // Wait until the target screen and the main activity are available again
            while (ref.get() == null && (targetClass.equals(MainActivity.class) || !skipDialogWait)) {
                Thread.sleep(2000);
            }
            while (activityRef.get() == null) {
                Thread.sleep(2000);
            }
        } catch (Exception e) {}

        // The flags clear before the result is handed out, so a listener that starts another
        // explore from onResult is accepted.
        running = false;
        exploring = false;
        com.zennotor.igneous.builder.ProjectBuilder.setProgressHidden(false);
        return new Pair<>(new Pair<>(activityRef.get(), dialogRef.get()), result);
    }

    /**
     * MainActivity.class selects the activity reference; any other class selects the dialog
     * reference.
     */
    public static WeakReference<?> selectRef(Class<?> cls) {
        return cls.equals(MainActivity.class)?activityRef:dialogRef;
    }

    /**
     * Returns null when storage permission is missing, and doExplore passes that null on as the
     * result.
     */
    public static Project exploreProject(Project project) {
        try {
            return ProjectSession.getManager().openProject(project);
        } catch (StoragePermissionNotGrantedException e) {
            return null;
        }
    }

    /**
     * While a task runs, the listener attaches now and hears the current result; otherwise it
     * waits in pendingResults until the next doExplore attaches it.
     */
    public static void addResultListener(ResultListener<?> resultListener) {
        synchronized (exploreLock) {
            if (running) {
                TaskRunner.addListener(resultListener);
            } else {
                pendingResults.add(resultListener);
            }
        }
    }
}
