/*
 * Builds the in-memory element tree of projects from the file system. loadProjects opens each
 * subdirectory of root, and openProject picks the project type from marker files. scanProject
 * clears the project's previous children, library list and counters before rebuilding them.
 * loadDirectory and loadEntry recurse through folders in sorted order, creating directory, Java
 * file, jar, Gradle and plain file elements and updating ProjectInfo counts and sizes. Jars are
 * recorded as libraries only when a ProjectProperties is passed, which scanDirectory never does.
 */
package com.zennotor.igneous.project;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.gradle.project.Dependency;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.Arrays;
import java.util.HashMap;

public class ProjectScanner {

    public final static String TAG = "a";
    public final String root;

    public ProjectScanner(String rootPath) {
        this.root = rootPath;

    }

    /**
     * True when the source folder exists directly under the path; scanProject requires this before
     * scanning.
     */
    public static boolean hasBuildFile(String absolutePath) {
        return FileUtils.fileOf(absolutePath + LocalizedStrings.backslash + LocalizedStrings.srcFolder).exists();
    }


    /**
     * Directories sort before files, and two entries of the same kind compare by name ignoring
     * case, e.g. "lib" before "Src". Entries that are neither a file nor a directory compare as 0.
     */
    public static int compareFiles(java.io.File a, java.io.File b) {
        return (a.isDirectory() && b.isDirectory()) || (a.isFile() && b.isFile()) ?
                a.getName().compareToIgnoreCase(b.getName())
                : (a.isDirectory() && b.isFile()) ? -1 :
                (a.isFile() && b.isDirectory()) ? 1 : 0;
    }

    /**
     * Returns null when the path is not a directory or has no source folder; by then the project's
     * children, libraries and counters have already been cleared.
     */
    public Project scanProject(Project project) {

        java.io.File f = FileUtils.fileOf(project.getPath());
        ProjectProperties props = project.getProperties();
        props.getLibrary().clear();
        // Cleared under the project's monitor, the lock TreeBuilder.addChildren holds while
        // reading the children.
        synchronized (project) {
            project.getChildren().clear();
        }
        project.getInfo().resetAll();


        if (f.isDirectory() && hasBuildFile(f.getAbsolutePath())) {
            boolean gradle = project instanceof GradleProject;
            String gradleSrc = null;

            if (gradle && project.getSourceDirName() != null) {
                gradleSrc = project.getSourceDirName();
            }
            // The source root is SOURCE unless a Gradle project names a different source
            // directory, which makes it SOURCE_PARENT, e.g. a Gradle project reporting "app".
            Directory srcRoot = new Directory(f.getAbsolutePath()
                    + LocalizedStrings.backslash + LocalizedStrings.srcFolder, gradleSrc == null || gradleSrc
                    .equals(LocalizedStrings.srcFolder) ? Directory.Kind.SOURCE : Directory.Kind.SOURCE_PARENT);
            project.addChild(srcRoot);
            // scanDirectory passes no properties, so jars under the source folder appear in the
            // tree but are not added to libraries.
            scanDirectory(project, srcRoot, project.getInfo());
            // Gradle dependency files are grouped under a separate library directory, which is
            // created only when the internal project has modules.
            if (gradle && ((GradleProject) project).getInternalProject() != null &&
                    !((GradleProject) project).getInternalProject().modules.isEmpty()) {
                Directory packages = new Directory(f.getAbsolutePath() + LocalizedStrings.backslash +
                        BaseActivity.appContext.getString(R.string.project_maven_dependency), Directory.Kind.LIBRARY);
                project.addChild(packages);

                for (com.zennotor.igneous.gradle.project.Module m : ((GradleProject) project).getInternalProject().modules) {
                    for (Dependency d : m.dependencies) {

                        addFile(d.file, packages, project.getInfo(), props);
                    }
                }
            }
            if (f.listFiles() != null) {
                for (java.io.File file : f.listFiles()) {

                    // The source folder was already scanned above, so it is skipped in this pass.
                    if (file == null || file.getName().equals(LocalizedStrings.srcFolder)) continue;

                    if (file.isDirectory()) {
                        // A top-level folder with the library name becomes LIBRARY only outside
                        // Gradle projects; every other folder is FOLDER.
                        Directory dir = new Directory(file.getAbsolutePath(), file.getName().equals
                                (BaseActivity.appContext.getString(R.string.compiler_library))
                                && !gradle ? Directory.Kind.LIBRARY : Directory.Kind.FOLDER);
                        project.addChild(dir);
                        loadDirectory(project, file.getAbsolutePath(), dir, project.getInfo(), props);
                    } else loadEntry(project, file, project.getPath(), project, null,
                            project.getInfo(), props);
                }
            }
            // Sorting runs once after all top-level children are added, including the source root
            // and the dependency folder.
            project.sortChildren();
            return project;
        }
        return null;
    }

    public static void addFile(java.io.File file, Element parent, ProjectInfo info, ProjectProperties props) {
        addFileEntry(file, parent, "", info, props);
    }

    /**
     * Chooses the element type from the text after the last dot of the absolute path: the jar
     * extension gives JavaLibrary, the Gradle extension GradleFile, anything else File. Counts and
     * sizes go to info only when it is present.
     */
    public static void addFileEntry(java.io.File f, Element parent, String isOATFile, ProjectInfo info, ProjectProperties props) {
        boolean jar = f.getAbsolutePath().contains(LocalizedStrings.point) && f
                .getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf('.'))
                .equals(BaseActivity.appContext.getString(R.string.compiler_jar_extension));
        boolean grd = !jar && f.getAbsolutePath().contains(LocalizedStrings.point) && f
                .getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf('.'))
                .equals(BaseActivity.appContext.getString(R.string.compiler_gradle_extension));
        parent.addChild(jar ? new JavaLibrary(f.getAbsolutePath()) : grd
                ? new GradleFile(f.getAbsolutePath()) : new File(f.getAbsolutePath()));
        if (info != null) {
            info.addCount(jar ? ProjectInfo.Type.LIBRARY : ProjectInfo.Type.FILE);
            info.addSize(f.length());
        }
        try {
            // Recording the library can throw when storage permission is missing; the element
            // stays in the tree either way.
            if (jar && props != null) props.addLibrary(f.getAbsolutePath());
        } catch (StoragePermissionNotGrantedException e) {

        }


    }

    /**
     * Checks run in order, so a folder with both a pom and a Gradle file opens as a Maven project,
     * and one with no marker becomes a plain Project.
     */
    public Project openProject(String path) {
        if (StructuredProject.hasMavenPom(path))
            return scanProject(new MavenProject(path));
        else if (StructuredProject.hasGradleFile(path))
            return scanProject(new GradleProject(path));
        else if (FileUtils.fileOf(path + LocalizedStrings.backslash + BaseActivity.appContext.getString(R.string.project_src_maven)).exists())
            return scanProject(new StructuredProject(path));
        else return scanProject(new Project(path));
    }

    /**
     * Projects are keyed by folder name, and folders for which scanProject returns null are left
     * out. A permission failure returns the projects gathered so far.
     */
    public HashMap<String, Project> loadProjects() {
        java.io.File projectDir = FileUtils.fileOf(root);
        HashMap<String, Project> projects = new HashMap<>();
        java.io.File[] files = projectDir.listFiles();

        if (files == null) return projects;
        try {
            for (java.io.File directory : files) {
                if (directory.isDirectory()) {
                    Project p = openProject(directory.getAbsolutePath());
                    if (p != null) projects.put(directory.getName(), p);
                }
            }
            return projects;
        } catch (StoragePermissionNotGrantedException e) {
            return projects;
        }
    }


    public final void loadDirectory(Project p, String path, Element parent, ProjectInfo info, ProjectProperties props) {
        java.io.File dir = new java.io.File(path);
        DebugLog.logDebug(TAG, "LOAD DIR\t" + dir);
        java.io.File[] files = dir.listFiles();
        // Sorting with compareFiles puts directories first and orders names without regard to
        // case.
        if (files != null) Arrays.sort(files, (file, t1) -> compareFiles(file, t1));
        String srcDir = p.getSourceDirName();
        if (files == null) return;
        for (java.io.File f : files) {
            DebugLog.logDebug(TAG, path + "\t" + f.getName());
            loadEntry(p, f, path, parent, srcDir, info, props);
        }
    }

    /**
     * Rebuilds the child path from path and the entry name and resolves it through FileUtils; a
     * permission failure skips the entry.
     */
    public final void loadEntry(Project p, java.io.File f, String path, Element parent, String srcDir, ProjectInfo info, ProjectProperties props) {
        java.io.File file;
        String path2 = path + LocalizedStrings.backslash + f.getName();
        try {
            file = FileUtils.fileOf(path2);
        } catch (StoragePermissionNotGrantedException e) {
            return;
        }
        if (file.isDirectory()) {
            Directory dir = new Directory(
                    path2, p.isInSourceTree(parent) ? Directory.Kind.PACKAGE : Directory.Kind.FOLDER);
            if (srcDir != null && dir.getPath().substring(
                    p.getPath().length() + 1).equals(srcDir)) {
                dir.setKind(Directory.Kind.SOURCE);
            }
            parent.addChild(dir);
            if (info != null) info.addCount(ProjectInfo.Type.DIR);
            loadDirectory(p, path2, dir, info, props);
        } else if (f.getName().contains(LocalizedStrings.point)
                && f.getName().substring(f.getName().lastIndexOf('.'))
                .equals(BaseActivity.appContext.getString(R.string.compiler_java_extension))) {
            // Java files are counted under their own type and are never recorded as libraries.
            JavaFile jf = new JavaFile(path2);
            parent.addChild(jf);
            if (info != null) {
                info.addCount(ProjectInfo.Type.JAVA);
                info.addSize(file.length());
            }
        } else if (file.isFile()) {
            addFile(file, parent, info, props);
        }
    }

    public void scanDirectory(Project project, Directory directory, ProjectInfo info) {
        loadDirectory(project, directory.path, directory, info, null);
    }


}
