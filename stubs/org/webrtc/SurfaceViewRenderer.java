// Stand-in for WebRTC's SurfaceViewRenderer: a SurfaceView and a video sink that draws nothing; on
// its first frame after init it reports onFirstFrameRendered.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile RendererCommon.RendererEvents events;
    private volatile boolean initialized;
    private boolean firstFrameRendered;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
    }

    /**
     * Scaling type and hardware scaler are ignored here, and the mirror flag is stored but never
     * read; WebRTC applies all three when drawing.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {}

    public void release() {
        initialized = false;
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents e = events;
        synchronized (this) {
            if (!initialized || firstFrameRendered) return;
            firstFrameRendered = true;
        }
        if (e != null) e.onFirstFrameRendered();
    }
}
