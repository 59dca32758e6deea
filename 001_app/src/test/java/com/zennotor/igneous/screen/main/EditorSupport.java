package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import classmodel.ExploreCoordinator;
import classmodel.ProjectSession;

import com.unnamed.b.atv.model.TreeNode;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.ui.SnackbarHelper;

import settings.Prefs;
import ui.project.ProjectTreeFragment;

/** Opens a project the test writes and its files in editor tabs, as a user does on the main screen. */
final class EditorSupport {

    /** The screen the test opened last. */
    static ActivityController<MainActivity> screen;

    private EditorSupport() {
    }

    /** The user leaves the app: the screen the test opened is closed. */
    static void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /**
     * A new start of the app on a device with mounted storage, set up before (first-run message
     * answered, tips off, the workspace chosen), with the given preferences of the app's store.
     * Unless the app reopens it as the project used last, the project is then opened as the
     * open-project dialog opens it.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> openProject(File workspace, String name, Object... prefs) {
        // A new process: the statics of the last start are gone.
        Prefs.preferences = null;
        ProjectSession.instance = null;
        MainActivity.projectHolder = null;
        SnackbarHelper.activities.clear();
        TabPagerAdapter.tabPaths.clear();
        TabPagerAdapter.pageManager.clearPages(true);
        ProjectBuilder.sInstance = null;
        MainActivity.modifiedFiles = new String[0];
        MainActivity.deletedFiles = new String[0];
        MainActivity.fileEventsPaused = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = Prefs.get(app).edit()
                .putBoolean(app.getString(R.string.pref_init), true)
                .putBoolean(app.getString(R.string.pref_tip_show), false)
                .putString(app.getString(R.string.pref_workspace), workspace.getAbsolutePath());
        for (int i = 0; i < prefs.length; i += 2) {
            editor.putBoolean(app.getString((Integer) prefs[i]), (Boolean) prefs[i + 1]);
        }
        editor.commit();
        screen = (ActivityController<MainActivity>) AppDriver.start(new Intent(Intent.ACTION_MAIN));
        // The app first reopens the project used last, if any.
        AppDriver.waitFor(() -> MainActivity.projectHolder != null, 10000);
        ShadowLooper.idleMainLooper();
        AppDriver.waitFor(() -> !ExploreCoordinator.isExploring(), 10000);
        String path = new File(workspace, name).getAbsolutePath();
        if (MainActivity.projectHolder.getCurrentProject() == null || !path.equals(MainActivity.projectHolder.getCurrentProject().getPath())) {
            screen.get().switchToProject(path);
        }
        AppDriver.waitFor(() -> MainActivity.projectHolder.getCurrentProject() != null && !ExploreCoordinator.isExploring(), 10000);
        return screen;
    }

    /** Clicks the file in the drawer's project tree and opens it from the preview dialog. */
    static CustomEditText openFromTree(MainActivity activity, File file) {
        TreeNode[] node = new TreeNode[1];
        AppDriver.waitFor(() -> {
            ProjectTreeFragment tree = activity.getProjectFragment();
            return tree != null && tree.treeView != null && (node[0] = tree.treeView.findNode(file.getAbsolutePath())) != null;
        }, 10000);
        for (TreeNode parent = node[0].getParent(); parent != null; parent = parent.getParent()) {
            if (!parent.isExpanded()) activity.getProjectFragment().treeView.expandNode(parent);
        }
        node[0].getViewHolder().getView().performClick();
        String tag = activity.getString(R.string.tag_view_class);
        AppDriver.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        DialogFragment preview = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AppDriver.waitFor(() -> preview.getDialog() != null && preview.getDialog().isShowing(), 5000);
        ((AlertDialog) preview.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return editor(activity, file);
    }

    /** The editor of the file's tab, once its text is shown. */
    static CustomEditText editor(MainActivity activity, File file) {
        CodeEditorFragment[] tab = new CodeEditorFragment[1];
        AppDriver.waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CodeEditorFragment && fragment.isResumed()
                        && file.getAbsolutePath().equals(((CodeEditorFragment) fragment).filePath)) {
                    tab[0] = (CodeEditorFragment) fragment;
                }
            }
            return tab[0] != null && tab[0].binding.core.length() > 0;
        }, 10000);
        tab[0].binding.core.requestFocus();
        return tab[0].binding.core;
    }

    /**
     * Types through the input connection the soft keyboard gets, at the cursor, one key after
     * another as a user does (the editor works out indents on its own threads meanwhile).
     */
    static void type(CustomEditText editor, String... keys) {
        InputConnection connection = editor.onCreateInputConnection(new EditorInfo());
        for (String key : keys) {
            connection.commitText(key, 1);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar shown on the screen, or null. */
    static String snackbar(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Lets the given time pass on the main looper's clock while the app's threads work. */
    static void idle(long ms) {
        for (long passed = 0; passed < ms; passed += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Picks an item of the toolbar's options menu. */
    static void menu(MainActivity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().findItem(itemId).isEnabled() || !toolbar.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("menu item not taken: " + activity.getResources().getResourceEntryName(itemId));
        }
        ShadowLooper.idleMainLooper();
    }

    static boolean menuEnabled(MainActivity activity, int itemId) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isEnabled();
    }

    /** Draws the screen as a frame shows it. */
    static void draw(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The text of a line as drawn, with the colour of each coloured part: "public=ff0033b3 ...". */
    static String colours(CustomEditText editor, int line) {
        Spanned text = (Spanned) editor.lineLayouts[line].getText();
        StringBuilder out = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            out.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append('=')
                    .append(Integer.toHexString(span.getForegroundColor())).append(' ');
        }
        return out.toString().trim();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
