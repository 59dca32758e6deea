/*
 * Project subtype whose static probes for build files let ProjectScanner.openProject choose the
 * project type.
 */
package com.zennotor.igneous.project;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

public class StructuredProject extends Project {

    public StructuredProject(String path) {
        super(path);
    }

    /**
     * True when either the Gradle build file or the Gradle settings file exists; a missing storage
     * permission reports false.
     */
    public static boolean hasGradleFile(String absolutePath) {
        try {
            return FileUtils.fileOf(absolutePath + LocalizedStrings.backslash + BaseActivity.appContext
                    .getString(R.string.project_gradle_file)).exists() ||
                    FileUtils.fileOf(absolutePath + LocalizedStrings.backslash + BaseActivity.appContext
                            .getString(R.string.project_gradle_settings_file)).exists();
        } catch (StoragePermissionNotGrantedException e) {
            return false;
        }


    }

    /**
     * Checks for the pom file, handling a missing permission the same way as hasGradleFile.
     */
    public static boolean hasMavenPom(String absolutePath) {
        try {
            return FileUtils.fileOf(absolutePath + LocalizedStrings.backslash + BaseActivity.appContext
                    .getString(R.string.project_maven_pom)).exists();
        } catch (StoragePermissionNotGrantedException e) {
            return false;
        }
    }


}
