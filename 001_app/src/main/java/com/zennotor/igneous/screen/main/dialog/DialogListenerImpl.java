/*
 * Turns the result of each dialog on the main screen into a project action, such as creating
 * classes, files, folders or packages, renaming, deleting, opening, importing, saving run
 * settings, changing modules, adding Maven dependencies or starting setup. onDialogResult picks a
 * branch by the dialog's runtime type and reads its values by position from the data array. Slow
 * work runs on new threads or through TaskRunner, and screen changes go through the activity. A
 * symbol rename has several steps: a progress dialog polls an EventRunnable, handleResponse
 * receives references and then the rename edits, and processRenameResult either applies the edits
 * or shows a ConfirmDialogFragment whose answer comes back to onDialogResult. release drops the
 * handler and removes the JDT listener.
 */
package com.zennotor.igneous.screen.main.dialog;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import app.format.CodeFormatter;

import app.io.FileUtils;
import app.io.LocalizedStrings;
import app.io.SafeRunner;

import app.jdt.JdtManager;

import app.pelranor.ResponseHandler;

import app.project.MavenBuildTask;
import app.project.MavenProjectTask;
import app.project.ProjectDisplayHandler;
import app.project.ProjectLoadTask;

import app.support.StringResources;

import app.ui.MessageDialogs;
import app.ui.RefactorManager;
import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;
import app.ui.TemplateHelper;

import classmodel.ExploreCoordinator;
import classmodel.ProjectManager;
import classmodel.ProjectSession;
import classmodel.TaskRunner;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.fragments.dialog.DeleteDialogFragment;
import com.zennotor.igneous.fragments.dialog.DependencyDialogFragment;
import com.zennotor.igneous.fragments.dialog.ImportDialogFragment;
import com.zennotor.igneous.fragments.dialog.InstallDialogFragment;
import com.zennotor.igneous.fragments.dialog.MessageDialogFragment;
import com.zennotor.igneous.fragments.dialog.ModuleDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewClassDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewIOFileDialogFragment;
import com.zennotor.igneous.fragments.dialog.NewProjectDialogFragment;
import com.zennotor.igneous.fragments.dialog.OpenDialogFragment;
import com.zennotor.igneous.fragments.dialog.ProgressDialogFragment;
import com.zennotor.igneous.fragments.dialog.ProjectInfoDialogFragment;
import com.zennotor.igneous.fragments.dialog.RenameDialogFragment;
import com.zennotor.igneous.fragments.dialog.RunConfigurationDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupDialogFragment;
import com.zennotor.igneous.fragments.dialog.StopThreadDialogFragment;
import com.zennotor.igneous.fragments.dialog.ViewClassDialogFragment;
import com.zennotor.igneous.jdt.model.Position;
import com.zennotor.igneous.jdt.model.Range;
import com.zennotor.igneous.jdt.model.TextEdit;
import com.zennotor.igneous.jdt.response.ResultResponseKind;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.GradleProject;
import com.zennotor.igneous.project.JavaFile;
import com.zennotor.igneous.project.MavenProject;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.project.exception.FileAlreadyExistsException;
import com.zennotor.igneous.project.exception.FolderNotFoundException;
import com.zennotor.igneous.project.exception.ProjectCreationFailedException;
import com.zennotor.igneous.project.exception.ProjectExistException;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.ProjectWatcher;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import logging.Logger;

import zallevia.ArrayMethod;
import zallevia.ResponseMethod;

import core.ListenerRegistry;
import settings.Prefs;

import workspace.WorkspaceEdit;

import app.process.ProcessEntry;

import protocol.ErrorResponse;
import protocol.Location;

public class DialogListenerImpl implements DialogListener {

	private MainActivity activity;
	
	/**
	 * A Handler built with no looper argument is bound to the looper of the thread that builds
	 * this object. applyTextEdits and showRenameConfirmation post to it, so their follow-up screen
	 * work runs on that thread and not on the worker or JDT thread that computed the edits.
	 */
	private Handler handler = new Handler();
	/**
	 * Each rename request replaces this listener. Only the latest one can be removed by
	 * handleResponse or release.
	 */
	private ResponseHandler onClientResponseListener;
	
	/**
	 * Holds the confirmation built by showRenameConfirmation. onDialogResult compares an incoming
	 * ConfirmDialogFragment with it to tell a rename confirmation from a project-switch
	 * confirmation.
	 */
	private ConfirmDialogFragment confirmDialogFragmentRename;
	
	public DialogListenerImpl(MainActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		// Closing the setup dialog is the point where the tip dialog may appear.
		if (dialog instanceof SetupDialogFragment) {
			activity.showTipDialogIfNeeded();
		}
		
		// Any dismissal drops the pending rename confirmation, so a later ConfirmDialogFragment
		// result takes the project-switch branch.
		if (confirmDialogFragmentRename != null) {
			confirmDialogFragmentRename = null;
		}
	}
	
	@Override
	public void onDialogResult(final DialogFragment dialog, Object...data) {
		// While an exploration task runs, every dialog result is dropped without action.
		if (ExploreCoordinator.isExploring()) return;
		
		// Held in an AtomicReference so lambdas and helpers such as createClass and showStatus can
		// replace and read the path. It starts as the project root when a project is open.
		final AtomicReference<String> file = new AtomicReference<String>();
		final ProjectManager projectHolder = MainActivity.projectHolder;
		final Project project = projectHolder == null ? null : projectHolder.getCurrentProject();
		if (project != null) {
			file.set(project.getPath());
		}
		if(dialog instanceof NewClassDialogFragment){
			// createClass does file writes, formatting and a reload, so it runs on a new thread
			// and not on the caller's.
			new Thread(() -> createClass(data, file, project)).start();
		} else if (dialog instanceof NewIOFileDialogFragment) {
			try {
				// In the switch below, type 0 makes a file, 1 a folder and 2 a package. A package
				// path is the source directory plus the separator and the name, or the source
				// directory alone when the name is empty. Other types cut the current path at its
				// last '/' and append the separator and name. For example, with path /a/b and name
				// x, the result is /a followed by the separator and x.
				final byte type = ((NewIOFileDialogFragment) dialog).type;			
				if (type == 2) {
					file.set(project.getSourceDirectory().getPath()
								+ (((String)data[0]).isEmpty() ? "" : (LocalizedStrings.backslash + data[0])));
				}
				else {
					file.set(
							file.get().substring(0, file.get()
								.lastIndexOf((int) '/')) + LocalizedStrings.backslash + data[0]);
				}
				switch (type) {
					case 0:
						//Check if we are dealing with a Java File
						if ((file.get().contains(LocalizedStrings.point))
								&& (file.get().substring(file.get().lastIndexOf((int) '.'))
										.equals(activity.getString(R.string.compiler_java_extension)))) {
							MainActivity.projectHolder.getCurrentProject().createJavaFile(file.get(), null, activity.getProjectTabs());
						}
						//Other file format
						else {
							MainActivity.projectHolder.getCurrentProject().createFile(file.get(), activity.getProjectTabs());
						}
						// Only a new file is opened in the editor. Folders and packages are only
						// added to the tree.
						activity.openFile(file.get());
						break;
					case 1:
						MainActivity.projectHolder.getCurrentProject().createFolder(file.get(), activity.getProjectTabs());
						break;
					case 2:
						MainActivity.projectHolder.getCurrentProject().createPackage(file.get(), activity.getProjectTabs());
						break;
				}
			} catch (IOException | FolderNotFoundException | FileAlreadyExistsException e) {
				// A failed create, such as an existing file or a missing folder, is reported as a
				// snackbar with the exception message.
				SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
			}
		} else if (dialog instanceof RenameDialogFragment) {
			// Rename data layout: 0 path, 1 new name, 2 model id, 3 range, 4 ok flag.
			final String path = (String) data[0];
			final String name = (String) data[1];
			final String modelId = (String) data[2];
			final Range range = (Range) data[3];
			final boolean onOk = (boolean)data[4];
			// A rename with a range goes through the running JDT client. Without a range, or when
			// the client is not running, the name goes straight to renameFile.
			if(range != null && JdtManager.getInstance().isRunning()){
				EventRunnable model = new EventRunnable();
				// The progress dialog finds the EventRunnable through its registry id. It stays
				// open until markFinished is called from handleResponse or processRenameResult.
				ProgressDialogFragment.showProgress(activity, activity.getSupportFragmentManager(),
						ListenerRegistry.register(model), R.string.dialog_title_rename_loading, "", -1);

				// Keeps the references response so the rename step can count hits per file for the
				// confirmation message.
				final AtomicReference<ArrayMethod> resultResponse = new AtomicReference<>();
				onClientResponseListener = (resultMethod, kind) -> handleResponse(resultResponse, path, range, modelId, model, name, resultMethod, kind);
				JdtManager.getInstance().addListener(onClientResponseListener);
	
				// Starts the exchange. Responses come back through the listener, first as a
				// Reference response and then as a Rename response.
				JdtManager.getInstance().notifyProgress(path, range.start.line, range.start.character);
			}
			else{
				renameFile(path, name, project);
			}
		} else if (dialog instanceof DeleteDialogFragment) {
			// Deletion runs on a new thread. data must really be a String[], because deleteFiles
			// casts the whole array.
			new Thread(() -> deleteFiles(data)).start();
		} else if (dialog instanceof ViewClassDialogFragment) {
			// When the tools panel behavior reports state 3, it is set to state 4 before the file
			// is opened at the two given integers.
			if (activity.toolsManager.behavior.getState() == 3) {
				activity.toolsManager.behavior.setState(4);
			}
			activity.openFileWithPosition((String)data[0], (Integer) data[1], (Integer) data[2]);
		} else if (dialog instanceof ProjectInfoDialogFragment) {
			// The show-all flag is stored on the project first, then the tree is refreshed with
			// that same flag.
			project.getProperties().setShowAll((boolean) data[0]);
			activity.getProjectFragment()
				.refreshProject(MainActivity.projectHolder.getCurrentProject(), project.getProperties().isShowAll());
		} else if (dialog instanceof StopThreadDialogFragment && activity.mService != null) {
			// The service's process collection is locked while it is walked, so other code that
			// changes it under the same lock waits. Each process whose tag equals any selected tag
			// is destroyed. When mService is null, the result is ignored.
			synchronized (activity.mService.getProcesses()) {
				for (ProcessEntry entry : activity.mService.getProcesses()) {
					for (Object tag : data) {
						if (tag.equals(entry.getTag())) {
							ProcessService.destroyProcess(entry.getProcess());
						}
					}
				}
			}
		}else if (dialog instanceof NewProjectDialogFragment) {
			// Data layout: 0 type, 1 parent path, 2 name, 3 jdkVersion, 4 softVersion. Type 1 is
			// Gradle, 2 is Maven, and any other value creates a plain project from the path alone.
			// The folder given to createProjectAt joins path and jdkVersion with the separator.
			final int type = (int) data[0];
			final String path = (String) data[1];
			if (type == 1 || type == 2) {
				final String name = (String) data[2];
				final String jdkVersion = (String) data[3];
				String softVersion = (String) data[4];
				try {
					if(type == 1){
						GradleProject gradleProject = (GradleProject) MainActivity.projectHolder.createProjectAt(path + LocalizedStrings.backslash + jdkVersion, name, jdkVersion, softVersion, false);
						// Gradle projects are loaded at once by ProjectLoadTask.run before
						// switching. Maven projects are loaded by a MavenProjectTask under
						// ExploreCoordinator, which blocks dialog results until it ends. The Maven
						// call passes null for softVersion and true for the last flag.
						activity.switchToProject(new ProjectLoadTask(MainActivity.projectHolder, gradleProject).run().getPath());
					}
					else{
						MavenProject mavenProject = (MavenProject) MainActivity.projectHolder.createProjectAt(path + LocalizedStrings.backslash + jdkVersion, name, jdkVersion, null, true);
						ExploreCoordinator.startExplore(new MavenProjectTask(MainActivity.projectHolder, mavenProject), new ProjectDisplayHandler(), MainActivity.class);
					}
				}
				catch (Throwable e){
					// Any Throwable, errors included, is shown as a snackbar, so a failed create
					// never crashes the dialog callback.
					SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
				}
			} else {
				try {
					if (ExploreCoordinator.isExploring()) return;
					activity.loadProject(null, MainActivity.projectHolder
							.activateProject(MainActivity.projectHolder.createProject(path)));
				} catch (ProjectExistException | ProjectCreationFailedException e) {
					SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
				}
			}
		} else if (dialog instanceof OpenDialogFragment) {
			Logger.getInstance().debug("main_activity_dialog_open");
			// Data layout: 0 path, 1 tab flag. With the flag set, the path is opened as one file
			// in a tab off the main thread. Without it, the path becomes the current project.
			boolean tab = (boolean) data[1];
			final String folder = (String) data[0];
			if (tab) {
				new Thread(() -> openFileInTab(folder)).start();
			} else {
				activity.switchToProject(folder);
			}
		} else if (dialog instanceof ImportDialogFragment) {
			// data layout: 0 source path, 1 destination folder, 2 library flag, 3 open flag, 4 local
			// Maven repository flag.
			boolean openMaven = (boolean) data[3];
			boolean library = (boolean) data[2];
			boolean mavenRepo = (boolean) data[4];
			String sourcePath = (String) data[0];
			String destinationFolder = (String) data[1];
			// A library import shows an InstallDialogFragment with an ImportLibraryTask and bundle
			// type 3. The task is registered in ListenerRegistry and only its int id goes into the
			// bundle, because the bundle carries the id and not the task object.
			if (library) {
				InstallDialogFragment installDialogFragment = new InstallDialogFragment();
				Bundle args = new Bundle();
				args.putString(activity.getString(R.string.bundle_title), activity.getString(R.string.dialog_title_import_library));
				args.putInt(activity.getString(R.string.bundle_task),
						ListenerRegistry.register(new ImportDialogFragment.ImportLibraryTask(sourcePath)));
				args.putInt(activity.getString(R.string.bundle_type), 3);
				installDialogFragment.setArguments(args);
				installDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_import));
			}
			else {
				InstallDialogFragment installDialogFragment = new InstallDialogFragment();
				Bundle args = new Bundle();
				args.putString(activity.getString(R.string.bundle_title),
						activity.getString(mavenRepo ? R.string.dialog_title_importing_maven_local : R.string.dialog_title_import_project));
				args.putInt(activity.getString(R.string.bundle_task),
						ListenerRegistry.register(new ImportDialogFragment.ImportProjectTask(sourcePath, destinationFolder)));
				installDialogFragment.setArguments(args);
				installDialogFragment.showDialog(null, activity.getSupportFragmentManager(), activity.getString(R.string.tag_import));
				// The source, the target and the open flag are stored on the activity alongside
				// the install dialog.
				activity.importSource = sourcePath;
				// The copy lands in the chosen folder under the source folder's name: that is the
				// project to open.
				activity.importTarget = destinationFolder + LocalizedStrings.backslash + sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
				activity.open = openMaven;
			}
		} else if (dialog instanceof RunConfigurationDialogFragment) {
			Project project1 = MainActivity.projectHolder.getCurrentProject();
			// The last data item is the form kind, and 1 selects the Maven layout.
			boolean maven = (int) data[data.length - 1] == 1;
			if (maven) {
				MavenProject mavenProject = (MavenProject) project1;
				String goal = (String) data[0];
				String profile = (String) data[1];
				boolean offline = (boolean) data[2];
				boolean nonRecursive = (boolean) data[3];
				boolean debug = (boolean) data[4];
				// Maven settings are stored under keys specific to the project. The project's
				// maven flag is set to true, the menu is refreshed, and the method returns without
				// building.
				Prefs.sharedPreferences().edit()
					.putString(mavenProject.getGoalKey(), goal)
					.putString(mavenProject.getProfileKey(), profile)
					.putBoolean(mavenProject.getOfflineKey(), offline)
					.putBoolean(mavenProject.getNonRecursiveKey(), nonRecursive)
					.putBoolean(mavenProject.getDebugKey(), debug)
					.putBoolean(project.getProperties().getPrefix() + LocalizedStrings.underscore + BaseActivity.appContext.getString(R.string.misc_maven), true)
					.apply();
				activity.invalidateOptionsMenuLater();
				return;
			}
			// The non-Maven path clears the same maven flag before saving the Java run settings.
			Prefs.sharedPreferences().edit()
				.putBoolean(project.getProperties().getPrefix() + LocalizedStrings.underscore + BaseActivity.appContext.getString(R.string.misc_maven), false)
				.apply();
			String mainClass = (String) data[0];
			String argsLine = (String) data[1];
			String javacArgsLine = (String) data[2];
			String vmArgsLine = (String) data[3];
			ProjectProperties properties = project1.getProperties();
			if (!mainClass.isEmpty()) {
				properties.selectMainClass(mainClass);
			}
			// Each line is split on single spaces. An empty line becomes an empty list, because
			// "".split(" ") would yield one empty argument. As the variable names pair them, slot
			// 0 holds program, 1 javac and 2 VM arguments.
			properties.setArguments(argsLine.isEmpty() ? new ArrayList<>() : Arrays.asList(argsLine.split(" ")),
					(byte) 0);
			properties.setArguments(javacArgsLine.isEmpty() ? new ArrayList<>() : Arrays.asList(javacArgsLine.split(" ")),
					(byte) 1);
			properties.setArguments(vmArgsLine.isEmpty() ? new ArrayList<>() : Arrays.asList(vmArgsLine.split(" ")),
					(byte) 2);
			// The project is prepared with the new properties before the build starts. A build
			// that fails to start is shown as a snackbar.
			activity.preInitProject(project1);
			try{
				ProjectBuilder.startBuild();
			}
			catch (Exception e){
				SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
			}
		} else if (dialog instanceof ModuleDialogFragment) {
			// Runs on TaskRunner and not on the calling thread. data is cast whole to String[]
			// inside updateModules.
			TaskRunner.submit(() -> updateModules(data, project), Void.class);
		} else if (dialog instanceof DependencyDialogFragment) {
			String groupId = (String) data[0];
			String artifactId = (String) data[1];
			String version = (String) data[2];
			String scope = (String) data[3];
			// The pom path is the project path, the separator and the pom file name resource.
			String pomFile = project.getPath() + LocalizedStrings.backslash + activity.getString(R.string.project_maven_pom);
			try{
				// Group and artifact rows are always present. Version and scope each grow the
				// array by one row only when non-empty. With both given there are 4 rows, and with
				// neither there are 2.
				String[][] child = new String[][]{
					{activity.getString(R.string.misc_maven_group), groupId},
					{activity.getString(R.string.misc_maven_artifact), artifactId},
				};
				if(!version.isEmpty()){
					child = Arrays.copyOf(child, child.length + 1);
					child[child.length-1] = new String[]{
						activity.getString(R.string.misc_maven_version), version
					};
				}
				if(!scope.isEmpty()){
					child = Arrays.copyOf(child, child.length + 1);
					child[child.length-1] = new String[]{
						activity.getString(R.string.misc_maven_scope), scope
					};
				}
				// When storage permission is missing, the append is skipped, but the Maven build
				// below still starts.
				FileUtils.appendXmlChildren(FileUtils.fileOf(pomFile),
						activity.getString(R.string.project_maven_dependency), activity.getString(R.string.misc_maven_dependency), 0, child);
			}
			catch (StoragePermissionNotGrantedException e){
			}
			// The build runs under ExploreCoordinator, so other dialog results are dropped until
			// it ends.
			ExploreCoordinator.startExplore(new MavenBuildTask((MavenProject) project),new ProjectDisplayHandler(),
					MainActivity.class);
		} else if (dialog instanceof MessageDialogFragment) {
			// Only the positive button marks the init preference and opens the setup dialog.
			if ((int) data[0] == DialogInterface.BUTTON_POSITIVE) {
				Prefs.sharedPreferences().edit()
						.putBoolean(activity.getString(R.string.pref_init), true).apply();
				new SetupDialogFragment().showDialog(null, activity.getSupportFragmentManager(),
						activity.getString(R.string.tag_setup));
			}
		} else if (dialog instanceof ConfirmDialogFragment) {
			// Matching this stored instance means the user confirmed a multi-file rename. The
			// edits, old name and new name come from the bundle in the order
			// showRenameConfirmation stored them. The field is cleared before applying, and
			// showRenameFailedAlert is given as the fallback to SafeRunner.runWithFallback.
			if (dialog.equals(confirmDialogFragmentRename)) {
				Object[] actions = (Object[]) confirmDialogFragmentRename
						.getArguments()
						.getSerializable(activity.getString(R.string.bundle_extra));
				confirmDialogFragmentRename = null;
				SafeRunner.runWithFallback(() -> applyRenameChanges(actions),
						() -> showRenameFailedAlert());
			} else {
				final String home = (String) data[0];
				// Any other confirmation carries a project home in data[0]. A null home means no
				// switch.
				if (home != null) {
					activity.switchToProject(home);
				}
			}
		}
	}

	/**
	 * The separator is put before the path. Whether the file exists is checked off the main
	 * thread, and the tab is added on the UI thread. Without storage permission nothing opens.
	 */
	private void openFileInTab(String folder) {
		try {
			File file = FileUtils.fileOf(LocalizedStrings.backslash + folder);
			boolean read = file.exists();
			activity.runOnUiThread(() -> openTab(file, folder, read));
		} catch (StoragePermissionNotGrantedException ignored) {}
	}

	private void openTab(File file, String folder, boolean read) {
		// The tab gets the file, its content read from the same prefixed path, and whether it
		// existed. It is then selected by looking up its index with that path.
		activity.tabViewPager.addFile(file, FileUtils.readFile(LocalizedStrings.backslash + folder), read);
		activity.tabLayout.selectTab(activity.tabLayout.getTabAt(activity.tabViewPager
				.findTabIndex(LocalizedStrings.backslash + folder)));
	}

	/**
	 * Order: delete the elements, close their tabs on the UI thread, prepare the project again,
	 * tell a running JDT client about the project, then start an incremental build. Any exception
	 * along the way becomes a snackbar.
	 */
	private void deleteFiles(Object[] data) {
		try {
			Project project = ProjectSession.getManager().getCurrentProject();
			for (Object o : data) {
				Logger.getInstance().debug("delete_file_" + o.toString());
			}
			project.deleteElements((String[]) data, activity.getProjectTabs()); //Delete the file
			activity.runOnUiThread(() -> notifyFilesChanged(data));
			activity.preInitProject(project);
			if(JdtManager.getInstance().isRunning()){
				JdtManager.getInstance().notifyStartedAsync(project.getPath()); 
			}
			ProjectBuilder.startIncrementalBuild(true, true, false);
		} catch (Exception e) {
			SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
		}
	}

	private void notifyFilesChanged(Object[] data) {
		activity.closeTabs((String[]) data);
	}

	/**
	 * Returns null so it fits TaskRunner.submit with Void.class.
	 */
	private Object updateModules(Object[] data, Project project) {
		String[] modules = (String[]) data;
		project.getProperties().setModules(modules);
		activity.preInitProject(project);
		try{
			ProjectBuilder.startIncrementalBuild(true, true, false);
		}
		catch (Exception e){
			SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
		}
		return null;
	}

	/**
	 * formatted may be null when the formatter returned nothing.
	 */
	private void showStatus(AtomicReference<String> file, String formatted) {
		activity.runBuildTask(file.get(), formatted);
	}

	/**
	 * Only valid after showRenameConfirmation has set the field, which is why that method posts
	 * this call instead of making it.
	 */
	private void showRenameConfirm() {
		confirmDialogFragmentRename.show(
				activity.getSupportFragmentManager(), activity.getString(R.string.tag_confirm));
	}

	/**
	 * The casts follow the Object[] layout written by showRenameConfirmation: edit map, old name,
	 * new name.
	 */
	private void applyRenameChanges(Object[] actions) {
		applyTextEdits(
				(Map<String, ? extends List<TextEdit>>) actions[0],
				(String) actions[1],
				(String) actions[2]);
	}

	private void showRenameFailedAlert() {
		if (MainActivity.debugEnabled) {
			MessageDialogs.showSimpleMessage(
					activity.getString(R.string.dialog_title_rename_failed),
					activity.getString(R.string.dialog_message_rename_failed),
					activity.getSupportFragmentManager());
		}
	}

	/**
	 * Runs on the handler's thread after applyTextEdits has written every file. The edited tabs
	 * are closed before the rename reloads the project.
	 */
	private void refreshAndRename(String[] toClose, String path, String name) {
		activity.closeTabs(toClose);
		renameFile(path, name, MainActivity.projectHolder.getCurrentProject());
	}

	/**
	 * data layout: 0 kind index, 1 class name, 2 boolean, 3 int. Index 0 gives CLASS, 1 gives ENUM
	 * and any other value gives INTERFACE. The path is the source directory, the separator, the
	 * name and the Java extension resource.
	 */
	private void createClass(Object[] data, AtomicReference<String> file, Project project) {
		int index = (int) data[0];
		file.set(project.getSourceDirectory().getPath() + LocalizedStrings.backslash + data[1] + activity.getString(R.string.compiler_java_extension));

		try{
			// The write is marked pending before creation and recorded after, on both success and
			// failure, so the watcher can pair its own writes with the file events they cause.
			ProjectWatcher.markPendingWrite(file.get());
			MainActivity.projectHolder.getCurrentProject().createJavaFile(
					file.get(),
					index == 0 ? JavaFile.Kind.CLASS : (index == 1 ? JavaFile.Kind.ENUM : JavaFile.Kind.INTERFACE),
					activity.getProjectTabs());

			final String name = data[1].toString();
			// Template flags built from the dialog's choices
			int flags = 0;
			// Worked example: index 2, data[2] true and data[3] 0 give 2 | 4 | 8 = 14. Index 1
			// adds nothing for the kind.
			flags |= index == 0 ? 1 : (index == 2 ? 2 : 0);
			flags |= (boolean) data[2] ? 4 : 0;
			flags |= (int) data[3] == 0 ? 8 : 0;

			String content = TemplateHelper.buildFileTemplate(name, flags);
			String formatted = CodeFormatter.format(content);
			// If the formatter returns null, the raw template is written.
			FileUtils.writeFile(FileUtils.fileOf(file.get()), formatted != null ? formatted : content);
			try{
				// A failure while notifying the JDT client is ignored, so the reload and status
				// still happen.
				if(JdtManager.getInstance().isRunning()){
					JdtManager.getInstance().notifyStartedAsync(project.getPath());
				}
			} catch (Exception e){
			}
			activity.reloadProjectWithOptions(false, false, true);

			activity.runOnUiThread(() -> showStatus(file, formatted));
			ProjectWatcher.recordWrite(file.get());
		} catch (Exception e){
			ProjectWatcher.recordWrite(file.get());
			SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
		}
	}

	private void showRenameFailedNotice() {
		if (MainActivity.debugEnabled) {
			MessageDialogs.showSimpleMessage(
					activity.getString(R.string.dialog_title_rename_failed),
					activity.getString(R.string.dialog_message_rename_failed),
					activity.getSupportFragmentManager());
		}
	}

	/**
	 * An error response is shown only in debug mode and leaves the progress running for
	 * handleResponse to finish. A workspace edit touching more than one file asks for confirmation
	 * first. Otherwise its edits are applied at once.
	 */
	private void processRenameResult(ResponseMethod resultMethod, EventRunnable modelEvent, AtomicReference<ArrayMethod> modelLocationResponse, String oldFile, String newFile){
		if(resultMethod instanceof ErrorResponse){
			if(MainActivity.debugEnabled){
				MessageDialogs.showSimpleMessage(activity.getString(R.string.dialog_title_rename_failed),
						((ErrorResponse)resultMethod).error.message,
						activity.getSupportFragmentManager());
			}
		}
		else{
			WorkspaceEdit workspaceEdit = (WorkspaceEdit) resultMethod;
			Map<String,List<TextEdit>> map = workspaceEdit.changes;
			Set<String> keys = map.keySet();

			modelEvent.markFinished();

			if (keys.size() > 1) {
				showRenameConfirmation(keys, map, modelLocationResponse.get(), oldFile, newFile);
			}
			else {
				applyTextEdits(map, oldFile, newFile);
			}
		}
	}

	/**
	 * newName receives the dialog's model id and name2 the user's new name, because of the
	 * argument order at the call. A Reference response that is an ArrayMethod is stored and
	 * triggers the rename request. Any other reference reply ends the progress and removes the
	 * listener. A Rename response is processed and always ends both. Other kinds are ignored.
	 */
	private void handleResponse(AtomicReference<ArrayMethod> resultResponse, 
							   String path, Range range, String newName, EventRunnable modelEvent,
							   String name2, ResponseMethod resultMethod, ResultResponseKind responseKind) {
		if (responseKind == ResultResponseKind.Reference) {
			if(resultMethod instanceof ArrayMethod){
				resultResponse.set((ArrayMethod) resultMethod);
				JdtManager.getInstance().notifyRange(path, range.start.line, range.start.character, newName);
			}
			else{
				modelEvent.markFinished();
				JdtManager.getInstance().removeListenerAsync(onClientResponseListener);
			}
		} else if (responseKind == ResultResponseKind.Rename) {
			SafeRunner.runWithFallback(() -> processRenameResult(resultMethod, modelEvent, resultResponse, path, name2),
					() -> showRenameFailedNotice());
			modelEvent.markFinished();
			JdtManager.getInstance().removeListenerAsync(onClientResponseListener);
		}
	}

	/**
	 * run polls every 100 ms until markFinished. Interrupts are ignored; the wait gives up the
	 * monitor, so markFinished takes it at once.
	 */
	public static class EventRunnable implements ProgressDialogFragment.Runnable {
		/**
		 * Set once and never reset, so one instance serves one progress run.
		 */
		private boolean isFinished;

		public synchronized void markFinished(){
			isFinished = true;
		}

		@Override
		public boolean run() {
			while (!isFinished){
				synchronized (this){
					try{
						wait(100L);
					}
					catch (InterruptedException e){
					}
				}
			}
			// Reached only after markFinished, so the progress dialog always sees success.
			return true;
		}
	}

	/**
	 * When RefactorManager refuses the rename, a short snackbar is shown and nothing reloads.
	 * Otherwise the project reloads unless an exploration is running.
	 */
	public final void renameFile(String oldFileName, String newFileName, Project project) {
		if (!RefactorManager.queueRename(oldFileName, newFileName)) {
			SnackbarHelper.postSnackbar(activity.getString(R.string.message_other_rename_failed), Snackbar.LENGTH_SHORT);
			return;
		}
		if (ExploreCoordinator.isExploring()) return;
		activity.loadProject(null, project);
	}
	
	/**
	 * All new contents are computed before any file is written, so a RuntimeException from a
	 * multi-edit file leaves every file untouched. Afterwards the pages are removed and
	 * refreshAndRename is posted.
	 */
	public final void applyTextEdits(final Map<String,? extends List<TextEdit>> fileEdits, String oldFileName, String newFileName){
		int size = fileEdits.keySet().size();
		final String[] pagesToClose = new String[size];
		int index = 0;
		final Map<String,String> contents = new HashMap<>();
		for(Map.Entry<String,? extends List<TextEdit>> entry : fileEdits.entrySet()){
			String file = toFilePath(entry.getKey());
			pagesToClose[index++] = file;
			String model = FileUtils.readFile(file);
			// An edit whose first entry spans several lines is applied as a character range over
			// the whole text. Only one such edit per file is allowed.
			boolean weirdRefactor = !entry.getValue().isEmpty() && 
				entry.getValue().get(0).range.start.line != entry.getValue().get(0).range.end.line;
			// The -1 limit keeps trailing empty strings, so "a\n" splits into "a" and "" and comes
			// back as "a\n" after the final newline is cut.
			String[] lines = model.split("\n", -1);
			StringBuilder newFileContent = new StringBuilder();
			if(weirdRefactor){
				if (entry.getValue().size() > 1)
					//There should be only one entry for this weird refactoring
					throw new RuntimeException();
				TextEdit edit = entry.getValue().get(0);

				int startLine = edit.range.start.line;
				int endLine = edit.range.end.line;
				int startCharacter = edit.range.start.character;
				int endCharacter = edit.range.end.character;

				newFileContent = new StringBuilder(model);

				// Each line before the start adds its length plus 1 for the newline. For "ab\ncde"
				// with a range from (0,1) to (1,2), offsetStart is 0 and offsetEnd is 3, so
				// characters 1 to 5, "b\ncd", are replaced.
				int offsetStart = 0;
				for(int i = 0; i < startLine; i++) {
					offsetStart += lines[i].length() + 1;
				}
				int offsetEnd = offsetStart;
				for(int i = startLine; i < endLine; i++) {
					offsetEnd += lines[i].length() + 1;
				}

				newFileContent.replace(startCharacter + offsetStart, endCharacter + offsetEnd, edit.newText);
			}
			else{
				// Only single-line edits are applied here, from the last position to the first,
				// so an edit never shifts the columns of one still to come on its line.
				List<TextEdit> edits = new ArrayList<>(entry.getValue());
				edits.sort((a, b) -> a.range.start.line != b.range.start.line ? b.range.start.line - a.range.start.line : b.range.start.character - a.range.start.character);
				for(TextEdit edit : edits){
					int startLine = edit.range.start.line;
					int endLine = edit.range.end.line;
					int startCharacter = edit.range.start.character;
					int endCharacter = edit.range.end.character;
					// Multi-line edits are skipped in this branch.
					if(startLine == endLine){
						StringBuilder initial = new StringBuilder(lines[startLine]);
						lines[startLine] = initial.replace(
								startCharacter,
								endCharacter, edit.newText).toString();
					}
				}

				for(String line : lines){
					newFileContent.append(line).append("\n");
				}	
			}

			String finalResult;
			// The join loop adds one newline per line, so one is removed again. The multi-line
			// branch never split the text and is kept as it is.
			if(newFileContent.length() > 0 && !weirdRefactor) {
				//Cut the last \n
				finalResult = newFileContent.substring(0, newFileContent.length() - 1);
			}
			else{
				finalResult = newFileContent.toString();
			}
			String resultedFile = finalResult;
			contents.put(file, resultedFile);
		}
		
		for (Map.Entry<String,String> entry : contents.entrySet()) {
			FileUtils.writeFile(FileUtils.fileOf(entry.getKey()), entry.getValue());
		}
		
		//Remove pages from the list
		synchronized (MainActivity.projectHolder.getCurrentProject().getProperties()) {
			// Pages are removed while holding the properties object's lock, so other code that
			// locks it sees a consistent page list.
			for (int i = 0; i < size; i ++) {
				String page = pagesToClose[i];
				MainActivity.projectHolder.getCurrentProject().getProperties().removePage(page);
			}
		}

		// Closing tabs and reloading are posted to the handler's looper and do not run on the
		// thread that wrote the files.
		handler.post(() -> refreshAndRename(pagesToClose, oldFileName, newFileName));
	}
	
	/**
	 * With references, counts come from the reference locations per uri. Without them, they come
	 * from the number of edits per uri. Files that are the old file or are not found in the
	 * project are left out. The edits travel in the dialog bundle as a serializable Object[], and
	 * the show is posted to the handler.
	 */
	public final void showRenameConfirmation(final Set<String> uris, final Map<String,? extends List<TextEdit>> fileEdits, final ArrayMethod<Location> modelResponse, final String oldFileName, final String newFileName) {
		StringBuilder builder = new StringBuilder();
		if (!modelResponse.results.isEmpty()) {
			Map<String,Integer> locations = new HashMap<>();
			// References are compared as paths against the old file's path, so the renamed file
			// is left out of the counts.
			//Find how many renames we will have in each file
			for (Location location : modelResponse.results) {
				if (toFilePath(location.uri).equals(oldFileName)) {
					continue;
				}
				// Counts hits per uri. For example, three references in A and one in B give A 3
				// and B 1, so only A's line gets the plural "s".
				locations.put(location.uri, locations.get(location.uri) == null ? 1 : locations.get(location.uri) + 1);
			}
			
			for (Map.Entry<String, Integer> entry : locations.entrySet()) {
				Element element = MainActivity.projectHolder.getCurrentProject().findDescendant(Element.class, toFilePath(entry.getKey()));
				if (element == null) {
					continue;
				}
				builder.append(element.getDisplayPath())
					.append(activity.getString(R.string.dialog_message_rename_1))
					.append(entry.getValue())
					.append(activity.getString(R.string.dialog_message_rename_2).replace("%s", entry.getValue() > 1 ? "s" : ""))
					.append("\n");
			}
		}
		else {
			for (String uri : uris) {
				if (toFilePath(uri).equals(oldFileName)) {
					continue;
				}
				Element element = MainActivity.projectHolder.getCurrentProject().findDescendant(Element.class, toFilePath(uri));
				if (element == null) {
					continue;
				}
				builder.append(element.getDisplayPath())
						.append(activity.getString(R.string.dialog_message_rename_1))
						.append(fileEdits.get(uri).size())
						.append(activity.getString(R.string.dialog_message_rename_2).replace(
								"%s", fileEdits.get(uri).size() > 1 ? "s" : ""))
						.append("\n");
			}
		}
		
		builder.append("\n").append(activity.getString(R.string.dialog_message_rename_3));
		
		confirmDialogFragmentRename = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(activity.getString(R.string.bundle_title), activity.getString(R.string.dialog_title_rename));
		args.putString(activity.getString(R.string.bundle_message), 
				activity.getString(R.string.dialog_message_rename) + builder);
		args.putSerializable(activity.getString(R.string.bundle_extra), new Object[] {fileEdits, oldFileName, newFileName});
		confirmDialogFragmentRename.setArguments(args);
		
		handler.post(() -> showRenameConfirm());
	}
	
	public final String toFilePath(String uri) {
		return Uri.parse(uri).getPath();
	}
	
	/**
	 * After this the handler is null, so this object is no longer used for posting. The rename
	 * listener is unregistered from the JDT client.
	 */
	public void release() {
		handler = null;
		JdtManager.getInstance().removeListenerAsync(onClientResponseListener);
	}
}
