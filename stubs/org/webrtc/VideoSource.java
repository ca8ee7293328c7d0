// Stand-in for WebRTC's VideoSource: hands the frames of its capturer to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    public CapturerObserver getCapturerObserver() {
        return frame -> {
            for (VideoTrack t : tracks) t.deliver(frame);
        };
    }

    public void dispose() {
        tracks.clear();
    }
}
