/*
 * Builds the arguments for a MessageDialogFragment and shows it, taking each bundle key from a
 * string resource.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import core.ListenerRegistry;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.MessageDialogFragment;

/**
 * A class of functionality that shows {@code MessageDialogs}.
 */
public class MessageDialogs {

    public static void showMessage(final String title, final CharSequence message, final int id, final FragmentManager fragmentManager, final MessageDialogFragment.OnShowListener onShowListener) {
        // Nothing is shown, and no listener is registered, when there is no manager or the
        // manager's state is already saved.
        if ((fragmentManager != null) && !fragmentManager.isStateSaved()) {
            final MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
            final Bundle args = new Bundle();
            args.putString(BaseActivity.appContext.getString(R.string.bundle_title), title);
            args.putCharSequence(BaseActivity.appContext.getString(R.string.bundle_message), message);
            args.putInt(BaseActivity.appContext.getString(R.string.bundle_id), id);
            // The listener itself is not put in the Bundle. It is registered with
            // ListenerRegistry, and only the returned int id is stored.
            if (onShowListener != null)
                args.putInt(BaseActivity.appContext.getString(R.string.bundle_listener), ListenerRegistry.register(onShowListener));
            messageDialogFragment.setArguments(args);
            messageDialogFragment.showDialog(null, fragmentManager, BaseActivity.appContext.getString(R.string.tag_show_message));
        }
    }

    public static void showSimpleMessage(final String title, final CharSequence message, final FragmentManager fragmentManager) {
        // Uses id 0 and registers no show listener.
        showMessage(title, message, 0, fragmentManager, null);
    }
}
