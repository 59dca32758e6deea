/*
 * Manages the JShell add-on: prepare removes its unpacked class-path directory and clears the
 * installed pref, and finish copies the same directory back from assets and sets the pref. Both
 * then submit the jshell module to JdkSetup with the uninstalled-pref key. startProcess builds a
 * fixed argument list from string resources and the app root, then launches it through
 * ProcessFactory. The add-on contributes no output or source arguments.
 */
package com.zennotor.igneous.addons.jshell;

import static app.io.LocalizedStrings.backslash;
import static app.io.LocalizedStrings.filesDir;
import static com.zennotor.igneous.BaseActivity.appContext;

import android.content.Context;

import app.setup.JdkSetup;

import app.io.FileUtils;

import com.zennotor.igneous.R;

import java.util.Arrays;

import core.AppDirs;
import settings.Prefs;

import app.process.ProcessFactory;

import s9.ProcessAddon;

public class JShellProcessImpl implements ProcessAddon {

    @Override
    public String[] getOutputArgs() {
        return new String[] { };
    }

    @Override
    public String[] getSourceArgs() {
        return new String[] {};
    }

    @Override
    public void prepare() throws Exception {

	    // The directory delete must succeed first; a false result throws a bare Exception, so the
	    // installed pref is left unchanged.
	    if (!FileUtils.deleteDirectory(filesDir + backslash + appContext.getString(R.string.process_class_path))) throw new Exception();

	    // set the boolean flag
	    Prefs.get().edit().putBoolean(appContext.getString(R.string.pref_jshell_installed), false).apply();

	    // This is the same module and pref-key pair that finish submits after unpacking.
	    JdkSetup.submitList(
		    Arrays.asList(appContext.getString(R.string.module_addon_jshell)),
		    appContext.getString(R.string.pref_module_jshell_uninstalled)
	    );
    }

    @Override
    public void finish() throws Exception {

	    // get the app context
	    Context c = appContext;
        String openjdk = c.getString(R.string.process_class_path);

	    // copy the assets into the files directory
	    if (!FileUtils.copyAssetDir(openjdk, openjdk, filesDir, c.getAssets())) throw new Exception();

	    // set the boolean flag
	    Prefs.get().edit().putBoolean(c.getString(R.string.pref_jshell_installed), true).apply();

	    JdkSetup.submitList(
		    Arrays.asList(
				    c.getString(R.string.module_addon_jshell)
		    ),
		    c.getString(R.string.pref_module_jshell_uninstalled)
	    );
    }

    @Override
    public Process startProcess(String[] _params) {

        String jdk = filesDir + backslash + appContext.getString(R.string.misc_jdk);

        // build the launch arguments
        String definedPrefRoot = AppDirs.getRootDir().getAbsolutePath();
        // These are ordered launch arguments for ProcessFactory.start, not name=value pairs: temp
        // dir, OS name, prefs root, a class path of filesDir/X/X plus the jar extension, the main
        // class, java home set to the unpacked JDK, and two -R options that pass a 64 MB initial
        // and maximum heap to JShell's remote runtime.
        String[] envp = new String[] {

                appContext.getString(R.string.process_java_temp) + definedPrefRoot + backslash + appContext.getString(R.string.misc_temp),
                appContext.getString(R.string.process_os_name),
                appContext.getString(R.string.process_prefs_root) + definedPrefRoot,
                appContext.getString(R.string.process_java_class_path)+ filesDir + backslash +
                        appContext.getString(R.string.process_class_path) + backslash +
                        appContext.getString(R.string.process_class_path) + appContext.getString(R.string.compiler_jar_extension),
                appContext.getString(R.string.process_class_main),
                appContext.getString(R.string.process_java_home_jshell) + jdk,
                "-R-Xms64m",
                "-R-Xmx64m"
        };
        // start the process
        Process process = ProcessFactory.start(envp);

        // A null from ProcessFactory means nothing launched, so null is returned before any
        // priority change.
        if (process == null) return null;

	    // raise the process priority slightly
 	    android.os.Process.setThreadPriority(ProcessFactory.getPid(process.toString()), -1);

        // return it
        return process;
    }
}
