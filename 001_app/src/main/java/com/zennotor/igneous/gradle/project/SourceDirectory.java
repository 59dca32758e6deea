/*
 * Serializable pair of a source directory and a flag marking whether its contents are generated.
 */
package com.zennotor.igneous.gradle.project;

import java.io.File;
import java.io.Serializable;

public class SourceDirectory implements Serializable {

    private static final long serialVersionUID = 5354670698043061225L;

    public File directory;
    public boolean isGenerated;
}
