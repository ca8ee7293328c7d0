// Stand-in for WebRTC's PeerConnection: an in-process loopback. Its SDP lists the connection's own
// tracks under a random ICE ufrag, and its one host candidate names that ufrag. Once it holds both
// descriptions and a candidate of the far side, and that far connection is alive in this process,
// it reports CHECKING then CONNECTED and the far side's video frames reach its remote tracks.
// Callbacks run on one signaling thread, as WebRTC's do.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onTrack(RtpTransceiver transceiver);
    }

    /** Only passed through: the loopback reaches no STUN or TURN server. */
    public static class IceServer {
        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    /** Live connections of this process, by ICE ufrag: how a far side is found. */
    private static final Map<String, PeerConnection> LIVE = new ConcurrentHashMap<>();
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final String ufrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final Map<MediaStreamTrack, String> senders = new LinkedHashMap<>();
    private final Map<String, MediaStreamTrack> receivers = new LinkedHashMap<>();
    private final Set<String> remoteCandidateUfrags = new HashSet<>();
    private final List<Runnable> mediaLinks = new CopyOnWriteArrayList<>();
    private SessionDescription local;
    private volatile SessionDescription remote;
    private String remoteUfrag;
    private boolean gathered;
    private PeerConnection far;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        LIVE.put(ufrag, this);
    }

    /**
     * This returns nothing, while WebRTC's addTrack returns an RtpSender. Only the first stream id
     * is kept, and "-" is used when the list is empty.
     */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        senders.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
    }

    public void createOffer(final SdpObserver obs, final MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (closed) { obs.onCreateFailure("connection closed"); return; }
            boolean audio = wants(constraints, "OfferToReceiveAudio") || sends(AudioTrack.class);
            boolean video = wants(constraints, "OfferToReceiveVideo") || sends(VideoTrack.class);
            obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(audio, video)));
        });
    }

    public void createAnswer(final SdpObserver obs, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
                obs.onCreateFailure("no remote offer to answer");
                return;
            }
            String offer = remote.description;
            // The answer always puts audio before video, whatever order the offer used, while
            // WebRTC's answer keeps the offer's order.
            obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    describe(offer.contains("\nm=audio"), offer.contains("\nm=video"))));
        });
    }

    public void setLocalDescription(final SdpObserver obs, final SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (closed) { obs.onSetFailure("connection closed"); return; }
            local = sdp;
            obs.onSetSuccess();
            // Gathering runs once for each connection and yields a single host candidate on a
            // random loopback port, with nothing more gathered later.
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                        + (49152 + RANDOM.nextInt(16383)) + " typ host ufrag " + ufrag));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            // No signaling state is reported here, unlike WebRTC, which calls onSignalingChange as
            // descriptions are set.
            tryConnect();
        });
    }

    public void setRemoteDescription(final SdpObserver obs, final SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (closed) { obs.onSetFailure("connection closed"); return; }
            String ufragSeen = null;
            List<MediaStreamTrack> added = new ArrayList<>();
            String kind = null;
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
                else if (line.startsWith("a=ice-ufrag:")) ufragSeen = line.substring(12);
                else if (line.startsWith("a=msid:") && !receivers.containsKey(kind + line)) {
                    String id = line.substring(line.indexOf(' ') + 1);
                    MediaStreamTrack t = "video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                    receivers.put(kind + line, t);
                    added.add(t);
                }
            }
            if (ufragSeen == null) { obs.onSetFailure("no ice-ufrag in the remote description"); return; }
            remote = sdp;
            remoteUfrag = ufragSeen;
            obs.onSetSuccess();
            // Only onTrack is called, never onAddTrack, which WebRTC also calls for each new
            // remote track.
            for (MediaStreamTrack t : added) observer.onTrack(new RtpTransceiver(new RtpReceiver(t)));
            tryConnect();
        });
    }

    /** Like WebRTC, refuses a candidate while no remote description is set. */
    public boolean addIceCandidate(final IceCandidate candidate) {
        if (closed || remote == null) return false;
        SIGNALING.execute(() -> {
            int at = candidate.sdp.indexOf(" ufrag ");
            if (closed || at < 0) return;
            remoteCandidateUfrags.add(candidate.sdp.substring(at + 7).split(" ")[0]);
            tryConnect();
        });
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        LIVE.remove(ufrag);
        SIGNALING.execute(() -> {
            unlinkMedia();
            PeerConnection f = far;
            if (f != null && f.far == this && !f.closed) {
                f.unlinkMedia();
                f.far = null;
                f.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
            far = null;
        });
    }

    public void dispose() {
        close();
    }

    private boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
            if (key.equals(p.getKey())) return "true".equals(p.getValue());
        }
        return false;
    }

    private synchronized boolean sends(Class<? extends MediaStreamTrack> kind) {
        for (MediaStreamTrack t : senders.keySet()) if (kind.isInstance(t)) return true;
        return false;
    }

    /** One m= line a kind, listing the track this connection sends of that kind, if any. */
    private synchronized String describe(boolean audio, boolean video) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + (RANDOM.nextLong() & Long.MAX_VALUE)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String kind : new String[] {"audio", "video"}) {
            if (!(kind.equals("audio") ? audio : video)) continue;
            MediaStreamTrack sent = null;
            for (MediaStreamTrack t : senders.keySet()) {
                if ((t instanceof VideoTrack) == kind.equals("video")) sent = t;
            }
            sb.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(kind.equals("audio") ? "111" : "96").append("\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append(sent != null ? "a=sendrecv" : "a=recvonly").append("\r\n");
            if (sent != null) {
                sb.append("a=msid:").append(senders.get(sent)).append(' ').append(sent.id()).append("\r\n");
            }
        }
        return sb.toString();
    }

    /** Runs on the signaling thread. */
    private void tryConnect() {
        if (far != null || closed || local == null || remote == null
                || !remoteCandidateUfrags.contains(remoteUfrag)) return;
        PeerConnection f = LIVE.get(remoteUfrag);
        if (f == null || f.closed) return;
        far = f;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        // Each remote video track gets the frames of the far side's sent track of the same id.
        for (MediaStreamTrack mine : receivers.values()) {
            if (!(mine instanceof VideoTrack)) continue;
            synchronized (f) {
                for (MediaStreamTrack theirs : f.senders.keySet()) {
                    if (theirs instanceof VideoTrack && theirs.id().equals(mine.id())) {
                        final VideoTrack source = (VideoTrack) theirs;
                        final VideoSink forward = ((VideoTrack) mine)::deliver;
                        source.addSink(forward);
                        mediaLinks.add(() -> source.removeSink(forward));
                    }
                }
            }
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void unlinkMedia() {
        for (Runnable r : mediaLinks) r.run();
        mediaLinks.clear();
    }
}
