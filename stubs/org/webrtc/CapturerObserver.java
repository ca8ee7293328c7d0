// Stand-in for WebRTC's CapturerObserver: what a capturer hands its frames to.
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
