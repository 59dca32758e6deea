/*
 * Shows a rotating series of ten tips in a dialog and installs the module that supplies the tip
 * pages. The install path runs from maybeStartInstall to startInstall, which registers a single
 * listener on JdkSetup.client and requests the module. The module request reports a session id to
 * setSessionId or an error to onInstallError, and onInstallStateUpdated acts only on events for
 * that session. showTipDialog builds the page helper once per process and advances the stored tip
 * before showing the dialog. In onCreateDialog, the pager and the arrow buttons share the static
 * tipIndex, and each page change writes it back to preferences.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.setup.JdkSetup;

import app.io.SafeRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.module_tip.TipHelperImpl;

import dialogs.DialogOwner;

import java.util.ArrayList;
import java.util.List;

import app.launch.PageRenderer;

import settings.Prefs;

import bootstrap.AppBootstrap;

import v5.DownloadEvent;
import v5.DownloadListener;

import logging.Logger;

import ui.pager.PageAdapter;

import app.image.IconPair;

import app.viewmodel.TipsViewModel;

public class TipDialogFragment extends DialogOwner {

    /**
     * Guards installListener in startInstall, onInstallError, onInstallStateUpdated and onDestroy,
     * which run from different callbacks.
     */
    public static final Object lock = new Object();
    /**
     * Zero-based current tip, kept in 0..9 by the wrap-around helpers. It is static, so every
     * dialog instance and the static install path see the same value.
     */
    public static int tipIndex;
    public static DownloadListener installListener;
    /**
     * Stays 0 until setSessionId runs; onInstallStateUpdated drops events whose session id differs
     * from it.
     */
    public static int sessionId;
    public TipsViewModel viewModel;
    /**
     * Set only after TipHelperImpl is built, so the index advance and helper creation in
     * showTipDialog happen once per process.
     */
    public static boolean helperReady;
    public static PageRenderer tipHelper;

    /**
     * Wraps the index forward: 9 becomes 0 and 3 becomes 4.
     */
    public static void advanceTipIndex() {
        if (tipIndex == 9) {
            tipIndex = 0;
        } else {
            tipIndex += 1;
        }
    }

    /**
     * Returns the value passed in.
     */
    public static int setTipIndex(int tipIndex) {
        TipDialogFragment.tipIndex = tipIndex;
        return tipIndex;
    }

    public static void persistTipIndex() {
        saveTipIndex();
    }

    public static void saveTipIndex() {
        // commit writes synchronously, unlike the apply calls used for the other preferences.
        Prefs.getPreferences().edit().putInt(BaseActivity.appContext.getString(R.string.pref_tip), tipIndex).commit();
    }

    /**
     * JdkSetup.init runs before the client is touched. onInstallStateUpdated also calls this
     * method for error -9, which re-registers the listener and requests the module again.
     */
    public static void startInstall(Activity activity) {
        JdkSetup.init(activity);
        // The lock guards installListener so that registering here cannot interleave with the
        // unregistering in onInstallError and onDestroy.
        synchronized (lock) {
            if (installListener != null) {
                JdkSetup.client.unregisterListener(installListener);
            }
            installListener = event -> onInstallStateUpdated(activity, event);
            JdkSetup.client.registerListener(installListener);
        }
        loadTipModule(activity);
    }

    /**
     * A stored value of -1 (nothing saved yet) advances to 0, so the first show begins at tip 0,
     * and a stored 9 wraps to 0. Returns false, without showing anything, if the helper
     * constructor throws.
     */
    public static boolean showTipDialog(FragmentManager fragmentManager) {
        if (!helperReady) {
            tipIndex = Prefs.getPreferences().getInt(BaseActivity.appContext.getString(R.string.pref_tip), -1);
            advanceTipIndex();
            saveTipIndex();
            try {
                tipHelper = new TipHelperImpl();
            } catch (Exception e) {
                Logger.getInstance().report(e);
                return false;
            }
            helperReady = true;
        }
        TipDialogFragment dialog = new TipDialogFragment();
        dialog.showDialog(null, fragmentManager, BaseActivity.appContext.getString(R.string.tag_tip));
        return true;
    }

    /**
     * Starts only while the tip module is not marked installed and either this is the first run or
     * the JDK flag is set. For example, tipInstalled false, isFirstRun false and jdkInstalled true
     * starts the install.
     */
    public static void maybeStartInstall(Activity activity, boolean isFirstRun) {
        boolean tipInstalled = Prefs.getPreferences().getBoolean(activity.getString(R.string.pref_tip_installed), false);
        boolean jdkInstalled = Prefs.getPreferences().getBoolean(activity.getString(R.string.pref_jdk_installed), false);
        if (!tipInstalled && (isFirstRun || jdkInstalled)) {
            startInstall(activity);
        }
    }

    public static void onInstallError(Exception e) {
        synchronized (lock) {
            if (installListener != null) {
                JdkSetup.client.unregisterListener(installListener);
                installListener = null;
            }
        }
        e.printStackTrace();
    }

    public static void onInstallStateUpdated(Activity activity, DownloadEvent event) {
        if (event.getSessionId() != sessionId) return;
        // Status 8 calls startConfirmation with this activity and request code 77; a
        // SendIntentException is only reported.
        if (event.getStatus() == 8) {
            try {
                JdkSetup.client.startConfirmation(event, activity, 77);
            } catch (IntentSender.SendIntentException e) {
                Logger.getInstance().report(e);
            }
        }
        // Status 6 with error code -9 restarts the whole install through startInstall; other error
        // codes are ignored.
        if (event.getStatus() == 6) {
            if (event.getErrorCode() == -9) {
                startInstall(activity);
            }
        } else if (event.getStatus() == 5) {
            synchronized (lock) {
                if (installListener != null) {
                    JdkSetup.client.unregisterListener(installListener);
                    installListener = null;
                }
            }
            Prefs.getPreferences().edit()
                    .putBoolean(BaseActivity.appContext.getString(R.string.pref_tip_installed), true)
                    .apply();
            AppBootstrap.attach(BaseActivity.appContext);
        }
    }

    public static void loadTipModule(final Context context) {
        // The session id goes to setSessionId, and failures go to onInstallError.
        JdkSetup.execute(TipDialogFragment::setSessionId, TipDialogFragment::onInstallError, context.getString(R.string.module_tip));
    }

    public static void setSessionId(Integer sessionId) {
        TipDialogFragment.sessionId = sessionId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is assigned only when the host implements DialogListener; otherwise the
        // field keeps its existing value.
        AppBootstrap.attach(this.getContext());
        if (context instanceof DialogListener) {
            this.dialogListener = (DialogListener) context;
        }
    }

    @Override
    public void onDestroy() {
        // Destroying any dialog instance also unregisters the static install listener.
        super.onDestroy();
        synchronized (lock) {
            if (installListener != null) {
                JdkSetup.client.unregisterListener(installListener);
                installListener = null;
            }
        }
    }

    /**
     * Stores the checkbox state, which onCreateDialog reads back with a default of true.
     */
    private void onStartupToggled(CompoundButton CB, boolean isChecked) {
        Prefs.getPreferences().edit()
                .putBoolean(getString(R.string.pref_tip_show), isChecked)
                .apply();
    }

    /**
     * Inverse of advanceTipIndex: 0 wraps to 9.
     */
    public final void rewindTipIndex() {
        if (tipIndex == 0) {
            tipIndex = 9;
        } else {
            tipIndex -= 1;
        }
    }

    public final void showTipCount(TextView pages) {
        // Shows a one-based position, so tipIndex 0 displays "1/10".
        pages.setText((tipIndex + 1) + "/10");
    }

    private void goToPreviousTip(ViewPager2 viewPager, View arrowLeft) {
        rewindTipIndex();
        // Moving the pager fires onPageSelected, which persists the new index and refreshes the
        // counter.
        viewPager.setCurrentItem(tipIndex);
    }

    public static void goToNextTip(ViewPager2 viewPager, View arrowRight) {
        advanceTipIndex();
        viewPager.setCurrentItem(tipIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = DialogOwner.createBuilder(getActivity());
        tipIndex = Prefs.getPreferences().getInt(getString(R.string.pref_tip), 0);
        View dialogBody = DialogOwner.inflateView(getActivity(), R.layout.dialog_tip);
        TextView text = dialogBody.findViewById(R.id.tip_text);
        View arrowLeft = dialogBody.findViewById(R.id.arrow_left);
        View arrowRight = dialogBody.findViewById(R.id.arrow_right);
        ImageView image = dialogBody.findViewById(R.id.tip_image);
        ImageView imageTwo = dialogBody.findViewById(R.id.tip_image_second);
        TextView pages = dialogBody.findViewById(R.id.tip_count);
        CheckBox checkBox = dialogBody.findViewById(R.id.checkbox_startup);
        checkBox.setChecked(Prefs.getPreferences().getBoolean(getString(R.string.pref_tip_show), true));
        checkBox.setOnCheckedChangeListener(this::onStartupToggled);
        ViewPager2 viewPager = dialogBody.findViewById(R.id.viewpager);
        viewModel = new ViewModelProvider(requireActivity()).get(TipsViewModel.class);
        // When showTipDialog never built the helper, setShowsDialog(false) and dismiss suppress
        // the dialog, while a Dialog is still returned as the method requires.
        if (tipHelper == null) {
            setShowsDialog(false);
            dismiss();
            return builder.create();
        }
        List<IconPair> pageResources = new ArrayList<>();
        // Renders up to ten pages. The first exception is logged and ends the loop, so the list
        // holds only the pages rendered before the failure.
        for (int i = 0; i < 10; i++) {
            try {
                Bitmap[] images = tipHelper.renderPages(getChildFragmentManager(), getResources(), i);
                // Each IconPair holds the string from scaleSize(i), the first bitmap, and the
                // second bitmap, or null when only one is returned.
                pageResources.add(new IconPair(getResources().getString(tipHelper.scaleSize(i)), images[0], images.length > 1 ? images[1] : null));
            } catch (Exception e) {
                SafeRunner.log(e);
                break;
            }
        }
        // Publishes the pages on the activity-scoped TipsViewModel; the adapter itself receives
        // only the page count.
        viewModel.tips.setValue(pageResources);
        viewPager.setAdapter(new PageAdapter(requireActivity(), pageResources.size()));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Each selected page updates the static index, saves it, and refreshes the
                // counter.
                setTipIndex(position);
                persistTipIndex();
                showTipCount(pages);
            }
        });
        // Jumps without animation to the tip stored in preferences.
        viewPager.setCurrentItem(tipIndex, false);
        arrowLeft.setOnClickListener(v -> goToPreviousTip(viewPager, arrowLeft));
        arrowRight.setOnClickListener(v -> goToNextTip(viewPager, arrowRight));
        builder.setTitle(R.string.dialog_title_tip)
                .setView(dialogBody)
                .setNegativeButton(R.string.dialog_button_dismiss, null);
        return builder.create();
    }
}
