/*
 * Clones a repository from the main screen's git tools page and then opens the clone as a project.
 * The repository is built with JGit in a temporary folder and served over loopback HTTP before the
 * app starts. The server field is shared with the after-test hook that stops it. The test first
 * enters a URL that no served context answers, which ends in a message dialog. It then enters the
 * served URL, which ends in a dialog tagged "open". Confirming that dialog makes the clone the
 * current project. The test waits for exploring and building to finish, so neither runs past the
 * test.
 */
package com.zennotor.igneous.fragments.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.sun.net.httpserver.HttpServer;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import git.CloneFragment;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefWriter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import viewmodels.StatusViewModel;

/** Job 22: a git clone from the main screen's tools sheet, then the clone opened as a project. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class GitCloneTest {

    /**
     * Each test gets a fresh folder, removed afterwards, holding the served repository.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by serveRepository and stopped after the test; it stays null if the test fails before
     * serving, which the null check allows for.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /**
     * A repository on disk with a src folder, served over loopback http as git's plain ("dumb")
     * protocol serves one: its files as they are, with info/refs listing the refs. The clone page
     * takes http(s) URLs only.
     */
    private String serveRepository() throws Exception {
        File repo = tmp.newFolder("hello");
        File dotGit = new File(repo, ".git");
        try (Git git = Git.init().setDirectory(repo).call()) {
            new File(repo, "src").mkdirs();
            Files.writeString(new File(repo, "src/Hello.java").toPath(), "public class Hello {}\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("a", "a@b").setCommitter("a", "a@b").call();
            // writeInfoRefs builds info/refs from the repository's refs; a client of the plain
            // protocol reads that file first to learn what to fetch.
            new RefWriter(git.getRepository().getRefDatabase().getRefs()) {
                @Override
                protected void writeFile(String file, byte[] content) throws IOException {
                    // The info folder may not exist yet in a fresh repository, so the parent is
                    // created before writing.
                    new File(dotGit, file).getParentFile().mkdirs();
                    Files.write(new File(dotGit, file).toPath(), content);
                }
            }.writeInfoRefs();
        }
        // Port 0 lets the system pick a free port, read back when building the URL; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello.git/", exchange -> {
            // The part of the path after the context prefix names a file under .git, for example
            // "/hello.git/info/refs" maps to .git/info/refs.
            File file = new File(dotGit, exchange.getRequestURI().getPath().substring("/hello.git/".length()));
            if (file.isFile()) {
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content);
            } else {
                // A length of -1 sends the 404 with no body; a path such as "/nothing.git/..."
                // matches no context at all, so the server answers 404 for it itself.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Only scheme, host and port are returned; the test adds "/hello.git" or "/nothing.git" to
        // it.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one, or null if none
     * does; the loop's instanceof test skips leaf views.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Fragment dialog, int button) {
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(button).performClick();
        // Idling after the click lets the dialog's dismissal and the button's callbacks run before
        // the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the clone the sheet's Clone button starts and returns the dialog it ends with. */
    private static DialogFragment cloneAndWait(MainActivity main, String tag) {
        FragmentManager fm = main.getSupportFragmentManager();
        main.findViewById(R.id.button).performClick();
        // The clone runs off the main thread and reports its end by adding a dialog fragment, so
        // the wait is on that tag, for up to a minute.
        AppDriver.waitFor(() -> fm.findFragmentByTag(tag) != null, 60000);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** The message a message dialog (its own layout) or a confirm dialog (the platform's) shows. */
    private static String message(DialogFragment dialog) {
        // A message dialog has its own R.id.message view; when that is absent the confirm dialog's
        // platform message view is used instead.
        TextView own = dialog.getDialog().findViewById(R.id.message);
        return (own != null ? own : (TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * From the tools sheet's git page: a URI where no repository is shows the helper's error; the
     * repository's URI clones into a new folder of the workspace with the progress shown, and the
     * clone, which holds a src folder, opens as the current project.
     */
    @Test
    public void cloneFromTheToolsSheetThenOpenTheClone() throws Exception {
        // The server has to be up before the clone page is used, since the URL carries its port.
        String host = serveRepository();
        SetupSupport.newInstall();
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        SetupSupport.installVm(main);
        FragmentManager fm = main.getSupportFragmentManager();

        // Each click commits a fragment, so the looper is idled after it before the next view is
        // looked up.
        main.findViewById(R.id.git).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.clone).performClick();
        ShadowLooper.idleMainLooper();
        CloneFragment page = null;
        // The last CloneFragment in the manager's list is kept.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof CloneFragment) page = (CloneFragment) fragment;
        }
        assertNotNull(page);
        View cloneButton = main.findViewById(R.id.button);
        assertEquals(View.VISIBLE, cloneButton.getVisibility());
        // The Clone button is shown but disabled before a target folder and URL are given; it
        // enables only after both are set below.
        assertFalse(cloneButton.isEnabled());

        // The target: a new folder "hello" made in the directory browser and chosen there.
        page.binding.dir.performClick();
        ShadowLooper.idleMainLooper();
        // The folder browser is a child fragment of the clone page, and the new-folder dialog
        // below is a child of the browser, so each is found in its parent's child manager.
        DialogFragment browser = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_browse_folder));
        browser.getDialog().findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment newFolder = (DialogFragment) browser.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_new_folder));
        ((EditText) newFolder.getDialog().findViewById(android.R.id.edit)).setText("hello");
        click(newFolder, DialogInterface.BUTTON_POSITIVE);
        // Clicking the row whose text is "hello" selects the new folder before the browser's OK
        // confirms it.
        find(browser.getDialog().findViewById(R.id.list), "hello").performClick();
        ShadowLooper.idleMainLooper();
        click(browser, DialogInterface.BUTTON_POSITIVE);
        // The dir field shows the path without its leading slash, so one is put back to get the
        // file.
        File target = new File("/" + page.binding.dir.getText());
        assertEquals("hello", target.getName());

        page.binding.url.setText(host + "/nothing.git");
        assertTrue(cloneButton.isEnabled());
        DialogFragment failed = cloneAndWait(main, main.getString(R.string.tag_show_message));
        // The clone error's message is shown as it is in the message dialog.
        assertEquals("Invalid remote: origin", message(failed));
        click(failed, DialogInterface.BUTTON_POSITIVE);

        page.binding.url.setText(host + "/hello.git");
        List<String> progress = new ArrayList<>();
        // observeForever collects every label posted, so the list holds each progress step, not
        // just the last.
        new ViewModelProvider(main).get(StatusViewModel.class).getLabel().observeForever(progress::add);
        DialogFragment open = cloneAndWait(main, "open");
        assertTrue(progress.toString(), progress.contains("Checking out files"));
        // The checked-out file matches what was committed, showing the clone was fetched in full.
        assertEquals("public class Hello {}\n", Files.readString(new File(target, "src/Hello.java").toPath()));
        assertTrue(message(open), message(open).contains("open project hello"));

        click(open, DialogInterface.BUTTON_POSITIVE);
        // The action bar title becomes the project's name once the open has gone through.
        AppDriver.waitFor(() -> "hello".contentEquals(main.getSupportActionBar().getTitle()), 20000);
        assertEquals(target.getPath(), MainActivity.projectHolder.getCurrentProject().getPath());
        // After the open, no fragment tagged "clone" is left.
        assertNull(fm.findFragmentByTag("clone"));
        // Waits until exploring stops and any builder is ready, so no background work carries on
        // past the test.
        AppDriver.waitFor(() -> !classmodel.ExploreCoordinator.isExploring()
                && (com.zennotor.igneous.builder.ProjectBuilder.getInstance() == null
                || com.zennotor.igneous.builder.ProjectBuilder.getInstance().isReady()), 60000);
    }
}
