// Stand-in for WebRTC's org.webrtc.AudioSource (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /**
     * Empty here, unlike WebRTC, which frees the native source.
     */
    public void dispose() {
    }
}
