// Stand-in for WebRTC's AudioSource: no microphone is read.
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
