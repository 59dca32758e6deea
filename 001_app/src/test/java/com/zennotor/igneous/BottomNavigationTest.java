/*
 * Robolectric tests that start the app through its splash screen and check how the bottom
 * navigation and the back key move between the editor, messages and console screens. Each test
 * begins from a fresh install with the editor open. A tap doesn't launch anything itself: it reads
 * the intent the screen started, and open then builds the target activity from that intent and
 * checks which item its bar shows.
 */
package com.zennotor.igneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zennotor.igneous.screen.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/** Job 2: the bottom navigation between Editor, Messages and Console, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {

    private ActivityController<? extends Activity> editor;
    private MainActivity main;

    @Before
    public void startEditor() {
        StartSupport.newInstall();
        // The cast holds only while the splash leads to the editor screen.
        editor = AppDriver.start(new Intent(Intent.ACTION_MAIN));
        main = (MainActivity) editor.get();
    }

    /** Taps an item of the screen's bottom navigation and returns the screen it starts, if any. */
    private static Intent tap(BaseActivity screen, int item) {
        screen.bottomNavigationView.findViewById(item).performClick();
        // A null result means the tap started no screen.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static BaseActivity open(Intent intent, Class<?> screen, int selected) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        BaseActivity opened = (BaseActivity) AppDriver.open(intent).get();
        // The new screen must mark its own item as selected once setup has run.
        assertEquals(selected, opened.bottomNavigationView.getSelectedItemId());
        return opened;
    }

    @Test
    public void editorReachesMessagesAndConsoleAndBack() {
        // Tapping the editor's own item starts nothing.
        assertNull(tap(main, R.id.action_editor));

        Intent toMessages = tap(main, R.id.action_message);
        // The editor is paused and stopped, as the system would do when Messages covers it, so
        // restarting it later is a valid lifecycle step.
        editor.pause().stop();
        BaseActivity messages = open(toMessages, MessageActivity.class, R.id.action_message);
        messages.onBackPressed();
        Intent back = shadowOf(messages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The flag brings the existing editor back to the front rather than creating a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // The editor comes back to the front with its own item selected again.
        editor.newIntent(back).restart().resume();
        assertEquals(R.id.action_editor, main.bottomNavigationView.getSelectedItemId());

        BaseActivity console = open(tap(main, R.id.action_console), OutputActivity.class, R.id.action_console);
        console.onBackPressed();
        // Back from a Console opened by the editor returns to the editor.
        assertEquals(MainActivity.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesAndConsoleGoBackWhereTheyCameFrom() {
        // The path here is editor to Console to Messages, so back from Messages has to return to
        // Console.
        BaseActivity console = open(tap(main, R.id.action_console), OutputActivity.class, R.id.action_console);
        BaseActivity messages = open(tap(console, R.id.action_message), MessageActivity.class, R.id.action_message);
        messages.onBackPressed();
        assertEquals(OutputActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());

        // A Console opened from Messages leaves the app on back.
        BaseActivity console2 = open(tap(messages, R.id.action_console), OutputActivity.class, R.id.action_console);
        console2.onBackPressed();
        assertNull(shadowOf(console2).getNextStartedActivity());
        assertTrue(shadowOf(console2).isTaskMovedToBack());
    }

    /** Lets a second pass, then draws the window as the display does, which ends a slide. */
    private static void frame(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A one-pixel bitmap is enough, because only the draw pass matters and not its pixels.
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Idling again runs whatever the draw pass posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorBackClosesTheDrawerFirst() {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        ArrayList<View> button = new ArrayList<>();
        // The drawer toggle is found by its content description, the open-drawer string.
        main.findViewById(R.id.toolbar).findViewsWithText(button, main.getString(R.string.main_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // get(0) throws if no view in the toolbar carries that description.
        button.get(0).performClick();
        frame(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first back only closes the open drawer and must not leave the app.
        main.onBackPressed();
        frame(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        // With the drawer closed, back moves the task to the back.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
