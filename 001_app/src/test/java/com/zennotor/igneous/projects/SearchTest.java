/*
 * Builds a workspace whose project App holds Main.java, Greeter.java and notes.txt, starts the app
 * on it and opens the SearchFragment from the search button. It then submits queries and taps
 * filter chips, reading the result list each time. rows() lays the list out and asserts that every
 * adapter item has exactly one row of its own. arrive() runs the main looper one task at a time
 * and lays the list out after each task until enough rows show, and both search() and filter() end
 * in arrive(). At the end a text hit is opened, and the test checks that the preview selects the
 * exact match and that confirming it opens the file.
 */
package com.zennotor.igneous.projects;

import static com.zennotor.igneous.projects.ProjectsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ViewClassDialogFragment;
import com.zennotor.igneous.fragments.tools.search.SearchFilterAdapter.SearchFilterItem;
import com.zennotor.igneous.fragments.tools.search.SearchFragment;
import com.zennotor.igneous.fragments.tools.search.SearchResultAdapter.SearchResult;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the tools sheet's search over the open project, by all, text, classes and files. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Greeter appears twice on the one line of Main, so the All search gives two identical rows
     * for that line and the text filter counts both of them.
     */
    private static final String MAIN = "package demo;\n\nclass Main {\n    Greeter g = new Greeter();\n}\n";

    /**
     * Gives each test its own workspace folder, which is removed when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Root view of the search fragment; the test sets it before any helper below runs.
     */
    private View page;

    @After
    public void settleBuilds() {
        settle();
    }

    /** The result rows as shown, "label | description", in list order. */
    private List<String> rows() {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        // A tall layout makes every result a child of the list, so none is left out of the count.
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        // The tags are the result objects. As many distinct tags as adapter items means no result
        // is shown twice, and as many rows as items means every result was laid out.
        HashSet<Object> results = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            results.add(row.getTag());
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + " | " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        // Each result shows in one row of its own.
        assertEquals(rows.toString(), list.getAdapter().getItemCount(), results.size());
        assertEquals(rows.toString(), list.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    /**
     * Lets the results arrive one message at a time with a layout after each, as frames come between
     * them on a device, until count rows show.
     */
    private List<String> arrive(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<String> rows;
        // Loops while fewer than count rows show or the main looper still has work, so it returns
        // only once count is reached and the queue is empty. count is a minimum, so 0 only waits
        // for idle.
        while ((rows = rows()).size() < count || !shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + rows);
            // When the looper is idle but too few rows show, nothing is queued yet, so it sleeps
            // 10 ms and checks again. Otherwise it runs a single task, and the next pass lays the
            // list out again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return rows;
    }

    /**
     * Submits the query as if the search key were pressed, then waits for count rows.
     */
    private List<String> search(String query, int count) throws InterruptedException {
        ((SearchView) page.findViewById(R.id.searchView)).setQuery(query, true);
        return arrive(count);
    }

    private List<String> filter(SearchFilterItem.Type type, int count) throws InterruptedException {
        RecyclerView filters = page.findViewById(R.id.recycler_view_filter);
        // Lays the chips out wide so each one is a child, then taps every chip whose type matches.
        filters.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 2000, 200);
        for (int i = 0; i < filters.getChildCount(); i++) {
            if (((SearchFilterItem) filters.getChildAt(i).getTag()).type == type) filters.getChildAt(i).performClick();
        }
        return arrive(count);
    }

    @Test
    public void findsTextClassesAndFilesAndOpensAHit() throws Exception {
        File workspace = temp.newFolder("ws");
        File project = new File(workspace, "App");
        write(new File(project, "src/demo/Main.java"), MAIN);
        write(new File(project, "src/demo/Greeter.java"), "package demo;\n\npublic class Greeter {\n}\n");
        write(new File(project, "src/notes.txt"), "say hello to the Greeter\n");
        MainActivity activity = start(workspace, "App").get();
        tree(activity);

        activity.findViewById(R.id.search).performClick();
        idle();
        Fragment search = null;
        // Picks the SearchFragment out of the activity's fragments; if there were several, the
        // last one in the list would be kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof SearchFragment) search = f;
        page = search.getView();

        String main = new File(project, "src/demo/Main.java").getAbsolutePath();
        String greeter = new File(project, "src/demo/Greeter.java").getAbsolutePath();
        String notes = new File(project, "src/notes.txt").getAbsolutePath();
        // All: every line that holds the text, and the file whose name does.
        List<String> all = search("Greeter", 5);
        // Text rows show the matching line as written and then the file's absolute path.
        assertTrue(all.toString(), all.contains("    Greeter g = new Greeter(); | " + main));
        assertEquals(all.toString(), 2, all.stream().filter(r -> r.equals("    Greeter g = new Greeter(); | " + main)).count());
        assertTrue(all.toString(), all.contains("public class Greeter { | " + greeter));
        assertTrue(all.toString(), all.contains("say hello to the Greeter | " + notes));
        // A file row shows the file name and then its folder relative to the project.
        assertTrue(all.toString(), all.contains("Greeter.java | /src/demo"));

        // Only Greeter.java appears, because Main.java holds no class named Greeter.
        assertEquals(List.of("Greeter.java | /src/demo"), filter(SearchFilterItem.Type.CLASSES, 1));
        // Four text rows: two for Main's line, one for Greeter's declaration and one for the note.
        List<String> text = filter(SearchFilterItem.Type.TEXT, 4);
        assertTrue(text.toString(), text.contains("say hello to the Greeter | " + notes) && !text.contains("Greeter.java | /src/demo"));
        // With the query still Greeter, the files filter shows one row; the next search then finds
        // notes.txt by its file name.
        filter(SearchFilterItem.Type.FILES, 1);
        assertEquals(List.of("notes.txt | /src"), search("notes", 1));

        // A text hit opens the file at the match.
        filter(SearchFilterItem.Type.TEXT, 0);
        // new Greeter occurs once, so its hit is the first child of the list.
        search("new Greeter", 1);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        View hit = list.getChildAt(0);
        SearchResult result = (SearchResult) hit.getTag();
        hit.performClick();
        ViewClassDialogFragment preview = dialog(activity.getSupportFragmentManager(), activity.getString(R.string.tag_view_class));
        // Waits until the preview holds the whole file and a selection that starts past position
        // 0.
        AppDriver.waitFor(() -> preview.editor.getText().toString().equals(MAIN) && preview.editor.getSelectionStart() > 0, 5000);
        // The selection covers exactly the match, from MAIN.indexOf("new Greeter") to that index
        // plus its 11 characters.
        assertEquals(MAIN.indexOf("new Greeter"), preview.editor.getSelectionStart());
        assertEquals(MAIN.indexOf("new Greeter") + "new Greeter".length(), preview.editor.getSelectionEnd());
        assertEquals(main, result.filePath);
        // Confirming the preview makes Main.java the activity's current path.
        positive(preview);
        AppDriver.waitFor(() -> main.equals(activity.getCurrentPath()), 5000);
    }
}
