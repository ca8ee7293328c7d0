/*
 * Drives AirPushFirebaseMessagingService under Robolectric and checks what each delivery leaves
 * behind. The stub's onStartCommand routes every intent built here to onNewToken,
 * onDeletedMessages or onMessageReceived. Results are then read from the shared application:
 * preferences for the call offer and token, the queue of started services for CallRingService, the
 * shadow NotificationManager, and fcm_log.txt in the files folders. Within a test, steps run in
 * order and rely on what the earlier ones wrote, such as app_state.json and the ring starts
 * already taken from the queue.
 */
package org.galdenix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.galdenix.call.CallNotifier;
import org.galdenix.call.CallRingService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AirPushFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's NotificationManager, read for the notifications the service
     * posts.
     */
    private final ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers an FCM intent to the service as Play services starts it. */
    private void deliver(Intent intent) {
        // create() comes first so the service is attached before onStartCommand runs with flags 0
        // and startId 1. Each call builds a fresh service instance.
        Robolectric.buildService(AirPushFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Takes key, value pairs. The header extras added here are among the keys
     * RemoteMessage.getData drops, so only the pairs reach the service as data. With no pairs the
     * message has empty data, and an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private void deliver(String... data) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "0:17").putExtra("google.priority", "high").putExtra("from", "42");
        for (int k = 0; k < data.length; k += 2) i.putExtra(data[k], data[k + 1]);
        deliver(i);
    }

    /**
     * Reads the whole log as UTF-8 and throws NoSuchFileException when the service wrote none in
     * that folder.
     */
    private String log(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "fcm_log.txt").toPath()), "UTF-8");
    }

    /**
     * getNextStartedService removes the start it returns, so each call sees only starts made since
     * the last read. It gives false when nothing new was started.
     */
    private boolean rings() {
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(CallRingService.class.getName());
    }

    /**
     * Backdating the modification time by ageMs lets a test make the saved state look fresh or
     * old.
     */
    private void appState(String json, long ageMs) throws Exception {
        File f = new File(app.getFilesDir(), "app_state.json");
        try (FileWriter w = new FileWriter(f)) { w.write(json); }
        f.setLastModified(System.currentTimeMillis() - ageMs);
    }

    @Test
    public void callOfferIsStoredAndRingsUnlessAppIsInFront() throws Exception {
        // No app_state.json exists yet, so this first offer must ring.
        deliver("type", "call", "call_id", "c9", "sdp", "v=0 offer", "title", "Alice");
        SharedPreferences offer = app.getSharedPreferences("airpush_call_sdp", 0);
        assertEquals("c9", offer.getString("call_id", null));
        assertEquals("v=0 offer", offer.getString("sdp", null));
        // Taking this start from the queue here leaves rings() below to see only what later
        // deliveries start.
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(CallRingService.class.getName(), ring.getComponent().getClassName());
        assertEquals("c9", ring.getStringExtra(CallRingService.EXTRA_CALL_ID));
        assertEquals("Alice", ring.getStringExtra(CallRingService.EXTRA_TITLE));
        // The log shows message id 0:17 and priority 1, which RemoteMessage.getPriority gives for
        // "high".
        assertTrue(log(app.getFilesDir()).contains("clef de succès=0:17, priorité=1, data={"));

        // Each pair below writes a state, delivers one offer and checks whether that delivery
        // rang.
        appState("{\"active\": true}", 0);
        deliver("type", "call", "call_id", "c10", "sdp", "v=0 second");
        assertFalse("app in front", rings());
        // The offer is stored even when the app is in front and nothing rings.
        assertEquals("c10", offer.getString("call_id", null));
        // This state has no space after the colon and is 14000 ms old, and it still counts as in
        // front.
        appState("{\"active\":true}", 14000);
        deliver("type", "call", "call_id", "c11");
        assertFalse("other spelling", rings());
        // With a space before the colon the state is not recognised, so the call rings.
        appState("{\"active\" : true}", 0);
        deliver("type", "call", "call_id", "c12");
        assertTrue("unknown spelling", rings());
        // At 16000 ms the state is stale and the call rings, so the cut-off lies between 14 and 16
        // seconds.
        appState("{\"active\": true}", 16000);
        deliver("type", "call", "call_id", "c13");
        assertTrue("stale state", rings());
    }

    @Test
    public void missedCallMessageDataLessAndDeletedDeliveries() throws Exception {
        // A missed_call message is expected to post on CHANNEL_MISSED.
        deliver("type", "missed_call", "title", "Alice", "body", "10:02");
        Notification missed = nm.getAllNotifications().get(0);
        assertEquals(CallNotifier.CHANNEL_MISSED, missed.getChannelId());
        // A data message with only a body goes on CHANNEL_MESSAGES under the title AirPush.
        deliver("body", "Salut");
        assertEquals(2, nm.size());
        // The order of getAllNotifications is not relied on: this picks whichever entry is not the
        // missed-call one.
        Notification msg = nm.getAllNotifications().get(nm.getAllNotifications().get(0) == missed ? 1 : 0);
        assertEquals(CallNotifier.CHANNEL_MESSAGES, msg.getChannelId());
        assertEquals("AirPush", msg.extras.getString(Notification.EXTRA_TITLE));

        // Only the header extras are sent, so getData is empty, and the service is expected to
        // post nothing and log it instead.
        deliver();
        assertEquals("a data-less message shows nothing", 2, nm.size());
        // This intent has no header extras at all, and its message_type makes the stub call
        // onDeletedMessages.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages"));
        assertEquals(2, nm.size());
        String log = log(app.getFilesDir());
        assertTrue(log.contains("message SANS données"));
        assertTrue(log.contains("onDeletedMessages"));
    }

    @Test
    public void tokenIsStoredOnNewTokenAndWhenAppAsks() {
        SharedPreferences prefs = app.getSharedPreferences("airpush_fcm", 0);
        // The stub passes the token extra of a NEW_TOKEN intent to onNewToken.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token-from-fcm"));
        assertEquals("fresh-token-from-fcm", prefs.getString("fcm_token", null));
        // pending_sync marks the stored token as still to be sent on.
        assertTrue(prefs.getBoolean("pending_sync", false));

        // Clearing first proves the second half writes the token and flag again. commit() writes
        // before returning.
        prefs.edit().clear().commit();
        AirPushFirebaseMessagingService.fetchAndStoreToken(app);
        // The stub Task posts its listener to the main looper, so idling runs it before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = prefs.getString("fcm_token", null);
        assertNotNull(token);
        // FirebaseMessaging.getInstance throws while no default FirebaseApp exists, so passing
        // here shows one was made by now. The stub keeps its random token in its own preferences,
        // so a second getToken returns the same string.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertTrue(prefs.getBoolean("pending_sync", false));

        // The stub's initializeApp throws if a default app already exists, and getApps holds at
        // most one app, so this checks that the call returns cleanly while one app is already
        // there.
        AirPushFirebaseMessagingService.ensureFirebaseInitialized(app);
        assertEquals(1, FirebaseApp.getApps(app).size());
    }

    @Test
    public void traceWritesBothLogsAndRotatesPastOneMegabyte() throws Exception {
        File big = new File(app.getFilesDir(), "fcm_log.txt");
        // setLength makes a sparse file of 1000001 bytes, just over one decimal megabyte, so the
        // next trace must rotate it.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(1000001); }
        AirPushFirebaseMessagingService.trace(app, "ligne un");
        // The old log is moved whole to fcm_log.txt.1.
        assertEquals(1000001, new File(app.getFilesDir(), "fcm_log.txt.1").length());
        // After rotation the new log holds only the new line, stamped as yyyy-MM-dd HH:mm:ss and
        // ended by a newline.
        assertTrue(log(app.getFilesDir()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[AirPushFCM\\] ligne un\n"));
        AirPushFirebaseMessagingService.trace(app, "ligne deux");
        // The copy under getExternalFilesDir(null) was appended to both times, so it holds both
        // lines in order.
        String external = log(app.getExternalFilesDir(null));
        assertTrue(external.contains("] ligne un\n") && external.endsWith("] ligne deux\n"));
    }
}
