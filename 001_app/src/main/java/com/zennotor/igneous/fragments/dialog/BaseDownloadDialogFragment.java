/*
 * Shows a progress dialog that mirrors the activity-scoped StatusViewModel. The label, count and
 * total LiveData drive the task text, the bar's maximum and its progress, shown as "progress/max".
 * The Cancel button writes true to the view model's flag. That same flag, once true, dismisses the
 * dialog, so anything that sets it closes the dialog too.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.zennotor.igneous.R;

import dialogs.DialogOwner;

import viewmodels.StatusViewModel;

public class BaseDownloadDialogFragment extends DialogOwner {
    /**
     * Cached so each update can show the other value; both start at 0, so a count of 10 arriving
     * before any total shows "0/10".
     */
    public int max, progress;
    public ProgressBar progressBar;

    /**
     * Cancelling only raises the shared flag, which other observers of the view model see as well.
     */
    public static void cancelDownload(StatusViewModel statusViewModel, DialogInterface dialog, int id) {
        statusViewModel.getFlag().setValue(true);
    }

    private void updateMax(TextView textElapsed, Integer maximum) {
        max = maximum;
        progressBar.setMax(maximum);
        textElapsed.setText(progress + "/" + maximum);
    }

    private void updateProgress(TextView textElapsed, Integer value) {
        progress = value;
        // The animated overload exists only from API 24 (N); older devices jump straight to the
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            progressBar.setProgress(value, true);
        else
            progressBar.setProgress(value);

        textElapsed.setText(value + "/" + max);
    }

    public static void onDialogShown(DialogInterface dialogInterface) {}

    public static void dismissWhenDone(AlertDialog dialog, Boolean success) {
        if (success)
            dialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder(getActivity());
        View dialogView = inflateDialogView(getActivity(), R.layout.dialog_download_base);
        String title = getArguments().getString(getString(R.string.bundle_title));
        TextView textLabelTask = dialogView.findViewById(R.id.labelTask);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.download_progress_bar);
        TextView textElapsed = (TextView) dialogView.findViewById(R.id.elapsed);

        // Back presses and outside touches can't close the dialog, so it stays up until a button
        // is pressed or the flag turns true.
        setCancelable(false);

        // Scoped to the activity, so this instance outlives the dialog and is shared with anything
        // else in that activity that asks for StatusViewModel.
        StatusViewModel statusViewModel = new ViewModelProvider(requireActivity()).get(StatusViewModel.class);

        statusViewModel.getLabel().observe(this, textLabelTask::setText);
        statusViewModel.getCount().observe(this, (maximum) -> updateMax(textElapsed, maximum));
        statusViewModel.getTotal().observe(this, (value) -> updateProgress(textElapsed, value));

        builder
                .setTitle(title)
                .setView(dialogView)
                .setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, id) -> cancelDownload(statusViewModel, dialog, id));
        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(BaseDownloadDialogFragment::onDialogShown);
        statusViewModel.getFlag().observe(this, success -> dismissWhenDone(dialog, success));
        return dialog;
    }
}
