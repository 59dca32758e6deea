/*
 * Builds the run configuration dialog in one of two forms: Java, with a main class and three
 * argument fields, or Maven, with a goal, a profile and three checkboxes. Both forms are prefilled
 * from the fragment arguments and Prefs, and on confirm the chosen values and configurationType go
 * to the host's DialogListener. Maven is offered only when the current project is a MavenProject
 * and addon 3 is active; otherwise its spinner entry is disabled. The static configurationType and
 * selectedMainIndex are written by spinner listeners and read by the confirm handler, while
 * onActivityResult writes into jreView, which onCreateDialog binds.
 */
package com.zennotor.igneous.fragments.dialog;

import static app.io.LocalizedStrings.backslash;
import static app.io.LocalizedStrings.point;
import static app.io.LocalizedStrings.space;
import static app.io.LocalizedStrings.underscore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import t9.MavenAddon;
import bootstrap.AppBootstrap;
import dialogs.DialogOwner;
import logging.Logger;
import settings.Prefs;
import app.ui.MessageDialogs;

import classmodel.ProjectManager;
import classmodel.ProjectSession;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.SpinnerItemAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.LocationErrorCheckService;

import java.util.ArrayList;
import java.util.List;

public class RunConfigurationDialogFragment extends DialogOwner
{
	/**
	 * Static, so it outlives one dialog: with Maven active and its preference false, the previous
	 * value is kept.
	 */
	public static int configurationType;
	public ErrorCheckService errorCheckService;
	public TextView jreView;
	/**
	 * Index into mainClasses, set by the main-class spinner and read by the Java confirm branch.
	 */
	public int selectedMainIndex;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try{ dialogListener = (DialogListener)context; }
		catch(ClassCastException ex) { throw new ClassCastException(context.toString() + getStringResource(R.string.message_exception_dialog_listener)); }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = createDialogBuilder(getHostContext());
		View rootView = inflateView(getHostContext(), R.layout.dialog_run_configuration);
		View typeJava = rootView.findViewById(R.id.type_java);
		View typeMaven = rootView.findViewById(R.id.type_maven);
		ProjectManager manager = ProjectSession.getManager();

		if(manager == null)
		{
			dismissDialog();
			// With no manager the dismissal is requested and an empty built dialog is shown and
			// returned.
			return builder.show();
		}

		boolean mavenActive = manager.getCurrentProject() instanceof MavenProject && AddonManager.isAddonActive(3);

		// 0 is the Java configuration, 1 the Maven one
		if(!mavenActive) configurationType = 0;
		else if(Prefs.getPrefs().getBoolean(manager.getCurrentProject().getProperties().getPrefix() + underscore + getStringResource(R.string.misc_maven), false)) configurationType = 1;

		if(configurationType == 0)
		{
			typeJava.setVisibility(View.VISIBLE);
			typeMaven.setVisibility(View.GONE);
		}
		else
		{
			typeJava.setVisibility(View.GONE);
			typeMaven.setVisibility(View.VISIBLE);
		}

		jreView = rootView.findViewById(R.id.jre);
		EditText argsView = rootView.findViewById(R.id.argument);
		EditText compilerArgsView = rootView.findViewById(R.id.argument_javac);
		EditText vmArgsView = rootView.findViewById(R.id.argument_vm);
		EditText goalView = rootView.findViewById(R.id.input_goal);
		EditText profileView = rootView.findViewById(R.id.input_profile);
		CheckBox debugCheckBox = rootView.findViewById(R.id.checkbox_maven_debug);
		CheckBox offlineCheckBox = rootView.findViewById(R.id.checkbox_maven_offline);
		CheckBox nonRecursiveCheckBox = rootView.findViewById(R.id.checkbox_maven_non_recursive);
		View limitationView = rootView.findViewById(R.id.limitation);

		// Defaults to an empty string, so selectEntry stays 0 unless an entry equals it.
		String mainClass = getArgs().getString(getStringResource(R.string.bundle_main), "");
		List<String> args = getArgs().getStringArrayList(getStringResource(R.string.bundle_args));
		List<String> compilerArgs = getArgs().getStringArrayList(getStringResource(R.string.bundle_args1));
		List<String> vmArgs = getArgs().getStringArrayList(getStringResource(R.string.bundle_args2));
		ArrayList<String> mainClasses = (ArrayList)getArgs().getSerializable(getStringResource(R.string.bundle_project));

		AppCompatSpinner typeSpinner = rootView.findViewById(R.id.spinner_type);
		SpinnerItemAdapter typeSpinnerEntries = new SpinnerItemAdapter(getFragmentContext(), R.layout.spinner_dialog_item);
		typeSpinnerEntries.addItem(0, getStringResource(R.string.dialog_title_configuration_java));
		typeSpinnerEntries.addItem(1, getStringResource(R.string.dialog_title_configuration_maven));
		typeSpinner.setAdapter(typeSpinnerEntries);
		typeSpinner.setSelection(configurationType);

		// The listener that switches forms is installed only when Maven is active, and through
		// post, so it runs after the current message.
		if(mavenActive) typeSpinner.post(() -> setupTypeSwitch(typeSpinner, typeJava, typeMaven));
		else typeSpinnerEntries.setEnabledAt(1, false);

		AppCompatSpinner entryPoint = rootView.findViewById(R.id.spinner_main);
		int count = 0;
		int selectEntry = 0;
		SpinnerItemAdapter adapter = new SpinnerItemAdapter(getFragmentContext(), R.layout.spinner_dialog_item);
		// mainClasses keeps the raw names, which confirm returns; only the shown text has each
		// backslash match replaced by point. The last equal item is selected: ["a","b","c"] with
		// "b" selects 1.
		for(String item : mainClasses)
		{
			if(mainClass.equals(item)) selectEntry = count;
			adapter.addItem(count++, item.replaceAll(backslash, point));
		}
		entryPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				selectedMainIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
		entryPoint.setAdapter(adapter);
		entryPoint.setSelection(selectEntry);

		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int whichButton)
			{
				if(configurationType == 0)
				{
					// An empty list yields an empty main class instead of an index error.
					String selectedMain = mainClasses.isEmpty() ? "" : mainClasses.get(selectedMainIndex);
					String parameters = argsView.getText().toString();
					String compilerParameters = compilerArgsView.getText().toString();
					String vmParameters = vmArgsView.getText().toString();
					dialogListener.onDialogResult(RunConfigurationDialogFragment.this, selectedMain, parameters, compilerParameters, vmParameters, configurationType);
				}
				else
				{
					String goal = goalView.getText().toString();
					String profile = profileView.getText().toString();
					// A comma list gets a leading space before the profile prefix: "dev" becomes
					// prefix + "dev", and "a,b" becomes prefix + space + "a,b". An empty profile
					// stays empty.
					if(profile.contains(",")) profile = space + profile;
					if(!profile.isEmpty()) profile = BaseActivity.appContext.getString(R.string.misc_maven_profile) + profile;
					boolean debugMode = debugCheckBox.isChecked();
					boolean offlineMode = offlineCheckBox.isChecked();
					boolean nonRecursive = nonRecursiveCheckBox.isChecked();
					// Arguments go as goal, profile, offline, non-recursive, debug, type, which is
					// not the order the checkboxes are read.
					dialogListener.onDialogResult(RunConfigurationDialogFragment.this, goal, profile, offlineMode, nonRecursive, debugMode, configurationType);
				}
			}
		};

		builder.setView(rootView)
		  .setPositiveButton(getStringResource(R.string.dialog_button_done), positiveClickListener)
		  .setNegativeButton(getStringResource(R.string.dialog_button_cancel), null);

		LocationErrorCheckService lcs = (LocationErrorCheckService)(errorCheckService = new LocationErrorCheckService());
		new GroupErrorCheckService(lcs);

		// Each list is joined with spaces and the trailing space dropped: ["-a","-b"] gives "-a -b
		// " and then "-a -b". An empty list leaves the field empty, and the cursor goes to the
		// end.
		StringBuilder allArgs = new StringBuilder();
		for(String arg : args) allArgs.append(arg).append(space);
		if(allArgs.length() > 0) allArgs = new StringBuilder(allArgs.substring(0, allArgs.length() - 1));
		String joinedArgs = allArgs.toString();

		argsView.setText(joinedArgs);
		argsView.setSelection(allArgs.length());

		// The builder is replaced rather than cleared, repeating the same join for the compiler
		// and then the VM arguments.
		allArgs = new StringBuilder();
		for(String arg : compilerArgs) allArgs.append(arg).append(space);
		if(allArgs.length() > 0) allArgs = new StringBuilder(allArgs.substring(0, allArgs.length() - 1));
		joinedArgs = allArgs.toString();

		compilerArgsView.setText(joinedArgs);
		compilerArgsView.setSelection(allArgs.length());

		allArgs = new StringBuilder();
		for(String arg : vmArgs) allArgs.append(arg).append(space);
		if(allArgs.length() > 0) allArgs = new StringBuilder(allArgs.substring(0, allArgs.length() - 1));
		joinedArgs = allArgs.toString();

		vmArgsView.setText(joinedArgs);
		vmArgsView.setSelection(allArgs.length());

		if(mavenActive)
		{
			MavenProject project = (MavenProject)manager.getCurrentProject();
			// Goal, profile and checkbox states come from per-project Prefs keys given by the
			// MavenProject; missing keys give empty text or unchecked boxes.
			String value = Prefs.getPrefs().getString(project.getGoalKey(), "");
			goalView.setText(value);
			// Cursor placement is posted, so it runs after onCreateDialog returns.
			goalView.post(()->placeCursorAtEndOfGoal(goalView));

			value = Prefs.getPrefs().getString(project.getProfileKey(), "");
			// The profile is stored with its prefix, which saving adds again: the field shows it
			// without.
			String profilePrefix = BaseActivity.appContext.getString(R.string.misc_maven_profile);
			// A stored prefix + " a,b" comes back as "a,b", since trim removes the space that
			// confirm inserts before comma lists.
			profileView.setText(value.startsWith(profilePrefix) ? value.substring(profilePrefix.length()).trim() : value);
			profileView.post(()->placeCursorAtEndOfProfile(profileView));

			debugCheckBox.setChecked(Prefs.getPrefs().getBoolean(project.getDebugKey(), false));
			offlineCheckBox.setChecked(Prefs.getPrefs().getBoolean(project.getOfflineKey(), false));
			nonRecursiveCheckBox.setChecked(Prefs.getPrefs().getBoolean(project.getNonRecursiveKey(), false));
			limitationView.setOnClickListener(v->showLimitationDialog(v));
		}

		Dialog dialog = builder.create();
		// Without a workspace, confirm is disabled as soon as the dialog shows.
		if(!ProjectProperties.workspaceExists()) dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				AlertDialog dialog = (AlertDialog)dialogInterface;
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setEnabled(false);
			}
		});

		return dialog;
	}

	/**
	 * Each selection rewrites configurationType and shows the matching form, position 0 being
	 * Java.
	 */
	private void setupTypeSwitch(AppCompatSpinner spinner, View typeJava, View typeMaven)
	{
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
			{
				configurationType = position;
				if(position == 0)
				{
					typeJava.setVisibility(View.VISIBLE);
					typeMaven.setVisibility(View.GONE);
				}
				else
				{
					typeJava.setVisibility(View.GONE);
					typeMaven.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});
	}

	/**
	 * Puts the cursor after the last character; called through post from onCreateDialog.
	 */
	public static void placeCursorAtEndOfGoal(EditText goalView)
	{
		goalView.setSelection(goalView.length());
	}

	public static void placeCursorAtEndOfProfile(EditText profileView)
	{
		profileView.setSelection(profileView.length());
	}

	private void showLimitationDialog(View view)
	{
		// Does nothing unless addon 3 is active. A limitation id with no string resource is logged
		// after AppBootstrap.ensureInitialized, and the message then shows an empty text.
		if(AddonManager.isAddonActive(3))
		{
			MavenAddon addon = (MavenAddon)AddonManager.getInstalledAddon(3);
			int resouceId = addon.getLimitation();
			String title = "";
			try{ title = BaseActivity.appContext.getResources().getString(resouceId); }
			catch(Resources.NotFoundException ex)
			{
				AppBootstrap.ensureInitialized(BaseActivity.appContext);
				Logger.getInstance().logError(ex);
			}
			MessageDialogs.showSimpleMessage(getStringResource(R.string.dialog_title_limitation), title, getFragmentManager());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The JRE label keeps its text when touch returns empty; otherwise it shows the returned
		// string without its first character.
		String jre = ProjectProperties.touch(data.getAction());
		jreView.setText(jre.isEmpty() ? jreView.getText() : jre.substring(1));
	}
}
