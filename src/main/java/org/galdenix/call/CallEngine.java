/*
 * Runs a native WebRTC call with one PeerConnection per remote participant, keyed by player id,
 * where the empty key is the one-to-one peer. Public methods only record volatile flags and post
 * work to a dedicated HandlerThread, which creates and changes the factory, tracks, capturer and
 * connections; view creation and layout go to the activity's UI thread through ui(). start() must
 * run first, because ensurePeer refuses to build connections until doStart has created the
 * factory. Outgoing signalling (SDP, ICE candidates, state, errors) is queued as JSON strings that
 * the host drains with pollEvent(), and incoming SDP and candidates arrive through
 * setPeerRemoteDescription and addPeerIceCandidate. close() tears everything down and restores the
 * audio settings saved at start.
 */
package org.galdenix.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Moteur d'appel WebRTC natif.
 *
 * Une connexion PeerConnection par pair, clé par identifiant de joueur. Le 1:1
 * utilise la clé vide "" (les messages signaling ne portent alors pas de "p").
 * Chaque pair a sa vue WebRTC ; le rendu est visible quand videoVisible est
 * vrai (l'audio continue même vidéo masquée).
 *
 * L'offre SDP n'est publiée qu'une fois la collecte ICE terminée (ou après un
 * délai de garde), pour que les candidats soient DANS le SDP.
 *
 * Le travail média se fait sur un thread dédié (airpush-call) ; les événements
 * sortants passent par une file lue via pollEvent().
 */
public class CallEngine {

    /**
     * Passed to startCapture each time applyCamera restarts capture, so the camera always resumes
     * at this size and rate.
     */
    private static final int CAPTURE_W = 640, CAPTURE_H = 480, CAPTURE_FPS = 24;

    /**
     * Values stored in localVideoCorner; applyLocalVideoCorner turns each into gravity plus
     * margins, and any unknown value falls through to bottom-right.
     */
    private static final int PIP_BOTTOM_RIGHT = 0, PIP_TOP_RIGHT = 1, PIP_TOP_LEFT = 2, PIP_BOTTOM_LEFT = 3;

    /**
     * Used to create every view, to attach the container as extra content and to reach the UI
     * thread; appCtx serves permissions, system services and WebRTC initialisation.
     */
    private final Activity activity;
    private final Context appCtx;
    /**
     * Filled from the handler thread, the UI thread (first-frame callback) and WebRTC callback
     * threads, and drained by pollEvent from the host, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    /**
     * Every media operation is serialised on this thread's looper through h; doClose ends it with
     * quitSafely, so the engine cannot be started again afterwards.
     */
    private final HandlerThread thread;
    private final Handler h;

    // ----- état média (thread dédié) -----
    private PeerConnectionFactory factory;
    /**
     * One EGL context shared by the encoder and decoder factories, the capture texture helper and
     * every renderer view.
     */
    private EglBase egl;
    private JavaAudioDeviceModule adm;
    private SurfaceTextureHelper textureHelper;
    private VideoCapturer capturer;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioManager audioManager;
    /**
     * Mode, communication device and system mic-mute are captured in doStart before the call
     * changes them, then written back in doClose's finally block.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private AudioDeviceInfo savedCommunicationDevice;
    private boolean savedMicMute;
    /**
     * Chooses the facing in createCapturer and the mirroring of the local preview; the switch
     * callback updates it.
     */
    private boolean frontCamera = true;
    /**
     * Volatile because start and setCameraEnabled write it on the caller's thread while
     * applyCamera and its UI runnable read it elsewhere.
     */
    private volatile boolean cameraOn = true;
    private int localVideoCorner = PIP_BOTTOM_RIGHT;
    /**
     * True between a startCapture and the matching stopCapture; applyCamera acts only on
     * transitions of this flag, and switchCamera and doClose check it.
     */
    private boolean capturing;
    /**
     * Set once by doClose; most posted tasks and layout methods return early once it is true.
     */
    private boolean closed;
    /**
     * Decides the role: only the caller creates offers in connectPeer, while the other side
     * answers inside setPeerRemoteDescription.
     */
    private boolean caller;
    /**
     * True only if video was requested, camera permission is granted and a capturer was found; it
     * also drives OfferToReceiveVideo.
     */
    private boolean video;

    /**
     * Parsed once in doStart and reused for the RTCConfiguration of every connection built by
     * ensurePeer.
     */
    private List<PeerConnection.IceServer> lastIceServers = new ArrayList<>();

    // ----- état d'affichage (UI) -----
    private FrameLayout container;
    private SurfaceViewRenderer localView;
    /**
     * Screen-absolute rectangle of the video area; the container is placed here, and tile and
     * local rects are turned into container-relative margins by subtracting rectX and rectY. A
     * zero width or height hides the whole container.
     */
    private volatile int rectX, rectY, rectW, rectH;
    /**
     * When width and height are both positive the local preview sits in this tile and cannot be
     * dragged; otherwise it is a corner overlay.
     */
    private volatile int localRectX, localRectY, localRectW, localRectH;
    /**
     * Drag bookkeeping: raw finger position and view position captured at ACTION_DOWN, and whether
     * the touch slop has been exceeded.
     */
    private boolean pipDragging;
    private float pipDownRawX, pipDownRawY;
    private int pipDownLeft, pipDownTop;

    // ----- pairs -----
    private final Map<String, Peer> peers = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Per-connection state; all fields except the volatile ones are meant to be touched from the
     * handler or UI thread only.
     */
    private class Peer {
        final String id;
        PeerConnection pc;
        volatile SurfaceViewRenderer view;
        volatile VideoTrack remoteTrack; // piste vidéo distante reçue (sink ajouté aussi si view tardive)
        /**
         * Tile rectangle in absolute screen pixels from setTileRect; a zero width or height means
         * the peer has no tile yet.
         */
        int rx, ry, rw, rh;
        /**
         * Controls only the view's alpha, so a hidden peer keeps its sink and its audio.
         */
        boolean videoVisible = true;
        // collecte ICE + SDP (éviter de poster l'offre avant d'avoir les candidats)
        volatile boolean localSet, gathered, offerPublished;
        /**
         * The offer produced by createOffer, held until the local description is set and gathering
         * is finished or timed out, then cleared when published.
         */
        volatile SessionDescription offerAwaitingGather;
        /**
         * Five-second fallback that lets the offer go out even if gathering never reports
         * COMPLETE; disposePeer cancels it.
         */
        Runnable gatherGuard;
        // ICE distants reçus avant que setRemoteDescription soit terminé.
        boolean remoteSet;
        /**
         * Remote candidates buffered until setRemoteDescription succeeds, then added in arrival
         * order and cleared.
         */
        final List<IceCandidate> pendingIce = new ArrayList<>();
        /**
         * A null id is stored as "", so null and empty keys both address the one-to-one peer.
         */
        Peer(String id) { this.id = id == null ? "" : id; }
        /**
         * Label used in logs and error messages; the empty key prints as "1:1".
         */
        String tag() { return id.isEmpty() ? "1:1" : id; }
    }

    /**
     * Only the thread and its handler are created here; media objects wait for start().
     */
    public CallEngine(Activity activity) {
        this.activity = activity;
        this.appCtx = activity.getApplicationContext();
        this.thread = new HandlerThread("airpush-call");
        this.thread.start();
        this.h = new Handler(thread.getLooper());
    }

    // =====================================================================
    //  API publique
    // =====================================================================

    public void start(final boolean isCaller, final boolean withVideo, final String iceServersJson,
                      final boolean speaker, final boolean initialMuted, final boolean initialCameraOn) {
        // Stored synchronously before posting so that the applyMute and applyCamera calls inside
        // doStart already see the requested state; cameraOn is forced false for an audio-only
        // call.
        this.muted = initialMuted;
        this.cameraOn = withVideo && initialCameraOn;
        // Any exception from doStart, including malformed ICE JSON, becomes an error event instead
        // of ending the handler thread.
        h.post(new Runnable() { @Override public void run() {
            try { doStart(isCaller, withVideo, iceServersJson, speaker); }
            catch (Throwable t) { error("Démarrage de l'appel impossible : " + t); }
        }});
    }

    /**
     * Crée/connecte un PAIR (clé playerId). Seul l'appelant envoie l'offre ;
     * un pair déjà connecté est ignoré.
     */
    public void connectPeer(final String playerId) {
        h.post(new Runnable() { @Override public void run() {
            if (closed) return;
            String k = playerId == null ? "" : playerId;
            // An entry whose pc is null (left by an earlier failed ensurePeer) is not skipped:
            // ensurePeer retries building its connection.
            if (peers.containsKey(k) && peers.get(k).pc != null) {
                Log.i("AirPushCall", "connectPeer(" + (k.isEmpty() ? "1:1" : k) + ") : déjà connecté, ignoré");
                return;
            }
            final Peer p = ensurePeer(playerId);
            if (p == null) return;
            Log.i("AirPushCall", "connexion créée vers " + p.tag() + " (appelant=" + caller + ")");
            // The callee only builds the connection here and then waits for the remote offer.
            if (caller) createOffer(p);
        }});
    }

    public void closePeer(final String playerId) {
        h.post(new Runnable() { @Override public void run() {
            // Removing before disposal means later calls for this id no longer find it, and a
            // later setPeerRemoteDescription would build a fresh connection.
            Peer p = peers.remove(playerId == null ? "" : playerId);
            if (p != null) disposePeer(p);
        }});
    }

    public void setPeerRemoteDescription(final String playerId, final String type, final String sdp) {
        h.post(new Runnable() { @Override public void run() {
            if (closed) return;
            // ensurePeer rather than peer: on the answering side an incoming offer for an unknown
            // id creates the connection with the local tracks, then sets the remote description
            // and answers.
            final Peer p = ensurePeer(playerId);
            if (p == null || p.pc == null) return;
            // type must be a canonical lowercase form such as "offer" or "answer".
            final SessionDescription.Type t = SessionDescription.Type.fromCanonicalForm(type);
            p.pc.setRemoteDescription(new Obs("setRemote") {
                @Override public void onSetSuccess() {
                    // The success callback arrives on a WebRTC thread; reposting keeps remoteSet
                    // and pendingIce on the handler thread, where addPeerIceCandidate also reads
                    // them.
                    h.post(new Runnable() { @Override public void run() {
                        p.remoteSet = true;
                        for (IceCandidate c : p.pendingIce) p.pc.addIceCandidate(c);
                        p.pendingIce.clear();
                        // Only an incoming offer leads to an answer; an incoming answer simply
                        // completes negotiation of our own offer.
                        if (t == SessionDescription.Type.OFFER) createAnswer(p);
                    }});
                }
            }, new SessionDescription(t, sdp));
        }});
    }

    public void addPeerIceCandidate(final String playerId, final String mid, final int index, final String cand) {
        h.post(new Runnable() { @Override public void run() {
            // Null or empty candidate strings are dropped before any lookup.
            if (closed || cand == null || cand.isEmpty()) return;
            // Uses peer, not ensurePeer, so a candidate for an unknown id never creates a
            // connection and is discarded.
            Peer p = peer(playerId);
            if (p == null) return;
            IceCandidate c = new IceCandidate(mid, index, cand);
            // Candidates that arrive before the remote description has succeeded are queued and
            // flushed by the success callback in setPeerRemoteDescription.
            if (p.pc == null || !p.remoteSet) p.pendingIce.add(c);
            else p.pc.addIceCandidate(c);
        }});
    }

    // rétrocompat (1:1 = pair vide)
    public void setRemoteDescription(String type, String sdp) { setPeerRemoteDescription("", type, sdp); }
    /**
     * One-to-one shortcuts that forward to the peer methods with the empty key.
     */
    public void addIceCandidate(String mid, int index, String cand) { addPeerIceCandidate("", mid, index, cand); }

    public void setRemoteVideoVisible(boolean visible) { setPeerVideoVisible("", visible); }

    /**
     * Written on the caller's thread and read on the handler thread, hence volatile.
     */
    private volatile boolean muted;
    /**
     * Last requested route, reused by every reapplyAudio pass and by doStart after the audio track
     * exists.
     */
    private volatile boolean speakerWanted;
    /**
     * Blocks a second switchCamera while one is pending; cleared by both switch callbacks and on
     * exception.
     */
    private volatile boolean cameraSwitching;

    public void setMuted(final boolean muted) {
        Log.i("AirPushCall", "setMuted(" + muted + ") reçu");
        // Stored before posting so a call made before doStart has built the track is still applied
        // when the track is created.
        this.muted = muted;
        h.post(new Runnable() { @Override public void run() { applyMute(); }});
    }

    /**
     * Applies muted on three levels: the track, the system microphone and the audio device module,
     * each in its own try so one failure does not stop the others.
     */
    private void applyMute() {
        if (closed) return;
        // On coupe d'abord la PISTE audio, puis aussi AudioManager et le module
        // audio. Si la piste n'existe pas encore, l'état sera appliqué à sa
        // création (doStart).
        if (audioTrack == null) {
            Log.i("AirPushCall", "Micro : piste audio pas encore créée, l'état sera appliqué à la création.");
            return;
        }
        try {
            // The same audioTrack is added to every connection by ensurePeer, so this mutes the
            // microphone for all peers at once.
            audioTrack.setEnabled(!muted);
            Log.i("AirPushCall", "piste micro enabled=" + audioTrack.enabled());
        } catch (RuntimeException e) { Log.e("AirPushCall", "Impossible de modifier l'état de la piste micro.", e); }
        // Mute niveau système ; peut être refusé selon l'équipement, non bloquant.
        try { if (audioManager != null) audioManager.setMicrophoneMute(muted); }
        catch (RuntimeException e) { Log.w("AirPushCall", "Coupure micro système impossible", e); }
        // Mute niveau module audio si supporté par cette version du SDK.
        try { if (adm != null) adm.getClass().getMethod("setMicrophoneMute", boolean.class).invoke(adm, muted); }
        catch (Throwable t) { Log.w("AirPushCall", "setMicrophoneMute du module audio indisponible : " + t); }
    }

    public void setCameraEnabled(final boolean enabled) {
        // If the capturer does not exist yet, doStart's own applyCamera call picks this value up.
        this.cameraOn = enabled;
        h.post(new Runnable() { @Override public void run() { applyCamera(); }});
    }

    public void switchCamera() {
        h.post(new Runnable() { @Override public void run() {
            // Ignored with no camera capturer, with capture stopped (camera off) or while a
            // previous switch is still pending.
            if (!(capturer instanceof CameraVideoCapturer) || !capturing || cameraSwitching) return;
            cameraSwitching = true;
            try {
                ((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    // Runs on a camera thread, so the preview mirror change is sent to the UI
                    // thread; only the front camera is mirrored.
                    @Override public void onCameraSwitchDone(final boolean isFront) {
                        cameraSwitching = false;
                        frontCamera = isFront;
                        ui(new Runnable() { @Override public void run() {
                            if (localView != null) localView.setMirror(isFront);
                        }});
                    }
                    @Override public void onCameraSwitchError(String err) {
                        cameraSwitching = false;
                        error("Changement de caméra impossible : " + err);
                    }
                });
            } catch (Exception e) {
                cameraSwitching = false;
                error("Changement de caméra impossible : " + e.getMessage());
            }
        }});
    }

    public void setSpeaker(final boolean speaker) {
        Log.i("AirPushCall", "setSpeaker(" + speaker + ") reçu");
        // Remembered so the delayed retries in reapplyAudio and the post-connect pass use the
        // latest request.
        speakerWanted = speaker;
        h.post(new Runnable() { @Override public void run() { applySpeakerRoute(speaker); }});
    }

    /** Ré-applique toute la config audio. */
    public void refreshAudio() { reapplyAudio(); }

    /**
     * Ré-applique la route + la coupure micro, immédiatement puis avec des
     * re-tentatives décalées.
     */
    private void reapplyAudio() {
        // Each pass reapplies the remembered route and mute state, and does nothing after close.
        final Runnable r = new Runnable() { @Override public void run() {
            if (closed) return;
            applySpeakerRoute(speakerWanted);
            applyMute();
        }};
        // Immédiat (thread call) + re-tentatives décalées.
        h.post(r);
        // The same runnable runs three times: immediately, after 700 ms and after 2500 ms; every
        // ICE transition to connected schedules another three passes.
        h.postDelayed(r, 700);
        h.postDelayed(r, 2500);
    }

    /**
     * Coordinates are written on the caller's thread into volatile fields and read by layoutVideo
     * on the UI thread.
     */
    public void setVideoRect(final int x, final int y, final int w, final int hh) {
        rectX = x; rectY = y; rectW = w; rectH = hh;
        ui(new Runnable() { @Override public void run() { layoutVideo(); }});
    }

    /** Position/taille d'une tuile de pair (HUD), absolues écran (px). */
    public void setTileRect(final String playerId, final int x, final int y, final int w, final int hh) {
        // The peer is looked up on the handler thread so an unknown id is ignored, then the view
        // is laid out on the UI thread.
        h.post(new Runnable() { @Override public void run() {
            Peer p = peer(playerId);
            if (p == null) return;
            p.rx = x; p.ry = y; p.rw = w; p.rh = hh;
            ui(new Runnable() { @Override public void run() { layoutPeer(p); }});
        }});
    }

    /**
     * Position/taille absolues de la vue locale (px). Sans rect locale, la vue
     * locale est affichée en incrustation dans un coin.
     */
    public void setLocalRect(final int x, final int y, final int w, final int hh) {
        // Positive width and height switch the preview from a draggable corner overlay to this
        // fixed tile on the next layoutVideo.
        localRectX = x; localRectY = y; localRectW = w; localRectH = hh;
        ui(new Runnable() { @Override public void run() { layoutVideo(); }});
    }

    /** Affiche/masque le rendu d'UN pair (audio continue). */
    public void setPeerVideoVisible(final String playerId, final boolean visible) {
        h.post(new Runnable() { @Override public void run() {
            Peer p = peer(playerId);
            if (p == null) return;
            // Stored on the peer so a view created later by createPeerView starts with the same
            // alpha.
            p.videoVisible = visible;
            ui(new Runnable() { @Override public void run() {
                // Alpha 0 keeps the view, its layout and its track sink; audio is not touched at
                // all.
                if (p.view != null) p.view.setAlpha(p.videoVisible ? 1f : 0f);
            }});
        }});
    }

    /**
     * Non-blocking: returns the oldest pending JSON event, or null when the queue is empty.
     */
    public String pollEvent() { return events.poll(); }

    /**
     * Asynchronous: teardown happens later on the handler thread, after tasks already queued.
     */
    public void close() { h.post(new Runnable() { @Override public void run() { doClose(); }}); }

    private Peer peer(String id) { return peers.get(id == null ? "" : id); }

    // =====================================================================
    //  Logique média (thread dédié)
    // =====================================================================

    private Peer ensurePeer(String playerId) {
        // Returns an existing connected peer unchanged, otherwise builds its PeerConnection;
        // returns null with an error event when the factory is missing or creation fails.
        String k = playerId == null ? "" : playerId;
        Peer existing = peers.get(k);
        if (existing != null && existing.pc != null) return existing;
        final Peer p = existing != null ? existing : new Peer(k);
        // The map entry is kept even when creation fails below, so a later connectPeer finds it
        // with a null pc and retries.
        if (existing == null) peers.put(k, p);
        // A null factory means doStart has not run or stopped early, for example without
        // microphone permission.
        if (factory == null) {
            error("Connexion WebRTC demandée avant le démarrage du média (" + p.tag() + ").");
            return null;
        }
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(lastIceServers);
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Keeps gathering after the initial pass; the gather guard in setLocalAndPublish covers
        // the case where COMPLETE is not reported in time.
        rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        p.pc = factory.createPeerConnection(rtc, new PcObserver(p));
        if (p.pc == null) {
            error("Connexion WebRTC impossible (PeerConnection nul) : " + p.tag());
            return null;
        }
        // Audio and video share one stream id, so the remote side sees both tracks in the same
        // stream.
        p.pc.addTrack(audioTrack, Collections.singletonList("airpush-s0"));
        if (videoTrack != null) p.pc.addTrack(videoTrack, Collections.singletonList("airpush-s0"));
        // La vue n'est créée que si le conteneur vidéo existe (voir createPeerView).
        ui(new Runnable() { @Override public void run() { createPeerView(peers.get(k)); }});
        return p;
    }

    private void disposePeer(final Peer p) {
        // Cancels a pending gather guard so it cannot publish an offer for a closed connection.
        if (p.gatherGuard != null) h.removeCallbacks(p.gatherGuard);
        // Snapshots taken on the handler thread so the UI runnable works on the view and track
        // present at disposal time.
        final SurfaceViewRenderer v = p.view;
        final VideoTrack t = p.remoteTrack;
        ui(new Runnable() { @Override public void run() {
            try {
                if (t != null && v != null) t.removeSink(v);
                // Releasing the renderer frees its EGL resources before the view is detached from
                // the container.
                if (v != null) { v.release(); if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); }
            } catch (Exception ignored) {}
        }});
        PeerConnection pc = p.pc;
        // close then dispose; any error is swallowed so the remaining cleanup still runs.
        if (pc != null) { try { pc.close(); pc.dispose(); } catch (Throwable t2) { /* ignore */ } }
        // A null pc marks the peer as disposed; ensurePeer treats it as needing a new connection.
        p.pc = null;
        Log.i("AirPushCall", "connexion fermée : " + p.tag());
    }

    /**
     * Selects speaker or earpiece through the communication-device API, then falls back to
     * setSpeakerphoneOn whenever that path did not report success.
     */
    private void applySpeakerRoute(boolean speaker) {
        if (audioManager == null || closed) return;
        // Communication devices only apply in communication mode, so the mode is forced first.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        boolean ok = false;
        final int wantedType = speaker
            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        try {
            if (speaker) {
                // Haut-parleur demandé : on sélectionne le périphérique
                // « haut-parleur intégré » parmi les périphériques de
                // communication disponibles.
                for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                    if (d.getType() == wantedType) {
                        ok = audioManager.setCommunicationDevice(d);
                        break;
                    }
                }
            } else {
                // Oreillette demandée : on efface le choix applicatif pour
                // laisser Android appliquer son routage système. Si le HP
                // intégré reste sélectionné, on le remplace par l'oreillette
                // si elle existe.
                audioManager.clearCommunicationDevice();
                // After clearing, whatever the system chose is accepted unless it is still the
                // built-in speaker, in which case the earpiece is selected explicitly.
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                if (current == null
                    || current.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    ok = true;
                } else {
                    for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            ok = audioManager.setCommunicationDevice(d);
                            break;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w("AirPushCall", "Routage audio (API 31+) impossible", e);
        }
        AudioDeviceInfo communication = audioManager.getCommunicationDevice();
        Log.i("AirPushCall", "route demandée speaker=" + speaker + " ok=" + ok
            + " périphérique=" + (communication == null ? "aucun" : communication.getType()));
        // Example: on a device that lists no built-in speaker, ok stays false and
        // setSpeakerphoneOn(true) is tried instead.
        if (!ok) {
            try {
                audioManager.setSpeakerphoneOn(speaker);
                Log.i("AirPushCall", "setSpeakerphoneOn(" + speaker + ") -> " + audioManager.isSpeakerphoneOn());
            } catch (RuntimeException e) {
                Log.e("AirPushCall", "Impossible d'appliquer la route audio classique.", e);
            }
        }
    }

    private void doStart(final boolean isCaller, final boolean withVideo, final String iceJson,
                         final boolean speaker) throws Exception {
        // Without microphone permission nothing is created and the factory stays null, so later
        // connectPeer calls only produce errors.
        boolean mic = appCtx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        if (!mic) { error("Autorisation du micro refusée."); return; }
        // Camera permission is checked only when video is requested; a refusal silently downgrades
        // the call to audio.
        boolean cam = withVideo && appCtx.checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
        this.caller = isCaller;
        this.video = withVideo && cam;

        // WebRTC initialisation is process-wide, so a static flag limits it to the first engine.
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions());
            factoryInitialized = true;
        }
        egl = EglBase.create();

        // Rapports micro du module WebRTC (visibles dans logcat)
        adm = JavaAudioDeviceModule.builder(appCtx)
            .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                // Initialisation failures are both logged and sent to the host; start and runtime
                // recording errors are only logged.
                @Override public void onWebRtcAudioRecordInitError(String m) {
                    Log.e("AirPushCall", "AudioRecord init : " + m);
                    error("Micro : initialisation impossible (" + m + ")");
                }
                @Override public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode c, String m) {
                    Log.e("AirPushCall", "AudioRecord start : " + c + " " + m);
                }
                @Override public void onWebRtcAudioRecordError(String m) { Log.e("AirPushCall", "AudioRecord : " + m); }
            })
            .createAudioDeviceModule();

        // Both codec factories use the shared EGL context so hardware encoding and decoding can
        // work on textures.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
            .createPeerConnectionFactory();

        // Throws on malformed JSON, which start turns into an error event.
        lastIceServers = parseIce(iceJson);

        audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // On retient l'état AVANT l'appel (mode, périphérique et micro coupé au
        // niveau système) pour le restaurer en fin d'appel.
        savedAudioMode = audioManager.getMode();
        // Recorded before setMode below changes anything, so doClose can return to exactly this
        // state.
        savedCommunicationDevice = audioManager.getCommunicationDevice();
        savedMicMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Route demandée avant la création des pistes.
        speakerWanted = speaker;
        // The route is applied here and again once the audio track exists.
        applySpeakerRoute(speaker);

        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("airpush-a0", audioSource);
        applyMute(); // applique l'état micro sur la nouvelle piste
        // Ré-applique la route après la création de la piste audio.
        applySpeakerRoute(speakerWanted);

        // Video objects are created only when this.video survived the permission check.
        if (this.video) {
            capturer = createCapturer(frontCamera);
            // With no camera at all, the call continues as audio-only.
            if (capturer == null) { this.video = false; }
            else {
                textureHelper = SurfaceTextureHelper.create("airpush-capture", egl.getEglBaseContext());
                // false marks the source as camera video rather than a screencast.
                videoSource = factory.createVideoSource(false);
                // The capturer delivers frames through the texture helper into the source's
                // observer.
                capturer.initialize(textureHelper, appCtx, videoSource.getCapturerObserver());
                videoTrack = factory.createVideoTrack("airpush-v0", videoSource);
                applyCamera(); // applique l'état caméra sur la nouvelle piste
                // The container and local view exist only in video calls; remote views are
                // attached to that container.
                ui(new Runnable() { @Override public void run() { buildViews(); }});
            }
        }
        // The first state event is sent without a "p" key, before any peer exists.
        post("{\"t\":\"state\",\"v\":\"checking\"}");
    }

    /**
     * Shared by every instance in the process.
     */
    private static boolean factoryInitialized = false;

    /**
     * Each JSON entry becomes one ICE server; "urls" may be a string or an array, and entries
     * without urls are skipped. Example:
     * [{"urls":["stun:x","turn:y"],"username":"u","credential":"c"}] gives one server with two
     * URLs and credentials. Null or empty input yields an empty list.
     */
    private List<PeerConnection.IceServer> parseIce(String json) throws Exception {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        JSONArray arr = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            List<String> urls = new ArrayList<>();
            // opt returns null when "urls" is absent, which leaves urls empty and skips the entry.
            Object u = o.opt("urls");
            if (u instanceof JSONArray) {
                for (int k = 0; k < ((JSONArray) u).length(); k++) urls.add(((JSONArray) u).getString(k));
            } else if (u != null) urls.add(String.valueOf(u));
            if (urls.isEmpty()) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urls);
            if (o.has("username")) b.setUsername(o.getString("username"));
            if (o.has("credential")) b.setPassword(o.getString("credential"));
            out.add(b.createIceServer());
        }
        return out;
    }

    /**
     * Uses Camera2 when supported, else Camera1; prefers a camera with the requested facing and
     * falls back to the first camera of the other facing.
     */
    private VideoCapturer createCapturer(boolean front) {
        CameraEnumerator en = Camera2Enumerator.isSupported(appCtx)
            ? new Camera2Enumerator(appCtx) : new Camera1Enumerator(true);
        String fallback = null;
        for (String name : en.getDeviceNames()) {
            if (en.isFrontFacing(name) == front) {
                // A null events handler means no camera event callbacks are received.
                VideoCapturer c = en.createCapturer(name, null);
                if (c != null) return c;
            } else if (fallback == null) fallback = name;
        }
        // Example: front requested on a device with only a back camera returns the back camera;
        // with no cameras the result is null and video is disabled.
        return fallback != null ? en.createCapturer(fallback, null) : null;
    }

    private void applyCamera() {
        // No-op in audio-only calls, where neither a capturer nor a video track exists.
        if (capturer == null || videoTrack == null) return;
        try {
            // Capture is started or stopped only when the flag and the current state differ, so
            // repeated calls do nothing.
            if (cameraOn && !capturing) {
                capturer.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS);
                capturing = true;
            } else if (!cameraOn && capturing) {
                capturer.stopCapture();
                capturing = false;
            }
        } catch (Exception e) { error("Caméra indisponible : " + e); }
        // The track follows cameraOn even if starting capture failed above.
        videoTrack.setEnabled(cameraOn);
        ui(new Runnable() { @Override public void run() {
            // INVISIBLE rather than GONE keeps the preview's place in the layout.
            if (localView != null) localView.setVisibility(cameraOn ? View.VISIBLE : View.INVISIBLE);
        }});
    }

    private void createOffer(final Peer p) {
        MediaConstraints mc = new MediaConstraints();
        // Audio reception is always offered; video reception only when this side has video.
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", video ? "true" : "false"));
        p.pc.createOffer(new Obs("createOffer") {
            @Override public void onCreateSuccess(SessionDescription sdp) { setLocalAndPublish(p, sdp); }
        }, mc);
    }

    private void createAnswer(final Peer p) {
        p.pc.createAnswer(new Obs("createAnswer") {
            @Override public void onCreateSuccess(SessionDescription sdp) { setLocalAndPublish(p, sdp); }
        }, new MediaConstraints());
    }

    private void setLocalAndPublish(final Peer p, final SessionDescription sdp) {
        // Answers are published as soon as the local description is set; offers wait for ICE
        // gathering.
        final boolean isOffer = sdp.type == SessionDescription.Type.OFFER;
        if (isOffer) {
            // Différer l'offre jusqu'à la fin de la collecte ICE (candidats embarqués).
            p.offerAwaitingGather = sdp;
            p.offerPublished = false;
            p.gathered = false;
            p.localSet = false;
            // When the timer fires, gathering is treated as finished whether or not it completed.
            p.gatherGuard = new Runnable() { @Override public void run() {
                p.gathered = true;
                tryPublishOffer(p, "délai de garde de la collecte ICE écoulé");
            }};
            // Five-second upper bound on how long an offer can wait for gathering.
            h.postDelayed(p.gatherGuard, 5000);
        }
        p.pc.setLocalDescription(new Obs("setLocal") {
            @Override public void onSetSuccess() {
                // Runs on a WebRTC thread; tryPublishOffer publishes only once both conditions
                // hold.
                if (isOffer) { p.localSet = true; tryPublishOffer(p, "setLocalDescription réussi"); }
                else publishLocal(p, sdp); // réponse : envoi immédiat
            }
        }, sdp);
    }

    /**
     * Sends {"t":"local_sdp","type":...,"sdp":...}, with "p" added for group peers.
     */
    private void publishLocal(Peer p, SessionDescription sdp) {
        try {
            JSONObject o = new JSONObject();
            o.put("t", "local_sdp"); o.put("type", sdp.type.canonicalForm()); o.put("sdp", sdp.description);
            postPeer(p, o);
        } catch (Exception e) { error("SDP local illisible : " + e); }
    }

    /** Publie l'offre une fois la description locale appliquée et la collecte ICE terminée (ou délai de garde). */
    private synchronized void tryPublishOffer(Peer p, String why) {
        // Requires an offer waiting, local description set, gathering finished and nothing
        // published yet. Example: set-local succeeds first (gathering not done, returns), COMPLETE
        // arrives and publishes, the guard firing at 5 s then finds the offer cleared and returns.
        if (p.offerAwaitingGather == null || !p.localSet || !p.gathered || p.offerPublished) return;
        SessionDescription sdp = p.offerAwaitingGather;
        // Cleared inside the synchronized method so only one of the three callers (guard,
        // set-local, gathering) can publish.
        p.offerAwaitingGather = null;
        p.offerPublished = true;
        Log.i("AirPushCall", "Offre SDP publiée vers " + p.tag() + " (" + why + ") avec candidats ICE embarqués");
        publishLocal(p, sdp);
    }

    // ----- UI -----

    private void buildViews() {
        // The container starts 1x1 and invisible until layoutVideo receives a real rectangle.
        container = new FrameLayout(activity);
        localView = new SurfaceViewRenderer(activity);
        localView.init(egl.getEglBaseContext(), null);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localView.setMirror(frontCamera);
        localView.setEnableHardwareScaler(true);
        // Keeps the local preview above remote views, which use the media-overlay level.
        localView.setZOrderOnTop(true);
        localView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return onLocalPreviewTouch(v, event);
            }
        });
        container.addView(localView, new FrameLayout.LayoutParams(1, 1));
        container.setVisibility(View.INVISIBLE); // montré quand une rect est connue
        // Added on top of the activity's existing content, not inside it.
        activity.addContentView(container, new FrameLayout.LayoutParams(1, 1));
        // The local track feeds the preview directly; it is detached in doClose.
        if (videoTrack != null) videoTrack.addSink(localView);
        layoutVideo();
    }

    /** Crée la vue et branche la (future) piste d'UN pair (thread UI). */
    private void createPeerView(final Peer p) {
        // Skips when the peer is gone, the engine is closed, a view already exists or no container
        // exists (audio-only call or views not built yet).
        if (p == null || closed || p.view != null || container == null) return;
        final SurfaceViewRenderer v = new SurfaceViewRenderer(activity);
        // Premier frame rendu → événement "remote_video".
        v.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
            // Reports the first rendered frame so the host knows remote video is really showing.
            @Override public void onFirstFrameRendered() {
                JSONObject o = new JSONObject();
                try { o.put("t", "remote_video"); o.put("v", true); postPeer(p, o); } catch (Exception ignored) {}
            }
            @Override public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {}
        });
        // Honours a visibility change made before the view existed.
        v.setAlpha(p.videoVisible ? 1f : 0f);
        v.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        v.setEnableHardwareScaler(true);
        // Par-dessus la fenêtre mais SOUS la vue locale (z-top).
        v.setZOrderMediaOverlay(true);
        // Starts 1x1; layoutPeer below gives it its real size.
        container.addView(v, new FrameLayout.LayoutParams(1, 1));
        p.view = v;
        // If onTrack came before this view existed, attachRemote could not add the sink, so it is
        // added here.
        if (p.remoteTrack != null) p.remoteTrack.addSink(v);
        layoutPeer(p);
    }

    /**
     * Positionne la vidéo distante d'un pair via layout natif : en plein cadre
     * vidéo pour le 1:1 sans tuile, sinon sur la tuile du pair, relative au
     * conteneur, en SCALE_ASPECT_FILL.
     */
    private void layoutPeer(Peer p) {
        // The one-to-one peer without a tile fills the video area; other peers use their tile,
        // converted to container coordinates. Example: area at (0,200) and tile (540,300,270,200)
        // gives a 270x200 view with margins 540 and 100.
        if (p.view == null || container == null || closed) return;
        // 1:1 (clé vide, sans tuile dédiée) => plein cadre de la zone vidéo.
        // Les pairs d'un groupe ont une tuile et restent placés sur cette tuile.
        boolean full = p.id.isEmpty() && (p.rw <= 0 || p.rh <= 0);
        // The view is shown only once the video area and, when needed, the tile are both known.
        boolean show = full ? (rectW > 0 && rectH > 0) : (rectW > 0 && rectH > 0 && p.rw > 0 && p.rh > 0);
        int w = full ? rectW : p.rw, ht = full ? rectH : p.rh;
        // A tile starting left of or above the video area is clamped to the container edge.
        int l = full ? 0 : Math.max(0, p.rx - rectX), t = full ? 0 : Math.max(0, p.ry - rectY);
        // Hidden peers are shrunk to 1x1 as well as made invisible.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(show ? w : 1, show ? ht : 1);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = show ? l : 0; lp.topMargin = show ? t : 0;
        p.view.setLayoutParams(lp);
        p.view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void layoutVideo() {
        if (container == null || closed) return;
        // A zero width or height hides the container and skips all child layout.
        if (rectW <= 0 || rectH <= 0) { container.setVisibility(View.INVISIBLE); return; }
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(rectW, rectH);
        clp.gravity = Gravity.TOP | Gravity.LEFT;
        clp.leftMargin = rectX; clp.topMargin = rectY;
        container.setLayoutParams(clp);
        if (localRectW > 0 && localRectH > 0) {
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(localRectW, localRectH);
            llp.gravity = Gravity.TOP | Gravity.LEFT;
            // The local tile is made relative to the container the same way peer tiles are.
            llp.leftMargin = Math.max(0, localRectX - rectX); llp.topMargin = Math.max(0, localRectY - rectY);
            localView.setLayoutParams(llp);
        } else {
            // Corner overlay sized from the area width: for rectW=1080, pw=324, ph=432 (4:3
            // portrait) and margin=max(4,27)=27.
            int pw = Math.max(1, rectW * 30 / 100);
            int ph = pw * 4 / 3;
            int margin = Math.max(4, rectW / 40);
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(pw, ph);
            applyLocalVideoCorner(llp, margin);
            localView.setLayoutParams(llp);
        }
        container.setVisibility(View.VISIBLE);
        // Iterates a copy because the map is changed on the handler thread while this runs on the
        // UI thread.
        for (Peer p : new ArrayList<>(peers.values())) layoutPeer(p);
    }

    private boolean onLocalPreviewTouch(View v, MotionEvent event) {
        // No dragging while the video area is hidden.
        if (rectW <= 0 || rectH <= 0) return false;
        // Avec une rect locale dédiée, la vue locale est placée dans sa tuile :
        // pas de déplacement vers un coin.
        if (localRectW > 0 && localRectH > 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pipDownRawX = event.getRawX();
                pipDownRawY = event.getRawY();
                pipDownLeft = v.getLeft();
                pipDownTop = v.getTop();
                pipDragging = false;
                // Consuming DOWN is what makes the view receive the following MOVE and UP events.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - pipDownRawX;
                float dy = event.getRawY() - pipDownRawY;
                float slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                // Dragging starts only after the finger moves beyond the system touch slop; once
                // started it stays on for the rest of the gesture.
                if (!pipDragging && Math.hypot(dx, dy) > slop) pipDragging = true;
                if (pipDragging) {
                    // The preview is clamped inside the video area: in a 1080-wide area a 324-wide
                    // view can move between left 0 and 756.
                    int maxL = Math.max(0, rectW - v.getWidth());
                    int maxT = Math.max(0, rectH - v.getHeight());
                    int l = clamp(pipDownLeft + Math.round(dx), 0, maxL);
                    int t = clamp(pipDownTop + Math.round(dy), 0, maxT);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    lp.leftMargin = l;
                    lp.topMargin = t;
                    // Right and bottom margins are cleared because top-left gravity positions the
                    // view now.
                    lp.rightMargin = 0;
                    lp.bottomMargin = 0;
                    v.setLayoutParams(lp);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a drag the nearest corner is kept; a simple tap leaves the corner
                // unchanged.
                if (pipDragging) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                    int margin = Math.max(4, rectW / 40);
                    localVideoCorner = nearestLocalVideoCorner(
                        lp.leftMargin, lp.topMargin, v.getWidth(), v.getHeight(), margin);
                }
                pipDragging = false;
                // Re-layout replaces the absolute drag position with the corner gravity, snapping
                // the preview into its corner.
                layoutVideo();
                return true;
            default:
                return true;
        }
    }

    /**
     * All margins are reset first because a drag leaves absolute left and top margins behind.
     */
    private void applyLocalVideoCorner(FrameLayout.LayoutParams lp, int margin) {
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        switch (localVideoCorner) {
            case PIP_TOP_LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = margin;
                lp.topMargin = margin;
                break;
            case PIP_TOP_RIGHT:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.rightMargin = margin;
                lp.topMargin = margin;
                break;
            case PIP_BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                lp.leftMargin = margin;
                lp.bottomMargin = margin;
                break;
            case PIP_BOTTOM_RIGHT:
            default:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                lp.rightMargin = margin;
                lp.bottomMargin = margin;
                break;
        }
    }

    /**
     * Compares the view's top-left position with the top-left position it would have in each
     * corner; ties keep the earlier corner in order top-left, top-right, bottom-left. Example:
     * area 1080x1920, view 324x432, margin 27 gives leftMax=729, topMax=1461; a view at (600,200)
     * is 46570 from top-right against 358258 from top-left, so top-right wins.
     */
    private int nearestLocalVideoCorner(int left, int top, int pipW, int pipH, int margin) {
        // The max with margin keeps far corners sensible when the view is larger than the area.
        int leftMax = Math.max(margin, rectW - pipW - margin);
        int topMax = Math.max(margin, rectH - pipH - margin);
        long bestDistance = distanceSquared(left, top, margin, margin);
        int bestCorner = PIP_TOP_LEFT;

        long distance = distanceSquared(left, top, leftMax, margin);
        if (distance < bestDistance) {
            bestDistance = distance;
            bestCorner = PIP_TOP_RIGHT;
        }
        distance = distanceSquared(left, top, margin, topMax);
        if (distance < bestDistance) {
            bestDistance = distance;
            bestCorner = PIP_BOTTOM_LEFT;
        }
        distance = distanceSquared(left, top, leftMax, topMax);
        if (distance < bestDistance) {
            bestCorner = PIP_BOTTOM_RIGHT;
        }
        return bestCorner;
    }

    /**
     * Squares are computed in long so large pixel deltas cannot overflow int.
     */
    private long distanceSquared(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Returns min when max is below min; callers always pass max of at least zero.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Branche la piste vidéo distante d'UN pair (thread WebRTC). */
    private void attachRemote(final Peer p, final VideoTrack track) {
        p.remoteTrack = track;
        track.setEnabled(true);
        ui(new Runnable() { @Override public void run() {
            // The identity check stops an older track from being attached after a newer one has
            // replaced it.
            if (p.view != null && p.remoteTrack == track) track.addSink(p.view);
        }});
    }

    private void doClose() {
        // Repeated close calls are ignored.
        if (closed) return;
        closed = true;
        try {
            if (capturer != null) {
                try { if (capturing) capturer.stopCapture(); } catch (Exception ignored) {}
                capturer.dispose();
            }
            // A copy is iterated because disposePeer posts work while the map is cleared right
            // after.
            for (Peer p : new ArrayList<>(peers.values())) disposePeer(p);
            peers.clear();
            // Captured before the fields are disposed so the UI runnable releases the preview and
            // detaches the container.
            final VideoTrack lt = videoTrack; final SurfaceViewRenderer lv = localView; final FrameLayout box = container;
            ui(new Runnable() { @Override public void run() {
                try { if (lt != null && lv != null) lt.removeSink(lv); if (lv != null) lv.release();
                    if (box != null && box.getParent() instanceof ViewGroup) ((ViewGroup) box.getParent()).removeView(box); } catch (Exception ignored) {}
            }});
            if (videoTrack != null) videoTrack.dispose();
            if (videoSource != null) videoSource.dispose();
            if (textureHelper != null) textureHelper.dispose();
            if (audioTrack != null) audioTrack.dispose();
            if (audioSource != null) audioSource.dispose();
            // The factory is disposed after every track and source it created, then the audio
            // module and the EGL context.
            if (factory != null) factory.dispose();
            if (adm != null) { adm.release(); adm = null; }
            if (egl != null) egl.release();
        } catch (Throwable t) { error("Fermeture : " + t); }
        finally {
            // Runs even if teardown threw, so the saved audio mode, device and mic-mute are always
            // restored.
            try {
                if (audioManager != null) {
                    if (savedCommunicationDevice != null) audioManager.setCommunicationDevice(savedCommunicationDevice);
                    else audioManager.clearCommunicationDevice();
                    audioManager.setMicrophoneMute(savedMicMute);
                    audioManager.setMode(savedAudioMode);
                }
            } catch (Throwable ignored) {}
            // quitSafely runs tasks already due and drops future-dated ones such as pending audio
            // retries.
            thread.quitSafely();
        }
    }

    /**
     * Static helper: adds or clears keep-on, turn-on, show-when-locked and dismiss-keyguard
     * together on the UI thread.
     */
    public static void prepareScreen(final Activity a, final boolean on) {
        a.runOnUiThread(new Runnable() { @Override public void run() {
            final int mask = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            if (on) a.getWindow().addFlags(mask); else a.getWindow().clearFlags(mask);
        }});
    }

    private void ui(Runnable r) { activity.runOnUiThread(r); }
    private void post(String json) { events.add(json); }
    /**
     * The "p" key is set only for group peers, so one-to-one messages carry none.
     */
    private void postPeer(Peer p, JSONObject o) {
        try { if (p != null && !p.id.isEmpty()) o.put("p", p.id); } catch (Exception ignored) {}
        post(o.toString());
    }
    /**
     * Error events have the form {"t":"error","m":message}.
     */
    private void error(String m) {
        try { JSONObject o = new JSONObject(); o.put("t", "error"); o.put("m", m); post(o.toString()); }
        catch (Exception ignored) {}
    }

    /**
     * Callbacks arrive on a WebRTC thread; each instance is bound to one peer so every event can
     * be tagged with its id.
     */
    private class PcObserver implements PeerConnection.Observer {
        final Peer p;
        PcObserver(Peer p) { this.p = p; }

        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            String v = null;
            switch (s) {
                case CHECKING: v = "checking"; break;
                // CONNECTED and COMPLETED both report "connected"; other states such as NEW or
                // CLOSED send nothing.
                case CONNECTED: case COMPLETED: v = "connected"; break;
                case DISCONNECTED: v = "disconnected"; break;
                case FAILED: v = "failed"; break;
                default: break;
            }
            // Une fois connecté, ré-applique la route audio et l'état du micro.
            if ("connected".equals(v)) reapplyAudio();
            if (v != null) { JSONObject o = new JSONObject(); try { o.put("t", "state"); o.put("v", v); postPeer(p, o); } catch (Exception ignored) {} }
        }
        @Override public void onIceConnectionReceivingChange(boolean r) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            // Marks gathering done and tries to publish the pending offer.
            if (s == PeerConnection.IceGatheringState.COMPLETE) { p.gathered = true; tryPublishOffer(p, "collecte ICE terminée"); }
        }
        @Override public void onIceCandidate(IceCandidate c) {
            // Candidates are also trickled one by one, each as {"t":"ice","mid","index","cand"}.
            try { JSONObject o = new JSONObject(); o.put("t", "ice"); o.put("mid", c.sdpMid); o.put("index", c.sdpMLineIndex); o.put("cand", c.sdp); postPeer(p, o); }
            catch (Exception ignored) {}
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
        /**
         * Only video tracks need attaching; remote audio needs no sink and is left as received.
         */
        @Override public void onTrack(RtpTransceiver transceiver) {
            MediaStreamTrack t = transceiver.getReceiver().track();
            if (t instanceof VideoTrack) attachRemote(p, (VideoTrack) t);
        }
    }

    /**
     * Base SDP observer: success hooks do nothing unless overridden, and failures become error
     * events prefixed with the operation name.
     */
    private abstract class Obs implements SdpObserver {
        private final String what;
        Obs(String what) { this.what = what; }
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String msg) { error(what + " : " + msg); }
        @Override public void onSetFailure(String msg) { error(what + " : " + msg); }
    }
}
