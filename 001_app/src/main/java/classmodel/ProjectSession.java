/*
 * Holds the single static session, which owns the ProjectManager that other code reaches through
 * getManager. initialize builds the session once, which starts the manager's project load. Later
 * calls skip the load and hand the current screens and project map straight to the callback.
 * setManager swaps in another manager and tells the registered listener, if there is one.
 */
package classmodel;

import android.util.Pair;

import classmodel.ProjectManager.ProjectCallback;

import app.io.SafeRunner;

import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.MainActivity;

public class ProjectSession {
    public static ProjectSession instance;
    public ProjectManager manager;

    public interface ValueListener<T> {
        void onValue(T value);
    }

    public ValueListener<ProjectManager> listener;

    public static void clearListener() {
        if (instance != null && instance.listener != null) {
            instance.listener = null;
        }
    }

    /**
     * Defers the setListener call through SafeRunner.post.
     */
    public static void setListenerAsync(final ValueListener<ProjectManager> listener) {
        SafeRunner.post(() -> setListener(listener));
    }
    /**
     * instance is dereferenced directly, so initialize must have run first.
     */
    public static void setListener(ValueListener<ProjectManager> listener) {
        instance.listener = listener;
    }

    public ProjectSession(ProjectCallback callback) {
        manager = new ProjectManager(callback, MainActivity.class);
    }

    public static Project getProject() {
        return getManager() == null?null:getManager().getCurrentProject();
    }

    public static ProjectSession getInstance() {
        return instance;
    }

    public static synchronized ProjectManager getManager() {
        return instance == null?null:instance.manager;
    }

    public static void initialize(ProjectCallback callback) {
        if (instance == null) {
            // The load the new manager starts may answer on the task thread before instance is
            // set; getManager waits for it.
            synchronized (ProjectSession.class) {
                instance = new ProjectSession(callback);
            }
        } else {
            // Repeat calls do not reload; they report the existing map tagged with
            // ExploreCoordinator.class, which is the tag ProjectManager's own listener accepts.
            callback.onResult(ExploreCoordinator.class,
                    new Pair<>(new Pair<>(ExploreCoordinator.activityRef.get(),ExploreCoordinator.dialogRef.get()),instance.manager.projectsByName));
        }
    }

    public static void setManager(ProjectManager manager) {
        instance.manager = manager;
        ValueListener<ProjectManager> listener = instance.listener;
        if (listener != null) {
            listener.onValue(manager);
        }
    }
}
