/*
 * Shows a non-cancelable, indeterminate progress dialog while a registered task runs on an
 * AsyncTask. It then forwards the task's boolean result as onActivityResult to the parent fragment
 * or, when there is none, to the host activity. showProgress packs the title, request code, an
 * extra string and a ListenerRegistry id into the arguments. onCreateDialog looks the task up and
 * starts it only on first creation. The static activeTask outlives dialog recreation, and while it
 * runs its weak fragment reference is moved to the new instance.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

import dialogs.DialogOwner;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import core.ListenerRegistry;

public class ProgressDialogFragment extends DialogOwner {

	public static ProgressTask activeTask;

	public ProgressDialogFragment() {

	}

	/**
	 * The extra string becomes the result Intent's action, so the receiver gets back the argument
	 * it passed in.
	 */
	public static void showProgress(Context context, FragmentManager manager, int taskId, int titleId, String arg, int code) {
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		Bundle b = new Bundle();
		b.putString(context.getString(R.string.bundle_title), context.getString(titleId));
		b.putInt(context.getString(R.string.bundle_args), code);
		b.putString(context.getString(R.string.bundle_extra), arg);
		b.putInt(context.getString(R.string.bundle_task), taskId);
		dialog.setArguments(b);
		dialog.show(manager, ProgressDialogFragment.class.getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Finishes the task only if it still points at this instance.
		if (activeTask != null && activeTask.fragmentRef.get() == this) {
			ProgressTask.finishTask(activeTask);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogOwner.createDialogBuilder(getActivity());
		View view = DialogOwner.inflateView(getActivity(), R.layout.dialog_download);
		final String title = getArguments().getString(getString(R.string.bundle_title));
		final String extra = getArguments().getString(getString(R.string.bundle_extra));
		final int code = getArguments().getInt(getString(R.string.bundle_args));
		ProgressBar progress = view.findViewById(R.id.download_progress_bar);
		progress.setIndeterminate(true);
		setCancelable(false);
		if (savedInstanceState == null) {
			activeTask = new ProgressTask(this, (Runnable) ListenerRegistry.get(getArguments().getInt(getString(R.string.bundle_task))), extra, code);
			activeTask.execute();
		} else {
			// A recreated dialog with no running task closes itself at once, releasing a finished
			// task first.
			if (activeTask == null || activeTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (activeTask != null) {
					ProgressTask.finishTask(activeTask);
				}
				this.setShowsDialog(false);
				this.dismiss();
			} else {
				// recreated while the task still runs: let it report to this instance
				activeTask.fragmentRef = new WeakReference<>(this);
			}
		}
		builder.setTitle(title).setView(view);
		return builder.create();
	}

	public static class ProgressTask extends AsyncTask<Void, Void, Boolean> {

		public WeakReference<ProgressDialogFragment> fragmentRef;
		public final int requestCode;
		public final String action;
		public Runnable task;

		public ProgressTask(ProgressDialogFragment fragment, Runnable task, String action, int rcode){
			this.fragmentRef = new WeakReference<>(fragment);
			this.task = task;
			this.action = action;
			this.requestCode = rcode;
		}

		public static void finishTask(ProgressTask progressTask) {
			progressTask.releaseReferences();
		}

		/**
		 * Dismisses the fragment if it is still alive and drops both references. A task released
		 * before it runs makes doInBackground return false.
		 */
		public final void releaseReferences() {
			if (this.fragmentRef.get() != null) {
				this.fragmentRef.get().dismiss();
			}
			this.fragmentRef.clear();
			this.fragmentRef = new WeakReference<>(null);
			this.task = null;
		}

		@Override
		public Boolean doInBackground(Void... aVoid) {
			// Copied to a local so a concurrent release cannot null it between the check and the
			// call.
			Runnable current = task;
			return current != null && current.run();
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the fragment is gone, no result is delivered; true maps to RESULT_OK and false to
			// RESULT_CANCELED.
			if (this.fragmentRef.get() != null) {
				if (fragmentRef.get().getParentFragment() != null) {
					this.fragmentRef.get().getParentFragment().onActivityResult(requestCode, result ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent(action));
				} else {
					((BaseActivity)this.fragmentRef.get().getActivity()).onActivityResult(requestCode, result ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent(action));
				}
				releaseReferences();
			}
		}
	}

	/**
	 * Serializable and returning success, unlike java.lang.Runnable, so it can be stored in the
	 * registry and its outcome reported.
	 */
	public interface Runnable extends Serializable {
		boolean run();
	}
}
