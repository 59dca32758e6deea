/*
 * Represents the root of a project tree and the operations that change it on disk and in memory
 * together. Constructors register the project as its own owner. Unless the instance is a
 * StructuredProject, they also create Eclipse-style settings, classpath and project files from
 * string resources. The java.io.File constructor additionally creates source, binary and library
 * folders. The create methods all funnel into createElement. It checks the parent folder, creates
 * the entry on disk, inserts it into the tree, bumps the ProjectInfo counters and notifies
 * ExplorerCallbacks. Lookups walk the tree depth-first, locking each parent's child list.
 */
package com.zennotor.igneous.project;

import app.io.DebugLog;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;
import logging.Logger;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.exception.FileAlreadyExistsException;
import com.zennotor.igneous.project.exception.FolderNotFoundException;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;
import com.zennotor.igneous.screen.main.ExplorerCallbacks;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;
import com.unnamed.b.atv.IconTreeItem;

import java.util.Iterator;

import static app.io.LocalizedStrings.backslash;

public class Project extends Element {
  public static final String TAG = Project.class.getSimpleName();

  /**
   * Fixed to JAVA for every instance.
   */
  private final Kind kind = Kind.JAVA;

  private final ProjectInfo info;
  private final ProjectProperties properties;

  public Project() {
    this(null, false);
  }

  /**
   * Delegates with newProject set, so settings entries become tree children first. The existence
   * check and its exception come only after that setup has run.
   */
  public Project(java.io.File file) throws ProjectCreationFailedException {
    this(file.getAbsolutePath(), true);
    if (!file.exists()) {
      throw new ProjectCreationFailedException(getName());
    }

    try {
      String srcPath = backslash + BaseActivity.appContext.getString(R.string.project_src);
      String libPath = backslash + BaseActivity.appContext.getString(R.string.compiler_library);

      // mkdir is true only when the folder was newly made, so an already existing source folder is
      // not added to the tree here.
      if (FileUtils.fileOf(path + srcPath).mkdir()) {
        addChild(new Directory(path + srcPath, Directory.Kind.SOURCE));
      }
      // getBinPath reads project, which the delegated constructor has already set to this.
      if (FileUtils.fileOf(getBinPath()).mkdirs()) {
        addChild(new Directory(getBinPath(), Directory.Kind.FOLDER));
      }
      // StructuredProject subclasses get no library folder here.
      if (!(this instanceof StructuredProject)) {
        if (FileUtils.fileOf(path + libPath).mkdir()) {
          addChild(new Directory(path + libPath, Directory.Kind.LIBRARY));
        }
      }
    } catch (StoragePermissionNotGrantedException ignored) {}
  }

  public Project(String path) {
    this(path, false);
  }

  /**
   * The element path is made absolute, while ProjectInfo keeps the path as passed in.
   */
  public Project(String path, boolean newProject) {
    super(FileUtils.absolutePathOf(path));
    // Must come before anything that reads project, such as getBinPath and the source-tree and
    // display checks on children.
    project = this;
    this.info = new ProjectInfo(path);
    this.properties = new ProjectProperties(this);

    // instanceof sees the runtime class even inside a superclass constructor, so subclasses skip
    // this block.
    if (!(this instanceof StructuredProject)) {
      String projSettings = backslash +
          BaseActivity.appContext.getString(R.string.project_settings);
      String projEclipsePrefs = backslash +
          BaseActivity.appContext.getString(R.string.project_prefs);
      String projEclipseClasspath = backslash +
          BaseActivity.appContext.getString(R.string.project_classpath);
      String projEclipseProject = backslash +
          BaseActivity.appContext.getString(R.string.project_project);

      try {
        Directory settings = null;
        java.io.File prefsFile;
        java.io.File classpathFile;
        java.io.File projectFile;
        java.io.File settingsDir = FileUtils.fileOf(path + projSettings);
        // Parses as (missing and created) or newProject. Otherwise settings stays null, which is
        // why settings.addChild below runs only when newProject is set.
        if (!settingsDir.exists() && settingsDir.mkdir() || newProject) {
          settings = new Directory(path + projSettings, Directory.Kind.FOLDER);
          addChild(settings);
        }

        prefsFile = FileUtils.fileOf(path + projSettings + projEclipsePrefs);
        // Even for a new project, an existing non-empty file is left untouched by the length check
        // below.
        if (!prefsFile.exists() && prefsFile.createNewFile() || newProject) {
          if (newProject) {
            settings.addChild(new File(path + projSettings + projEclipsePrefs));
          }
          if (prefsFile.length() == 0) {
            FileUtils.writeFile(prefsFile, BaseActivity.appContext
                .getString(R.string.misc_eclipse_settings));
          }
        }

        classpathFile = FileUtils.fileOf(path + projEclipseClasspath);
        if (!classpathFile.exists() && classpathFile.createNewFile() || newProject) {
          if (newProject) {
            addChild(new File(path + projEclipseClasspath));
          }
          if (classpathFile.length() == 0) {
            FileUtils.writeFile(classpathFile, BaseActivity.appContext
                .getString(R.string.misc_eclipse_classpath));
          }
        }

        projectFile = FileUtils.fileOf(path + projEclipseProject);
        if (!projectFile.exists() && projectFile.createNewFile() || newProject) {
          if (newProject) {
            addChild(new File(path + projEclipseProject));
          }
          if (projectFile.length() == 0) {
            String projectFileText = BaseActivity.appContext
                .getString(R.string.misc_eclipse_project).replace("%N", getName());
            FileUtils.writeFile(projectFile, projectFileText);
          }
        }

      } catch (StoragePermissionNotGrantedException | java.io.IOException e) {
        // Failures only log the path, and construction finishes with whatever entries were made.
        DebugLog.logError(TAG, path);
      }
    }
  }

  /**
   * The root compares case-insensitively, like the descendant search.
   */
  public Element getElementByPath(String path) {
    if (this.path.equalsIgnoreCase(path)) {
      return this;
    } else {
      return findDescendant(Element.class, path);
    }
  }

  public ProjectInfo getInfo() {
    return info;
  }

  public Directory getLibraryDirectory() {
    return getDirectoryOfKind(Directory.Kind.LIBRARY);
  }

  public ProjectProperties getProperties() {
    return properties;
  }

  public Directory getSourceDirectory() {
    return getDirectoryOfKind(Directory.Kind.SOURCE);
  }

  public String getSourceDirName() {
    return LocalizedStrings.srcFolder;
  }

  /**
   * Strips the project path plus '/', then treats a SOURCE directory, or any path starting with
   * getSourceDirName, as source. With project /p and name src, /p/src/a/B.java gives src/a/B.java
   * and true. An element path no longer than the project path makes substring throw, which is
   * reported and yields false.
   */
  public boolean isInSourceTree(Element element) {
    boolean isSourceParent = false;
    try {
      String relativePath = element.path.substring(project.path.length() + 1);
      if (((element instanceof Directory) &&
          ((Directory) element).getKind() == Directory.Kind.SOURCE) ||
          relativePath.startsWith(getSourceDirName())) {
        isSourceParent = true;
      }
    } catch (Exception e) {
      SafeRunner.reportError(new RuntimeException(project.path));
    }
    return isSourceParent;
  }

  /**
   * With project /p and library folder /p/libs, /p/libs/x.jar becomes libs/x.jar, whose first
   * segment libs matches. The result is false when there is no library folder. path must start
   * with the project path.
   */
  public boolean isLibraryPath(String path) {
    path = (path.substring(getPath().length()));
    if (path.charAt(0) == '/') {
      path = path.substring(1);
    }
    return (getLibraryDirectory() != null) && (path.indexOf('/') != -1 ? path.substring(0,
        path.indexOf('/')) : path).equals(getLibraryDirectory().getName());
  }

  /**
   * Missing paths return silently. The tree entry is removed only after the disk delete succeeds,
   * looked up through the parent folder's path. Callbacks fire only if that removal found the
   * child.
   */
  public void deleteElement(String path, ExplorerCallbacks callbacks) throws Exception {
    java.io.File deleted = FileUtils.fileOf(path);
    if (!deleted.exists()) {
      return;
    }

    boolean isDirectory = deleted.isDirectory();
    boolean success = (isDirectory && FileUtils.deleteDirectory(path))
        || (!isDirectory && deleted.delete());
    if (success) {
      Element parent = getElementByPath(deleted.getParent());
      boolean result = parent.removeChild(path);
      DebugLog.logInfo("DELETE", "" + callbacks);
      if (callbacks != null && result) {
        callbacks.navigateTo(path);
      }
    }
  }

  /**
   * Stops at the first exception, and earlier deletions remain.
   */
  public void deleteElements(String[] paths, ExplorerCallbacks callbacks) throws Exception {
    for (String path : paths) {
      deleteElement(path, callbacks);
    }
  }

  /*
   * Strips the source directory prefix, e.g. <source dir>/pkg/Main.java => pkg/Main.java
   */
  public String getRelativePath(String path) {
    // Precondition: a source directory exists and path lies below it.
    return path.substring(getSourceDirectory().path.length() + 1);
  }

  @Override
  public void addChild(Element element) {
    // Children of the root take this project as owner, and Directory.addChild passes its own owner
    // down.
    element.project = this;
    super.addChild(element);
  }

  @Override
  public String getDisplayPath() {
    // The root shows only its folder name.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * Plain string prefix test against the source folder path; false when there is no source folder.
   */
  public boolean isSourcePath(String path) {
    String srcPath = getSourceDirectory() != null ? getSourceDirectory().path :
        null;
    return srcPath != null && path.length() >= srcPath.length()
        && path.substring(0, srcPath.length()).equals(srcPath);
  }

  /**
   * Order matters: the parent folder must exist on disk, and a file at this path must not. The
   * disk entry is created next, and only then is the element put in the tree, counted and
   * reported.
   */
  public final void createElement(String path, Element element, IconTreeItem.Type type,
      ExplorerCallbacks callbacks) throws FileAlreadyExistsException,
      FolderNotFoundException, java.io.IOException {
    String parentPath;
    java.io.File file;

    try {
      /* Retrieve name of parent and file */
      parentPath = path.substring(0, path.lastIndexOf('/'));

      /* Ensure path exists */
      if (!FileUtils.fileOf(parentPath).isDirectory()) {
        throw new FolderNotFoundException(parentPath);
      }
      DebugLog.logInfo("D", parentPath);

      file = FileUtils.fileOf(path);
    } catch (StoragePermissionNotGrantedException e) {
      // Without storage permission nothing is created and no error reaches the caller.
      return;
    }

    /* If the file already exists, we don't want to add duplicate files */
    if (file.isFile()) {
      // Only an existing regular file throws. An existing folder makes mkdir or createNewFile
      // return false, so nothing is added.
      throw new FileAlreadyExistsException(file);
    }
    boolean result = element instanceof File ? file.createNewFile() :
        file.mkdir();
    if (result) {
      /* Add New File to Tree */
      if (this.path.equalsIgnoreCase(parentPath)) {
        addChild(element);
      } else {
        Directory d = findDescendant(Directory.class, parentPath);
        d.addChild(element);
      }
      ProjectInfo.Type infoType;
      if (element instanceof JavaFile) {
        // ProjectInfo.addCount also bumps the FILE counter for JAVA, so a Java file raises both.
        infoType = ProjectInfo.Type.JAVA;
      } else if (element instanceof Directory) {
        infoType = ProjectInfo.Type.DIR;
      } else {
        infoType = ProjectInfo.Type.FILE;
      }
      info.addCount(infoType);
      if (callbacks != null) {
        callbacks.addNode(file, type);
      }
    }
  }

  public void createFile(String path, ExplorerCallbacks callbacks) throws
      FileAlreadyExistsException, FolderNotFoundException, java.io.IOException {
    File file = new File(path);
    createElement(path, file, IconTreeItem.Type.FILE, callbacks);
  }

  public void createFolder(String path, ExplorerCallbacks callbacks) throws
      FileAlreadyExistsException, FolderNotFoundException, java.io.IOException {
    Directory dir = new Directory(path, Directory.Kind.FOLDER);
    createElement(path, dir, IconTreeItem.Type.FOLDER, callbacks);
  }

  public void createJavaFile(String path, JavaFile.Kind kind, ExplorerCallbacks callbacks)
      throws FileAlreadyExistsException, FolderNotFoundException, java.io.IOException {
    JavaFile file = new JavaFile(path, kind);
    // A null kind uses the generic Java icon. Otherwise valueOf picks the icon type with the same
    // name as the kind, such as CLASS.
    createElement(path, file, kind == null ? IconTreeItem.Type.JAVAFILE : IconTreeItem.Type.valueOf(kind.name()), callbacks);
  }

  public void createPackage(String path, ExplorerCallbacks callbacks) throws
      FileAlreadyExistsException, FolderNotFoundException, java.io.IOException {
    Directory dir = new Directory(path, Directory.Kind.PACKAGE);
    createElement(path, dir, IconTreeItem.Type.PACKAGE, callbacks);
  }

  public Directory getBinDirectory() {
    return findDescendant(Directory.class, getBinPath());
  }

  /**
   * Appends the resource string directly to the owner's path, with no separator added.
   */
  public String getBinPath() {
    return new StringBuilder(project.getPath())
        .append(BaseActivity.appContext.getString(R.string.process_path_bin))
        .toString();
  }

  public <T extends Element> T findDescendant(Class<T> clazz, String path) {
    // The unchecked cast holds because searchDescendants only returns elements for which
    // clazz.isInstance is true.
    return (T) searchDescendants(clazz, path, this);
  }

  /**
   * Depth-first, pre-order: each child is tested before its subtree, so the first match in sort
   * order wins. The parent is locked while its list is iterated, the same monitor its synchronized
   * add and sort use.
   */
  public final Element searchDescendants(Class<?> clazz, String path, Element parent) {
    synchronized (parent) {
      Iterator<Element> elemIter = parent.getChildren().iterator();
      while (elemIter.hasNext()) {
        Element retVal = null;
        Element element = elemIter.next();
        if (clazz.isInstance(element) && element.path.equalsIgnoreCase(path)) {
          return element;
        }
        if (element.getChildren().size() > 0) {
          retVal = searchDescendants(clazz, path, element);
        }
        if (retVal != null) {
          return retVal;
        }
      }
    }
    return null;
  }

  /**
   * Scans only the project's direct children in sorted order and returns the first Directory of
   * that kind. A null child is reported and ends the scan with null.
   */
  public final synchronized Directory getDirectoryOfKind(Directory.Kind kind) {
    Iterator<Element> elemIter = getChildren().iterator();
    Element element;

    while (elemIter.hasNext()) {
      element = elemIter.next();

      if(element == null) {
        Logger.getInstance().report(new Exception());
        return null;
      }

      if (element instanceof Directory) {
        Directory d = (Directory) element;

        if (d.getKind() == kind) {
          return d;
        }
      }
    }

    return null;
  }


  public enum Kind {
    JAVA, ANDROID
  }



}
