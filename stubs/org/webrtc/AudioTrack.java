// Stand-in for WebRTC's AudioTrack: no sound is carried in the loopback.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
