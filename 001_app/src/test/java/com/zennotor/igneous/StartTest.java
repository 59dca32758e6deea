/*
 * Starts the app from its launcher intent as a new install and checks which screen it lands on.
 * Without extras, the splash leads to the editor screen, which prompts for the setup and remembers
 * splash details. With the Console extra, the Console opens and back moves the task to the
 * background.
 */
package com.zennotor.igneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;

import com.zennotor.igneous.screen.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.Prefs;

/** Job 1: the launcher activity, through the splash, opens the editor screen or the Console. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Resets preferences and makes the process service unbindable before each test, as on a fresh
     * device.
     */
    @Before
    public void newInstall() {
        StartSupport.newInstall();
    }

    @Test
    public void launcherOpensEditor() {
        // Timing the start shows that the first-run splash holds the start for at least 3000 ms.
        long begin = System.currentTimeMillis();
        MainActivity main = (MainActivity) AppDriver.start(new Intent(Intent.ACTION_MAIN)).get();
        long waited = System.currentTimeMillis() - begin;
        String shown = StartSupport.report(main);

        // Checks the report's lines for the toolbar and for a view showing the app's name.
        assertTrue(shown.contains("Toolbar @toolbar\n") && shown.contains("'" + main.getString(R.string.app_name) + "'"));
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.btRun).isVisible());
        assertEquals(R.id.action_editor, main.bottomNavigationView.getSelectedItemId());
        // A first start asks for the setup, after the first-run splash time, which it remembers.
        assertTrue(shown.contains("'" + main.getString(R.string.main_first_run_message) + "'"));
        SharedPreferences prefs = Prefs.get(main);
        assertTrue(waited >= 3000);
        // Both the splash delay and the fetched flag must be stored, so later starts know the
        // splash data was already fetched.
        assertTrue(prefs.contains(main.getString(R.string.pref_splash_delay)));
        assertTrue(prefs.getBoolean(main.getString(R.string.pref_splash_fetched), false));
    }

    @Test
    public void consoleExtraOpensConsole() {
        // The extra key must match, character for character, the one the launcher reads.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("key_go_to_ouput", true);
        OutputActivity console = (OutputActivity) AppDriver.start(launch).get();
        String shown = StartSupport.report(console);

        assertTrue(console.getIntent().getBooleanExtra("key_go_to_ouput", false));
        assertEquals(R.id.action_console, console.bottomNavigationView.getSelectedItemId());
        assertTrue(shown.contains("CommandLineEditText @core\n"));
        // Opened at start, it has no screen to go back to: back leaves the app.
        console.onBackPressed();
        assertTrue(shadowOf(console).isTaskMovedToBack());
        assertNull(shadowOf(console).getNextStartedActivity());
    }
}
