/*
 * Java source file node with an optional kind; the one-argument constructor leaves kind null.
 */
package com.zennotor.igneous.project;

public class JavaFile extends File {
  public Kind kind;

  public JavaFile(String path) {
    super(path);
  }

  public JavaFile(String path, Kind kind) {
    super(path);
    this.kind = kind;
  }

  public Kind getKind() {
    return kind;
  }

  public void setKind(Kind kind) {
    this.kind = kind;
  }

  public enum Kind {
    CLASS, INTERFACE, ENUM
  }

}
