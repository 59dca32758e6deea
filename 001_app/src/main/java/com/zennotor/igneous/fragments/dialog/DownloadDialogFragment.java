/*
 * Shows a non-cancelable dialog that downloads one or more modules through JdkSetup, shows their
 * progress and reports how the download ends. onCreateDialog registers a listener on
 * JdkSetup.client and, on a fresh creation only, starts the download. The success callback of
 * startDownload stores the session id in the static sessionId, and updateProgress drops every
 * event whose id differs. Failures go through postDownloadFailed to onDownloadFailed, which
 * informs the caller and dismisses at once or defers dismissal through pendingTasks until the
 * dialog is shown. onDownloadFailed, the cancel button and onDestroy each unregister the listener.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dialogs.DialogOwner;

import bootstrap.AppBootstrap;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.MainActivity;

import settings.Prefs;

import v5.DownloadEvent;
import v5.DownloadListener;

import app.io.LocalizedStrings;
import app.io.SafeRunner;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import app.setup.JdkSetup;

import app.ui.MessageDialogs;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

public class DownloadDialogFragment extends DialogOwner {

	/** Track last started download session so progress callbacks can ignore older downloads. */
	public static int sessionId;

	public String moduleName;
	/**
	 * Holds work deferred until the dialog is shown; every access synchronizes on the list itself.
	 */
	public final List<Runnable> pendingTasks = new ArrayList<>();
	public DownloadListener listener;

	public ProgressBar progressBar;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = createBuilder(getActivity());
		final View root = inflateView(getActivity(), R.layout.dialog_download);
		final String builderTitle = getArguments().getString(getString(R.string.bundle_title));
		progressBar = root.findViewById(R.id.download_progress_bar);
		final TextView progressDisplay = root.findViewById(R.id.elapsed);
		setCancelable(false);
		moduleName = getArguments().getString(getString(R.string.bundle_module));

		JdkSetup.init(getContext());

		listener = downloadEvent -> updateProgress(progressDisplay, downloadEvent);

		JdkSetup.client.registerListener(listener);

		// A download starts only on a fresh creation, so recreating from saved state does not open
		// a second session; the new listener still filters on the static sessionId.
		if (savedInstanceState == null) {

			final boolean redownload = Prefs.getPrefs().getBoolean(getString(R.string.pref_jdt_reinstall), false);

			// For a module name containing the hotspot VM string, the tip module is always added,
			// and the base VM module is added as well unless the reinstall preference is set.
			if (moduleName.contains(getString(R.string.module_hotspot_vm))) {

				if (redownload) startDownload(moduleName, getString(R.string.module_tip));
				else startDownload(moduleName, getString(R.string.module_hotspot_vm_base), getString(R.string.module_tip));

			}
			else startDownload(moduleName);

		}

		builder
				.setTitle(builderTitle)
				.setView(root)
				.setNegativeButton(getString(R.string.dialog_button_cancel), this::onCancelClick);
		Dialog dialog = builder.create();
		// Runs and clears any deferred tasks, such as a dismissal queued by onDownloadFailed, once
		// the dialog appears.
		dialog.setOnShowListener(this::runPendingTasks);
		return dialog;
	}

		private void updateProgress(TextView progressDisplay, DownloadEvent downloadEvent) {

		Logger.getInstance().debug("Session Id:\t" + sessionId + "\t" + downloadEvent.getSessionId() + "\t" + downloadEvent.getStatus());

		// Events from any older or foreign session are ignored here.
		if (downloadEvent.getSessionId() != sessionId) return;

		// the download needs the user's confirmation
		if (downloadEvent.getStatus() == 8)
			try { JdkSetup.client.startConfirmation(downloadEvent, getActivity(), 77); }
			catch (IntentSender.SendIntentException e) { postDownloadFailed(e); }

		// the download failed
		if (downloadEvent.getStatus() == 6) {
			Logger.getInstance().error(new RuntimeException(String.valueOf(downloadEvent.getErrorCode())));
			MessageDialogs.showSimpleMessage(getString(R.string.word_error), "Error Code:\t" + downloadEvent.getErrorCode(), getParentFragmentManager());
			// Error code -1 retries instead of closing; a hotspot module is retried with only the
			// base module and without the tip.
			if (downloadEvent.getErrorCode() == -1) {

				if (moduleName.contains(getString(R.string.module_hotspot_vm)))
					startDownload(moduleName, getString(R.string.module_hotspot_vm_base));
				else startDownload(moduleName);
			}
			else {
				// Every error code other than -1 closes the dialog; -10 posts the storage message,
				// and any other code replaces "%E" in the generic message, e.g. -3 gives a message
				// containing "-3".
				dismiss();
				if (downloadEvent.getErrorCode() == -10) {
					SnackbarHelper.postSnackbar(getString(R.string.message_other_download_failed_storage), Snackbar.LENGTH_LONG);
				}
				else {
					SnackbarHelper.postSnackbar(getString(R.string.message_other_download_failed).replace("%E", "" + downloadEvent.getErrorCode()), Snackbar.LENGTH_LONG);
				}
			}
		}

		else
			switch (downloadEvent.getStatus()) {

				case 2:

					// Rounds sizes up to two decimals, e.g. 12345678 bytes / 1000000 = 12.345678,
					// shown as "12.35".
					DecimalFormat df = new DecimalFormat("#.##");
					df.setRoundingMode(RoundingMode.CEILING);

					// determine the total download size
					double total_double = downloadEvent.getTotal();

					// use the total size in bytes as the progress bar maximum
					progressBar.setMax((int)total_double);

					// convert the total download size to Mega Bytes format
					String total = df.format(total_double / 1000000)
								   + LocalizedStrings.space
								   + getString(R.string.misc_mega_byte);

					// get the current progress
					double progress_double = downloadEvent.getProgress();

					// show the current progress in bytes on the progress bar
					progressBar.setProgress((int)progress_double);

					// convert the current progress to Mega Bytes format
					String progress = df.format(progress_double / 1000000);

					// update the text
					progressDisplay.setText(progress + LocalizedStrings.backslash + total);

					break;

				case 5:

					// The tip-installed preference is set only when the finished module is the VM
					// that JdkSetup names.
					if (moduleName.equals(JdkSetup.getVmName()))
						Prefs.getPrefs().edit().putBoolean(BaseActivity.appContext.getString(R.string.pref_tip_installed), true).apply();

					AppBootstrap.prepare(BaseActivity.appContext);

					// The result target gets request code 1, RESULT_OK and an Intent whose action
					// is the module name.
					if (getResultTarget() != null) getResultTarget().onActivityResult(1, Activity.RESULT_OK, new Intent(moduleName));
					dismiss();

					break;

				case 3:
					// This status has no byte counts to show, so the bar becomes indeterminate and
					// the text shows the updating message.
					progressBar.setIndeterminate(true);
					progressDisplay.setText(getString(R.string.misc_updating));
					break;

			}

	}

	private void onDownloadFailed(Exception e) {

		SafeRunner.reportError(e);

		// The message is the localized prefix followed directly by the exception message.
		String message = BaseActivity.appContext.getString(R.string.message_exception_download_failed) + e.getMessage();

		// download called from add-on dialog
		if (getResultTarget() != null && getResultTarget() instanceof AddonDialogFragment && !getResultTarget().isRemoving())
			getResultTarget().onActivityResult(1, Activity.RESULT_CANCELED, new Intent(message));

		// download called from any other fragment
		else if (getActivity() != null) {
			if (getActivity() instanceof MainActivity) ((MainActivity)getActivity()).onActivityResult(1, Activity.RESULT_CANCELED, new Intent(message));
			else
				MessageDialogs.showSimpleMessage(getString(R.string.word_error), message, getActivity().getSupportFragmentManager());
		}

		JdkSetup.client.unregisterListener(listener);

		// When the fragment is not resumed, the dismissal waits in pendingTasks until the show
		// listener runs it.
		if (isResumed()) dismiss();
		else synchronized (pendingTasks) { pendingTasks.add(this::dismiss); }


    }

	private void postDownloadFailed(Exception e) {
		// Serves as the failure callback for JdkSetup.execute and for a failed confirmation; the
		// handler runs inside SafeRunner.runSafely.
		SafeRunner.runSafely(() -> onDownloadFailed(e));
	}

	/**
	 * Store the session ID and log the requested modules.
	 * @param moduleNames The requested module names.
	 * @param sessionId The session ID.
	 */
	public static void setSessionModule(String[] moduleNames, Integer sessionId) {

		// store the currently active sessionId
		DownloadDialogFragment.sessionId = sessionId;

		// build a string to store the list of modules as a string
		String module = "";
		// Joins the names with tabs for the log, e.g. {"a", "b"} gives "a\tb\t".
		for (String moduleName : moduleNames) module += moduleName + "\t";

		Logger.getInstance().debug("Module:\t" + module + "\t" + sessionId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JdkSetup.client.unregisterListener(listener);
	}

	private void onCancelClick(DialogInterface dialog, int which) {
		// Cancels whichever session the static sessionId names and stops listening; the negative
		// button then closes the dialog.
		JdkSetup.client.cancelSession(sessionId);
		JdkSetup.client.unregisterListener(listener);
	}

	// start installing the given modules
	public final void startDownload(String... moduleNames) {
		// The session id is stored only when the success callback fires, so events that arrive
		// earlier are compared with the previous id.
		JdkSetup.execute(
				sessionId -> setSessionModule(moduleNames, sessionId),
				this::postDownloadFailed,
				moduleNames);
	}

	private void runPendingTasks(DialogInterface dialog) {
		synchronized (pendingTasks) {
			for (Runnable task : pendingTasks) task.run();
			pendingTasks.clear();
		}
	}

}
