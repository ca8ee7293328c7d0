// Stand-in for WebRTC's DefaultVideoEncoderFactory: frames pass unencoded in the loopback.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
