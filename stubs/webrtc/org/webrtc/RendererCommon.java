// Stand-in for WebRTC's org.webrtc.RendererCommon (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
    }
}
