/*
 * Delivers two pushed messages to NotificationService the way the messaging event would start it.
 * The message without gcm.n.e shows no notification, and the message with gcm.n.e set shows its
 * title and body. The shown notification's intent is then opened as a tap. That tap leads through
 * NotificationActivity to the OutputActivity, opened on its console tab.
 */
package com.zennotor.igneous.run;

import static com.zennotor.igneous.run.RunSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zennotor.igneous.AppDriver;
import com.zennotor.igneous.NotificationActivity;
import com.zennotor.igneous.NotificationService;
import com.zennotor.igneous.OutputActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.process.ProcessService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 26: a push message shows a notification, and its tap opens the Console. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @After
    public void endProcess() {
        RunSupport.endProcess();
    }

    /** Delivers a message as the push service does: its event starts the app's messaging service. */
    private static void push(Intent message) {
        // Gives the intent the messaging event action and the service as its explicit component,
        // then creates the service and hands it the intent with start id 1.
        Robolectric.buildService(NotificationService.class, message.setAction("com.google.firebase.MESSAGING_EVENT")
                .setComponent(new ComponentName(app(), NotificationService.class))).create().startCommand(0, 1);
    }

    @Test
    public void pushedNotificationOpensTheConsole() {
        newProcess();
        // No program runs, so the process service isn't running: a bind connects nothing.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), ProcessService.class));
        AppDriver.start(new Intent(Intent.ACTION_MAIN));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // A data message without a notification part shows nothing.
        push(new Intent().putExtra("gcm.n.title", "Update").putExtra("gcm.n.body", "Version 2 is out"));
        // Nothing is shown under id 123, the id that the next notification is read from.
        assertNull(shadowOf(notifications).getNotification(123));

        // The same message with gcm.n.e set to "1" does show a notification, with the title and
        // body taken from the extras.
        push(new Intent().putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Update").putExtra("gcm.n.body", "Version 2 is out"));
        Notification shown = shadowOf(notifications).getNotification(123);
        assertEquals("Update", shadowOf(shown).getContentTitle().toString());
        assertEquals("Version 2 is out", shadowOf(shown).getContentText().toString());

        // getSavedIntent gives the intent held by the notification's PendingIntent, and opening it
        // stands for the tap.
        ActivityController<? extends Activity> tapped = AppDriver.open(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(NotificationActivity.class, tapped.get().getClass());
        // NotificationActivity starts the Console in turn; it is read back as the next activity it
        // started.
        ActivityController<? extends Activity> console = AppDriver.open(shadowOf(tapped.get()).getNextStartedActivity());
        assertEquals(OutputActivity.class, console.get().getClass());
        // The Console opens with its console tab selected.
        assertEquals(R.id.action_console, ((BottomNavigationView) console.get().findViewById(R.id.nav_bottom)).getSelectedItemId());
    }
}
