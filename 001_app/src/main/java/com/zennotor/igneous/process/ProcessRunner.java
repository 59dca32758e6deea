package com.zennotor.igneous.process;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import app.gradle.GradleLauncher;
import app.io.LocalizedStrings;
import app.process.ProcessEntry;
import app.process.ProcessFactory;
import app.ui.JavacSession;
import app.viewmodel.ProcessViewModel;

import classmodel.ProjectSession;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.cmd.ShellProcess;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import s9.ProcessAddon;
import settings.Prefs;
import t9.MavenAddon;

/**
 * Runs one process of the service: starts it, streams its output and errors into the console list
 * of its ID, hands the lines typed in the console to its standard input and reports its end.
 */
public class ProcessRunner implements Runnable {
    public final ProcessService.ServiceHandler handler;
    public final boolean gradle, attach, cmd, maven, jshell;
    /** The Gradle project, when given. */
    public final AtomicReference<String> args;
    public final Message msg;
    /** The Gradle task. */
    public final String name;
    public final int id;
    public final ArrayList<SpannableString> list;
    public final ProcessViewModel viewModel;
    public ProcessService service;
    public String title;
    public ProcessService.CharInputStream input;
    public int errorColor;
    /** When the console was last updated, in milliseconds. */
    public long lastUpdate;

    public ProcessRunner(ProcessService.ServiceHandler handler, boolean gradle, AtomicReference<String> args, Message msg,
                         boolean attach, String name, int id, ArrayList<SpannableString> list, boolean cmd, boolean maven,
                         boolean jshell, ProcessViewModel viewModel) {
        this.handler = handler;
        this.gradle = gradle;
        this.args = args;
        this.msg = msg;
        this.attach = attach;
        this.name = name;
        this.id = id;
        this.list = list;
        this.cmd = cmd;
        this.maven = maven;
        this.jshell = jshell;
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        service = handler.getService();
        Project project = ProjectSession.getProject();
        title = cmd ? "Command Line" : jshell ? "JShell" : gradle ? name : maven ? "Maven" : handler.buildProcessName(
                project.getProperties().getMainClass().replace(LocalizedStrings.backslash, LocalizedStrings.point));
        TypedValue value = new TypedValue();
        BaseActivity.appContext.getTheme().resolveAttribute(R.attr.errorColor, value, true);
        errorColor = value.data;
        service.getOutputManager().addOutput(id, title, list);
        service.getOutputManager().setFlag(id, true);
        // The console shows the new output and gives its input stream once it is bound.
        synchronized (service.lock) {
            while (!service.callbackReady || service.streamProvider == null) {
                try {
                    service.lock.wait(ProcessService.getReadDelay());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        input = (ProcessService.CharInputStream) service.streamProvider.openStream(id, cmd);
        // A reused session ID gets the stream of its last run again.
        input.closed = false;
        input.written.set(false);
        ProcessService.OutputCallback callback = service.outputCallback;
        if (callback != null) callback.onError(id);

        Process process;
        try {
            process = start(project);
        } catch (Exception e) {
            process = null;
        }
        int exitCode = -1;
        ProcessEntry entry = new ProcessEntry(process, title, new ProcessEntry.Target(maven || gradle,
                project == null ? null : project.getPath()));
        if (process == null) {
            addText(BaseActivity.appContext.getString(R.string.run_start_failed), true);
        } else {
            service.getProcesses().add(entry);
            for (ProcessService.ProcessListener listener : copyListeners()) listener.onProcessAdded(entry);
            final Process started = process;
            Thread writer = new Thread(() -> writeInput(started.getOutputStream()));
            Thread errors = new Thread(() -> readOutput(started.getErrorStream(), true));
            writer.start();
            errors.start();
            readOutput(process.getInputStream(), false);
            try {
                errors.join();
                exitCode = process.waitFor();
            } catch (InterruptedException ignore) {
            }
            input.close();
            writer.interrupt();
            service.getProcesses().remove(entry);
        }
        addText(BaseActivity.appContext.getString(R.string.run_exit_code, exitCode), false);
        service.getOutputManager().setFlag(id, false);
        entry.getTarget().done = true;
        update();
        callback = service.outputCallback;
        if (callback != null) callback.onFinished(id, title, list);
        if (process != null) for (ProcessService.ProcessListener listener : copyListeners()) listener.onProcessRemoved(entry);
        // Only plain runs and Maven builds hold the service in the foreground.
        if (!jshell && !cmd && !gradle) {
            synchronized (service) {
                service.runningCount--;
                service.finishedCount++;
                if (exitCode != 0) service.erroCount++;
                boolean idle = service.runningCount == 0;
                if (idle) service.stopForeground(false);
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.notify(1, service.createNotification(id, false, idle));
            }
        }
    }

    /**
     * Starts the process of this run: the command line, JShell, a Gradle task, the Maven goals of
     * the run configuration, or the project's main class once the in-app build has written its classes.
     */
    public final Process start(Project project) throws Exception {
        if (cmd) return new ShellProcess();
        if (jshell) return ((ProcessAddon) AddonManager.getInstalledAddon(5)).startProcess(new String[0]);
        if (gradle) {
            String path = args.get() == null ? project.getPath() : new File(args.get()).isAbsolute() ? args.get()
                    : ProjectProperties.workspace + LocalizedStrings.backslash + args.get();
            return GradleLauncher.startProcess(path, attach, new String[]{name});
        }
        if (maven) {
            MavenProject mavenProject = (MavenProject) project;
            SharedPreferences preferences = Prefs.sharedPreferences();
            String goals = preferences.getString(mavenProject.getGoalKey(), "") + LocalizedStrings.space
                    + preferences.getString(mavenProject.getProfileKey(), "")
                    + (preferences.getBoolean(mavenProject.getOfflineKey(), false) ? " -o" : "")
                    + (preferences.getBoolean(mavenProject.getNonRecursiveKey(), false) ? " -N" : "");
            return ((MavenAddon) AddonManager.getInstalledAddon(3)).launch(goals.trim().split("\\s+"), project.getPath(),
                    preferences.getBoolean(mavenProject.getDebugKey(), false));
        }
        // The in-app build writes the project's classes to its bin folder; with errors nothing runs.
        synchronized (JavacSession.diagnosticLock) {
            if (!JavacSession.createTask().call()) return null;
        }
        ProjectProperties properties = project.getProperties();
        List<String> command = new ArrayList<>(properties.getArguments((byte) 2));
        StringBuilder classPath = new StringBuilder(project.getBinPath());
        for (File library : properties.getLibrary()) classPath.append(LocalizedStrings.colon).append(library.getAbsolutePath());
        command.add("-cp");
        command.add(classPath.toString());
        command.add(properties.getMainClass().replace(LocalizedStrings.backslash, LocalizedStrings.point));
        command.addAll(properties.getArguments((byte) 0));
        Process process = ProcessFactory.start(command.toArray(new String[0]));
        // The priority chosen in the advanced settings.
        if (process != null) android.os.Process.setThreadPriority(ProcessFactory.parsePid(process.toString()),
                Prefs.sharedPreferences().getInt(BaseActivity.appContext.getString(R.string.pref_process_priority), android.os.Process.THREAD_PRIORITY_DEFAULT));
        return process;
    }

    /**
     * Reads a stream of the process into the console list until it ends; the console is updated
     * when nothing more is waiting or the update rate has passed.
     */
    public final void readOutput(InputStream stream, boolean error) {
        char[] buffer = new char[ProcessService.getBufferSize()];
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                addText(new String(buffer, 0, count), error);
                if (!reader.ready() || System.currentTimeMillis() - lastUpdate >= ProcessService.getReadDelay()) update();
            }
        } catch (IOException ignore) {
        }
        update();
    }

    /**
     * Hands each line typed in the console to the process until the stream of the console closes.
     */
    public final void writeInput(OutputStream stdin) {
        char[] chars = new char[ProcessService.getBufferSize()];
        int count;
        while ((count = input.readChars(chars)) != -1) {
            try {
                stdin.write(new String(chars, 0, count).getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Adds text to the console list, in the error color for the error stream. */
    public final void addText(String text, boolean error) {
        SpannableString span = new SpannableString(text);
        if (error) span.setSpan(new ForegroundColorSpan(errorColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        list.add(span);
    }

    /** Shows the new lines in the console; typing, held after a line, goes on. */
    public final synchronized void update() {
        lastUpdate = System.currentTimeMillis();
        input.written.set(false);
        ProcessService.OutputCallback callback = service.outputCallback;
        if (callback != null) callback.updateOutput(id, title, list);
    }

    public final List<ProcessService.ProcessListener> copyListeners() {
        synchronized (service.listeners) {
            return new ArrayList<>(service.listeners);
        }
    }
}
