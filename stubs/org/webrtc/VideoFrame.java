// Stand-in for WebRTC's VideoFrame: a frame's size and time, with no pixels.
package org.webrtc;

public class VideoFrame {
    public final int width;
    public final int height;
    public final long timestampNs;

    VideoFrame(int width, int height, long timestampNs) {
        this.width = width;
        this.height = height;
        this.timestampNs = timestampNs;
    }
}
