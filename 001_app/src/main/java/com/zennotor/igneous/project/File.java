/*
 * Plain file node; Element sorting places it after directories.
 */
package com.zennotor.igneous.project;

public class File extends Element {

  public File(String path) {
    super(path);
  }

}
