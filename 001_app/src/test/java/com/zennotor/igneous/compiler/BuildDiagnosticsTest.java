/*
 * Drives the app under Robolectric through a background build of a small project and checks the
 * compiler's diagnostics where the user meets them. These are the per-file reports and their
 * counts on the Messages screen, the message rows a report expands into, and the editor's
 * underlines and scrollbar marks, which must clear after an edit. Each test writes its files and
 * starts the app through CompilerSupport.start, which waits for the first build, then reaches the
 * Messages screen with openMessages. The row helper waits until a list position is bound and laid
 * out before its views are read.
 */
package com.zennotor.igneous.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zennotor.igneous.KeyMessageAdapter;
import com.zennotor.igneous.R;
import com.zennotor.igneous.StatusHub;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.LintScrollBarView;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.OverlayView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 15: the background build, its underlines and scrollbar marks, and the Messages screen. */
@RunWith(RobolectricTestRunner.class)
public class BuildDiagnosticsTest {

    static final String MAIN = "package app;\n\npublic class Main {\n    void f() {\n        int x = \"s\";\n    }\n}\n";

    /**
     * Lets any running build end and destroys the screens this test opened, so the next test
     * starts without them.
     */
    @After
    public void tearDown() {
        CompilerSupport.finish();
    }

    @Test
    public void errorIsListedUnderlinedAndGoneAfterTheFix() throws Exception {
        // The tab argument is null, so no page is reopened at start; Main.java is opened later by
        // tapping its message.
        ActivityController<? extends Activity> main = CompilerSupport.start(null, "src/app/Main.java", MAIN);

        Activity messages = openMessages(main);
        RecyclerView list = messages.findViewById(R.id.list);
        View report = row(list, 0);
        assertEquals("Main", ((TextView) report.findViewById(R.id.text)).getText().toString());
        // Tapping the report replaces the list's rows with that file's messages, so row 0 is then
        // the first message.
        report.performClick();
        View message = row(list, 0);
        assertEquals("5:17", ((TextView) message.findViewById(R.id.text)).getText().toString());
        assertTrue(((TextView) message.findViewById(R.id.text1)).getText().toString().startsWith("incompatible types"));

        // The tap brings the editor back with the file open at the error.
        message.performClick();
        // The Messages screen started an intent for the editor; newIntent hands it to the running
        // main activity rather than opening a new one, and that is what shows the file at the
        // error.
        main.newIntent(shadowOf(messages).getNextStartedActivity());
        String path = ((MainActivity) main.get()).getCurrentPath();
        assertEquals(CompilerSupport.project() + "/src/app/Main.java", path);
        View page = CompilerSupport.editor(main.get(), path);
        CustomEditText editor = page.findViewById(R.id.core);
        // The cursor lands on the opening quote of the bad literal.
        assertEquals(MAIN.indexOf("\"s\""), editor.getSelectionStart());
        OverlayView underlines = page.findViewById(R.id.overlay);
        LintScrollBarView marks = page.findViewById(R.id.lintScrollBar);
        CompilerSupport.waitFor(() -> underlines.errorRanges.length == 1, 10000);
        assertEquals(4, marks.errorMarks[0][0]);

        // Selects the three characters of "s", quotes included, so the typed 1 replaces them and
        // leaves int x = 1;, which compiles.
        editor.setSelection(editor.getSelectionStart(), editor.getSelectionStart() + 3);
        CompilerSupport.type(editor, "1");
        // Waits past the editor's typing pause so a rebuild starts, then waits for that build to
        // finish.
        CompilerSupport.pause();
        // Three things must clear: the underlines, the scrollbar marks and the hub's message list
        // at index 1. The longer timeout leaves room for the rebuild.
        CompilerSupport.waitFor(() -> underlines.errorRanges.length == 0 && marks.errorMarks.length == 0
                && StatusHub.getMessages()[1].isEmpty(), 20000);
    }

    @Test
    public void reportCountsBothKindsAndChecksPackageOfAnnotationType() throws Exception {
        // Main has one error (the string assigned to an int) beside a raw List field. Marker
        // declares package other while it sits in folder app.
        ActivityController<? extends Activity> main = CompilerSupport.start(null,
                "src/app/Main.java", "package app;\n\npublic class Main {\n    java.util.List raw;\n    int x = \"s\";\n}\n",
                "src/app/Marker.java", "package other;\n\npublic @interface Marker {\n}\n");
        Activity messages = openMessages(main);
        RecyclerView list = messages.findViewById(R.id.list);
        // There must be two reports, one per file, before any row is read.
        CompilerSupport.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
        KeyMessageAdapter adapter = (KeyMessageAdapter) list.getAdapter();
        View main0 = row(list, 0), marker = row(list, 1);
        // The test does not rely on the order of the two reports: if row 0 is Marker's, the views
        // are swapped so that main0 is Main's row.
        if (((TextView) main0.findViewById(R.id.text)).getText().toString().equals("Marker")) {
            View swap = main0;
            main0 = marker;
            marker = swap;
        }

        // Each count is coloured: the errors' in the error colour, the warnings' in the primary one.
        Spanned counts = (Spanned) ((TextView) main0.findViewById(R.id.text2)).getText();
        assertEquals("Error: 1, Warning: 1", counts.toString());
        ForegroundColorSpan[] spans = counts.getSpans(0, counts.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        // The first span covers only the error count, the "1" after "Error: ".
        assertEquals("1", counts.subSequence(counts.getSpanStart(spans[0]), counts.getSpanEnd(spans[0])).toString());
        assertEquals(adapter.errorColor, spans[0].getForegroundColor());
        // The second span starts at the last character. The text "Error: 1, Warning: 1" is 20
        // long, so that is offset 19, the warning count.
        assertEquals(counts.length() - 1, counts.getSpanStart(spans[1]));
        assertEquals(adapter.primaryColor, spans[1].getForegroundColor());

        // The annotation type is listed as an interface, with the package that does not match its folder.
        assertEquals(adapter.interfaceIcon, ((ImageView) marker.findViewById(R.id.type)).getDrawable());
        // Opening Marker's report shows its messages in place of the reports, so row 0 is now its
        // first message.
        marker.performClick();
        String message = ((TextView) row(list, 0).findViewById(R.id.text1)).getText().toString();
        assertTrue(message, message.contains("package declaration other does not match the folder app"));
    }

    /** Goes to the Messages screen by the bottom navigation and shows the project's reports. */
    static Activity openMessages(ActivityController<? extends Activity> main) {
        ((BottomNavigationView) main.get().findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.action_message);
        // Selecting the tab starts the Messages activity. follow opens that activity and records
        // it, so tearDown destroys it.
        Activity messages = CompilerSupport.follow(main.get()).get();
        ((Spinner) messages.findViewById(R.id.spinner)).setSelection(1);
        return messages;
    }

    /** The row at a position of a list, once laid out. */
    static View row(RecyclerView list, int position) {
        // A holder can exist before its layout pass. Waiting until no layout is requested means
        // its text views hold the bound values; the polling also moves the looper's clock so that
        // layout runs.
        CompilerSupport.waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && !holder.itemView.isLayoutRequested();
        }, 10000);
        // The holder is looked up again, because the one found inside the lambda is not kept.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
