package com.zennotor.igneous.project;

import android.content.Context;

import com.zennotor.igneous.BaseActivity;

/**
 * A directory in the project tree.
 *
 * <p>
 *   Children are kept and sorted by {@link Element}; the {@link Kind} tells
 *   what role the directory plays in the project.
 * </p>
 */
public class Directory extends Element {
  /**
   * Decides where compareElements places this directory among its siblings; setKind does not
   * re-sort the parent.
   */
  private Kind kind;

  static {
    Context context = BaseActivity.appContext;
  }

  public Directory(String path, Kind kind) {
    super(path);
    this.kind = kind;
  }

  @Override
  public void addChild(Element element) {
    // Children take this directory's project so path methods on them can resolve against the
    // project root.
    element.project = project;
    super.addChild(element);
  }

  @Override
  public String getDisplayPath() {
    // The source directory itself always displays as an empty path.
    final boolean isSource = (kind == Kind.SOURCE);
    return isSource ? "" : super.getDisplayPath();
  }

  public Kind getKind() {
    return kind;
  }

  public void setKind(Kind kind) {
    this.kind = kind;
  }

  public static enum Kind {
    FOLDER, SOURCE, SOURCE_PARENT, PACKAGE, LIBRARY
  }



}
