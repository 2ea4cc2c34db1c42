// Stand-in for WebRTC's org.webrtc.CapturerObserver (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
