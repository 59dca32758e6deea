/*
 * Launches Maven through the installed add-on with id 3. It appends skip-test and debug flags to
 * the caller's arguments and can drain the child's output on a background thread.
 */
package com.zennotor.igneous.addons.maven;

import static com.zennotor.igneous.BaseActivity.appContext;

import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import t9.MavenAddon;

public class MavenHelper {

		public static Process install(String[] args, String pkg, boolean noMavenWarning) {
		return install(args, pkg, noMavenWarning, false);
	}

	public static void scm() {
	}

	public static String tempFilePath = null;

	public static Process install(String[] args, String pkg, boolean noMavenWarning, boolean drain) {
		MavenAddon m =  (MavenAddon) AddonManager.getInstalledAddon(3);
		// Two slots are added after the caller's arguments. For example, 3 args become 5, with the
		// skip-test flag at index 3 and the debug flag at index 4.
		String[] args2 = Arrays.copyOf(args, args.length + 2);
		args2[args2.length - 2] = appContext.getString(R.string.misc_maven_skip_test);
		args2[args2.length - 1] = appContext.getString(R.string.misc_maven_debug);
		Process p = m.launch(args2, pkg, noMavenWarning);
		if (p == null)
			return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

		// Reading stdout to the end on its own thread keeps the child from blocking on a full
		// output pipe. Each read's content is thrown away.
		if (drain)
			new Thread(() -> drainReader(reader)).start();

		return p;
	}

	public static void drainReader(BufferedReader reader) {

		final char[] buffer = new char[4096];
		try {
			while (reader.read(buffer) != -1) {
				// Each read of up to 4096 chars is discarded.
			}
		} catch (Exception e) {}
	}
}
