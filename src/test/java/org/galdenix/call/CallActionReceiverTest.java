/*
 * Checks the receiver behind the call notification's buttons. A broadcast carrying both a call id
 * and an action stores both in the airpush_call preferences. It also removes the incoming
 * notification, stops CallRingService and opens SDLActivity. A broadcast missing either extra
 * leaves preferences, activities and services untouched.
 */
package org.galdenix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void answerIsStoredRingingDroppedAndAppOpened() {
        // An incoming notification is posted first so the test can see the receiver remove it.
        CallNotifier.showIncoming(app, "Alice", "Appel", null);
        app.sendBroadcast(new Intent(app, CallActionReceiver.class)
                .putExtra(CallActionReceiver.EXTRA_CALL_ID, "c7")
                .putExtra(CallActionReceiver.EXTRA_ACTION, "accept"));
        // The explicit broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("airpush_call", 0);
        assertEquals("c7", prefs.getString("call_id", null));
        assertEquals("accept", prefs.getString("action", null));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(CallRingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), opened.getComponent().getClassName());
        // A receiver has no activity task to join, and Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from such a context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void broadcastMissingAnExtraChangesNothing() {
        // Each intent lacks one of the two extras, and the call is direct, so nothing is queued.
        new CallActionReceiver().onReceive(app, new Intent().putExtra(CallActionReceiver.EXTRA_CALL_ID, "c7"));
        new CallActionReceiver().onReceive(app, new Intent().putExtra(CallActionReceiver.EXTRA_ACTION, "decline"));
        assertFalse(app.getSharedPreferences("airpush_call", 0).contains("call_id"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
