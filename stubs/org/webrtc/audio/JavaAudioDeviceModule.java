// Stand-in for WebRTC's JavaAudioDeviceModule: no microphone or speaker is opened; it keeps the
// microphone mute that the call sets.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    private volatile boolean microphoneMute;

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * The callback is dropped, so no record error ever reaches it, unlike WebRTC.
         */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String message);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String message);
        void onWebRtcAudioRecordError(String message);
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public void release() {}
}
