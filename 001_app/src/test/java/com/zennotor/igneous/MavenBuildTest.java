/*
 * Takes a Maven project from the add-on's gate to a successful build in the Console within one
 * test. It first checks that the Maven type cannot be chosen in the New project dialog, then
 * unlocks the add-on and checks the installed Maven and JDK toolchain files. It creates a project
 * and checks its pom and main class. Finally it sets a Maven goal, profiles and the non-recursive
 * flag in the run configuration, runs the build through the process service, and checks the output
 * and the built jar.
 */
package com.zennotor.igneous;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.io.LocalizedStrings;

import com.zennotor.igneous.fragments.dialog.NewProjectDialogFragment;
import com.zennotor.igneous.fragments.dialog.RunConfigurationDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.process.ProcessService;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Job 20: a Maven project, from the add-on's gate to its build in the Console. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class MavenBuildTest {

    @Test
    public void newMavenProjectBuildsWithItsGoalInTheConsole() throws Exception {
        // Fresh add-on and purchase state, and the service bound before the activity starts, as
        // the Console expects.
        BuildToolsSupport.newProcess();
        ProcessService service = BuildToolsSupport.processService();
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        SetupSupport.installVm(main);
        // Points Maven at this machine's repository so the build can resolve what it already has.
        BuildToolsSupport.useLocalRepository(main);

        // Behind the add-on's gate a Maven project can't be chosen.
        BuildToolsSupport.menu(main, R.id.action_new_project);
        NewProjectDialogFragment create = BuildToolsSupport.dialog(main.getSupportFragmentManager(), R.string.tag_create_project);
        // Item 2 is the Maven entry newMavenProject selects. Before the unlock it is disabled, so
        // it cannot be chosen.
        assertFalse(((SpinnerItemAdapter) create.binding.spinnerType.getAdapter()).isEnabled(2));
        // Cancels the dialog so unlockMaven starts from the main screen.
        BuildToolsSupport.click(create, DialogInterface.BUTTON_NEGATIVE);

        // The add-on installs the served Maven and the toolchain of the app's JDK.
        BuildToolsSupport.unlockMaven(main);
        assertTrue(new File(LocalizedStrings.filesDir, "maven/lib/maven-embedder-3.9.9.jar").exists());
        // The toolchain must point at the JDK under the app's files folder so Maven builds with
        // the app's own JDK.
        assertTrue(read(new File(main.getExternalFilesDir(null), ".m2/toolchains.xml"))
                .contains("<jdkHome>" + LocalizedStrings.filesDir + "/jdk</jdkHome>"));

        File project = BuildToolsSupport.newMavenProject(main, "com.example", "demo");
        assertTrue(read(new File(project, "pom.xml")).contains("<artifactId>demo</artifactId>"));
        assertTrue(new File(project, "src/main/java/com/example/App.java").exists());

        // The run configuration's Maven goal, profiles and flags make the run a Maven build.
        BuildToolsSupport.menu(main, R.id.action_run_configuration);
        RunConfigurationDialogFragment config = BuildToolsSupport.dialog(main.getSupportFragmentManager(), R.string.tag_configuration);
        ((Spinner) config.getDialog().findViewById(R.id.spinner_type)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((TextView) config.getDialog().findViewById(R.id.input_goal)).setText("package");
        ((TextView) config.getDialog().findViewById(R.id.input_profile)).setText("dev,ci");
        ((CheckBox) config.getDialog().findViewById(R.id.checkbox_maven_non_recursive)).setChecked(true);
        BuildToolsSupport.click(config, DialogInterface.BUTTON_POSITIVE);
        // The run button opens the Console, and serve hands it the start request so the build
        // runs.
        BuildToolsSupport.menu(main, R.id.btRun);
        TextView console = BuildToolsSupport.next(main).findViewById(R.id.core);
        BuildToolsSupport.serve(service);
        String[] shown = {""};
        // The wait allows up to 120 s, since a Maven package build can be slow.
        AppDriver.waitFor(() -> (shown[0] = console.getText().toString()).contains("Process finished with exit code"), 120000);
        String output = shown[0];
        assertTrue(output, output.contains(main.getString(R.string.run_exit_code, 0)));
        // Only "ci" is named in the warning. That shows the profile list reached Maven split on
        // the comma.
        assertTrue(output, output.contains("The requested profile \"ci\" could not be activated because it does not exist."));
        assertTrue(output, output.contains("BUILD SUCCESS"));
        // The jar name follows the template's artifact and version, so "demo" gives
        // demo-1.0-SNAPSHOT.jar.
        assertTrue(new File(project, "target/demo-1.0-SNAPSHOT.jar").exists());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
