/*
 * Models one node of a project tree. Each Element holds a '/'-separated path, its owning Project
 * and a child list that is re-sorted after every insertion. Name, parent and display forms are cut
 * from the path string relative to the owner's path, so project must be set before those methods
 * run. Child list access synchronizes on the element, the same monitor the project's tree search
 * locks.
 */
package com.zennotor.igneous.project;

import app.io.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Element implements Serializable {
  private final List<Element> children;
  public String path;
  public Project project;

  public Element() {
    this(null);
  }

  public Element(String path) {
    this.path = path;
    children = new ArrayList<>();
  }

  /**
   * Directories of different kinds rank SOURCE_PARENT, then SOURCE, then LIBRARY, ahead of other
   * kinds. For example, SOURCE against SOURCE_PARENT first gets -1, but because e2 is
   * SOURCE_PARENT it falls to the second test and returns 1. Remaining directory pairs and file
   * pairs compare names ignoring case. Directories precede files, and any other pairing gives 0.
   */
  public static int compareElements(Element e1, Element e2) {
    boolean direct = (e1 instanceof Directory && e2 instanceof Directory);

    if (direct && ((Directory) e1).getKind() != ((Directory) e2).getKind()) {
      int retVal = ((Directory) e1).getKind() == Directory.Kind.SOURCE || ((Directory) e1).getKind() == Directory.Kind.SOURCE_PARENT ||
          (((Directory) e1).getKind() == Directory.Kind.LIBRARY && ((Directory) e2).getKind() != Directory.Kind.SOURCE) ? -1 : 0;
      if (retVal != 0 && ((Directory) e2).getKind() != Directory.Kind.SOURCE_PARENT) {
        return -1;
      } else {
        retVal = ((Directory) e2).getKind() == Directory.Kind.SOURCE || ((Directory )e2).getKind() == Directory.Kind.SOURCE_PARENT ||
            ((Directory) e2).getKind() == Directory.Kind.LIBRARY &&
            (((Directory) e1).getKind() != Directory.Kind.SOURCE && ((Directory) e1).getKind() != Directory.Kind.SOURCE_PARENT) ? 1 : 0;
        if (retVal != 0) {
          return 1;
        }
      }
    }

    if (direct || ((e1 instanceof File) && (e2 instanceof File))) {
      return e1.getName().compareToIgnoreCase(e2.getName());

    } else if (e1 instanceof Directory && e2 instanceof File) {
      return -1;
    } else if (e1 instanceof File && e2 instanceof Directory) {
      return 1;
    } else {
      return 0;
    }
  }

  public synchronized void addChild(Element element) {
    children.add(element);
    sortChildren();
  }

  public synchronized List<Element> getChildren() {
    return children;
  }

  /**
   * With project /p and source /p/src, /p/src/a/B.java shows a/B.java and /p/src shows an empty
   * string. Other project elements show the path below /p, and paths outside the project come back
   * whole.
   */
  public String getDisplayPath() {
    if (!path.equals(project.path) && !path.startsWith(project.path + "/")) {
      return path;
    }
    if (project.isInSourceTree(this)) {
      if (path.equals(project.getSourceDirectory().path)) {
        return "";
      }
      return path.substring(project.getSourceDirectory().path.length() + 1);
    }
    return path.substring(project.path.length() + 1);
  }

  public String getName() {
    return path.substring(path.lastIndexOf('/')+1);
  }

  /**
   * The path must contain '/'; with none, lastIndexOf gives -1 and substring throws.
   */
  public String getParentPath() {
    return path.substring(0, path.lastIndexOf('/'));
  }

  public String getPath() {
    return path;
  }

  /**
   * Keeps the project folder's own name: with project /s/p, element /s/p/src/A.java gives
   * p/src/A.java.
   */
  public String getRootRelativePath() {
    if (!path.equals(project.path) && !path.startsWith(project.path + "/")) {
      return path;
    }
    DebugLog.logInfo("RR", "" + project.path);
    String parent = project.path.substring(0, project.path.lastIndexOf('/'));
    return path.substring(parent.length() + 1);
  }

  /**
   * Removes only the first child whose path is exactly equal and returns at once, so iteration
   * never continues over the modified list.
   */
  public synchronized boolean removeChild(String path) {
    for (Element element : children) {
      if (element.path.equals(path)) {
        return children.remove(element);
      }
    }
    return false;
  }

  public synchronized void sortChildren() {
    Collections.sort(children, (e1, e2) -> compareElements(e1, e2));
  }

}
