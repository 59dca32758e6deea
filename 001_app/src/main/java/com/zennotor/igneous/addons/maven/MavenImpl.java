/*
 * Installs, removes and launches the Maven add-on. finish copies the Maven assets into filesDir,
 * creates the repository folder under the app root, and installs a toolchain file pointed at the
 * bundled JDK plus patched jars. Only after that does it set the installed pref. launch builds a
 * class path from every jar in the Maven lib folder and appends the caller's arguments and fixed
 * trailing options. It also rewrites the log4j file and writes a temp file holding filesDir, then
 * starts the process. A watcher thread deletes that temp file once the process exits.
 */
package com.zennotor.igneous.addons.maven;

import static app.io.FileUtils.fileOf;
import static app.io.FileUtils.copyAssetDir;
import static app.io.FileUtils.copyStream;
import static app.io.FileUtils.deleteFile;
import static app.io.FileUtils.setXmlElementText;
import static app.io.FileUtils.writeFile;
import static app.io.LocalizedStrings.backslash;
import static app.io.LocalizedStrings.colon;
import static app.io.LocalizedStrings.filesDir;
import static com.zennotor.igneous.BaseActivity.appContext;

import android.content.res.AssetManager;
import android.content.res.Resources;

import app.setup.JdkSetup;

import app.io.FileUtils;

import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;

import core.AppDirs;
import settings.Prefs;

import app.process.ProcessFactory;

import t9.MavenAddon;

public class MavenImpl implements MavenAddon, Serializable {

	/**
	 * This is the temp folder under the app root. launch creates it and writes the file named by
	 * name into it.
	 */
	private final String path1 = AppDirs.getRootDir().getAbsolutePath() + backslash + appContext.getString(R.string.misc_temp);
	private final String name = appContext.getString(R.string.misc_name);

	@Override
	public String[] getOutputArgs() {
		return new String[] {appContext.getString(R.string.epl),
				appContext.getString(R.string.cddl)};
	}

	@Override
	public void prepare() throws Exception {
		if (!FileUtils.deleteDirectory(filesDir + backslash + appContext.getString(R.string.misc_maven))) throw new Exception();

		// set the boolean flag
		Prefs.get().edit().putBoolean(appContext.getString(R.string.pref_maven_installed), false).apply();

		JdkSetup.submitList(Arrays.asList(appContext.getString(R.string.module_addon_maven)), appContext.getString(R.string.pref_module_maven_uninstalled));
	}

	@Override
	public Process launch(String[] args, String pkg, boolean noMavenWarning) {
		String file = filesDir;
		// The builder starts with a colon and each jar adds a trailing colon, which substring then
		// drops. For example, a.jar and b.jar give ":lib/a.jar:lib/b.jar", appended to the Maven
		// jar path. An empty folder leaves ":" and yields "".
		StringBuilder builder = new StringBuilder(colon);
		String classPath;
		try {
			String pathToLib = file + backslash + appContext.getString(R.string.misc_maven) + backslash + appContext.getString(R.string.project_lib);
			File mavenLib = fileOf(pathToLib);
			String[] children = mavenLib.list();
			for (String fileName : children) {
				builder.append(pathToLib);
				builder.append(backslash);
				builder.append(fileName);
				builder.append(colon);
			}
			classPath = builder.substring(0, builder.length() - 1);
		} catch (StoragePermissionNotGrantedException e) {
			return null;
		}

		String pack = appContext.getString(R.string.misc_property_user_home) + AppDirs.getRootDir().getAbsolutePath();
		String cloneFromS = "-Dmaven.javadoc.skip=true";
		String classPaths = "-cp";
		String classPathsS = file + backslash + appContext.getString(R.string.misc_maven) + backslash +
				appContext.getString(R.string.misc_maven) + appContext.getString(R.string.compiler_jar_extension) + classPath;
		String className = appContext.getString(R.string.misc_main);
		String[] envp = new String[]{
				pack,
				cloneFromS,
				classPaths,
				classPathsS,
				className
		};

		String log4JS = file + backslash + appContext.getString(R.string.misc_maven) +
				backslash + appContext.getString(R.string.misc_log4j);

		String pathToRepo = AppDirs.getRootDir().getAbsolutePath() + backslash + appContext.getString(R.string.misc_maven_repository);

		if (backslash == null) {
			throw new RuntimeException();
		}

		// There are five fixed entries, then the caller's arguments from index 5, then six
		// trailing slots. For example, 2 arguments give length 13: the arguments sit at 5 and 6,
		// and noMavenWarning, the log4j file, the repository, pkg, Xms and Xmx fill 7 through 12.
		envp = Arrays.copyOf(envp, envp.length + args.length + 6);
		int index = 5;
		for (String s : args)
			envp[index++] = s;
		envp[envp.length - 6] = String.valueOf(noMavenWarning);
		envp[envp.length - 5] = appContext.getString(R.string.misc_file) + log4JS;
		envp[envp.length - 4] = pathToRepo;
		envp[envp.length - 3] = pkg;
		envp[envp.length - 2] = appContext.getString(R.string.misc_vm_xms);
		envp[envp.length - 1] = appContext.getString(R.string.misc_vm_xmx);

		String log4JProperties = appContext.getString(R.string.log4j_properties);
		// Whether or not a warning is suppressed, the debug-pattern placeholder becomes either the
		// debug or the info level. The log file placeholder then points into the repository
		// folder.
		if (noMavenWarning) {
			log4JProperties = log4JProperties.replace(appContext.getString(R.string.misc_pattern_debug),
					appContext.getString(R.string.misc_debug));
		}
		else {
			log4JProperties = log4JProperties.replace(appContext.getString(R.string.misc_pattern_debug),
					appContext.getString(R.string.misc_info));
		}

		log4JProperties = log4JProperties.replace(appContext.getString(R.string.misc_pattern_file),
				pathToRepo + backslash + appContext.getString(R.string.misc_log));

		// The old log4j file is removed so that writeFile starts from the freshly substituted
		// properties.
		deleteFile(log4JS);

		try {
			writeFile(fileOf(log4JS), log4JProperties);
		} catch (StoragePermissionNotGrantedException ignored) { }

		try {
			fileOf(path1).mkdir();
		} catch (StoragePermissionNotGrantedException ignored) { }

		// The static MavenHelper.tempFilePath is set here and read by awaitProcess after exit. The
		// file's content is the filesDir path.
		deleteFile(MavenHelper.tempFilePath = path1 + backslash + name);
		try {
			writeFile(fileOf(MavenHelper.tempFilePath), filesDir);
		} catch (StoragePermissionNotGrantedException ignored) { }

		deleteFile(pathToRepo + backslash + appContext.getString(R.string.misc_maven_log));

		// start the maven process
		Process process = ProcessFactory.start(envp);

		// wait for it to exit
		if (process != null) new Thread(() -> awaitProcess(process)).start();

		return process;
	}

	/**
	 * This runs on the thread started by launch and blocks until Maven exits. It deletes the temp
	 * file even if the wait is interrupted.
	 */
	public static void awaitProcess(Process process) {
		try {
			process.waitFor();
		} catch (InterruptedException ignored) { }

		// no longer needed
		deleteFile(MavenHelper.tempFilePath);
	}

	@Override
	public String[] getSourceArgs() {
		// The license titles are returned only while add-on 3 is active; otherwise the result is
		// an empty array.
		if (AddonManager.isAddonActive(3)) {
			return appContext.getResources().getStringArray(R.array.open_source_licenses_title);
		}
		return new String[0];
	}

	@Override
	public void finish() throws Exception {

		Resources r = appContext.getResources();

		String maven = r.getString(R.string.misc_maven);
		String mavenRepository = r.getString(R.string.misc_maven_repository);
		String definedPrefRoot = AppDirs.getRootDir().getAbsolutePath();
		copyAssetDir(maven, maven, filesDir, r.getAssets());

		if (backslash == null) throw new Exception();

		String pathToRepo = definedPrefRoot + backslash + mavenRepository;

		// The repository folder is created only if it is absent. A failed mkdir throws with the
		// localized folder-creation message.
		if (!fileOf(pathToRepo).exists()) {
			if (!fileOf(pathToRepo).mkdir()) throw new Exception(appContext.getString(R.string.message_exception_folder_creation_failed));
		}

		// copy the toolchain file into the repository folder
		FileInputStream is = new FileInputStream(filesDir + backslash + maven + backslash + appContext.getString(R.string.misc_toolchain));
		FileOutputStream fos = new FileOutputStream(definedPrefRoot + backslash + mavenRepository + backslash + appContext.getString(R.string.misc_toolchain));
		copyStream(is, fos);

		// point the toolchain at the bundled JDK
		setXmlElementText(fileOf(definedPrefRoot + backslash + mavenRepository + backslash + appContext.getString(R.string.misc_toolchain)),
				appContext.getString(R.string.misc_toolchain_element), 0, filesDir + backslash + appContext.getString(R.string.misc_jdk));

		// check the toolchain file and copy the patched jars into the repository
		if (!fileOf(definedPrefRoot + backslash + mavenRepository + backslash + appContext.getString(R.string.misc_toolchain)).exists() ||
				!extractPatches(r, definedPrefRoot)) throw new Exception();

		// set the boolean flag
		Prefs.get().edit().putBoolean(r.getString(R.string.pref_maven_installed), true).apply();

		JdkSetup.submitList(
				Arrays.asList(r.getString(R.string.module_addon_maven)),
				r.getString(R.string.pref_module_maven_uninstalled)
		);
	}

	/**
	 * Copies the plexus jar once per version string into its own folder under the plexus patch
	 * path, then copies the shared jar into the shared patch path. It returns false only when a
	 * needed folder neither exists nor can be created.
	 */
	public final boolean extractPatches(Resources r, String definedPrefRoot) {
		// insert the patches into the m2 repository
		String pathToPlexus = definedPrefRoot + r.getString(R.string.command_line_plexus_util_patch);
		String[] versions = r.getStringArray(R.array.plexus_command_line_patch);
		String plexus = r.getString(R.string.command_line_plexus_util);
		String shared = r.getString(R.string.command_line_shared);
		String surefire = r.getString(R.string.command_line_surefire);
		String commandLinePatch = r.getString(R.string.command_line_patch);
		AssetManager assetManager = r.getAssets();
		try {
			InputStream input;
			for (String file: versions) {
				File path = fileOf( pathToPlexus + backslash + file );
				if ( !(path.exists()) && !(path.mkdirs()) ) return false;
				// Each asset and target file is named plexus + "-" + version + ".jar", so every
				// version needs a matching asset under the patch folder.
				input = assetManager.open(commandLinePatch + backslash + plexus + "-" + file + ".jar");
				FileOutputStream output = new FileOutputStream(path.getAbsolutePath() + backslash + plexus + "-" + file + ".jar");
				copyStream(input, output);
			}
			pathToPlexus = definedPrefRoot + r.getString(R.string.command_line_shared_util_patch);
			File path = fileOf( pathToPlexus );
			if ( !(path.exists()) && !(path.mkdirs()) ) return false;
			input = assetManager.open(commandLinePatch + backslash + shared);
			FileOutputStream output = new FileOutputStream(path.getAbsolutePath() + backslash + shared);
			copyStream(input, output);
		} catch (StoragePermissionNotGrantedException | IOException ignored) { }
		return true;
	}

	@Override
	public int getLimitation() {
		// This returns an R.string id, not resolved text.
		return R.string.limitation;
	}

}
