// Stand-in for WebRTC's EglBase: no EGL context is made, since nothing is drawn.
package org.webrtc;

public class EglBase {
    public static class Context {}

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
