/*
 * Shows read-only statistics from a ProjectInfo passed in the arguments: one labelled line per
 * count, a combined file and folder total, and a formatted size. A switch starts from the show
 * argument, and each toggle reports the new state to the host through DialogListener, which
 * onAttach requires the host activity to implement.
 */
package com.zennotor.igneous.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.io.FileUtils;
import app.io.LocalizedStrings;

import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectInfo;

import dialogs.DialogOwner;

public class ProjectInfoDialogFragment extends DialogOwner {

	public TextView pathView;
	public TextView classView;
	public TextView interfaceView;
	public TextView enumView;
	public TextView totalView;
	public TextView sizeView;
	public TextView libraryView;
	public SwitchCompat showSwitch;
	
	public ProjectInfoDialogFragment() {

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails immediately with a ClassCastException naming the host when it does not implement
		// DialogListener.
		try {
			dialogListener = (DialogListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
		}
	}
	
	@NonNull
	@SuppressLint("SetTextI18n")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = DialogOwner.createDialogBuilder(getActivity());

		View view = DialogOwner.inflateView(getActivity(), R.layout.dialog_info_project);
		
		pathView = view.findViewById(R.id.info_path);
		classView = view.findViewById(R.id.info_class);
		interfaceView = view.findViewById(R.id.info_interface);
		enumView = view.findViewById(R.id.info_enum);
		libraryView = view.findViewById(R.id.info_library);
		totalView = view.findViewById(R.id.info_total);
		sizeView = view.findViewById(R.id.info_size);
		showSwitch = view.findViewById(R.id.info_switch);
		
		// The arguments must hold a ProjectInfo under the info key; its counts are read per type
		// below.
		ProjectInfo info = (ProjectInfo) getArguments().get(getString(R.string.bundle_info));
		int fcount = info.getCount(ProjectInfo.Type.FILE);
		int dcount = info.getCount(ProjectInfo.Type.DIR);
		// plural forms; the trailing "s" is cut off for a single item
		StringBuilder n = new StringBuilder(getString(R.string.word_file) + "s");
		StringBuilder d = new StringBuilder(getString(R.string.word_folder) + "s");
		// Counts above 1 keep the plural, while 0 and 1 get the word without its final character.
		// E.g. 1 file and 3 folders give "1", the singular file word and a comma, then "3", the
		// plural folder word and a point.
		String total = new StringBuilder()
				.append(fcount)
				.append(fcount > 1 ? (LocalizedStrings.space + n + LocalizedStrings.comma + LocalizedStrings.space) : (LocalizedStrings.space + n.substring(0, n.length()-1) + LocalizedStrings.comma + LocalizedStrings.space))
				.append(dcount)
				.append(dcount > 1 ? (LocalizedStrings.space + d) : (LocalizedStrings.space + d.substring(0, d.length()-1)))
				.append(LocalizedStrings.point)
				.toString();

		// The size is formatted by FileUtils from the raw value in ProjectInfo.
		String fileSize = FileUtils.formatFileSize(info.getSize());
		// Every line below reads as label, this delimiter, then the value.
		String delim = LocalizedStrings.colon + LocalizedStrings.space;
		pathView.setText(getString(R.string.word_path) + delim + info.getPath());
		classView.setText(getString(R.string.message_class) + delim + info.getCount(ProjectInfo.Type.CLASS));
		interfaceView.setText(getString(R.string.word_interface) + delim + info.getCount(ProjectInfo.Type.INTERFACE));
		enumView.setText(getString(R.string.word_enum) + delim + info.getCount(ProjectInfo.Type.ENUM));
		libraryView.setText(getString(R.string.word_library) + delim + info.getCount(ProjectInfo.Type.LIBRARY));
		totalView.setText(getString(R.string.word_total) + delim + total);
		sizeView.setText(getString(R.string.word_size) + delim + fileSize);
		// The initial state comes from the arguments and is set before the listener is attached,
		// so it is not reported as a toggle.
		showSwitch.setChecked(getArguments().getBoolean(getString(R.string.bundle_show)));
		showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change, on or off, is sent at once, and the dialog stays open.
				dialogListener.onDialogResult(ProjectInfoDialogFragment.this, isChecked);
			}
		
		});
		
		// The dismiss button has no handler, so it only closes the dialog.
		builder.setTitle(getString(R.string.dialog_title_project_info))
			.setView(view)
			.setPositiveButton(getString(R.string.dialog_button_dismiss), null);
		return builder.create();
	}
}
