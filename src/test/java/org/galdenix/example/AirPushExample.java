/*
 * Posts each engine's events to standard output and asserts nothing. A failed step shows only in
 * the printed connected flags, the remote video flag, or the emoji render result. Only a front
 * camera is added. The two engines use the plain one-to-one calls setRemoteDescription and
 * addIceCandidate, not the per-peer variants.
 */
package org.galdenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import java.io.File;

import org.galdenix.call.CallEngine;
import org.galdenix.emoji.EmojiRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.RichDummyEdit;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The README's start: does the Python app's part on the app under Robolectric. It launches the
 * launcher activity, installs the rich text field, places a video call between two engines by
 * relaying their signaling, renders an emoji, and prints what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPushExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(org.libsdl.app.SDLActivity.class).setup().get();
        // The engines need both permissions; without the microphone they would report errors
        // instead of connecting.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowOf((CameraManager) activity.getSystemService(CameraManager.class)).addCamera("0", front);

        System.out.println("RichDummyEdit.install -> " + RichDummyEdit.install(activity));
        // Idling lets the view changes the install posted to the main thread take effect.
        shadowOf(Looper.getMainLooper()).idle();

        CallEngine caller = new CallEngine(activity);
        CallEngine callee = new CallEngine(activity);
        // Both engines share one activity, so their video views go into the same window.
        caller.start(true, true, "[]", false, false, true);
        callee.start(false, true, "[]", false, false, true);
        caller.connectPeer("");
        callee.connectPeer("");
        caller.setVideoRect(0, 0, 1080, 1920);
        callee.setVideoRect(0, 0, 1080, 1920);
        // connected[0] is the caller and connected[1] the callee; relay sets a slot once that
        // engine reports the connected state.
        boolean[] connected = new boolean[2];
        boolean remoteVideo = false;
        // Up to 500 rounds of idle, relay and a 10 ms sleep, ending early once both sides are
        // connected and remote video was seen.
        for (int i = 0; i < 500 && !(connected[0] && connected[1] && remoteVideo); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            remoteVideo |= relay("caller", caller, callee, connected, 0);
            remoteVideo |= relay("callee", callee, caller, connected, 1);
            Thread.sleep(10);
        }
        System.out.println("call connected: caller=" + connected[0] + " callee=" + connected[1]
                + ", remote video=" + remoteVideo);
        // close is not awaited here, since nothing runs after the example in this class.
        caller.close();
        callee.close();

        // The emoji folder under the cache is created by render itself.
        File png = new File(activity.getCacheDir(), "emoji/smile.png");
        System.out.println("EmojiRenderer.render -> " + EmojiRenderer.render("\uD83D\uDE00", png.getPath(), 64)
                + " (" + png.length() + " bytes at " + png + ")");
    }

    /** Relays one engine's signaling to the other, as the Python app does; true on remote video. */
    private static boolean relay(String name, CallEngine from, CallEngine to, boolean[] connected, int who)
            throws Exception {
        boolean video = false;
        for (String e; (e = from.pollEvent()) != null; ) {
            // Long events such as SDP are cut to 120 characters; the appended quote and brace only
            // make the printed line look closed.
            System.out.println(name + " pollEvent -> " + (e.length() > 120 ? e.substring(0, 120) + "...\"}" : e));
            JSONObject o = new JSONObject(e);
            switch (o.getString("t")) {
                // Offers and answers both arrive as local_sdp; the type field tells the receiving
                // engine which one it is.
                case "local_sdp": to.setRemoteDescription(o.getString("type"), o.getString("sdp")); break;
                case "ice": to.addIceCandidate(o.getString("mid"), o.getInt("index"), o.getString("cand")); break;
                // The connected flag is only ever set, never cleared, so a later state change does
                // not undo it.
                case "state": connected[who] |= "connected".equals(o.getString("v")); break;
                case "remote_video": video = true; break;
                default: break;
            }
        }
        return video;
    }
}
