package com.zennotor.igneous.compiler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SplashActivity;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.MainActivity;

import classmodel.ProjectSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import settings.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** A Java project on disk that the app reopens at start, as it does the project used last. */
final class CompilerSupport {

    private CompilerSupport() {
    }

    static File project() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "workspace/demo");
    }

    /**
     * Writes the project's files (path in the project, then text), has the app reopen it with the
     * tab of the file named by tab (or none), starts the app and waits for its first build.
     */
    static ActivityController<? extends Activity> start(String tab, String... files) throws IOException {
        Context c = RuntimeEnvironment.getApplication();
        // A cold start: Robolectric keeps static fields from test to test, a new process does not.
        ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        Prefs.preferences = null;
        // A device whose storage is mounted: the editor takes no input otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File workspace = project().getParentFile();
        new File(project(), "src").mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            write(new File(project(), files[i]), files[i + 1]);
        }
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putBoolean(c.getString(R.string.pref_init), true)
                .putString(c.getString(R.string.pref_workspace), workspace.getPath())
                .putString(workspace.getPath() + c.getString(R.string.pref_project), "demo")
                .putString(workspace.getPath() + "_demo" + c.getString(R.string.pref_pages), tab == null ? "" : new File(project(), tab).getPath())
                .commit();
        main = AppDriver.start(new Intent(c, SplashActivity.class));
        AppDriver.waitFor(() -> MainActivity.projectHolder != null && MainActivity.projectHolder.getCurrentProject() != null, 10000);
        awaitBuild();
        if (tab != null) editor(main.get(), new File(project(), tab).getPath());
        return main;
    }

    private static ActivityController<? extends Activity> main;
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Ends a test: lets the app's builds finish, then closes the screens it opened. */
    static void finish() {
        awaitBuild();
        for (ActivityController<? extends Activity> screen : opened) screen.pause().stop().destroy();
        opened.clear();
        if (main != null) main.pause().stop().destroy();
        main = null;
        ShadowLooper.idleMainLooper();
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Compiles one class with the running JDK's javac and writes it as a jar. */
    static void writeJar(File jar, String className, String source) throws IOException {
        File dir = Files.createTempDirectory("jar").toFile();
        File java = new File(dir, className.substring(className.lastIndexOf('.') + 1) + ".java");
        write(java, source);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), java.getPath()) != 0) {
            throw new AssertionError("javac failed");
        }
        String entry = className.replace('.', '/') + ".class";
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(new File(dir, entry).toPath()));
        }
    }

    /** Waits for the builds the app started to finish. */
    static void awaitBuild() {
        waitFor(() -> ProjectBuilder.getInstance() != null && ProjectBuilder.getInstance().isReady()
                && !ProjectBuilder.getInstance().rebuildRequested, 90000);
    }

    /**
     * Like AppDriver.waitFor, but the main looper's clock moves on too, so layout passes and
     * delayed posts (the editor's typing pause) run.
     */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        AppDriver.waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Lets time pass as a person pauses (past the editor's typing pause), then waits for the build. */
    static void pause() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end, 5000);
        awaitBuild();
    }

    /** The editor page of a file, once it is shown. */
    static View editor(Activity main, String path) {
        waitFor(() -> main.getWindow().getDecorView().findViewWithTag(path) != null, 10000);
        return main.getWindow().getDecorView().findViewWithTag(path);
    }

    /** Types text at the editor's cursor as the keyboard does, a character at a time. */
    static void type(CustomEditText editor, String text) {
        InputConnection input = editor.onCreateInputConnection(new EditorInfo());
        for (char ch : text.toCharArray()) {
            input.commitText(String.valueOf(ch), 1);
            waitFor(() -> true, 50);
        }
    }

    /** Opens the activity the screen started, as the system would. */
    static ActivityController<? extends Activity> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started");
        ActivityController<? extends Activity> screen = AppDriver.open(next);
        opened.add(screen);
        return screen;
    }
}
