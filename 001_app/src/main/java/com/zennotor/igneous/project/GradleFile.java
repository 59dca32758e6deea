/*
 * File node for a Gradle script, behaving exactly like File.
 */
package com.zennotor.igneous.project;

public class GradleFile extends File {

  public GradleFile(String path) {
    super(path);
  }

}
