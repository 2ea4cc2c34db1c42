// Stand-in for WebRTC's org.webrtc.RTCStatsReport (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> statsMap) {
        this.timestampUs = timestampUs;
        this.stats = statsMap;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
