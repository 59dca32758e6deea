/*
 * Starts a JVM with a fixed 64 MB heap: four options read from string resources come first, three
 * of them joined with the app root directory or the bundled JDK path, then the caller's arguments.
 * The started process gets a more favorable priority; when ProcessFactory gives no process, start
 * returns null. finish records in app preferences that the command is installed, while prepare
 * does nothing and the arg getters return empty arrays.
 */
package app.launcher;

import android.content.SharedPreferences;

import app.process.ProcessFactory;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import app.launch.Launcher;
import app.launch.ProcessStarter;

import core.AppDirs;
import settings.Prefs;

public class JdtProcessLauncher implements Launcher, ProcessStarter {

    @Override
    public void prepare() {

    }

    @Override
    public Process start(String[] processedSourceArgs) {
        final String path = LocalizedStrings.filesDir + LocalizedStrings.backslash + BaseActivity.appContext.getString(R.string.misc_jdk);
        final String jdtProjectRoot = AppDirs.getRootDir().getAbsolutePath();
        final String[] sourceArgs = processedSourceArgs;
        // JVM options come first, the caller's arguments follow them
        String[] args = new String[6 + sourceArgs.length];
        args[0] = BaseActivity.appContext.getString(R.string.process_java_temp) + jdtProjectRoot + LocalizedStrings.backslash + BaseActivity.appContext.getString(R.string.misc_temp);
        args[1] = BaseActivity.appContext.getString(R.string.process_os_name);
        args[2] = BaseActivity.appContext.getString(R.string.process_prefs_root) + jdtProjectRoot;
        args[3] = BaseActivity.appContext.getString(R.string.process_java_home) + path;
        args[4] = ("-Xms64m");
        args[5] = ("-Xmx64m");
        // Copies caller arguments after the six fixed ones: with three source args the array has 9
        // slots, filled at 6, 7 and 8.
        for (int i = 6, p = 0; i < args.length; i++, p++) {
            args[i] = sourceArgs[p];
        }

        Process process = ProcessFactory.exec(args);
        if (process == null) {
            return null;
        }
        final String processString = process.toString();
        int threadId = ProcessFactory.getPid(processString);
        // Passes the id parsed from the process's toString to setThreadPriority, favoring it over
        // the default priority JdtManager uses.
        android.os.Process.setThreadPriority(threadId, android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        return process;
    }

    @Override
    public String[] getSourceArgs() {
        return new String[0];
    }

    @Override
    public String[] getOutputArgs() {
        return new String[0];
    }

    @Override
    public void finish() {
        SharedPreferences preferences = Prefs.getAppPreferences();
        // commit writes the flag synchronously before finish returns.
        preferences.edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_cmd_installed), true).commit();
    }
}
