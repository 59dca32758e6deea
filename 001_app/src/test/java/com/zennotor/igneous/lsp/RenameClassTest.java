package com.zennotor.igneous.lsp;

import static com.zennotor.igneous.lsp.LspSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.R;
import com.zennotor.igneous.fragments.dialog.ConfirmDialogFragment;
import com.zennotor.igneous.fragments.dialog.SetupSupport;
import com.zennotor.igneous.screen.main.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.jdt.JdtManager;

/** Job 8: a class renamed from the project tree, through the language server or, without it, as a file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupSupport.RealSymlink.class)
public class RenameClassTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void finishApp() {
        finish();
    }

    @Test
    public void classUsedInTwoFilesIsRenamedInBothAndItsFile() throws Exception {
        MainActivity main = startNew();
        File project = openWithServer(main, "demo");
        File greeter = new File(project, "src/app/Greeter.java");
        // Main.java, which the rename rewrites, is the only tab: its tab closes and none is left.
        node(main, new File(project, "src/app/Main.java")).getViewHolder().getView().performClick();
        positive(LspSupport.dialog(main, R.string.tag_view_class));
        AppDriver.waitFor(() -> main.getCurrentPath() != null, 5000);

        RenameDialog dialog = rename(main, greeter);
        // Confirm waits for the class's place, which the server's document symbols give.
        AppDriver.waitFor(() -> dialog.fragment.classRange != null && dialog.confirm().isEnabled(), 20000);
        dialog.enter("Welcomer.java");
        positive(dialog.fragment);

        // Edits in more than one file are confirmed first, with the references in the others.
        ConfirmDialogFragment confirm = LspSupport.dialog(main, R.string.tag_confirm);
        TextView message = confirm.getDialog().findViewById(android.R.id.message);
        assertEquals("Renaming also changes these files:\n\napp/Main.java: 4 references\n\nApply the rename?", message.getText().toString());
        positive(confirm);

        File welcomer = new File(project, "src/app/Welcomer.java");
        AppDriver.waitFor(() -> welcomer.exists(), 20000);
        assertFalse(greeter.exists());
        assertEquals(GREETER.replace("Greeter", "Welcomer"), read(welcomer));
        // Two names on one line are both replaced in place.
        assertEquals(MAIN.replace("Greeter", "Welcomer"), read(new File(project, "src/app/Main.java")));
        node(main, welcomer);
        assertNull(main.getCurrentPath());
    }

    @Test
    public void withoutTheServerOnlyTheFileIsRenamed() throws Exception {
        // A '_' in the path: the rename is kept as "old_new" until it is done.
        File workspace = temp.newFolder("ws");
        MainActivity main = startWithoutServer(workspace, "hello_world");
        File project = new File(workspace, "hello_world");
        File greeter = new File(project, "src/app/Greeter.java");

        RenameDialog dialog = rename(main, greeter);
        // The name of the file beside it is refused.
        dialog.enter("Main.java");
        assertFalse(dialog.confirm().isEnabled());
        assertEquals("File \"Main.java\" already exists",
                ((TextView) dialog.fragment.getDialog().findViewById(R.id.new_name_info)).getText().toString());
        dialog.enter("Welcomer.java");
        assertTrue(dialog.confirm().isEnabled());
        positive(dialog.fragment);

        File welcomer = new File(project, "src/app/Welcomer.java");
        node(main, welcomer);
        assertFalse(greeter.exists());
        assertEquals(GREETER, read(welcomer));
        assertEquals(MAIN, read(new File(project, "src/app/Main.java")));
        assertFalse(JdtManager.getInstance().isRunning());
    }
}
