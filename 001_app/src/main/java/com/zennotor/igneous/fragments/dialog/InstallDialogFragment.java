/*
 * Shows a non-cancelable progress dialog while a task fetched from ListenerRegistry runs in an
 * AsyncTask. The outcome goes to the parent fragment's onActivityResult, or to the activity's when
 * there is no parent. The task and module name are static so they outlive a recreated fragment;
 * the new instance reattaches to the task, or dismisses itself if the task has finished. When the
 * installed module equals JdkSetup's VM name, success also sets a group of install preferences and
 * updates StatusHub.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.io.LocalizedStrings;
import app.setup.JdkSetup;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.StatusHub;

import dialogs.DialogOwner;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;

import core.ListenerRegistry;
import settings.Prefs;

public class InstallDialogFragment extends DialogOwner {

    public ProgressBar progressBar;
    /**
     * Static, so every instance and the running task see the module of the latest fresh creation.
     */
    public static String moduleName;
    public static InstallTask installTask;

    public static String getModuleName() {
        return moduleName;
    }

    public static class InstallTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Weak so a finished or destroyed fragment can be collected. onDestroy clears it and a
         * recreated fragment points it at itself.
         */
        public WeakReference<InstallDialogFragment> fragmentRef;
        public Runnable installationTask;
        public int requestCode;

        public InstallTask(InstallDialogFragment fragmentRef, AssetManager assets,
                          final Runnable installationTask, final int requestCode) {
            this.fragmentRef = new WeakReference<>(fragmentRef);
            this.installationTask = installationTask;
            // Sent back unchanged as the request code; onCreateDialog passes the download type
            // here.
            this.requestCode = requestCode;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // A missing task counts as failure.
            return installationTask != null && installationTask.run();
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The preference and status updates happen only on success for the JDK setup's VM
            // module.
            if (result && InstallDialogFragment.getModuleName() != null &&
                    InstallDialogFragment.getModuleName().equals(JdkSetup.getVmName())) {
                Prefs.getPrefs().edit().putBoolean(
                        LocalizedStrings.jdkInstalledPref, true).putBoolean(
                                BaseActivity.appContext.getString(R.string.pref_git_installed),
                                        true).putBoolean(
                                                BaseActivity.appContext.getString(
                                                        R.string.pref_gradle_installed), true)
                        .putBoolean(
                                BaseActivity.appContext.getString(R.string.pref_jdt_installed),
                                        true).putBoolean(
                                                BaseActivity.appContext.getString(R.string.pref_src_installed),
                                        true).putBoolean(
                                                BaseActivity.appContext.getString(R.string.pref_jre_reinstall), true).apply();
                // Removes the StatusHub entries registered under code 0.
                StatusHub.removeByCode(0);
                JdkSetup.submitList(Collections.singletonList(JdkSetup.getVmName()),
                        BaseActivity.appContext.getString(R.string.pref_module_uninstalled));
                // The jdt reinstall flag is cleared only if it was set.
                if (Prefs.getPrefs().getBoolean(BaseActivity.appContext.getString(R.string.pref_jdt_reinstall),
                        false)) {
                    Prefs.getPrefs().edit().putBoolean(
                            BaseActivity.appContext.getString(R.string.pref_jdt_reinstall), false).apply();
                }
                // send analytics
                BaseActivity.logAnalyticsEventWithBundle(
                        BaseActivity.appContext.getString(R.string.firebase_event_jre_install),
                            new Bundle());
            }
            // With no attached fragment, the result is not delivered. Otherwise the intent's
            // action carries the module name.
            if (fragmentRef.get() != null) {
                if(fragmentRef.get().getParentFragment() != null)
                    fragmentRef.get().getParentFragment()
                            .onActivityResult(requestCode,
                                    result ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                                    new Intent(fragmentRef.get().getModuleName()));
                else
                    ((BaseActivity) fragmentRef.get().getActivity()).onActivityResult(requestCode,
                        result ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        new Intent(fragmentRef.get().getModuleName()));
                // After reporting, the task drops its fragment and work so it holds nothing
                // further.
                fragmentRef.get().dismiss();
                fragmentRef = new WeakReference<>(null);
                installationTask = null;
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the task so onPostExecute cannot report to this destroyed instance; a recreated
        // instance attaches itself in onCreateDialog.
        if (installTask != null) {
            installTask.fragmentRef = new WeakReference<>(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = DialogOwner.createBuilder(getActivity());
        View view = DialogOwner.inflate(getActivity(), R.layout.dialog_download);
        // Defaults to 2 when the argument is missing; it becomes the result's request code.
        int downloadType = getArguments().getInt(getString(R.string.bundle_type), 2);
        String title = getArguments().getString(getString(R.string.bundle_title));
        progressBar = view.findViewById(R.id.download_progress_bar);
        progressBar.setIndeterminate(true);
        setCancelable(false);
        // A null savedInstance means a fresh creation, which starts a new task; otherwise the
        // fragment is being recreated.
        if (savedInstance == null) {
            AssetManager manager = SetupDialogFragment.getPackageContext(getContext()).getAssets();
            moduleName = getArguments().getString(getString(R.string.bundle_module));
            // The task is looked up in ListenerRegistry by the integer id stored in the arguments.
            installTask = new InstallTask(this,
                    manager, (Runnable) ListenerRegistry.get
                    (getArguments().getInt(getString(R.string.bundle_task))), downloadType);
            installTask.execute();
        } else if (installTask == null || installTask.getStatus() == AsyncTask.Status.FINISHED) {
            /* process already finished */
            setShowsDialog(false);
            // The task has finished or is gone, so this recreated instance closes without showing.
            dismiss();
        } else {
            installTask.fragmentRef = new WeakReference<>(this);
        }
        builder.setTitle(title).setView(view);
        return builder.create();
    }

    /**
     * The unit of work for InstallTask; it runs in doInBackground off the main thread and returns
     * true on success.
     */
    public interface Runnable extends Serializable {
        boolean run();
    }

}
