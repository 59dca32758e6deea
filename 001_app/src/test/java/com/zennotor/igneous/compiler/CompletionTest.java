/*
 * Tests the editor's autocomplete under Robolectric. Each test starts the app on Main.java with
 * its tab reopened and places the cursor. It then types all but the last character of a prefix,
 * waits through the typing pause and the rebuild, and types the last one so the suggestion popup
 * opens. choose scrolls the popup position by position to the wanted label, taps that row, and
 * waits for the text to change and the popup to close. The assertions then check what was
 * inserted, including an import added for a class that comes only from a jar under libs.
 */
package com.zennotor.igneous.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.AutoCompleteView;
import com.zennotor.igneous.screen.main.CustomEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Job 13: autocomplete in the editor, from javac's trees and the class index. */
@RunWith(RobolectricTestRunner.class)
public class CompletionTest {

    /**
     * f's body is a single line of eight spaces, where the typing begins.
     */
    static final String MAIN = "package app;\n\npublic class Main {\n    void f() {\n        \n    }\n}\n";
    /**
     * This is the offset just after those spaces, before the newline. The line starts at 49 (13 +
     * 1 + 20 + 15 characters before it), so BODY is 57.
     */
    static final int BODY = MAIN.indexOf("        \n") + 8;

    @After
    public void tearDown() {
        // Lets builds end and closes this test's screens before the next test's cold start.
        CompilerSupport.finish();
    }

    @Test
    public void printlnIsOfferedAfterSystemOutAndInserted() throws Exception {
        CustomEditText editor = openMain(CompilerSupport.start("src/app/Main.java", "src/app/Main.java", MAIN));
        // Types, then pauses so the build sees the text so far; the dot that follows asks for the
        // members of System.out.
        CompilerSupport.type(editor, "System.out");
        CompilerSupport.pause();
        CompilerSupport.type(editor, ".");

        choose(editor, "println()");
        // Only println() is inserted at the cursor, and the rest of the file is unchanged.
        assertEquals(MAIN.substring(0, BODY) + "System.out.println()" + MAIN.substring(BODY), editor.getText().toString());
    }

    @Test
    public void classFromLibraryJarIsOfferedAndImported() throws Exception {
        // The jar is written before start, so the first build already has Greeter on its class
        // path.
        CompilerSupport.writeJar(new File(CompilerSupport.project(), "libs/greeter.jar"), "com.acme.util.Greeter",
                "package com.acme.util;\npublic class Greeter {\n    public String greet() { return \"hi\"; }\n}\n");
        CustomEditText editor = openMain(CompilerSupport.start("src/app/Main.java", "src/app/Main.java", MAIN));
        CompilerSupport.type(editor, "Gree");
        CompilerSupport.pause();
        CompilerSupport.type(editor, "t");

        choose(editor, "Greeter");
        String text = editor.getText().toString();
        // Choosing the class adds its import and leaves the bare name on the body line.
        assertTrue(text, text.contains("import com.acme.util.Greeter;"));
        assertTrue(text, text.contains("        Greeter\n"));
    }

    @Test
    public void classesAreOfferedInAnAbstractMethodsHeaderAndAfterNewForALocalClass() throws Exception {
        String main = "package app;\n\npublic abstract class Main {\n    abstract void f();\n    void g() {\n"
                + "        class Task {}\n        Task t = new ;\n    }\n}\n";
        CustomEditText editor = openMain(CompilerSupport.start("src/app/Main.java", "src/app/Main.java", main));
        // Puts the cursor inside the empty parameter list of an abstract method, which has no body
        // to complete in.
        editor.setSelection(main.indexOf("f(") + 2);
        CompilerSupport.type(editor, "Stri");
        CompilerSupport.pause();
        CompilerSupport.type(editor, "n");
        choose(editor, "String");
        assertTrue(editor.getText().toString(), editor.getText().toString().contains("abstract void f(String);"));

        // Adding 4 puts the cursor after "new " and before the semicolon.
        editor.setSelection(editor.getText().toString().indexOf("new ;") + 4);
        CompilerSupport.type(editor, "Thre");
        CompilerSupport.pause();
        CompilerSupport.type(editor, "a");
        choose(editor, "Thread");
        // The declared type is the local class Task, yet Thread is offered, and its parentheses
        // are added on insertion.
        assertTrue(editor.getText().toString(), editor.getText().toString().contains("Task t = new Thread();"));
    }

    static CustomEditText openMain(ActivityController<? extends Activity> main) {
        View page = CompilerSupport.editor(main.get(), new File(CompilerSupport.project(), "src/app/Main.java").getPath());
        CustomEditText editor = page.findViewById(R.id.core);
        editor.setSelection(BODY);
        return editor;
    }

    /** Waits for the suggestions and taps the one shown as label. */
    static void choose(CustomEditText editor, String label) {
        // The popup is looked up from the editor's third ancestor, not from the activity.
        AutoCompleteView popup = ((View) editor.getParent().getParent().getParent()).findViewById(R.id.content_assist);
        // The timeout is long because the popup shows only once it is visible with at least one
        // item.
        CompilerSupport.waitFor(() -> popup.getVisibility() == View.VISIBLE && popup.adapter.getItemCount() > 0, 30000);
        int position = 0;
        while (!label(popup, position).equals(label)) position++;
        View row = popup.findViewHolderForAdapterPosition(position).itemView;
        String before = editor.getText().toString();
        row.performClick();
        // Both conditions must hold: the tap changed the text and closed the popup.
        CompilerSupport.waitFor(() -> !editor.getText().toString().equals(before) && popup.getVisibility() != View.VISIBLE, 5000);
    }

    static String label(RecyclerView popup, int position) {
        // RecyclerView has holders only for rows laid out, so the position is scrolled to and its
        // holder polled for before the label is read.
        popup.scrollToPosition(position);
        CompilerSupport.waitFor(() -> popup.findViewHolderForAdapterPosition(position) != null, 5000);
        return ((TextView) popup.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }
}
