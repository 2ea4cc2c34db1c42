// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
