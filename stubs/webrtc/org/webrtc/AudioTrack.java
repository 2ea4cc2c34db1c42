// Stand-in for WebRTC's org.webrtc.AudioTrack (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
