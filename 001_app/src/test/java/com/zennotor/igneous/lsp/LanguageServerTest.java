package com.zennotor.igneous.lsp;

import static com.zennotor.igneous.lsp.LspSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.jdt.model.Range;
import com.zennotor.igneous.screen.main.CustomEditText;
import com.zennotor.igneous.screen.main.InfoOverlayView;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 16: the language server the app starts with the project follows the editor: hover over a
 * name shows the server's signature, and the document's symbols follow an edit not yet saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class LanguageServerTest {

    @After
    public void finishApp() {
        finish();
    }

    @Test
    public void hoverShowsTheSignatureAndSymbolsFollowAnEdit() throws Exception {
        MainActivity main = startNew();
        File project = openWithServer(main, "demo");
        File file = new File(project, "src/app/Main.java");

        // The file opens from the tree through its preview; the editor is laid out and its
        // typing pause has passed.
        node(main, file).getViewHolder().getView().performClick();
        positive(LspSupport.dialog(main, R.string.tag_view_class));
        AppDriver.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            View editor = main.getWindow().getDecorView().findViewWithTag(file.getPath());
            return editor != null && ((CustomEditText) editor.findViewById(R.id.core)).getLayout() != null;
        }, 10000);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        View editor = main.getWindow().getDecorView().findViewWithTag(file.getPath());
        CustomEditText core = editor.findViewById(R.id.core);
        InfoOverlayView bubble = editor.findViewById(R.id.overlay_info);
        InputConnection input = core.onCreateInputConnection(new EditorInfo());

        int call = MAIN.indexOf("greet(") + 2;
        input.setSelection(call, call);
        // The method's doc comes with it; it ends in a backslash, escaped in the server's message.
        AppDriver.waitFor(() -> bubble.textView.getText().toString().contains("String app.Greeter.greet(String name)"), 20000);
        assertTrue(bubble.textView.getText().toString().endsWith("Greets by name; a path's separator on Windows is \\"));

        // An edit the editor hasn't saved yet moves the class's name; the rename dialog asks for
        // the file's symbols and finds it there.
        int declaration = MAIN.indexOf("public class Main");
        input.setSelection(declaration, declaration);
        input.commitText("final ", 1);
        RenameDialog dialog = rename(main, file);
        AppDriver.waitFor(() -> dialog.fragment.classRange != null, 20000);
        Range range = dialog.fragment.classRange;
        assertEquals(2, range.start.line);
        assertEquals("public class Main".indexOf("Main") + "final ".length(), range.start.character);
        assertEquals(MAIN, read(file));
    }
}
