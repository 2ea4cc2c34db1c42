// Stand-in for WebRTC's org.webrtc.PeerConnection (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public static class IceServer {
        @Deprecated public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        @Deprecated
        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private static final List<String> DIRECTIONS = List.of("sendrecv", "sendonly", "recvonly", "inactive");

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    private final int candidatePort = 49152 + ThreadLocalRandom.current().nextInt(16384);
    private String iceUfrag = randomUfrag();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState state = IceConnectionState.NEW;
    private boolean connected;
    private boolean closed;
    private long connectedAtNanos;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Calls the observer synchronously with a minimal offer built from local tracks and receive
     * constraints, whereas WebRTC creates offers asynchronously.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("peer connection is closed");
            return;
        }
        if (isTrue(constraints, "IceRestart")) {
            iceUfrag = randomUfrag();
        }
        List<String[]> sections = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            boolean send = hasLocalTrack(kind);
            boolean recv = isTrue(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (send || recv) {
                sections.add(new String[] {kind, kind, direction(send, recv)});
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(sections)));
    }

    /**
     * Answers synchronously by mirroring each offered section's direction against the local
     * tracks; WebRTC answers asynchronously and also negotiates codecs.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("peer connection is closed");
            return;
        }
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        List<String[]> sections = new ArrayList<>();
        for (String[] remote : parseSections(remoteDescription.description)) {
            String dir = remote[2];
            boolean send = hasLocalTrack(remote[0]) && (dir.equals("sendrecv") || dir.equals("recvonly"));
            boolean recv = dir.equals("sendrecv") || dir.equals("sendonly");
            sections.add(new String[] {remote[0], remote[1], direction(send, recv)});
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(sections)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (!canSet(sdpObserver, sdp)) {
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        List<String[]> sections = parseSections(sdp.description);
        if (!sections.isEmpty()) {
            // Emits one fixed loopback host candidate as soon as a local description is set,
            // whereas WebRTC gathers candidates asynchronously.
            observer.onIceCandidate(new IceCandidate(sections.get(0)[1], 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host"));
        }
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (!canSet(sdpObserver, sdp)) {
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Only stores the candidate; no connectivity check is made with it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public boolean addStream(MediaStream stream) {
        if (closed) {
            return false;
        }
        if (!localStreams.contains(stream)) {
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        // Byte counts are synthesized at 16 per millisecond since connecting, not measured traffic
        // as in WebRTC.
        long elapsedMs = connected ? (System.nanoTime() - connectedAtNanos) / 1_000_000L : 0L;
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("bytesReceived", BigInteger.valueOf(elapsedMs * 16));
        members.put("bytesSent", BigInteger.valueOf(elapsedMs * 16));
        long timestampUs = System.currentTimeMillis() * 1000L;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        stats.put("RTCTransport_audio_1", new RTCStats(timestampUs, "transport", "RTCTransport_audio_1", members));
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    public void close() {
        closed = true;
        state = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        localStreams.clear();
        remoteCandidates.clear();
    }

    private boolean canSet(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("peer connection is closed");
            return false;
        }
        if (sdp == null) {
            sdpObserver.onSetFailure("session description is null");
            return false;
        }
        return true;
    }

    private void maybeConnect() {
        if (connected || closed || localDescription == null || remoteDescription == null) {
            return;
        }
        // Reports CONNECTED as soon as both descriptions are set, with no ICE checks, whereas in
        // WebRTC the state follows connectivity checks on the candidates.
        connected = true;
        connectedAtNanos = System.nanoTime();
        state = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(state);
        if (closed) {
            return;
        }
        MediaStream remote = new MediaStream("remote_stream");
        for (String[] section : parseSections(remoteDescription.description)) {
            if (!section[2].equals("sendrecv") && !section[2].equals("sendonly")) {
                continue;
            }
            if (section[0].equals("audio")) {
                remote.addTrack(new AudioTrack("remote_" + section[1]));
            } else if (section[0].equals("video")) {
                remote.addTrack(new VideoTrack("remote_" + section[1]));
            }
        }
        if (!remote.audioTracks.isEmpty() || !remote.videoTracks.isEmpty()) {
            observer.onAddStream(remote);
        }
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : kind.equals("video") && !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (key.equals(pair.getKey()) && "true".equals(pair.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    // Each section is {kind, mid, direction}.
    private static List<String[]> parseSections(String sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] current = null;
        for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
            if (line.startsWith("m=")) {
                int space = line.indexOf(' ');
                String kind = line.substring(2, space < 0 ? line.length() : space);
                current = new String[] {kind, kind, "sendrecv"};
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring(6);
            } else if (current != null && line.startsWith("a=") && DIRECTIONS.contains(line.substring(2))) {
                current[2] = line.substring(2);
            }
        }
        return sections;
    }

    private String buildSdp(List<String[]> sections) {
        List<String> lines = new ArrayList<>(List.of("v=0", "o=- " + sessionId + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0"));
        for (String[] section : sections) {
            lines.add("m=" + section[0] + " 9 UDP/TLS/RTP/SAVPF " + (section[0].equals("audio") ? "111" : "96"));
            lines.add("c=IN IP4 0.0.0.0");
            lines.add("a=mid:" + section[1]);
            lines.add("a=ice-ufrag:" + iceUfrag);
            lines.add("a=" + section[2]);
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    private static String randomUfrag() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return sb.toString();
    }
}
