/*
 * Drives a folder and file picker that browses the device filesystem inside a dialog. A single
 * shared instance holds `currentPath`, which is the navigation state. `setupBrowser` seeds it with
 * the root path, the `PathListener` it installs updates it when an entry is tapped, and
 * `navigateUp` replaces it with the parent. `browse`, `browseDirectory` and `browseFile` pack
 * title, path and request code into a Bundle and show the matching dialog. `setupBrowser` must
 * then run on that dialog's root view to fill the list and wire the up button. Every listing is
 * sorted by name, ignoring case, and stored as absolute paths in the adapter's `entries`.
 */
package com.zennotor.igneous;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.fragments.dialog.DirectoryBrowserFragment;
import com.zennotor.igneous.fragments.dialog.FileBrowserFragment;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import core.AppDirs;

import dialogs.DialogOwner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import logging.Logger;

public class DirectoryNavigator {
    /**
     * Case-insensitive name order, so "A.txt" sorts before "b.txt" and "B.txt" before "c.txt".
     */
    public static Comparator<File> NAME_COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };
    /**
     * Shared instance whose `currentPath` is read and written by the static methods below.
     */
    public static DirectoryNavigator INSTANCE = new DirectoryNavigator();
    public static final String ROOT_PATH;
    public String currentPath;

    static {
        // `ROOT_PATH` is the base directory with its last segment dropped; for example,
        // "/storage/x/files" gives "/storage/x".
        String absolutePath = AppDirs.getBaseDir().getAbsolutePath();
        ROOT_PATH = absolutePath.substring(0, absolutePath.lastIndexOf('/'));
    }

    public static void initialize() {

    }

    /**
     * Delegates to `isValidPath` with no extra rule.
     */
    public static boolean isPathAllowed(String path) {
        return isValidPath(path);
    }

    public static DirectoryNavigator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the path it stored, so a caller can pass the result straight to `setText`, as the
     * path listener does.
     */
    public static String setCurrentPath(DirectoryNavigator instance, String currentPath) {
        instance.currentPath = currentPath;

        return currentPath;
    }

    public static Comparator getComparator() {
        return NAME_COMPARATOR;
    }

    public static void browse(
            String title, String rootPath,
            androidx.fragment.app.DialogFragment fragment, int code,
            boolean directory, boolean allowProjects) {
        // The `directory` flag picks which dialog is shown; `allowProjects` only matters for the
        // folder picker.
        if (directory) {
            browseDirectory(title, rootPath, fragment, code, allowProjects);
        } else {
            browseFile(title, rootPath, fragment, code);
        }
    }

    public static void browseDirectory(
            String title, String rootPath,
            Fragment fragment, int code,
            boolean allowProjects) {
        Logger.getInstance().log(DirectoryNavigator.class.getSimpleName() + "_" + title + "_" + rootPath + "_" + LocalizedStrings.bundlePath);

        DirectoryBrowserFragment browserFragment = new DirectoryBrowserFragment();

        Bundle args = new Bundle();
        args.putString(LocalizedStrings.bundleTitle, title);
        args.putString(LocalizedStrings.bundlePath, rootPath);
        args.putInt(LocalizedStrings.bundleCode, code);

        // The has-projects flag is only ever put as true, and only when projects are allowed and
        // the workspace is non-empty; otherwise the key is absent from the bundle.
        if (allowProjects && !ProjectProperties.workspace.isEmpty()) {
            args.putBoolean(LocalizedStrings.bundleHasProjects, true);
        }

        browserFragment.setArguments(args);

        browserFragment.showDialog(null,
                fragment.getChildFragmentManager(), BaseActivity.appContext.getString(R.string.tag_browse_folder));
    }

    public static void browseFile(String title, String rootPath,
                                  androidx.fragment.app.DialogFragment fragment, int code) {
        Logger.getInstance().log(DirectoryNavigator.class.getSimpleName() + "_1_" + title + "_" + rootPath + "_" + LocalizedStrings.bundlePath);

        FileBrowserFragment browserFragment = new FileBrowserFragment();

        Bundle args = new Bundle();
        args.putString(LocalizedStrings.bundleTitle, title);
        args.putString(LocalizedStrings.bundlePath, rootPath);
        args.putInt(LocalizedStrings.bundleCode, code);

        browserFragment.setArguments(args);

        // The fragment must implement `DialogOwner`; the cast throws `ClassCastException`
        // otherwise.
        browserFragment.showDialog((DialogOwner) fragment,
                fragment.getChildFragmentManager(), BaseActivity.appContext.getString(R.string.tag_browse_file));
    }

    public static String getCurrentPath() {
        return INSTANCE.currentPath;
    }

    // On Android 10+ only paths inside the app's storage root can be browsed.
    public static boolean isValidPath(String path) {
        // The path needs a slash after index 0: "/a" gives 0 and fails, while "/a/b" gives 2 and
        // passes. A path with no slash gives -1 and fails. A null path throws.
        return path.lastIndexOf('/') > 0 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || path.contains(ROOT_PATH));
    }

    // Child 1 of the root view is the "up" button.
    public static void navigateUp(DirectoryBrowserView list, TextView path, ViewGroup root, View arrowView) {
        // Going up needs a valid current path; otherwise the up button is just hidden.
        String currentDir = INSTANCE.currentPath;

        if (isValidPath(currentDir)) {
            File[] children;

            List<String> childList = new ArrayList<>();

            try {
                // Drops the last segment, so "/a/b/c" becomes "/a/b".
                currentDir = currentDir.substring(0, currentDir.lastIndexOf('/'));

                children = FileUtils.fileOf(currentDir).listFiles();

                if (children != null) {
                    Arrays.sort(children, NAME_COMPARATOR);

                    for (File f : children) {
                        childList.add(f.getAbsolutePath());
                    }
                }
            } catch (StoragePermissionNotGrantedException ignore) {
                // Without storage permission nothing changes: the path, the list and the button
                // stay as they were.
                return;
            }

            // An empty or unreadable parent aborts before anything is committed, so the browser
            // never moves into a directory it can't show.
            if (childList.isEmpty()) {
                return;
            }

            // The shared path is committed only after the listing succeeded and is non-empty.
            INSTANCE.currentPath = currentDir;

            list.adapter.entries.clear();
            list.adapter.entries.addAll(childList);

            list.adapter.notifyDataSetChanged();
            path.setText(INSTANCE.currentPath);

            currentDir = INSTANCE.currentPath;
            // Looks one level higher: from "/a/b" this gives "/a", which fails `isValidPath`, so
            // the up button is hidden because a further step up would be refused.
            currentDir = currentDir.substring(0, currentDir.lastIndexOf('/'));

            if (!isValidPath(currentDir)) {
                root.getChildAt(1).setVisibility(View.INVISIBLE);
            }
        } else {
            root.getChildAt(1).setVisibility(View.INVISIBLE);
        }
    }

    public static PathListener setupBrowser(final ViewGroup root, String rootPath, final androidx.fragment.app.DialogFragment fragment) {
        final DirectoryBrowserView directoryBrowser = root.findViewById(R.id.list);
        final TextView path = root.findViewById(R.id.path);

        // Seeds the shared path before anything is listed, so `navigateUp` starts from the root.
        INSTANCE.currentPath = rootPath;

        directoryBrowser.adapter.listener = new PathListener() {
            @Override
            public void onPathSelected(String newPath) {
                File[] children;

                try {
                    // The up button is shown again when the tapped entry's parent is allowed,
                    // undoing an earlier hide by `navigateUp`.
                    String parent = newPath.substring(0, newPath.lastIndexOf('/'));

                    if (isPathAllowed(parent)) {
                        root.getChildAt(1).setVisibility(View.VISIBLE);
                    }

                    File file = FileUtils.fileOf(newPath);

                    // A tapped file does not change `currentPath`. The folder picker ignores it,
                    // and any other fragment is cast to `FileBrowserFragment` and receives the
                    // path.
                    if (file.isFile()) {
                        if (fragment instanceof DirectoryBrowserFragment) {
                            return;
                        }

                        ((FileBrowserFragment) fragment).returnSelection(newPath);

                        return;
                    }

                    // Stores the new path and shows it in one step, because `setCurrentPath`
                    // returns what it stored.
                    path.setText(DirectoryNavigator.setCurrentPath(DirectoryNavigator.getInstance(), newPath));

                    directoryBrowser.adapter.entries.clear();

                    // `listFiles` returns null for a non-directory or a read error; the list is
                    // then left empty but still refreshed.
                    children = file.listFiles();

                    if (children != null) {
                        Arrays.sort(children, DirectoryNavigator.getComparator());

                        for (File f : children) {
                            directoryBrowser.adapter.entries.add(f.getAbsolutePath());
                        }
                    }

                    directoryBrowser.adapter.notifyDataSetChanged();
                } catch (StoragePermissionNotGrantedException ignore) {
                }
            }
        };

        File[] children;

        try {
            // Initial listing of the root. If `fileOf` throws, both this listing and the up-button
            // click listener are skipped.
            directoryBrowser.adapter.entries.clear();

            children = FileUtils.fileOf(rootPath).listFiles();

            if (children != null) {
                Arrays.sort(children, NAME_COMPARATOR);

                for (File f : children) {
                    directoryBrowser.adapter.entries.add(f.getAbsolutePath());
                }
            }

            directoryBrowser.adapter.notifyDataSetChanged();

            // The up button (the same child shown and hidden above) calls `navigateUp` with this
            // list and path label.
            root.getChildAt(1).setOnClickListener(v -> navigateUp(directoryBrowser, path, root, v));
        } catch (StoragePermissionNotGrantedException ignore) {
        }

        // Returns the installed listener so the caller can drive navigation to a path itself.
        return directoryBrowser.adapter.listener;
    }

    public interface PathListener {
        /**
         * Receives the absolute path of the tapped entry.
         */
        void onPathSelected(String path);
    }
}
