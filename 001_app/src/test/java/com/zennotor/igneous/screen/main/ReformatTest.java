/*
 * Robolectric tests drive the reformat menu action on one Java file in a temporary workspace and
 * check both the editor's text and the file on disk. Each test writes the source, opens the
 * project with the Java tools flag set, opens the file from the project tree and picks the menu
 * item. It then polls for up to 10 seconds, either for the text to change or, when parsing fails,
 * for a snackbar. EditorSupport's static helpers share state across a test, so it is closed after
 * each one.
 */
package com.zennotor.igneous.screen.main;

import static com.zennotor.igneous.screen.main.EditorSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14: reformat the file of the selected tab from the menu, with the in-app javac's parser and
 * printer. The menu's project items wait for the Java tools flag, set as the first-run setup leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReformatTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the "ws" folder name
     * never clashes between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void close() {
        // @After runs even when a test fails, so EditorSupport's state is closed before the next
        // test starts.
        EditorSupport.close();
    }

    @Test
    public void aBadlyIndentedClassIsReformatted() throws Exception {
        File workspace = temp.newFolder("ws");
        // The input has mixed indentation, spaces only, and a line comment after the if statement,
        // so the printer has something to change.
        String bad = "public class Main {\nint y;\n     void m() {\n  if (y > 0) y--; // down\n}\n}\n";
        File main = write(new File(workspace, "demo/src/Main.java"), bad);
        MainActivity activity = openProject(workspace, "demo", R.string.pref_jdk_installed, true).get();
        CustomEditText editor = openFromTree(activity, main);
        menu(activity, R.id.action_reformat);
        // The test does not assume the reformat is done when the menu call returns; it polls until
        // the text differs from the input.
        AppDriver.waitFor(() -> !editor.getText().toString().equals(bad), 10000);
        // The printed form starts with a newline, indents with tabs, puts a tab-indented blank
        // line between the field and the method, moves the trailing comment onto its own line and
        // drops the final newline.
        String formatted = "\npublic class Main {\n\tint y;\n\t\n\tvoid m() {\n\t\tif (y > 0) y--;\n\t\t// down\n\t}\n}";
        assertEquals(formatted, editor.getText().toString());
        // The reformatted text is also written to the file, not just shown in the editor.
        assertEquals(formatted, read(main));
        // The symbol bar's undo key takes the whole reformat back.
        ((RecyclerView) activity.findViewById(R.id.symbol_toolbar)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(bad, editor.getText().toString());
    }

    @Test
    public void aCommentAfterTheLastBraceIsKept() throws Exception {
        File workspace = temp.newFolder("ws");
        // The comment sits after the class's closing brace, outside any declaration.
        String bad = "public class Main {\nint y;\n}\n// end\n";
        File main = write(new File(workspace, "demo/src/Main.java"), bad);
        MainActivity activity = openProject(workspace, "demo", R.string.pref_jdk_installed, true).get();
        CustomEditText editor = openFromTree(activity, main);
        menu(activity, R.id.action_reformat);
        AppDriver.waitFor(() -> !editor.getText().toString().equals(bad), 10000);
        // Only the comment's presence is checked, not the exact layout around it.
        assertTrue(read(main).contains("// end"));
    }

    @Test
    public void aClassThatDoesNotParseIsLeftAsItIs() throws Exception {
        File workspace = temp.newFolder("ws");
        // The missing closing parenthesis in the method header makes the parse fail.
        String bad = "public class Main {\n  void m( {\n}\n";
        File main = write(new File(workspace, "demo/src/Main.java"), bad);
        MainActivity activity = openProject(workspace, "demo", R.string.pref_jdk_installed, true).get();
        CustomEditText editor = openFromTree(activity, main);
        menu(activity, R.id.action_reformat);
        // Here the text is expected to stay the same, so the test waits for the snackbar instead
        // of a text change.
        AppDriver.waitFor(() -> snackbar(activity) != null, 10000);
        assertEquals(activity.getString(R.string.message_other_format_failed), snackbar(activity));
        assertEquals(bad, editor.getText().toString());
        assertEquals(bad, read(main));
    }
}
