/*
 * Serializable record of one resolved dependency: the artifact file, its optional javadoc and
 * source files, and a scope string; toString shows only the file and the scope.
 */
package com.zennotor.igneous.gradle.project;

import java.io.File;
import java.io.Serializable;

public class Dependency implements Serializable {
    private static final long serialVersionUID = -9219792376996754867L;

    public File javaDoc;
    public File file;
    public File source;
    public String scope;

    @Override
    public String toString() {
        return "Dependency{" +
                "file=" + file +
                ", scope='" + scope + '\'' +
                '}';
    }
}
