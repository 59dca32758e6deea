/*
 * Keeps per-type item counters and a running byte size for a project, with Type values mapped to
 * slots 0 to 6 through indexOfType.
 */
package com.zennotor.igneous.project;

import java.io.Serializable;

public class ProjectInfo implements Serializable {
  private final String path;
  private int[] count = new int[7];
  private long size;

  public ProjectInfo() {
    this(null);
  }

  public ProjectInfo(String path) {
    this.path = path;
  }


  public void addCount(Type type) {
    ++count[indexOfType(type)];
    // JAVA and LIBRARY items also raise the FILE slot, so one Java file adds 1 to both JAVA and
    // FILE.
    if (type == Type.JAVA || type == Type.LIBRARY) {
      ++count[0];
    }
  }

  public void addSize(long size) {
    this.size += size;
  }

  /**
   * Replaces the array, so all seven counters and the size restart from zero.
   */
  public void resetAll() {
    count = new int[7];
    size = 0;
  }

  public void resetDirectoryCounts() {
    // Slots 3 to 5 are the CLASS, INTERFACE and ENUM counters.
    count[3] = count[4] = count[5] = 0;
  }

  public void resetCount(Type type) {
    count[indexOfType(type)] = 0;
  }

  public int getCount(Type type) {
    return count[indexOfType(type)];
  }

  public final int indexOfType(Type type) {
    switch (type) {
      case FILE:
        return 0;
      case DIR:
        return 1;
      case JAVA:
        return 2;
      case CLASS:
        return 3;
      case INTERFACE:
        return 4;
      case ENUM:
        return 5;
      case LIBRARY:
        return 6;
    }
    return -1;
  }

  public String getPath() {
    return path;
  }

  public long getSize() {
    return size;
  }

  public enum Type {
    FILE, DIR, JAVA, CLASS, INTERFACE, ENUM, PATH, LIBRARY
  }


}
