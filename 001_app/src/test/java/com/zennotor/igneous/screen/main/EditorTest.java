/*
 * Robolectric tests that drive the main screen's editor end to end through EditorSupport. Each
 * test writes a small project into a temporary workspace, starts the app with openProject and
 * opens files through the project tree's preview dialog. It then types through the input
 * connection and checks the editor's text, its coloured spans, the tab strip and the file on disk.
 * The app's statics and EditorSupport.screen are shared across tests, so openProject resets them
 * before each start and the @After method destroys the screen. Saving happens only after a delay,
 * so tests move the main looper's clock on with idle before they read a file.
 */
package com.zennotor.igneous.screen.main;

import static com.zennotor.igneous.screen.main.EditorSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 12: a file of the project tree in an editor tab; typing, highlighting, saving, pairing,
 * indenting, symbol keys, undo and redo, the read-only lock and changes made outside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Each test gets a fresh folder for its workspace, so projects written by earlier tests never
     * appear in the tree.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void close() {
        // Destroys the screen the test opened last; when the test has already closed it and not
        // reopened, screen is null and nothing happens.
        EditorSupport.close();
    }

    @Test
    public void typedTextIsHighlightedNumberedAndSavedAfterTheDelay() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/Main.java"), "public class Main {\n}\n");
        MainActivity activity = openProject(workspace, "demo").get();
        CustomEditText editor = openFromTree(activity, main);
        assertEquals("Main.java", activity.tabLayout.getTabAt(activity.tabLayout.getSelectedTabPosition()).getText().toString());
        // Offset 19 is just after "public class Main {" (6 + 1 + 5 + 1 + 4 + 1 + 1 characters),
        // before its newline.
        editor.setSelection(19);
        type(editor, "\nint n = 42; // todo check");
        // The typed text is not on disk yet because the save waits for a delay.
        assertEquals("public class Main {\n}\n", read(main));
        draw(activity);
        String keyword = Integer.toHexString(editor.keywordColor);
        assertEquals("public=" + keyword + " class=" + keyword, colours(editor, 0));
        assertEquals("int=" + keyword + " 42=" + Integer.toHexString(editor.numberColor) + " // =" + Integer.toHexString(editor.commentColor)
                + " todo check=" + Integer.toHexString(editor.todoColor), colours(editor, 1));
        // Letting 300 ms pass on the looper's clock runs the delayed save.
        idle(300);
        assertEquals("public class Main {\nint n = 42; // todo check\n}\n", read(main));
        // Four lines: the class line, the typed line, the closing brace and the empty line after
        // the final newline.
        assertEquals(4, editor.editorLayout.lineNumber.adapter.getLineCount());
    }

    @Test
    public void bracketsAndQuotesPairAndANewLineIsIndented() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/Main.java"), "public class Main {\n}\n");
        // The extra arguments are pairs of a preference key's resource id and a boolean, here
        // turning on pairing and the formatter.
        MainActivity activity = openProject(workspace, "demo", R.string.pref_complete_pair, true, R.string.pref_formatter, true).get();
        CustomEditText editor = openFromTree(activity, main);
        editor.setSelection(19);
        type(editor, "(");
        // An opening bracket inserts its closing partner, and the cursor stays between them at 20.
        assertEquals("public class Main {()\n}\n", editor.getText().toString());
        assertEquals(20, editor.getSelectionStart());
        type(editor, ")");
        // Typing ")" right before the paired ")" steps over it, leaving the text alone and moving
        // the cursor to 21.
        assertEquals("public class Main {()\n}\n", editor.getText().toString());
        assertEquals(21, editor.getSelectionStart());
        type(editor, "\"");
        assertEquals("public class Main {()\"\"\n}\n", editor.getText().toString());
        // Offset 23 is just after the two paired quotes.
        editor.setSelection(23);
        type(editor, "\n");
        // The new line is indented with one tab because it lies inside the class braces.
        assertEquals("public class Main {()\"\"\n\t\n}\n", editor.getText().toString());
        // At the very end of the text there is nothing to step over.
        editor.setSelection(editor.length());
        type(editor, "(");
        editor.setSelection(editor.length());
        type(editor, ")");
        // At the end of the text the first ")" was inserted by pairing and the second is typed as
        // a plain character, giving "())".
        assertEquals("public class Main {()\"\"\n\t\n}\n())", editor.getText().toString());
        assertEquals(editor.length(), editor.getSelectionStart());
    }

    @Test
    public void undoAndRedoFromTheMenuAndTheSymbolKeys() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/A.java"), "class A {\n}\n");
        MainActivity activity = openProject(workspace, "demo").get();
        CustomEditText editor = openFromTree(activity, main);
        // Undo stays disabled until an edit has been made.
        assertFalse(menuEnabled(activity, R.id.btUndo));
        editor.setSelection(9);
        type(editor, "int i;");
        // One undo takes back the whole "int i;" typed key by key.
        menu(activity, R.id.btUndo);
        assertEquals("class A {\n}\n", editor.getText().toString());
        menu(activity, R.id.btRedo);
        assertEquals("class A {int i;\n}\n", editor.getText().toString());
        idle(300);
        assertEquals("class A {int i;\n}\n", read(main));

        // The symbol bar: a key types its symbol, and its undo and redo keys work as the menu's.
        RecyclerView symbols = activity.findViewById(R.id.symbol_toolbar);
        // Positions 3, 1 and 2 of the symbol bar are "{", undo and redo, as the expected texts
        // show.
        symbols.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("class A {int i;{\n}\n", editor.getText().toString());
        symbols.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("class A {int i;\n}\n", editor.getText().toString());
        symbols.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("class A {int i;{\n}\n", editor.getText().toString());
    }

    @Test
    public void leavingSavesAtOnceAndTheTabsComeBack() throws Exception {
        File workspace = temp.newFolder("ws");
        File a = write(new File(workspace, "demo/src/A.java"), "class A {}\n");
        File b = write(new File(workspace, "demo/src/B.java"), "class B {}\n");
        MainActivity activity = openProject(workspace, "demo").get();
        openFromTree(activity, a);
        // B is opened last, so its tab is the one selected when the user types.
        CustomEditText editor = openFromTree(activity, b);
        editor.setSelection(9);
        type(editor, "int i;");
        // Leaving the screen saves the edit without waiting for the usual delay.
        EditorSupport.close();
        AppDriver.waitFor(() -> read(b).equals("class B {int i;}\n"), 5000);

        // Back in the app, the project's tabs open again; a file deleted meanwhile has none.
        assertTrue(a.delete());
        // A second openProject acts as a new process, and the app reopens the project used last on
        // its own.
        MainActivity again = openProject(workspace, "demo").get();
        // A's file was deleted while the app was closed, so only B's tab comes back.
        AppDriver.waitFor(() -> again.tabLayout.getTabCount() == 1, 10000);
        assertEquals("B.java", again.tabLayout.getTabAt(0).getText().toString());
        assertEquals("class B {int i;}\n", editor(again, b).getText().toString());
    }

    @Test
    public void aFullHistoryKeepsNoUndoneEdit() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/A.java"), "class A {}\n");
        MainActivity activity = openProject(workspace, "demo").get();
        CustomEditText editor = openFromTree(activity, main);
        editor.setSelection(9);
        // 60 edits fill the history; the last is undone and a new one takes its place.
        InputConnection keys = editor.onCreateInputConnection(new EditorInfo());
        // All 60 characters are committed without idling in between.
        for (int i = 0; i < 60; i++) {
            keys.commitText("1", 1);
        }
        menu(activity, R.id.btUndo);
        // The new "0" replaces the undone edit, so exactly 60 undos bring back the file's text and
        // leave nothing more to undo.
        type(editor, "0");
        for (int i = 0; i < 60; i++) {
            menu(activity, R.id.btUndo);
        }
        assertEquals("class A {}\n", editor.getText().toString());
        assertFalse(menuEnabled(activity, R.id.btUndo));
    }

    @Test
    public void theLockMakesAFileReadOnly() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/A.java"), "class A {}\n");
        MainActivity activity = openProject(workspace, "demo", R.string.pref_read_only, true).get();
        CustomEditText editor = openFromTree(activity, main);
        editor.setSelection(9);
        type(editor, "int i;");
        // The first click on the lock makes the file read-only, so later typing is dropped and
        // undo turns off.
        editor.editorLayout.visibility.performClick();
        type(editor, "int j;");
        assertEquals("class A {int i;}\n", editor.getText().toString());
        assertFalse(menuEnabled(activity, R.id.btUndo));

        // A second click unlocks, and typing lands again at the same cursor.
        editor.editorLayout.visibility.performClick();
        type(editor, "int j;");
        assertEquals("class A {int i;int j;}\n", editor.getText().toString());
    }

    @Test
    public void typingIsRefusedWhileStorageIsNotWritable() throws Exception {
        File workspace = temp.newFolder("ws");
        File main = write(new File(workspace, "demo/src/A.java"), "class A {}\n");
        ActivityController<MainActivity> screen = openProject(workspace, "demo");
        CustomEditText editor = openFromTree(screen.get(), main);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Pausing and resuming makes the screen check the storage state again.
        screen.pause().resume();
        editor.setSelection(9);
        type(editor, "int i;");
        assertEquals("class A {}\n", editor.getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().resume();
        // The cursor set before the refused typing is still at 9, so the text goes in after the
        // brace.
        type(editor, "int i;");
        assertEquals("class A {int i;}\n", editor.getText().toString());
    }

    @Test
    public void aFileChangedOutsideReloadsAndADeletedOneClosesItsTab() throws Exception {
        File workspace = temp.newFolder("ws");
        File a = write(new File(workspace, "demo/src/A.java"), "class A {}\n");
        File b = write(new File(workspace, "demo/src/B.java"), "class B {}\n");
        File c = write(new File(workspace, "demo/src/C.java"), "class C {}\n");
        ActivityController<MainActivity> screen = openProject(workspace, "demo");
        MainActivity activity = screen.get();
        openFromTree(activity, c);
        openFromTree(activity, b);
        CustomEditText editorA = openFromTree(activity, a);
        write(a, "class A { int changed; }\n");
        // A change on disk to the file in the shown tab reloads the editor's text.
        AppDriver.waitFor(() -> editorA.getText().toString().equals("class A { int changed; }\n"), 10000);

        // While the screen is away the change waits; the tab shows it when the user comes back.
        screen.pause();
        write(b, "class B { int changed; }\n");
        AppDriver.waitFor(() -> MainActivity.modifiedFiles.length > 0, 10000);
        screen.resume();
        // Tabs follow the order in which files were opened (C, B, A), so tab 1 is B.
        activity.tabLayout.getTabAt(1).select();
        assertEquals("class B { int changed; }\n", editor(activity, b).getText().toString());

        assertTrue(c.delete());
        // Deleting C on disk closes its tab, leaving B and A in their order.
        AppDriver.waitFor(() -> activity.tabLayout.getTabCount() == 2, 10000);
        assertEquals("B.java", activity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("A.java", activity.tabLayout.getTabAt(1).getText().toString());
    }
}
