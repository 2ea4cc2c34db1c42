// Stand-in for WebRTC's org.webrtc.MediaStream (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds tracks in plain Java lists only; unlike WebRTC's class, adding, removing or disposing
 * touches no native stream.
 */
public class MediaStream {
    public final List<AudioTrack> audioTracks = new LinkedList<>();
    public final List<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public String getId() {
        return id;
    }

    public void dispose() {
        audioTracks.forEach(MediaStreamTrack::dispose);
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.clear();
        videoTracks.clear();
    }
}
