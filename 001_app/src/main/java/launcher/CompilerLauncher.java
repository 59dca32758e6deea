/*
 * Starts the compiler as a separate process and unpacks the jars it needs from the app's assets.
 * launchCompiler builds one argument array and hands it to ProcessFactory.start: a class path of
 * four jars under the files directory, then the main class, package name, both file paths and four
 * flags. extractDependencies replaces the jar folder with a fresh copy from the assets and then
 * runs the static callback.
 */
package launcher;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import viewmodels.StatusViewModel;

import app.process.ProcessFactory;

public class CompilerLauncher {
    public static Runnable callback;

    public static Process launchCompiler(String sourceFilePath, String destinationFilePath, StatusViewModel vm, boolean verbose, boolean debugInfo, boolean strict, boolean deepTrace) {

        // The first element joins the class path resource string with four paths. Each path is
        // filesDir, LocalizedStrings.backslash, the misc_git folder, LocalizedStrings.backslash,
        // then a jar name plus compiler_jar_extension, and the paths are separated by
        // LocalizedStrings.colon. The jars are misc_git itself and the three dependency names.
        // verbose is sent negated, so verbose true passes "false", while the other three flags
        // pass as given.
        Process process = ProcessFactory.start(new String[]{
                BaseActivity.appContext.getString(R.string.process_java_class_path) +
                        LocalizedStrings.filesDir + LocalizedStrings.backslash +
                        BaseActivity.appContext.getString(R.string.misc_git) +
                        LocalizedStrings.backslash
                        + BaseActivity.appContext.getString(R.string.misc_git) +
                        BaseActivity.appContext.getString(R.string.compiler_jar_extension) +
                        LocalizedStrings.colon + LocalizedStrings.filesDir + LocalizedStrings.backslash +
                        BaseActivity.appContext.getString(R.string.misc_git)
                        + LocalizedStrings.backslash
                        + BaseActivity.appContext.getString(R.string.misc_git_dependency_1) +
                        BaseActivity.appContext.getString(R.string.compiler_jar_extension) +
                        LocalizedStrings.colon + LocalizedStrings.filesDir + LocalizedStrings.backslash +
                        BaseActivity.appContext.getString(R.string.misc_git)
                        + LocalizedStrings.backslash
                        + BaseActivity.appContext.getString(R.string.misc_git_dependency_2) +
                        BaseActivity.appContext.getString(R.string.compiler_jar_extension) +
                        LocalizedStrings.colon + LocalizedStrings.filesDir + LocalizedStrings.backslash +
                        BaseActivity.appContext.getString(R.string.misc_git)
                        + LocalizedStrings.backslash
                        + BaseActivity.appContext.getString(R.string.misc_git_dependency_3) +
                        BaseActivity.appContext.getString(R.string.compiler_jar_extension),
                "main.Main",
                BaseActivity.appContext.getPackageName(),
                sourceFilePath,
                destinationFilePath,
                String.valueOf(!verbose),
                String.valueOf(debugInfo),
                String.valueOf(strict),
                String.valueOf(deepTrace)
        });

        // A null from ProcessFactory.start is returned as is, so callers must check for it before
        // use.
        if (process == null) {
            return null;
        }

        // Raises the priority of the started process
        android.os.Process.setThreadPriority(ProcessFactory.parsePid(process.toString()), android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

        return process;
    }

    /**
     * The method is synchronized on the class, so two calls cannot delete and copy the folder at
     * the same time.
     */
    public static synchronized boolean extractDependencies() {
        String gitFolder = BaseActivity.appContext.getString(R.string.misc_git);

        try {
            // Any exception from the delete is swallowed, so the copy is attempted anyway.
            FileUtils.deleteDirectory(LocalizedStrings.filesDir + LocalizedStrings.backslash + gitFolder);
        } catch (Exception e) {
        }

        boolean success = FileUtils.copyAssetDir(gitFolder, gitFolder, LocalizedStrings.filesDir, BaseActivity.appContext.getAssets());

        // The callback runs only after a successful copy, on the thread that called this method.
        if (success && callback != null) {
            callback.run();
        }

        return success;
    }

    /**
     * Holds a single callback, and a later call replaces the earlier one.
     */
    public static void setCallback(Runnable callback) {
        CompilerLauncher.callback = callback;
    }
}
