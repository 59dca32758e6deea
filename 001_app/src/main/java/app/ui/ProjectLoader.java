/*
 * Opens projects off the calling thread and reports progress to registered listeners through a
 * lazily created shared instance. openProject tells each listener that loading has begun, then
 * submits loadProject to TaskRunner. loadProject asks the session's ProjectManager to open the
 * project and reports the result, or null on failure or when no manager exists. Every add, remove
 * and notify holds the instance lock over the listener set.
 */
package app.ui;

import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

public class ProjectLoader {
    public static ProjectLoader instance;
    public final Set<ProjectListener> listeners = new HashSet<>();

    public static ProjectLoader getInstance() {
        if (instance == null)
            instance = new ProjectLoader();

        return instance;
    }

    /**
     * Returns Void so it matches the TaskRunner.submit call with Void.class.
     */
    private Void loadProject(Project project) {
        Project loadedProject = null;

        try {
            ProjectManager projectManager = ProjectSession.getManager();

            if (projectManager != null) {
                loadedProject = projectManager.openProject(project);
            }
        } catch (StoragePermissionNotGrantedException e) {
            synchronized (this) {
                for (ProjectListener listener : listeners) {
                    listener.onProjectLoaded(null);
                }
            }

            return null;
        } catch (Throwable throwable) {
            synchronized (this) {
                for (ProjectListener listener : listeners) {
                    listener.onProjectLoaded(null);
                }
            }

            throw throwable;
        }

        synchronized (this) {
            for (ProjectListener listener : listeners) {
                listener.onProjectLoaded(loadedProject);
            }
        }

        return null;
    }

    public synchronized void addListener(ProjectListener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(ProjectListener l) {
        listeners.remove(l);
    }

    public synchronized void openProject(Project project) {
        Iterator<ProjectListener> listener = listeners.iterator();

        while (listener.hasNext()) {
            // Runs on the caller's thread while holding the lock, before the load task is queued.
            listener.next().onProjectLoading();
        }

        TaskRunner.submit(() -> loadProject(project), Void.class);
    }

    public interface ProjectListener {
        public void onProjectLoaded(Project project);

        public void onProjectLoading();
    }
}
