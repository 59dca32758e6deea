/*
 * Runs main.Main end to end in a child JVM with the test's own class path. One test commits a file
 * to a new local repository, clones it through a file: URI, then checks the prefixed progress
 * lines on stdout and the content of the checked-out file. The other points at a missing folder
 * and checks the exit code and the error line.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * Each test gets a fresh folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the helper as the app does: a child JVM with the prefix, URI, target and four flags. */
    private Process run(String uri, File target) throws Exception {
        // Uses the running JVM and its class path, so the child finds the same Main and JGit
        // classes.
        String java = System.getProperty("java.home") + "/bin/java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "main.Main",
                "clone7", uri, target.getPath(), "false", "false", "false", "false").start();
    }

    private static List<String> lines(java.io.InputStream in) throws Exception {
        // Splits only on '\n'; empty output still gives one empty line, which fails the prefix
        // check in the first test.
        return List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
    }

    @Test
    public void clonesARepositoryAndPrintsProgress() throws Exception {
        File source = tmp.newFolder("source");
        try (Git git = Git.init().setDirectory(source).call()) {
            Files.writeString(new File(source, "Hello.java").toPath(), "class Hello {}\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("a", "a@b").setCommitter("a", "a@b").call();
        }
        File target = new File(tmp.getRoot(), "clone");
        Process process = run(source.toURI().toString(), target);
        List<String> out = lines(process.getInputStream());
        assertEquals(0, process.waitFor());
        // Every line must start with the prefix and a space, at least one line must start with
        // "clone7 1 ", and the exact line "clone7 3" must appear.
        assertTrue(out.toString(), out.stream().allMatch(l -> l.startsWith("clone7 ")));
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.startsWith("clone7 1 ")));
        assertTrue(out.toString(), out.contains("clone7 3"));
        assertEquals("class Hello {}\n", Files.readString(new File(target, "Hello.java").toPath()));
    }

    @Test
    public void aMissingRepositoryEndsWithCode54AndThePrefixedMessage() throws Exception {
        File target = new File(tmp.getRoot(), "clone");
        Process process = run(new File(tmp.getRoot(), "nothing-here").toURI().toString(), target);
        List<String> err = lines(process.getErrorStream());
        // The exit code must be exactly 54, and stderr must hold the git error under the same
        // prefix.
        assertEquals(54, process.waitFor());
        assertTrue(err.toString(), err.contains("clone7 Invalid remote: origin"));
    }
}
