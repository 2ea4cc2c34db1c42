// Stand-in for WebRTC's org.webrtc.RTCStatsCollectorCallback (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport statsReport);
}
