// Stand-in for WebRTC's org.webrtc.SdpObserver (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
