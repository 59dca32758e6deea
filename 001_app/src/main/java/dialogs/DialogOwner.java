package dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.options.Toggleable;
import app.theme.DarkThemeCheck;

import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.listeners.DialogListener;

/**
 * Base of the app's dialog fragments: the listener results go to, and the helpers every dialog
 * uses to build its AlertDialog and views.
 */
public class DialogOwner extends DialogFragment {

    public DialogListener dialogListener;

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return createBuilder(context);
    }

    public static AlertDialog.Builder createThemedBuilder(Context context, int theme) {
        return new AlertDialog.Builder(context, theme);
    }

    /**
     * With the dark theme on, the theme addon's dialog style (the large one for true); else 0, the
     * context theme's own dialog style.
     */
    public static int resolveTheme(boolean large) {
        return DarkThemeCheck.isDarkThemeEnabled() ? ((Toggleable) AddonManager.getInstalledAddon(0)).indexOfFlag(large) : 0;
    }

    public static View inflateView(Context context, int layout) {
        return View.inflate(context, layout, null);
    }

    public static View inflate(Context context, int layout) {
        return inflateView(context, layout);
    }

    public static View inflateDialogView(Context context, int layout) {
        return inflateView(context, layout);
    }

    public static View inflateThemedView(Context context, int layout, int theme) {
        return inflateView(new ContextThemeWrapper(context, theme), layout);
    }

    /**
     * Focuses the view and opens the soft keyboard for it.
     */
    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void focusInput(Context context, View view) {
        showKeyboard(context, view);
    }

    /**
     * Runs the action at once, or on the activity's UI thread when one is given.
     */
    public static void execute(Activity activity, Runnable action) {
        if (activity == null) {
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Shows this dialog; its results go to target (null for none) through getResultTarget(). The
     * target is often the manager's own parent, which setTargetFragment refuses, so it is kept here.
     */
    public void showDialog(DialogOwner target, FragmentManager manager, String tag) {
        resultTarget = target;
        show(manager, tag);
    }

    private DialogOwner resultTarget;

    public DialogOwner getResultTarget() {
        return resultTarget;
    }

    public void show(DialogOwner target, FragmentManager manager, String tag) {
        showDialog(target, manager, tag);
    }

    public void showWithTarget(DialogOwner target, FragmentManager manager, String tag) {
        showDialog(target, manager, tag);
    }

    /**
     * Runs the task on the UI thread after the current message, e.g. after a show callback.
     */
    public void runDeferred(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public void runWhenReady(Runnable task) {
        runDeferred(task);
    }

    public Activity getHostContext() {
        return getActivity();
    }

    public Context getFragmentContext() {
        return getContext();
    }

    public Bundle getArgs() {
        return getArguments();
    }

    public String getStringResource(int id) {
        return getString(id);
    }

    public void dismissDialog() {
        dismiss();
    }
}
