// Stand-in for WebRTC's MediaStream: only named in PeerConnection.Observer.
package org.webrtc;

public class MediaStream {}
