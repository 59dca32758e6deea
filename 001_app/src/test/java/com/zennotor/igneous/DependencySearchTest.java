/*
 * Drives the dependency dialog end to end under Robolectric, against a search service that the
 * @Before step starts over this machine's local Maven repository and stores as the app's search
 * address. Each test reaches a Maven project, opens the dialog from pom.xml's context menu, types
 * queries and waits on the result count the dialog shows. The first test builds its project
 * through the UI, picks the single result and checks the dependency written to pom.xml and the
 * copied jar shown in the project tree. The second seeds a workspace through preferences, checks
 * that the menu item is missing before the add-on is unlocked, then checks that a query with no
 * match empties the list.
 */
package com.zennotor.igneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.ProjectSearchAdapter;

import com.zennotor.igneous.fragments.dialog.DependencyDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import mavensearch.MavenSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import settings.Prefs;

/** Job 10: searching the Maven repository for a dependency and adding it to pom.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class DependencySearchTest {

    /**
     * Created fresh for each test in startSearch and stopped in stopSearch.
     */
    private MavenSearch search;

    /** The search service stand-in, over this machine's local repository, set as the app's search. */
    @Before
    public void startSearch() throws Exception {
        // This goes first because Robolectric runs every test in one process, so add-ons and
        // purchases from an earlier test would otherwise carry over.
        BuildToolsSupport.newProcess();
        search = new MavenSearch(Paths.get(System.getProperty("user.home"), ".m2", "repository"), 0);
        // commit() writes synchronously, so the search address is stored before the test starts
        // the activity that reads it.
        Prefs.get(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_maven_search), search.url()).commit();
    }

    @After
    public void stopSearch() {
        // JUnit runs this after each test, even one that failed, so no search service is left
        // running into the next test.
        search.stop();
    }

    @Test
    public void foundDependencyIsAddedToThePomAndCopied() throws Exception {
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        // Order matters: the VM is installed first, and the local repository setting comes before
        // unlockMaven so Maven resolves from what this machine already has. The unlock must also
        // come before newMavenProject, because the Maven project type sits behind the add-on.
        SetupSupport.installVm(main);
        BuildToolsSupport.useLocalRepository(main);
        BuildToolsSupport.unlockMaven(main);
        File project = BuildToolsSupport.newMavenProject(main, "com.example", "deps");

        DependencyDialogFragment dialog = openDialog(main, project);
        ProjectSearchAdapter results = type(dialog, "commons-lang3");
        // The count label is the header text with the number appended, so one result reads as the
        // header followed by "1".
        String oneResult = dialog.getString(R.string.dialog_title_dependency_result) + 1;
        AppDriver.waitFor(() -> text(dialog, R.id.count).equals(oneResult), 20000);
        assertEquals(1, results.getItemCount());
        // Each result item is "group artifact version" separated by spaces; found[2] is the
        // version the later asserts expect.
        String[] found = results.items.get(0).split(" ");
        assertEquals("org.apache.commons", found[0]);
        assertEquals("commons-lang3", found[1]);

        // Clicking the row copies the result into the group, artifact and version inputs, which
        // the next three asserts check.
        BuildToolsSupport.clickRow(dialog.getDialog().findViewById(R.id.list), 0);
        assertEquals("org.apache.commons", text(dialog, R.id.input_group));
        assertEquals("commons-lang3", text(dialog, R.id.input_artifact));
        assertEquals(found[2], text(dialog, R.id.input_version));
        BuildToolsSupport.click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Whitespace is stripped before the compare, so the check does not depend on how the pom
        // is indented. It expects compile scope on the new entry.
        String pom = new String(Files.readAllBytes(new File(project, "pom.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(pom, pom.replaceAll("\\s", "").contains("<dependency><groupId>org.apache.commons</groupId>"
                + "<artifactId>commons-lang3</artifactId><version>" + found[2] + "</version><scope>compile</scope></dependency>"));
        // Maven copies the jar, which the project shows among its dependencies.
        File jar = new File(project, "target/dependency/commons-lang3-" + found[2] + ".jar");
        // node waits up to 60 s for the project tree to show the jar; that wait is the check that
        // Maven copied it.
        BuildToolsSupport.node(main, jar);
    }

    /** A query nothing in the repository matches clears the earlier results and counts none. */
    @Test
    public void searchWithNoResults() throws Exception {
        // As the first-run setup leaves the app, with a Maven project in the workspace open.
        Context app = RuntimeEnvironment.getApplication();
        // This reproduces the state the first-run setup leaves, so the test can skip the setup UI:
        // a workspace "ws" holding a project "lib".
        File workspace = new File(app.getExternalFilesDir(null), "ws");
        File project = new File(workspace, "lib");
        new File(project, "src/main/java").mkdirs();
        // The template's %g and %a placeholders become the group and artifact ids.
        Files.write(new File(project, "pom.xml").toPath(), app.getString(R.string.template_maven_pom)
                .replace("%g", "com.example").replace("%a", "lib").getBytes(StandardCharsets.UTF_8));
        // The current-project key is the workspace's absolute path followed by the pref_project
        // string. That lets each workspace remember its own open project.
        Prefs.get(app).edit()
                .putBoolean(app.getString(R.string.pref_init), true)
                .putBoolean(app.getString(R.string.pref_jdk_installed), true)
                .putBoolean(app.getString(R.string.pref_tip_show), false)
                .putString(app.getString(R.string.pref_workspace), workspace.getAbsolutePath())
                .putString(workspace.getAbsolutePath() + app.getString(R.string.pref_project), project.getName())
                .commit();
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        // Behind the add-on's gate the project offers no dependency search.
        View pom = BuildToolsSupport.node(main, new File(project, "pom.xml")).getViewHolder().getView();
        // contextMenuTitles closes the menu after reading it, so the unlock below starts with no
        // dialog left open.
        assertFalse(BuildToolsSupport.contextMenuTitles(pom).contains(main.getString(R.string.misc_item_maven_dependency)));
        BuildToolsSupport.unlockMaven(main);

        // The first query returns one result. The second query showing zero therefore proves that
        // the earlier results were cleared, not just never filled.
        DependencyDialogFragment dialog = openDialog(main, project);
        String header = dialog.getString(R.string.dialog_title_dependency_result);
        type(dialog, "commons-lang3");
        AppDriver.waitFor(() -> text(dialog, R.id.count).equals(header + 1), 20000);
        // The adapter is read after the second query and then polled, so the zero count is checked
        // on the list the dialog shows.
        ProjectSearchAdapter results = type(dialog, "commons-lang3 no-such-word");
        AppDriver.waitFor(() -> text(dialog, R.id.count).equals(header + 0) && results.getItemCount() == 0, 20000);
    }

    /** Opens the dependency dialog from the context menu of the project's pom.xml. */
    private static DependencyDialogFragment openDialog(MainActivity main, File project) {
        BuildToolsSupport.contextMenu(BuildToolsSupport.node(main, new File(project, "pom.xml")).getViewHolder().getView(),
                main.getString(R.string.misc_item_maven_dependency));
        return BuildToolsSupport.dialog(main.getSupportFragmentManager(), R.string.tag_maven);
    }

    /** Types a query in the search field and lets the pause before the search pass. */
    private static ProjectSearchAdapter type(DependencyDialogFragment dialog, String query) {
        ((EditText) dialog.getDialog().findViewById(R.id.input_search)).setText(query);
        // Running the main looper for 600 ms of simulated time lets the pause the dialog waits
        // before searching go by.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Returns the list's adapter as it stands after that pause.
        return (ProjectSearchAdapter) ((DependencySearchView) dialog.getDialog().findViewById(R.id.list)).getAdapter();
    }

    /**
     * Reads the current text of a view in the dialog's window by its id.
     */
    private static String text(DependencyDialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }
}
