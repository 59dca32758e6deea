/*
 * File node for a library, behaving exactly like File.
 */
package com.zennotor.igneous.project;

public class JavaLibrary extends File {

  public JavaLibrary(String path) {
    super(path);
  }

}
