// Stand-in for WebRTC's DataChannel: only named in PeerConnection.Observer.
package org.webrtc;

public class DataChannel {}
