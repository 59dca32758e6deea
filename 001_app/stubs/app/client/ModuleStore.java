package app.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import app.setup.JdkSetup;

import com.zennotor.igneous.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import v5.DownloadEvent;
import v5.DownloadListener;

/**
 * Stand-in for Play Feature Delivery's module store (SplitInstallManager and the Play service
 * behind it, with SplitCompat's part of adding an installed split's assets), which can't run
 * here. Every module ships inside the base APK except the hotspot VM: its module is this
 * machine's own JDK (java.home). Installing it writes the module's split APK (the JDK's files,
 * but for jmods, which only jlink reads, as the assets the setup copies, under
 * JdkSetup.getJdkName(), with the launcher as bin/java1 and bin/javac as the misc_javac asset)
 * into the app's files and adds it to the application's AssetManager. Sessions run one at a time
 * and report 2 (downloading, in bytes), 3, 4 and 5, or 6 with error -100 when the split can't be
 * written, or 7 when canceled. The installed modules and their splits are kept in the
 * "module_store" preferences and added again when a store is made.
 */
public class ModuleStore implements ServiceClient {

    private final Context context;
    private final SharedPreferences installed;
    private final File splitDir;
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> canceled = new HashSet<>();
    private static final AtomicInteger lastSessionId = new AtomicInteger();

    ModuleStore(Context context) {
        this.context = context;
        installed = context.getSharedPreferences("module_store", Context.MODE_PRIVATE);
        splitDir = new File(context.getFilesDir(), "splitcompat");
        for (Object split : installed.getAll().values()) {
            if (!split.toString().isEmpty()) {
                addAssetPath(split.toString());
            }
        }
    }

    @Override
    public Set<String> getInstalledModules() {
        return new HashSet<>(installed.getAll().keySet());
    }

    @Override
    public void registerListener(DownloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ClientTask<Integer> execute(RequestConfig config) {
        ClientTask<Integer> task = new ClientTask<>();
        // As the Play store does, a request for modules that are all installed gets session 0 and
        // no events.
        if (getInstalledModules().containsAll(config.getModuleNames())) {
            task.setResult(0);
            return task;
        }
        int sessionId = lastSessionId.incrementAndGet();
        task.setResult(sessionId);
        executor.execute(() -> install(sessionId, config.getModuleNames()));
        return task;
    }

    @Override
    public ClientTask<Void> submit(List<String> moduleNames) {
        SharedPreferences.Editor editor = installed.edit();
        for (String moduleName : moduleNames) {
            new File(installed.getString(moduleName, "")).delete();
            editor.remove(moduleName);
        }
        editor.apply();
        ClientTask<Void> task = new ClientTask<>();
        task.setResult(null);
        return task;
    }

    @Override
    public void cancelSession(int sessionId) {
        synchronized (canceled) {
            canceled.add(sessionId);
        }
    }

    @Override
    public boolean startConfirmation(DownloadEvent event, Activity activity, int requestCode) {
        return false;
    }

    private void install(int sessionId, List<String> moduleNames) {
        String vmModule = context.getString(R.string.module_hotspot_vm);
        Path javaHome = Paths.get(System.getProperty("java.home"));
        File split = new File(splitDir, vmModule + "-" + sessionId + ".apk");
        try {
            long total = moduleNames.contains(vmModule) ? size(javaHome) : 0;
            post(new DownloadEvent(sessionId, 2, 0, 0, total));
            if (moduleNames.contains(vmModule)) {
                splitDir.mkdirs();
                try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(split), 1 << 16))) {
                    zip.setLevel(0);
                    long[] written = {0};
                    addTree(zip, javaHome, javaHome, "assets/" + JdkSetup.getJdkName() + "/", sessionId, written, total);
                    putFile(zip, javaHome.resolve("bin/javac"), "assets/" + context.getString(R.string.misc_javac));
                }
            }
            post(new DownloadEvent(sessionId, 3, 0, total, total));
            post(new DownloadEvent(sessionId, 4, 0, total, total));
            SharedPreferences.Editor editor = installed.edit();
            for (String moduleName : moduleNames) {
                editor.putString(moduleName, moduleName.equals(vmModule) ? split.getPath() : "");
            }
            editor.commit();
            if (moduleNames.contains(vmModule)) {
                addAssetPath(split.getPath());
            }
            post(new DownloadEvent(sessionId, 5, 0, total, total));
        } catch (InterruptedIOException e) {
            split.delete();
            post(new DownloadEvent(sessionId, 7, 0, 0, 0));
        } catch (IOException e) {
            split.delete();
            post(new DownloadEvent(sessionId, 6, -100, 0, 0));
        }
    }

    /**
     * Adds each readable file under dir (symbolic links followed) as an entry under prefix, with an
     * entry for each folder too, since Robolectric lists an asset folder's whole subtree and only
     * folder entries make its sub-folders show. The JDK's launcher goes in as bin/java1.
     */
    private void addTree(ZipOutputStream zip, Path root, Path dir, String prefix, int sessionId, long[] written, long total) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path path : entries) {
                if (path.endsWith("jmods")) continue;
                synchronized (canceled) {
                    if (canceled.contains(sessionId)) throw new InterruptedIOException();
                }
                String name = prefix + root.relativize(path).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(path)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                    zip.closeEntry();
                    addTree(zip, root, path, prefix, sessionId, written, total);
                } else if (Files.isReadable(path)) {
                    written[0] += putFile(zip, path, name.equals(prefix + "bin/java") ? name + "1" : name);
                    post(new DownloadEvent(sessionId, 2, 0, written[0], total));
                }
            }
        }
    }

    private static long putFile(ZipOutputStream zip, Path file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        long size = Files.copy(file, zip);
        zip.closeEntry();
        return size;
    }

    private static long size(Path dir) throws IOException {
        long size = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path path : entries) {
                if (path.endsWith("jmods")) continue;
                size += Files.isDirectory(path) ? size(path) : Files.isReadable(path) ? Files.size(path) : 0;
            }
        }
        return size;
    }

    /** What SplitCompat does for an installed split: its assets join the application's. */
    private void addAssetPath(String split) {
        try {
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getResources().getAssets(), split);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private void post(DownloadEvent event) {
        mainHandler.post(() -> {
            for (DownloadListener listener : listeners) {
                listener.onStateUpdate(event);
            }
        });
    }
}
