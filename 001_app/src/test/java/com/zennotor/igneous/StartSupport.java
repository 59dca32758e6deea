package com.zennotor.igneous;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zennotor.igneous.process.ProcessService;

import org.robolectric.RuntimeEnvironment;

import settings.Prefs;

/** What a screen shows: its class, then each visible view (id, text) of the window and its dialogs. */
final class StartSupport {

    private StartSupport() {
    }

    /**
     * A new process of a new install: the store is opened again, and the process service is not
     * running, so a bind with flags 0 connects nothing (as on a device).
     */
    static void newInstall() {
        Prefs.preferences = null;
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ProcessService.class));
    }

    /** Prints the screen's report and returns it. */
    static String report(FragmentActivity screen) {
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
        views(screen.getWindow().getDecorView(), "  ", out);
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                out.append("Dialog: ").append(fragment.getClass().getSimpleName()).append('\n');
                views(dialog.getWindow().getDecorView(), "  ", out);
            }
        }
        System.out.print(out);
        return out.toString();
    }

    private static void views(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0 && (view.getId() >>> 24) != 0) {
            out.append(" @").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(" '").append(((TextView) view).getText()).append('\'');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
