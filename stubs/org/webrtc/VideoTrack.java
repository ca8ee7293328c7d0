// Stand-in for WebRTC's VideoTrack: passes each frame to its sinks while enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        // A disabled track drops frames here, while WebRTC sends its sinks black frames instead.
        if (!enabled()) return;
        for (VideoSink s : sinks) s.onFrame(frame);
    }

    @Override
    public void dispose() {
        sinks.clear();
    }
}
