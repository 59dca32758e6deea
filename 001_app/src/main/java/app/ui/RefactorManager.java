/*
 * Renames project files through a journal kept in SharedPreferences, so that an interrupted rename
 * can be replayed. queueRename writes operation code 0, under the project's path plus
 * pref_refactor, and a string set of source-destination entries, then performs the rename.
 * attachProject reads that code and, when it is 0, calls performRenames in retry mode with the
 * stored entries. Whatever the outcome, performRenames removes the journal keys when it ends. A
 * project must be attached first, since every key is built from its path.
 */
package app.ui;

import android.content.SharedPreferences;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import settings.Prefs;
import classmodel.ProjectSession;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.screen.main.ProjectWatcher;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RefactorManager {

    public static final RefactorManager instance = new RefactorManager();
    public Project project;

    public static void attachProject(final Project project) {
        instance.project = project;
        restorePendingRefactor();
    }

    public static void restorePendingRefactor() {
        final SharedPreferences prefs = Prefs.getPrefs();
        // -1 means no journal is stored for this project.
        final int interruptedOperation = prefs.getInt(instance.project.getPath() + BaseActivity.appContext.getString(R.string.pref_refactor), -1);
        if (interruptedOperation != -1) {
            switch (interruptedOperation) {
                case 0:
                    applyPendingRefactor(interruptedOperation);
                    break;
            }
        }
    }

    /**
     * This method ensures a pending batch write is not lost on an unexpected termination.
     *
     * @param job id
     */
    public static void applyPendingRefactor(final int job) {
        switch (job) {
            case 0:
                performRenames(null, null, true);
                break;
        }
    }

    public static boolean queueRename(final String source, final String dest) {
        return performRenames(source, dest, false);
    }

    public static boolean performRenames(String source, final String dest, final boolean retry) {
        boolean changed = true;
        // On a retry, source is still null at this point.
        ProjectWatcher.markPendingWrite(source);
        final SharedPreferences prefs = Prefs.getPrefs();
        final String settingKey = instance.project.getPath() + BaseActivity.appContext.getString(R.string.pref_refactor);
        Set<String> changes;
        if (!retry) {
            // The operation code is written before the entries. apply() updates the in-memory
            // preferences at once and writes them to disk in the background.
            prefs.edit().putInt(settingKey, 0).apply();
            changes = new HashSet<>();
            changes.add(source + LocalizedStrings.underscore + dest);
            prefs.edit().putStringSet(settingKey + LocalizedStrings.underscore + Integer.toString(0), changes).apply();
        } else
            changes = prefs.getStringSet(settingKey + LocalizedStrings.underscore + Integer.toString(0), Collections.<String>emptySet());
        try {
            for (final String entry : changes) {
                // Split where the '_' joining the two paths meets the new path's leading '/'.
                final String oldPath = entry.substring(0, entry.indexOf(LocalizedStrings.underscore + LocalizedStrings.backslash));
                // the finally block reports the last path handled
                source = oldPath;
                final java.io.File src = FileUtils.fileOf(oldPath);
                final String newPath = entry.substring(entry.indexOf(LocalizedStrings.underscore + LocalizedStrings.backslash) + 1);
                final java.io.File target = FileUtils.fileOf(newPath);
                // A failed rename sets the result to false, but the loop goes on with the
                // remaining entries. Each successful rename drops the old page and reopens the
                // project.
                if (!src.renameTo(target))
                    changed = false;
                else {
                    instance.project.getProperties().removePage(oldPath);
                    ProjectSession.getManager().openProject(instance.project);
                }
            }
        } catch (final StoragePermissionNotGrantedException e) {
            changed = false;
        } finally {
            // Both keys are cleared even after a failure or exception, so a failed rename is not
            // replayed on the next attach.
            prefs.edit().remove(settingKey).apply();
            prefs.edit().remove(settingKey + LocalizedStrings.underscore + Integer.toString(0)).apply();
            ProjectWatcher.recordWrite(source);
        }
        return changed;
    }
}
