/*
 * Installs a gradle directory from the app assets and starts a separate Java process that runs a
 * fixed main class against a project. install() clears the directory under
 * LocalizedStrings.filesDir, copies the asset directory of the same resource-given name into it,
 * and on success runs readyCallback. startProcess() puts the jar inside that same copied directory
 * on the class path. It passes gradleDir, a path built separately from AppDirs, as an argument.
 */
package app.gradle;

import core.AppDirs;
import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.process.ProcessFactory;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

/**
 * Gradle launcher.
 */
public class GradleLauncher {
  public static final String gradleDir;

  public static Runnable readyCallback;

  static {
    // Computed once when the class loads, from AppDirs' base directory joined with
    // LocalizedStrings.backslash and "gradle".
    gradleDir = AppDirs.getBaseDir().getAbsolutePath() +
        LocalizedStrings.backslash + "gradle";
  }

  /*** Replaces the gradle directory with a fresh copy from the assets. */
  public static synchronized boolean install() {
    String gradleName = BaseActivity.appContext.getString(R.string.misc_gradle);
    // Any exception from the delete is swallowed, so the asset copy is attempted regardless.
    try {
      FileUtils.deleteDirectory(LocalizedStrings.filesDir + LocalizedStrings.backslash + gradleName);
    } catch (Exception e) {}
    boolean result = FileUtils.copyAssetDir(gradleName, gradleName,
        LocalizedStrings.filesDir, BaseActivity.appContext.getAssets());
    // The callback runs only when the copy reports success and a callback has been set.
    if (result && readyCallback != null) {
      readyCallback.run();
    }
    return result;
  }

  /*** Starts the gradle main class in a new process. */
  public static Process startProcess(String projectPath, boolean sendOutput, String[] params) {
    // Eight fixed slots come before the extra parameters: two heap options, the class path, the
    // main class, gradleDir, the project path, the data directory and sendOutput as text. With two
    // params the array has length 10.
    String[] args = new String[8 + params.length];
    String gradleName = BaseActivity.appContext.getString(R.string.misc_gradle);
    args[0] = "-Xmx256m";
    args[1] = "-Xms256m";
    args[2] = BaseActivity.appContext.getString(R.string.process_java_class_path) + LocalizedStrings.filesDir +
        LocalizedStrings.backslash + gradleName + LocalizedStrings.backslash + gradleName +
        BaseActivity.appContext.getString(R.string.compiler_jar_extension);
    args[3] = "com.zennotor.igneous.Main";
    args[4] = gradleDir;
    args[5] = projectPath;
    args[6] = AppDirs.getDataDir().getAbsolutePath();
    args[7] = String.valueOf(sendOutput);
    // extra parameters follow the fixed arguments
    int pos = args.length - params.length;
    for (String param : params) {
      args[pos] = param;
      ++pos;
    }
    Process process = ProcessFactory.exec(args);
    // A null result from exec is passed straight back to the caller.
    if (process == null) {
      return null;
    }
    // The pid is parsed from the process's toString text and used to give that process a more
    // favorable priority.
    android.os.Process.setThreadPriority(ProcessFactory.parsePid(process.toString()),
        android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
    return process;
  }

  public static void setReadyCallback(Runnable readyCallback) {
    GradleLauncher.readyCallback = readyCallback;
  }

}
