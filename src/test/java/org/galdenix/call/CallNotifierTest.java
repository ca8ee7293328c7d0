/*
 * Checks CallNotifier's notifications. An incoming call with an id goes through CallRingService,
 * which posts an insistent call-style foreground notification with accept and decline actions. The
 * service stops itself after 50 s. Without an id the notification is posted directly with no
 * actions, and cancelIncoming removes it and stops the service. Missed calls and messages get
 * their own channels. callAction reads back the call id and action stored in an answer or decline
 * PendingIntent.
 */
package org.galdenix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    private static String callAction(Notification n, String extra) {
        // The shadow keeps the Intent the PendingIntent was built from, so its extras can be read
        // without firing it.
        Intent i = shadowOf((PendingIntent) n.extras.getParcelable(extra)).getSavedIntent();
        return i.getStringExtra(CallNotifier.EXTRA_CALL_ID) + "/" + i.getStringExtra(CallNotifier.EXTRA_ACTION);
    }

    @Test
    public void incomingCallRingsInForegroundServiceThenStopsAfter50s() {
        CallNotifier.showIncoming(app, "Alice", "Appel vidéo", "c1");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRingService.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent showIncoming started, so it reads the caller name,
        // text and id that were put in it.
        CallRingService service = Robolectric.buildService(CallRingService.class, started).create()
                .startCommand(0, 1).get();
        assertEquals(CallNotifier.ID_INCOMING, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(CallNotifier.CHANNEL, n.getChannelId());
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("c1/accept", callAction(n, Notification.EXTRA_ANSWER_INTENT));
        assertEquals("c1/decline", callAction(n, Notification.EXTRA_DECLINE_INTENT));
        // FLAG_INSISTENT makes the notification's sound repeat until it is handled.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);

        // At 49 s the service is still running and it stops at 50 s, so the ring timeout is
        // exactly 50 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertTrue(!shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void incomingCallWithoutIdIsADirectNotificationAndCancelRemovesBoth() {
        // An empty call id takes the direct path: no service, no accept or decline buttons, only a
        // content intent.
        CallNotifier.showIncoming(app, "Bob", "Appel", "");
        Notification n = nm.getNotification(CallNotifier.ID_INCOMING);
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.contentIntent);
        assertEquals(0, n.actions == null ? 0 : n.actions.length);

        CallNotifier.cancelIncoming(app);
        assertEquals(0, nm.size());
        // cancelIncoming stops the ring service even though this path never started it.
        assertEquals(CallRingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ringServiceStopsAtOnceOnNullIntent() {
        // A null intent is what the system passes when it restarts a sticky service.
        Service service = Robolectric.buildService(CallRingService.class, null).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void missedCallNotification() {
        CallNotifier.showMissed(app, "Alice", "Appel manqué à 10:02");
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(CallNotifier.CHANNEL_MISSED, n.getChannelId());
        assertEquals("Appel manqué à 10:02", n.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL removes the missed-call notification when it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void messagesStackInsteadOfReplacingEachOther() {
        CallNotifier.showMessage(app, "Alice", "Salut");
        // The clock is moved on between the two posts; both messages then exist as separate
        // notifications.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        CallNotifier.showMessage(app, "Alice", "Ça va ?");
        assertEquals(2, nm.size());
        Notification n = nm.getAllNotifications().get(1);
        assertEquals(CallNotifier.CHANNEL_MESSAGES, n.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, n.category);
        // The messages channel has high importance, so messages pop up on screen.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel(CallNotifier.CHANNEL_MESSAGES).getImportance());
    }
}
