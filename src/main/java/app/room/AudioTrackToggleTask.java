/*
 * Mutes or unmutes the static local audio track when run, and does nothing if no track exists yet.
 */
package app.room;

import org.webrtc.AudioTrack;

public class AudioTrackToggleTask implements Runnable {

    public final boolean muted;

    public AudioTrackToggleTask(RoomHandler roomHandler, boolean muted) {
        this.muted = muted;
    }

    @Override
    public void run() {
        AudioTrack localAudioTrack = RoomHandler.localAudioTrack;
        if (localAudioTrack != null) {
            // The track is enabled exactly when not muted, so true disables it.
            localAudioTrack.setEnabled(!muted);
        }
    }
}
