/*
 * Tears down a removed stream: it closes the stream through the room handler and drops the entry
 * keyed by its id from the peer-id map. It notifies the room listener only if the user-id map
 * still holds this same stream for its user.
 */
package app.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class StreamRemoveTask implements Runnable {

    public final MilatroStream stream;
    public final RoomHandler roomHandler;

    public StreamRemoveTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        roomHandler.closeStream(stream);
        roomHandler.streamsByPeerId.remove(stream.getId());
        // Only notify when the stream registered for this user is the removed one
        MilatroStream st = roomHandler.streamsByUserId.get(stream.getUserId());
        // Ids are compared, so a different stream registered for the same user is neither removed
        // nor reported.
        boolean isPublished = st != null && st.getId().equals(stream.getId());
        if (isPublished) {
            roomHandler.streamsByUserId.remove(stream.getUserId());
            if (roomHandler.room != null) {
                MilatroRoomListener listener = roomHandler.room.getRoomListener();
                if (listener != null) {
                    listener.onStreamRemoved(st);
                }
            }
        }
    }
}
