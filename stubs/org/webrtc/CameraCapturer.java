// Stand-in for WebRTC's camera capturers: between startCapture and stopCapture it hands a frame to
// its observer at the asked rate, on the SurfaceTextureHelper's thread.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private volatile String camera;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> frames;

    CameraCapturer(CameraEnumerator enumerator, String camera) {
        this.enumerator = enumerator;
        this.camera = camera;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        stopCapture();
        // Width and height are ignored: no camera is opened, and every frame is a blank
        // VideoFrame.
        frames = helper.thread.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame()),
                0, 1000L / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (frames != null) frames.cancel(false);
        frames = null;
    }

    /** Moves to the first camera facing the other way, or reports an error when there is none. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        // WebRTC instead moves to the next name in the device list, whichever way it faces.
        boolean front = enumerator.isFrontFacing(camera);
        for (String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name) != front) {
                camera = name;
                if (handler != null) handler.onCameraSwitchDone(!front);
                return;
            }
        }
        if (handler != null) handler.onCameraSwitchError("no camera facing the other way");
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
