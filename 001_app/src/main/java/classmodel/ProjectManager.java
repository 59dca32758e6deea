/*
 * Keeps the known projects in a map keyed by name and tracks which one is current. Building a
 * manager registers it with ProjectBuilder and starts loadProjects through ExploreCoordinator. The
 * map is therefore filled later, on TaskRunner's thread, when the result arrives, and stays empty
 * until then. Creating and opening projects add to the map directly. switchTo stores the chosen
 * name in ProjectPrefs; setCurrent prepares Maven projects, tells the static observer and keeps
 * the project.
 */
package classmodel;

import android.util.Pair;

import classmodel.TaskRunner.ResultListener;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.project.ProjectScanner;
import com.zennotor.igneous.project.TreeBuilder;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;
import com.zennotor.igneous.project.exception.ProjectExistException;
import com.zennotor.igneous.project.exception.ProjectNotFoundException;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger;

import app.ui.ProjectPrefs;

import app.treeview.FileTreeView;

public class ProjectManager {

    /**
     * The observer is static, so every manager shares it, and setCurrent calls it whenever any
     * manager changes project.
     */
    public static void setProjectObserver(ProjectObserver observer) {
        ProjectManager.observer = observer;
    }

    public interface ProjectObserver {
        void onProjectChanged(Project project);
    }

    public static abstract class ProjectCallback implements ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String, Project>>> {}
    public Project currentProject;

    /**
     * Keys are the last path segment of each project, and the whole map is replaced each time a
     * load result arrives.
     */
    public HashMap<String, Project> projectsByName = new HashMap<>();
    public static ProjectObserver observer;

    public final ProjectScanner store = new ProjectScanner(ProjectProperties.workspace);

    /**
     * Any failure is reported with the workspace path as its message and gives null, which the
     * load listener turns into an empty map.
     */
    private HashMap loadProjects() {
        try {
            return store.loadProjects();
        } catch (Exception e) {
            Logger.getInstance().reportException(new Exception(ProjectProperties.workspace, e));
            return null;
        }
    }

    public Project createProject(String name) throws ProjectCreationFailedException,  ProjectExistException {
        return createProjectAt(name, null, null,null, false);
    }

    /**
     * The name is the text after the last '/': "/ws/demo" gives "demo", and a path with no '/' is
     * its own name. A null groupName makes a plain Project on a newly made folder; otherwise
     * createMaven picks Maven or Gradle. A missing storage permission is swallowed, and the method
     * then returns null.
     */
    public Project createProjectAt(String path, String groupName, String artifactName,
                                   String version, boolean createMaven)
            throws ProjectCreationFailedException, ProjectExistException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Project project = null;
        try {
            // && binds tighter than ||, so the folder check still runs when the map is null.
            if (projectsByName != null && projectsByName.containsKey(name) || FileUtils.fileOf(path).exists()) {
                throw new ProjectExistException(name);
            }
            if (groupName == null) {
                File srcRef = FileUtils.fileOf(path);
                srcRef.mkdir();
                project = new Project(srcRef);
            } else {
                if (createMaven) {
                    project = new MavenProject(path, groupName, artifactName);
                } else {
                    project = new GradleProject(path, groupName, artifactName, version);
                }
            }
        } catch (StoragePermissionNotGrantedException e) {}
        // A project that could not be made is not recorded, so its name stays free.
        if (project != null) projectsByName.put(name, project);
        return project;
    }

    /**
     * Unlike switchTo, this does not write the project name to ProjectPrefs.
     */
    public Project openProject(Project project) {
        return setCurrent(store.scanProject(project));
    }

    public void reload() {
        load(null, MainActivity.class);
    }

    /**
     * Registration comes before load because load returns at once and fills the map later.
     */
    public <U> ProjectManager(ProjectCallback callback, Class<U> targetClass) {
        com.zennotor.igneous.builder.ProjectBuilder.setCurrentProject(this);
        load(callback, targetClass);
    }

    public <U> void load(final ProjectCallback callback, Class<U> targetClass) {
        final ProjectManager self = this;
        ExploreCoordinator.startExplore(() -> self.loadProjects(), new ResultListener<Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String,Project>>>() {
            @Override
            public void onResult(Class<?> cls, Pair<Pair<MainActivity, OpenDialogFragment>, HashMap<String,Project>> result) {
                // TaskRunner tags each result with the class given to submit, so any result not
                // tagged with ExploreCoordinator.class is ignored.
                if (!cls.equals(ExploreCoordinator.class)) return;
                DebugLog.logInfo("YY2", "1");
                // The callback runs before projectsByName is replaced, so while it runs the
                // manager still holds the previous map and result.second holds the new one.
                if (callback != null) {
                    callback.onResult(cls, result);
                }
                projectsByName = (result.second == null ?new HashMap<>() : result.second);
                DebugLog.logInfo("YY2", "2");
                // Marks this listener as one-shot: TaskRunner drops it after the current round,
                // and each later load adds a fresh one.
                TaskRunner.addPendingListener(this);
            }
        }, targetClass);
    }

    public Project getCurrentProject() {
        return currentProject;
    }

    /**
     * Throws ProjectNotFoundException instead of returning null, also when the map itself is null.
     */
    public Project getProject(String name) throws ProjectNotFoundException{
        Project project = projectsByName == null?null:projectsByName.get(name);
        if (project != null) {
            return project;
        }
        throw new ProjectNotFoundException(name);
    }

    /**
     * Returns a copy in HashMap order, so callers can change it without touching the map.
     */
    public List<Project> getProjects() {
        return new ArrayList<>(projectsByName.values());
    }

    public Project activateProject(Project project) {
        return switchTo(project);
    }

    /**
     * Needs the source folder under path, or throws ProjectCreationFailedException named after the
     * last path segment. The project becomes current and is saved to ProjectPrefs before it goes
     * into the map, where it replaces any entry of the same name.
     */
    public Project openProjectAt(String path) throws ProjectCreationFailedException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!FileUtils.fileOf(path + LocalizedStrings.backslash + LocalizedStrings.srcFolder).exists()) {
            throw new ProjectCreationFailedException(name);
        }
        HashMap<String, Project> projects = projectsByName;
        Project project = switchTo(store.openProject(path));
        projects.put(name, project);
        return project;
    }

    /**
     * Projects not in the map are ignored. If the project is the current one, the current project
     * is cleared and the stored name emptied before the entry is removed.
     */
    public void removeProject(Project project) {
        if (!projectsByName.containsValue(project)) return;
        if (currentProject == project) {
            clearCurrent();
        }
        removeProjectByName(project.getName());
    }

    public void removeProjectByName(String name) {
        projectsByName.remove(name);
    }

    /**
     * A null project stores an empty name in ProjectPrefs.
     */
    public final Project switchTo(Project project) {
        ProjectPrefs.setProject(project == null ? "" : project.getName());
        return setCurrent(project);
    }

    /**
     * The observer hears about the new project before currentProject is assigned, so an observer
     * that calls getCurrentProject still sees the old one.
     */
    public final Project setCurrent(Project project) {
        if (project instanceof MavenProject) {
            ((MavenProject)project).prepare();
        }
        if (observer != null) observer.onProjectChanged(project);
        currentProject = project;
        return project;
    }

    public void clearCurrent() {
        switchTo(null);
    }

    public static boolean projectExists(String rootFolder) {
        try {
            return FileUtils.fileOf(rootFolder + LocalizedStrings.backslash + LocalizedStrings.srcFolder).exists();
        } catch (StoragePermissionNotGrantedException e) {
            return false;
        }
    }

    public static TreeBuilder resolveProject(FileTreeView node) {
        return TreeBuilder.create(node);
    }
}
