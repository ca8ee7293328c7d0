// Stand-in for WebRTC's DefaultVideoDecoderFactory: frames pass undecoded in the loopback.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
