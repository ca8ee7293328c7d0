/*
 * Runs real CallEngine instances against a Robolectric SDLActivity with microphone and camera
 * granted and two fake cameras. The engines work on their own threads, so until() alternates
 * main-looper idles with short sleeps until a condition holds. Side drains an engine's JSON events
 * and forwards its offer, answer and ICE candidates to the other engine. With that relay, two
 * engines in one process can connect as caller and callee or as named group peers. close() also
 * waits for the engine thread to die, because audio mode and mute are shared device state that
 * would leak into the next test.
 */
package org.galdenix.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {
    private Activity activity;
    private AudioManager audio;
    private ShadowCameraManager cameras;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the engine gets a live
        // window to add its video views to.
        activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        audio = activity.getSystemService(AudioManager.class);
        cameras = shadowOf(activity.getSystemService(CameraManager.class));
        // The front camera has id 0 and the back camera id 1; the switch test removes id 0 to make
        // the second switch fail.
        camera("0", CameraMetadata.LENS_FACING_FRONT);
        camera("1", CameraMetadata.LENS_FACING_BACK);
    }

    private void camera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        cameras.addCamera(id, c);
    }

    private CallEngine started(boolean caller, boolean video, String iceServers) {
        CallEngine e = new CallEngine(activity);
        // Every test passes the same last three flags; only the caller role, video and ICE server
        // JSON vary.
        e.start(caller, video, iceServers, false, false, true);
        return e;
    }

    /** Idles the main thread until the condition holds, as the call and WebRTC threads work. */
    private static void until(BooleanSupplier done) throws Exception {
        // At most 300 rounds of idle plus 10 ms sleep, about three seconds of wall time; the final
        // assert turns a timeout into a test failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Keeps an engine's events and relays its signaling to the other engine, as the Python app does. */
    private static final class Side {
        final CallEngine engine;
        final List<JSONObject> events = new ArrayList<>();
        Side(CallEngine engine) { this.engine = engine; }

        /**
         * Drains every queued event, keeps each one for later asserts, and forwards SDP and ICE to
         * the other engine under myIdThere, the id the other engine knows this side by.
         */
        void relayTo(Side other, String myIdThere) throws Exception {
            for (String e; (e = engine.pollEvent()) != null; ) {
                JSONObject o = new JSONObject(e);
                events.add(o);
                if (o.getString("t").equals("local_sdp")) other.engine.setPeerRemoteDescription(myIdThere, o.getString("type"), o.getString("sdp"));
                if (o.getString("t").equals("ice")) other.engine.addPeerIceCandidate(myIdThere, o.getString("mid"), o.getInt("index"), o.getString("cand"));
            }
        }

        /**
         * Returns the position of the first event of type t (and value v when v is non-null), or
         * -1 when none matches; the tests compare positions to check event order.
         */
        int index(String t, String v) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).optString("t").equals(t) && (v == null || v.equals(events.get(i).optString("v")))) return i;
            }
            return -1;
        }

        int count(String t) {
            int n = 0;
            for (JSONObject o : events) if (o.optString("t").equals(t)) n++;
            return n;
        }
    }

    /**
     * Each round relays both ways before testing the condition; the checked exception is wrapped
     * because BooleanSupplier cannot throw one.
     */
    private static void call(Side a, String aThere, Side b, String bThere, BooleanSupplier done) throws Exception {
        until(() -> {
            try { a.relayTo(b, aThere); b.relayTo(a, bThere); } catch (Exception e) { throw new AssertionError(e); }
            return done.getAsBoolean();
        });
    }

    /**
     * Walks up the superclass chain, so private fields declared in a parent class of the object
     * are found as well.
     */
    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** Closes the engine and waits for its thread to end, so it touches no later test's audio state. */
    private static void close(CallEngine e) throws Exception {
        e.close();
        Thread thread = (Thread) field(e, "thread");
        until(() -> !thread.isAlive());
    }

    private SurfaceViewRenderer localView(CallEngine e) throws Exception {
        return (SurfaceViewRenderer) field(e, "localView");
    }

    @Test
    public void videoCallConnectsBothSidesAndCloseRestoresAudio() throws Exception {
        // Ringtone mode and a muted microphone are set first so the test can check that close puts
        // them back.
        audio.setMode(AudioManager.MODE_RINGTONE);
        audio.setMicrophoneMute(true);
        Side caller = new Side(started(true, true, "[]"));
        // Before the callee exists, the caller's own events are relayed back to it until it
        // reports the checking state.
        call(caller, "", caller, "", () -> caller.index("state", "checking") >= 0);
        Side callee = new Side(started(false, true, null));
        caller.engine.connectPeer("");
        callee.engine.connectPeer("");
        caller.engine.setVideoRect(0, 0, 1080, 1920);
        callee.engine.setVideoRect(0, 0, 1080, 1920);
        call(caller, "", callee, "", () -> caller.index("state", "connected") >= 0
                && callee.index("state", "connected") >= 0 && callee.index("remote_video", null) >= 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue("the offer waits for ICE gathering", caller.index("ice", null) < caller.index("local_sdp", null));
        assertEquals("offer", caller.events.get(caller.index("local_sdp", null)).getString("type"));
        // A peer id of "" marks the one-to-one call, whose events carry no p key.
        assertFalse(caller.events.get(caller.index("state", "connected")).has("p"));

        // Six seconds of fake time pass the 5 s guard; one more relay round then checks that no
        // second offer was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        call(caller, "", callee, "", () -> true);
        assertEquals("the 5 s guard publishes no second offer", 1, caller.count("local_sdp"));

        close(callee.engine);
        // Closing the callee alone must show up on the caller as a disconnected state.
        call(caller, "", callee, "", () -> caller.index("state", "disconnected") >= 0);
        close(caller.engine);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(audio.isMicrophoneMute());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void groupPeerEventsCarryPlayerIdAndEarlyIceIsQueuedThenApplied() throws Exception {
        // The second ICE server entry has a username but no urls, and the call still connects.
        Side alice = new Side(started(true, false, "[{\"urls\": [\"stun:localhost:3478\"]}, {\"username\": \"x\"}]"));
        Side bob = new Side(started(false, false, "[]"));
        alice.engine.connectPeer("bob");
        bob.engine.connectPeer("alice");
        // Each side is relayed under the name the other side gave it in connectPeer, so candidates
        // and descriptions reach the matching peer.
        call(alice, "alice", bob, "bob", () -> alice.index("state", "connected") >= 0 && bob.index("state", "connected") >= 0);
        assertTrue("bob got alice's candidate before her offer", alice.index("ice", null) < alice.index("local_sdp", null));
        assertEquals("bob", alice.events.get(alice.index("local_sdp", null)).getString("p"));
        assertEquals("alice", bob.events.get(bob.index("state", "connected")).getString("p"));
        // The checking state is not tied to a peer and carries no p, while the connected state
        // names the peer.
        assertFalse(bob.events.get(bob.index("state", "checking")).has("p"));
        close(alice.engine);
        close(bob.engine);
    }

    @Test
    public void badIceServersMissingMicrophoneOrEarlyPeerEndInErrors() throws Exception {
        // The ICE server JSON is cut off mid-object, so parsing fails and start reports an error
        // event.
        Side bad = new Side(started(true, false, "[{\"urls\""));
        call(bad, "", bad, "", () -> bad.index("error", null) >= 0);
        assertTrue(bad.events.get(bad.index("error", null)).getString("m").startsWith("Démarrage de l'appel impossible"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Side noMic = new Side(started(true, false, "[]"));
        noMic.engine.connectPeer("x");
        // Without the microphone the media never starts, so the later connectPeer produces a
        // second error after the permission error.
        call(noMic, "", noMic, "", () -> noMic.count("error") == 2);
        assertEquals("Autorisation du micro refusée.", noMic.events.get(0).getString("m"));
        assertTrue(noMic.events.get(1).getString("m").startsWith("Connexion WebRTC demandée avant le démarrage du média"));
    }

    @Test
    public void muteCameraSwitchSpeakerAndRefreshAudio() throws Exception {
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        // The earpiece is listed before the speaker, so the engine must pick the speaker by type
        // rather than take the first device.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        Side side = new Side(started(true, true, "[]"));
        CallEngine e = side.engine;
        until(() -> { try { return localView(e) != null; } catch (Exception x) { return false; } });
        SurfaceViewRenderer local = localView(e);
        assertTrue("front camera preview is mirrored", (Boolean) field(local, "mirror"));

        // Muting shows both at device level (the system microphone mute) and on the WebRTC audio
        // track.
        e.setMuted(true);
        until(audio::isMicrophoneMute);
        assertFalse(((MediaStreamTrack) field(e, "audioTrack")).enabled());
        // Unmuting from outside and then calling refreshAudio must bring the mute back, so the
        // engine keeps its own mute state and reapplies it.
        audio.setMicrophoneMute(false);
        e.refreshAudio();
        until(audio::isMicrophoneMute);

        e.setCameraEnabled(false);
        // Turning the camera off hides the preview as INVISIBLE and stops capture.
        until(() -> local.getVisibility() == View.INVISIBLE);
        assertFalse((Boolean) field(e, "capturing"));
        e.setCameraEnabled(true);
        until(() -> local.getVisibility() == View.VISIBLE);

        e.switchCamera();
        // Switching to the back camera drops the mirroring that the front preview had.
        until(() -> { try { return !(Boolean) field(local, "mirror"); } catch (Exception x) { return false; } });
        // With the front camera gone, switching back fails and surfaces as an error event.
        cameras.removeCamera("0");
        e.switchCamera();
        call(side, "", side, "", () -> side.index("error", null) >= 0);
        assertTrue(side.events.get(side.index("error", null)).getString("m").startsWith("Changement de caméra impossible"));

        e.setSpeaker(true);
        until(() -> audio.getCommunicationDevice() == speaker);
        e.setSpeaker(false);
        until(() -> audio.getCommunicationDevice() == null);
        // With no communication devices listed, setSpeaker(true) has to turn on speakerphone
        // instead.
        shadowOf(audio).setAvailableCommunicationDevices(new ArrayList<>());
        e.setSpeaker(true);
        until(audio::isSpeakerphoneOn);
        close(e);
    }

    /**
     * Down, move and up are 10 ms apart, and the final idle applies any layout change the engine
     * posts to the main thread.
     */
    private static void drag(View v, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPlace(View v, int gravity, int w, int h, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Comparing lists shows every mismatched value in one failure message.
        assertEquals(Arrays.asList(gravity, w, h, left, top, right, bottom),
                Arrays.asList(lp.gravity, lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
    }

    @Test
    public void videoAreaCornerPreviewDragSnapTilesAndPeerVisibility() throws Exception {
        CallEngine e = started(true, true, "[]");
        e.connectPeer("bob");
        until(() -> { try { return localView(e) != null && ((ViewGroup) localView(e).getParent()).getChildCount() == 2; } catch (Exception x) { return false; } });
        SurfaceViewRenderer local = localView(e);
        ViewGroup area = (ViewGroup) local.getParent();
        View bob = area.getChildAt(1);
        // The video area stays invisible until a rect is given.
        assertEquals(View.INVISIBLE, area.getVisibility());

        // The rect is left 0, top 200, width 1080, height 1600; the area takes it as margins and
        // size, and the preview becomes 324 by 432 at the bottom-right corner with 27 px margins.
        e.setVideoRect(0, 200, 1080, 1600);
        until(() -> local.getWidth() == 324);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertPlace(area, Gravity.TOP | Gravity.LEFT, 1080, 1600, 0, 200, 0, 0);
        assertPlace(local, Gravity.BOTTOM | Gravity.RIGHT, 324, 432, 0, 0, 27, 27);

        // Dragging from near the bottom to near the top snaps the preview to the top-right corner.
        drag(local, 900, 1500, 900, 300);
        assertPlace(local, Gravity.TOP | Gravity.RIGHT, 324, 432, 0, 27, 27, 0);
        until(() -> local.getTop() == 27);
        // A 2 px move leaves the preview where it was.
        drag(local, 500, 100, 502, 101);
        assertPlace(local, Gravity.TOP | Gravity.RIGHT, 324, 432, 0, 27, 27, 0);
        // A drag that ends left of centre and low on the screen still lands top-left, so the snap
        // is not decided by the release point alone.
        drag(local, 500, 100, 149, 657);
        assertPlace(local, Gravity.TOP | Gravity.LEFT, 324, 432, 27, 27, 0, 0);

        // Tile coordinates are screen coordinates: top 260 minus the area's top 200 gives the 60
        // px top margin.
        e.setTileRect("bob", 540, 260, 300, 400);
        until(() -> bob.getLayoutParams().width == 300);
        assertPlace(bob, Gravity.TOP | Gravity.LEFT, 300, 400, 540, 60, 0, 0);
        assertEquals(View.VISIBLE, bob.getVisibility());
        e.setPeerVideoVisible("bob", false);
        // Hiding a peer's video fades its tile to alpha 0.
        until(() -> bob.getAlpha() == 0f);

        // setLocalRect uses the same offset, so top 1300 becomes margin 1100, and it ends the
        // corner anchoring.
        e.setLocalRect(700, 1300, 300, 400);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlace(local, Gravity.TOP | Gravity.LEFT, 300, 400, 700, 1100, 0, 0);
        close(e);
    }

    @Test
    public void prepareScreenSetsAndClearsItsFourWindowFlags() {
        int mask = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // prepareScreen is static and works straight on the activity's window flags.
        CallEngine.prepareScreen(activity, true);
        assertEquals(mask, activity.getWindow().getAttributes().flags & mask);
        CallEngine.prepareScreen(activity, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & mask);
    }
}
