/*
 * Asks for a target directory and file name for an export, and provides Task, which writes a list
 * of SpannableString lines to a path. The name field defaults to a date-based name, and the
 * location text is filled from DirectoryNavigator's result through onActivityResult with request
 * code 0. A GroupErrorCheckService pairs a location check at index 0 with a file-exists check at
 * index 1, and their results control the positive button, which starts disabled. Pressing done
 * hands the combined path to the DialogListener that the host activity must implement.
 */
package com.zennotor.igneous.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dialogs.DialogOwner;

import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.InfoTextView;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.LocationErrorCheckService;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import core.AppDirs;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import validation.ValidationResult;

public class ExportDialogFragment extends DialogOwner {

	/**
	 * Shows the chosen directory; the validation check, the text watcher and onSaveClick all read
	 * it.
	 */
	public TextView location;

	/**
	 * Writes the lines in order without adding separators, through a FileOutputStream, which
	 * overwrites an existing file. Returns false if the file cannot be opened, a line cannot be
	 * appended, or the flush or close fails; otherwise returns true.
	 */
	public static final class Task implements InstallDialogFragment.Runnable {

		private final String directory;
		private final List<SpannableString> list;

		public Task(String directory, List<SpannableString> list) {
			this.directory = directory;
			this.list = list;
		}

		@Override
		public boolean run() {

			BufferedWriter writer;

			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(directory)));
			}
			catch (FileNotFoundException e) { return false; }

			for (SpannableString line : list) {
				try {
					writer.append(line);
				}
				catch (IOException e) {
					// Closes the writer before giving up so the file stream is not left open.
					try { writer.close(); } catch (IOException ignored) {}
					return false;
				}
			}

			try {
				writer.flush();
				writer.close();
			}
			catch (IOException e) {
				try { writer.close(); } catch (IOException ignored) {}
				return false;
			}
			return true;

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Opens the soft keyboard as soon as the dialog's window exists.
		super.onActivityCreated(savedInstanceState);
		//noinspection ConstantConditions
		if (getDialog() != null && getDialog().getWindow() != null)
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		String message = data.getAction();

		// Request code 0 matches the browse call in onLocationClick; the path comes in as the
		// Intent action and its first character is dropped before display.
		if (requestCode == 0) location.setText(message.substring(1));

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host must implement DialogListener; any other host fails here with a
			// ClassCastException that carries its description.
			dialogListener	= (DialogListener)context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ getString(R.string.message_exception_dialog_listener));
		}
	}

	@android.annotation.SuppressLint("SetTextI18n")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = createBuilder(getActivity());
		ViewGroup root = (ViewGroup) inflateView(getActivity(), R.layout.dialog_export);

		location = root.findViewById(R.id.location);
		InfoTextView locationInfo = root.findViewById(R.id.location_info);
		DialogEditText name = root.findViewById(R.id.input_name);
		InfoTextView nameInfo = root.findViewById(R.id.name_info);

		// default the file name to the current date + the extension
		name.setText(new SimpleDateFormat(getString(R.string.misc_pattern_date), Locale.ENGLISH)
				.format(new Date()) + getString(R.string.misc_extension_text));
		// Selects all but the last four characters, so with a four-character extension typing
		// replaces only the date part.
		name.setSelection(0, name.length() - 4);

		builder
				.setView(root)
				.setPositiveButton(getString(R.string.dialog_button_done), (dialog, which) -> onSaveClick(name, dialog, which))
				.setNegativeButton (getString (R.string.dialog_button_cancel), null);

		final LocationErrorCheckService locationErrorCheck = new LocationErrorCheckService();
		// Index 0 holds the location check and index 1 this existence check, which ignores its
		// input and tests the current location and name together. A missing storage permission
		// yields an empty message.
		final GroupErrorCheckService groupErrorCheck = new GroupErrorCheckService(locationErrorCheck, new ErrorCheckService() {

			@Override
			public ValidationResult check(String input) {
				try {
					return FileUtils.fileOf(location.getText() + LocalizedStrings.backslash + name.getText()).exists() ?
							new ValidationResult(getString(R.string.message_file_already_exist)) : new ValidationResult("");
				}
				catch (StoragePermissionNotGrantedException e) { return new ValidationResult(""); }
			}

		});

		// The name field reports into nameInfo through the group at index 1, the existence check.
		name.watchInput(this, nameInfo, groupErrorCheck, 1);

		location.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A location change validates the location at index 0, then reruns the name check
				// at index 1 so the existence test sees the new directory, and then updates the
				// button.
				groupErrorCheck.setSelectedIndex(0);
				locationInfo.setText(groupErrorCheck.check(s.toString()).getMessage());

				groupErrorCheck.setSelectedIndex(1);
				groupErrorCheck.check(name.getText().toString());
				GroupErrorCheckService.updateDialogButton((AlertDialog) getDialog(), groupErrorCheck);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}

		});

		location.setOnClickListener(this::onLocationClick);
		// The prompt is set after the watcher is attached, so validation runs once on this initial
		// text.
		location.setText(getString(R.string.dialog_message_choose_location));

		Dialog dialog = builder.create();
		// Done stays disabled on show until validation enables it.
		dialog.setOnShowListener(ExportDialogFragment::disablePositiveButton);
		return dialog;

	}

	private void onLocationClick(View v) {
		// use the original message without its last character
		String message = getString(R.string.dialog_message_choose_location);
		// Browsing starts at the app directory with request code 0, which onActivityResult
		// matches.
		DirectoryNavigator.browse(
				message.substring(0, message.length() - 1),
				AppDirs.getDirectory().getAbsolutePath(),
				this,
				0, true,
				false);
	}

	private void onSaveClick(DialogEditText saveFileName, DialogInterface dialogInterface, int whichButton) {
		// Joins the absolute form of the shown location, a separator and the typed name.
		String fileName = FileUtils.absolutePathOf(location.getText().toString()) + LocalizedStrings.backslash + saveFileName.getText().toString();
		dialogListener.onDialogResult(this, fileName);
	}

	// disable the positive button by default
	public static void disablePositiveButton(DialogInterface dialog) {
		//noinspection ConstantConditions
		((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

}
