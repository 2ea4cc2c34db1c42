/*
 * Fetches call statistics for a stream and hands one stats object to the listener. With a peer
 * connection, WebRTC's asynchronous getStats callback fills bytesReceived from a single transport
 * entry and stamps the current time. Without one, a zero-byte report is delivered at once. Nothing
 * is reported when the stream or listener is null.
 */
package app.room;

import com.milatro.conference.MilatroStream;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class StatsCollectTask implements Runnable {

    public final MilatroStream stream;
    public final MilatroStream.MilatroStreamStatsListener listener;

    public StatsCollectTask(RoomHandler roomHandler, MilatroStream stream, MilatroStream.MilatroStreamStatsListener statsListener) {
        this.stream = stream;
        this.listener = statsListener;
    }

    @Override
    public void run() {
        if (stream == null) {
            return;
        }
        if (listener != null) {
            if (stream.peerConnection != null) {
                stream.peerConnection.getStats(new RTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {

                        Map<String, RTCStats> statsMap = rtcStatsReport.getStatsMap();
                        // Only the entry with this exact key is read; if the report lacks it,
                        // bytesReceived keeps the default of a freshly created stats object.
                        RTCStats transportData = statsMap.get("RTCTransport_audio_1");

                        MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                        if (transportData != null) {
                            Map<String, Object> transportDataMembers = transportData.getMembers();
                            // The member is cast to BigInteger; intValue keeps only the low 32
                            // bits, so counts above Integer.MAX_VALUE wrap around.
                            stats.bytesReceived = ((BigInteger) transportDataMembers.get("bytesReceived")).intValue();
                        }
                        stats.timeStamp = System.currentTimeMillis();

                        listener.onCallStats(stats);
                    }
                });
            } else {
                // No peer connection yet: report empty stats
                MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                stats.bytesReceived = 0;
                stats.timeStamp = System.currentTimeMillis();

                listener.onCallStats(stats);
            }
        }

    }
}
