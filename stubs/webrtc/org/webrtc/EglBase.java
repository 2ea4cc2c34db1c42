// Stand-in for WebRTC's org.webrtc.EglBase (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public interface EglBase {
    interface Context {
    }

    /**
     * Creates no EGL context; release does nothing.
     */
    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
