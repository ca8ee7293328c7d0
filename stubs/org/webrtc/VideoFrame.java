// Stand-in for WebRTC's VideoFrame: a frame handed from a capturer to sinks, with no pixels.
package org.webrtc;

public class VideoFrame {
    VideoFrame() {}
}
