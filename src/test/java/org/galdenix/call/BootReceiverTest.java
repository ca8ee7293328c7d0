/*
 * Checks that a boot-style broadcast starts the notifier service only when a settings.json under
 * the app's files folder holds a usable session. settings() writes that file and boot() sends the
 * broadcast. boot() then drains the main looper and takes the next started service from the shadow
 * application. The tests then check the folder the receiver passes on, which session values it
 * rejects, and which folder wins when two hold a session.
 */
package org.galdenix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;

import org.galdenix.airpush.ServiceAirpushnotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An empty folder name puts settings.json straight into filesDir, which is the path the tests
     * expect as the argument in that case.
     */
    private void settings(String folder, String json) throws Exception {
        File dir = new File(app.getFilesDir(), folder);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "settings.json"))) { w.write(json); }
    }

    /** Broadcasts the action and returns the service intent the receiver started, or null. */
    private Intent boot(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric queues broadcasts on the main looper, so without this idle the receiver
        // would not have run and the result would always be null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootWithSessionStartsNotifierServiceInForeground() throws Exception {
        settings("", "{\"session\": \"abc\"}");
        Intent started = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ServiceAirpushnotifier.class.getName(), started.getComponent().getClassName());

        // Running the service from the very intent the receiver built checks that the service
        // reads the folder from it and posts its foreground notification.
        ServiceAirpushnotifier service = Robolectric.buildService(ServiceAirpushnotifier.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(app.getFilesDir().getAbsolutePath(), service.argument);
        assertEquals("AirPush", shadowOf(service).getLastForegroundNotification()
                .extras.getString("android.title"));
    }

    @Test
    public void sessionRulesAndFolderOrder() throws Exception {
        // Settings files written here stay on disk for the later steps, so each step sees what
        // earlier ones wrote and the order of the writes matters.
        assertNull("no settings", boot(Intent.ACTION_BOOT_COMPLETED));
        settings("app", "{\"session\": \"\"}");
        assertNull("empty session", boot(Intent.ACTION_MY_PACKAGE_REPLACED));
        settings("app", "{\"session\": null}");
        assertNull("null session", boot(Intent.ACTION_MY_PACKAGE_REPLACED));
        // At this point the root file is malformed and the app folder's session is null, so
        // neither folder qualifies.
        settings("", "{session");
        assertNull("malformed json", boot(Intent.ACTION_MY_PACKAGE_REPLACED));

        // A numeric session counts as present, so the app folder is chosen while the root file is
        // still malformed.
        settings("app", "{\"session\": 42}");
        assertEquals(new File(app.getFilesDir(), "app").getAbsolutePath(),
                boot("android.intent.action.QUICKBOOT_POWERON").getStringExtra(ServiceAirpushnotifier.EXTRA_ARGUMENT));
        // Once the root file also holds a session it wins over the app folder, so the root folder
        // is checked first.
        settings("", "{\"session\": \"root\"}");
        assertEquals(app.getFilesDir().getAbsolutePath(),
                boot(Intent.ACTION_MY_PACKAGE_REPLACED).getStringExtra(ServiceAirpushnotifier.EXTRA_ARGUMENT));

        // Calling onReceive directly skips broadcast delivery, so no looper idle is needed before
        // the check.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        new BootReceiver().onReceive(app, null);
        assertNull("other action or null intent", shadowOf(app).getNextStartedService());
    }
}
