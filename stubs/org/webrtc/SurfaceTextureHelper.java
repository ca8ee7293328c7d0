// Stand-in for WebRTC's SurfaceTextureHelper: owns the thread on which a capturer hands out its
// frames.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SurfaceTextureHelper {
    final ScheduledExecutorService thread;

    private SurfaceTextureHelper(final String name) {
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Ignores the shared EGL context, which WebRTC uses to make its own.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        thread.shutdownNow();
    }
}
