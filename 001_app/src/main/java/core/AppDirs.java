package core;

import com.zennotor.igneous.BaseActivity;

import java.io.File;

/**
 * The app's directory on the shared storage (its external files directory): the projects and temp
 * folders, the Maven repository and the prefs root of the child JVMs live under it, and its parent
 * is as far up as the directory browser goes. Needs BaseActivity.appContext.
 */
public class AppDirs {

    public static File getRootDir() {
        return BaseActivity.appContext.getExternalFilesDir(null);
    }

    public static File getBaseDir() {
        return getRootDir();
    }

    public static File getDataDir() {
        return getRootDir();
    }

    public static File getDefaultDirectory() {
        return getRootDir();
    }

    public static File getDirectory() {
        return getRootDir();
    }

    public static File getStorageRoot() {
        return getRootDir();
    }

    public static File getStorageDir() {
        return getRootDir();
    }

    public static File getRootDirectory() {
        return getRootDir();
    }
}
