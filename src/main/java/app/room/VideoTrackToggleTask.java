/*
 * Enables or disables the static local video track when run, and does nothing if the track is
 * null; unlike the audio task, the flag is applied directly rather than inverted.
 */
package app.room;

import org.webrtc.VideoTrack;

public class VideoTrackToggleTask implements Runnable {

    public final boolean enabled;

    public VideoTrackToggleTask(RoomHandler roomHandler, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        VideoTrack localVideoTrack = RoomHandler.localVideoTrack;
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }
}
