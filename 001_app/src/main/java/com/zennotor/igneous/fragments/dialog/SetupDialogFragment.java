/*
 * Runs a first-run setup dialog with two rows: a workspace location, picked through a directory
 * browser, and a Java runtime, set up through child download and install dialogs. Results come
 * back through onActivityResult. Request code 0 sets the workspace, and request code 1 either
 * closes the dialog with a message or moves on to the install dialog. Any other code reports how
 * the install ended. Both rows' texts are checked by one GroupErrorCheckService whose selected
 * index is switched per row, and the setup preference is stored once the group reports no error.
 * The nested Runnable is registered with ListenerRegistry and handed to the install dialog by id;
 * it does the copying, extraction and final checks.
 */
package com.zennotor.igneous.fragments.dialog;

import static com.zennotor.igneous.BaseActivity.appContext;
import static app.io.LocalizedStrings.filesDir;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.setup.JdkSetup;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.DirectoryNavigator;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.ProjectProperties;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.LocationErrorCheckService;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import validation.ValidationResult;

import app.io.FileUtils;

import dialogs.DialogOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import core.AppDirs;
import core.ListenerRegistry;
import settings.Prefs;

import launcher.CompilerLauncher;
import app.gradle.GradleLauncher;
import app.process.ProcessFactory;
import locale.LocaleHelper;

public class SetupDialogFragment extends DialogOwner {

    /**
     * Set from the host context in onAttach; the dismiss button reports through it.
     */
    public DialogListener dialogListener;
    /**
     * These views are assigned in onCreateDialog, and onActivityResult writes to locationText and
     * jreText, so it relies on the dialog having been created first.
     */
    public View dialogView;
    public TextView locationText;
    public TextView jreText;

    /**
     * dialogListener is assigned in onAttach, so this assumes the fragment has been attached.
     */
    private void onDismissClicked(DialogInterface dialog, int which) {
        dialogListener.onDialogDismissed(SetupDialogFragment.this);
    }

    /**
     * The default projects folder is created before browsing so the navigator can open into it on
     * first run. A permission failure is ignored and browsing still starts. The chosen directory
     * comes back through onActivityResult with request code 0.
     */
    private void onLocationClicked(String message, boolean defaultLocationSet, View v) {
        // The default projects folder path, built as the storage directory,
        // LocalizedStrings.backslash and the projects folder name.
        String currentDir = AppDirs.getStorageDir().getAbsolutePath() +
                LocalizedStrings.backslash + appContext.getString(R.string.misc_projects);

        try {
            FileUtils.fileOf(currentDir).mkdir();
        } catch (StoragePermissionNotGrantedException e) {
            // permission denied
        }
        // The browser title is the message without its last character. It opens at the projects
        // folder when no workspace existed at dialog creation, otherwise at the saved workspace.
        DirectoryNavigator.browseDirectory(message.substring(0, message.length()-1),
                defaultLocationSet ? AppDirs.getStorageDir().getAbsolutePath() +
                        LocalizedStrings.backslash + getString(R.string.misc_projects) : ProjectProperties.workspace,
                SetupDialogFragment.this, 0, false);
    }

    /**
     * The download dialog opens when no modules are installed, when a reinstall was flagged, or
     * when either hotspot module is missing. Otherwise both modules are present and the install
     * dialog opens directly.
     */
    private void onJreClicked(boolean reinstalledJdt, View v) {
        if (JdkSetup.client.getInstalledModules().isEmpty() || reinstalledJdt || !JdkSetup.client.getInstalledModules().contains(getString(R.string.module_hotspot_vm)) || !JdkSetup.client.getInstalledModules().contains(getString(R.string.module_hotspot_vm_base))) {
            DownloadDialogFragment dialogFragment = new DownloadDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_title), getString(R.string.dialog_title_download_hotspot) + LocalizedStrings.space + JdkSetup.getRunMode());
            bundle.putString(getString(R.string.bundle_module), JdkSetup.getVmName());
            dialogFragment.setArguments(bundle);
            dialogFragment.showWithTarget(SetupDialogFragment.this, SetupDialogFragment.this.getChildFragmentManager(), getString(R.string.tag_download));
        } else {
            InstallDialogFragment dialogFragment = new InstallDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_module), JdkSetup.getVmName());
            bundle.putString(getString(R.string.bundle_title), getString(R.string.dialog_title_install_hotspot) + LocalizedStrings.space + JdkSetup.getRunMode());
            // ListenerRegistry.register returns an int id, and only that id travels in the bundle
            // under bundle_task; the install dialog uses it to reach the new Runnable.
            bundle.putInt(getString(R.string.bundle_task), ListenerRegistry.register(new Runnable()));
            dialogFragment.setArguments(bundle);
            dialogFragment.showWithTarget(SetupDialogFragment.this, getChildFragmentManager(), getString(R.string.tag_install));
        }    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String message = intent.getAction();

        // Request code 0 carries the chosen directory as the intent action. The text shown drops
        // its first character, the same as in onCreateDialog.
        if (requestCode == 0) {
            String location = ProjectProperties.setWorkspace(message);
            locationText.setText(location.substring(1));
        } else if (requestCode == 1) {
            // A result code of 0 ends setup here: the dialog closes and the intent's action text
            // is posted as a long snackbar.
            if (resultCode == 0) {
                dismiss();
                SnackbarHelper.postSnackbar(intent.getAction(), Snackbar.LENGTH_LONG);
                return;
            }
            if (getActivity() != null)
                TipDialogFragment.maybeStartInstall(getActivity(), true);
            // Any other result code for request 1 goes on to the install step, with the same
            // bundle contents as the direct path in onJreClicked.
            InstallDialogFragment dialogFragment = new InstallDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_module), JdkSetup.getVmName());
            bundle.putString(getString(R.string.bundle_title), getString(R.string.dialog_title_install_hotspot) + LocalizedStrings.space + JdkSetup.getRunMode());
            bundle.putInt(getString(R.string.bundle_task), ListenerRegistry.register(new Runnable()));
            dialogFragment.setArguments(bundle);
            dialogFragment.showWithTarget(SetupDialogFragment.this, SetupDialogFragment.this.getChildFragmentManager(), getString(R.string.tag_install));
        } else if (resultCode == -1) {
            jreText.setText(getString(R.string.message_installed));
            jreText.setOnClickListener(null);
            jreText.setClickable(false);
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        } else {
            // Any other result shows a failure snackbar, but only while the activity and its main
            // content view still exist.
            if (getActivity() != null && ((BaseActivity) getActivity()).getMainContentView() != null)
                SnackbarHelper.postSnackbar(getString(R.string.message_other_installation_failed), Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement DialogListener; if not, the cast error is rethrown
            // with the host's description and a message.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    /**
     * Reinstalls rather than only checking: it deletes the jdt folder under filesDir, copies the
     * asset directory back and then writes the library sources. The result is true only if both
     * steps succeed, and the sources step is skipped when the copy fails.
     */
    public static boolean isJdtInstalled() {
        try {
            FileUtils.deleteDirectory(filesDir + LocalizedStrings.backslash + appContext.getString(R.string.jdt_word));
        } catch (Exception ignored) {}

        return FileUtils.copyAssetDirChecked(appContext.getString(R.string.jdt_word),
                appContext.getString(R.string.jdt_android), filesDir,
                true, appContext.getResources().getAssets()) && installLibSources();
    }

    /**
     * Copies the jdk asset directory into filesDir and returns the copy's result.
     */
    public static boolean isJdkInstalled() {
        return FileUtils.copyAssetDirChecked(appContext.getString(R.string.misc_jdk),
                appContext.getString(R.string.misc_jdk_base), filesDir,
                false, appContext.getResources().getAssets());
    }

    /**
     * Replaces the library sources file with the bundled asset. Any exception, including failing
     * to open either stream, makes the result false.
     */
    public static boolean installLibSources() {
        try {
            File srcFile = FileUtils.fileOf(filesDir + appContext.getString(R.string.misc_lib_sources));
            srcFile.delete();
            InputStream sourceStream = appContext.getResources().getAssets().open(appContext.getString(R.string.jdt_src));
            FileOutputStream destinationStream;
            try {
                destinationStream = new FileOutputStream(srcFile);
            } catch (IOException | RuntimeException e) {
                // Closes the asset stream when the output file cannot be opened, then rethrows so
                // the outer catch returns false.
                sourceStream.close();
                throw e;
            }
            FileUtils.copyStream(sourceStream, destinationStream);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * On Oreo or later, applies the locale to the given context and returns that same context. On
     * older versions it returns a new package context, or null if the package name cannot be
     * found.
     */
    public static Context getPackageContext(Context context) {
        Context baseContext = context;
        if (BaseActivity.isOreoOrLater)
            LocaleHelper.apply(context);
        else {
            try {
                baseContext = context.createPackageContext(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return baseContext;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder(getActivity());
        dialogView = inflateView(getActivity(), R.layout.dialog_setup);
        locationText = dialogView.findViewById(R.id.location);
        jreText = dialogView.findViewById(R.id.jre);
        TextView projNameInfo = dialogView.findViewById(R.id.project_name_info);
        TextView locationInfo = dialogView.findViewById(R.id.location_info);
        TextView jreInfo = dialogView.findViewById(R.id.jre_info);

        builder.setView(dialogView)
                .setNegativeButton(getString(R.string.dialog_button_dismiss), (dialog, which) -> SetupDialogFragment.this.onDismissClicked(dialog, which));

        // Array position is the index the watchers select: 0 checks location text, and 1 checks
        // the runtime row. The runtime checker passes only the exact installed message, returning
        // an empty message; any other text gets the not-installed message.
        ErrorCheckService service1 = new LocationErrorCheckService();
        ErrorCheckService service2 = new ErrorCheckService() {
            @Override
            public ValidationResult check(String s) {
                if (s.equals(getString(R.string.message_installed)))
                    return new ValidationResult("");
                else
                    return new ValidationResult(getString(R.string.message_not_installed));
            }
        };
        final GroupErrorCheckService group = new GroupErrorCheckService(new ErrorCheckService[]{service1, service2});

        locationText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Selecting index 0 before checking makes the group apply the location checker.
                // Its message is shown under the field, and the setup flag is then stored if the
                // group reports no error.
                group.setSelectedIndex(0);
                ValidationResult status = group.check(s.toString());
                locationInfo.setText(status.getMessage());

                markSetupComplete(group);
            }
            public void afterTextChanged(Editable s) {

            }
        });

        String message = getString(R.string.dialog_message_choose_location);
        // An empty workspace means none is chosen yet. This value is captured once, so later
        // changes made through onActivityResult do not alter what the click handler uses.
        boolean defaultLocationSet = ProjectProperties.workspace.isEmpty();
        // Set after the watcher is added, so the initial text is validated at once. The first
        // character is dropped for display; a workspace of "/a/b" shows as "a/b".
        locationText.setText(defaultLocationSet ? message : ProjectProperties.workspace.substring(1));
        locationText.setOnClickListener((v) -> SetupDialogFragment.this.onLocationClicked(message, defaultLocationSet, v));

        jreText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the location row, but with index 1, so the installed-text
                // checker runs.
                group.setSelectedIndex(1);
                ValidationResult status = group.check(s.toString());
                jreInfo.setText(status.getMessage());
                markSetupComplete(group);
            }
            public void afterTextChanged(Editable s) {

            }
        });

        // A flagged reinstall overrides the installed preference, so the row asks for installation
        // again and becomes clickable.
        boolean reinstalledJVMs = Prefs.get().getBoolean(getString(R.string.pref_jdt_reinstall), false);
        boolean jdkInstalled = Prefs.get().getBoolean(getString(R.string.pref_jdk_installed), false) && !reinstalledJVMs;
        // Like the location text, this is set after the watcher, so it is checked immediately.
        jreText.setText(jdkInstalled ? getString(R.string.message_installed) : getString(R.string.dialog_message_install_jre));
        if (!jdkInstalled)
            jreText.setOnClickListener((v) -> SetupDialogFragment.this.onJreClicked(reinstalledJVMs, v));

        // The positive button is disabled each time the dialog is shown.
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        return alertDialog;
    }

    /**
     * Only ever sets the setup flag to true; a later error does not clear it.
     */
    public final void markSetupComplete(GroupErrorCheckService group) {
        if (!group.hasError()) {
            Prefs.get().edit().putBoolean(getString(R.string.pref_setup), true).apply();
        }
    }

    /**
     * The install task that the install dialog runs through run(). It returns true only when every
     * step passed and both the jdk folder and the javac file exist; on success it refreshes the
     * main activity.
     */
    public static class Runnable implements InstallDialogFragment.Runnable {
        /**
         * Private, so only SetupDialogFragment creates instances, each one passed on through
         * ListenerRegistry.
         */
        private Runnable() {}

        @Override
        public boolean run() {
            SharedPreferences preferences = Prefs.get();
            // pref_jre_reinstall is set once an install has finished, so a first install runs every
            // step guarded by this flag; a reinstall skips them and counts them as passed.
            boolean jreReinstall = preferences.getBoolean(appContext.getString(R.string.pref_jre_reinstall), false);
            boolean jdtReinstall = Prefs.get().getBoolean(appContext.getString(R.string.pref_jdt_reinstall), false);

            // Unless this is a jdt reinstall, the old jdk folder is removed before it is copied
            // again.
            if (!jdtReinstall) {
                try {
                    FileUtils.deleteDirectory(filesDir + LocalizedStrings.backslash + appContext.getString(R.string.misc_jdk));
                } catch (Exception ignored) {}
            }

            // Because of the || short-circuit, a set reinstall flag skips its step and counts it
            // as passed. For example, with jreReinstall false and jdtReinstall true, the jdk copy
            // and check are skipped, while jdt, compiler dependencies and Gradle are reinstalled.
            boolean jdkCopied = jreReinstall || jdtReinstall || FileUtils.copyAssetDir(appContext.getString(R.string.misc_jdk), JdkSetup.getJdkName(), filesDir, appContext.getResources().getAssets());
            boolean jdkInstallationResult = jreReinstall || jdtReinstall || SetupDialogFragment.isJdkInstalled();
            boolean jdtInstallationResult = jreReinstall || SetupDialogFragment.isJdtInstalled();
            boolean cmpInstallationResult = jreReinstall || CompilerLauncher.extractDependencies();
            boolean gdlInstallationResult = jreReinstall || GradleLauncher.install();
            boolean directoriesCreated = true;
            try {
                String tempDirectory = AppDirs.getStorageDir().getAbsolutePath() +
                        LocalizedStrings.backslash + appContext.getString(R.string.misc_temp);
                String outputDirectory = AppDirs.getStorageDir().getAbsolutePath() +
                        LocalizedStrings.backslash + appContext.getString(R.string.misc_projects);
                // An output folder or temp folder that already exists is accepted.
                if (!jreReinstall) {
                    // Each folder passes if it exists or can be made; if either fails,
                    // directoriesCreated is false.
                    directoriesCreated = (FileUtils.fileOf(tempDirectory).exists() ||
                            FileUtils.fileOf(tempDirectory).mkdir()) &&
                            (FileUtils.fileOf(outputDirectory).exists() ||
                            FileUtils.fileOf(outputDirectory).mkdir());
                }
            } catch (StoragePermissionNotGrantedException e) {
                // permission denied
                directoriesCreated = false;
            }

            boolean success = true;
            boolean nativeCompilerInstalled = false;
            try{
                // An exception while installing the native library is treated the same as a false
                // result.
                nativeCompilerInstalled = FileUtils.installNativeLibrary(appContext.getApplicationInfo());
            }
            catch (Exception ignore){}

            try {
                // With the native library in place, the java binary ending in "1" is deleted.
                // Otherwise it is renamed to the plain path and made executable. A failed rename
                // or chmod returns false at once, before the earlier step results are combined.
                if (nativeCompilerInstalled) {
                    File nativeFile = FileUtils.fileOf(filesDir + appContext.getString(R.string.compiler_java_path) + "1");
                    nativeFile.delete();
                } else {
                    File mainFile = FileUtils.fileOf(filesDir + appContext.getString(R.string.compiler_java_path) + "1");
                    File dest = new File(filesDir + appContext.getString(R.string.compiler_java_path));
                    if (!mainFile.renameTo(dest)) {
                        return false;
                    } else {
                        File destFile = FileUtils.fileOf(filesDir + appContext.getString(R.string.compiler_java_path));
                        if (!destFile.setExecutable(true))
                            return false;
                    }
                }
            } catch (StoragePermissionNotGrantedException e) {
                // permission denied
                return false;
            }

            String compilerJarDir = filesDir + appContext.getString(R.string.compiler_boot_class_path);
            String javacPath = filesDir + appContext.getString(R.string.compiler_javac_path);
            // Skipped on a jdt reinstall. It refreshes the compiler boot classes: it clears the
            // old output, copies the javac asset and runs a jimage extraction into compilerJarDir.
            if (!jdtReinstall) {
                InputStream javacFile = null;
                FileOutputStream javacFileStream = null;
                try {
                    // On a jre reinstall only the file with the zip extension is deleted;
                    // otherwise an existing compilerJarDir directory is removed.
                    if (jreReinstall) {
                        FileUtils.deleteFile(compilerJarDir + appContext.getString(R.string.compiler_zip_extension));
                    } else if (FileUtils.fileOf(compilerJarDir).exists()) {
                        FileUtils.deleteDirectory(compilerJarDir);
                    }
                    FileUtils.deleteFile(javacPath);
                    javacFile = appContext.getResources().getAssets().open(appContext.getString(R.string.misc_javac));
                    javacFileStream = new FileOutputStream(javacPath);
                    FileUtils.copyStream(javacFile, javacFileStream);
                    Process process = ProcessFactory.start(new String[]{appContext.getString(R.string.misc_jimage_main),
                            appContext.getString(R.string.misc_jimage_extract),
                            appContext.getString(R.string.misc_jimage_dir) + compilerJarDir,
                            filesDir + appContext.getString(R.string.misc_jimage_module)});
                    // waitFor blocks the calling thread until extraction ends. A null process or a
                    // non-zero exit code fails the install.
                    if (process != null) {
                        if (process.waitFor() != 0)
                            return false;
                    } else {
                        return false;
                    }
                } catch (IOException e) {
                    return false;
                } catch (Exception e) {
                    // other failures also abort the installation
                    return false;
                } finally {
                    // The streams are closed on every path. A failure while closing returns false,
                    // which replaces any return value from the try block.
                    try {
                        if (javacFile != null)
                            javacFile.close();
                        if (javacFileStream != null)
                            javacFileStream.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }

            try {
                // Combines every step flag with a last on-disk check that the jdk folder and the
                // javac file exist. A permission error here counts as failure.
                success &= (jdkCopied && (jdkInstallationResult && jdtInstallationResult && cmpInstallationResult && gdlInstallationResult) && directoriesCreated && FileUtils.fileOf(filesDir + LocalizedStrings.backslash + appContext.getString(R.string.misc_jdk)).exists() && FileUtils.fileOf(javacPath).exists());
            } catch (StoragePermissionNotGrantedException e) {
                success = false;
            }

            if (success)
                BaseActivity.refreshMainActivity();
            return success;
        }
    }
}
