package app.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class StreamRemoveTask implements Runnable {

    public final MilatroStream stream;
    public final RoomHandler room;

    public StreamRemoveTask(RoomHandler roomHandler, MilatroStream stream) {
        this.room = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        room.closeStream(stream);
        room.streamsByPeerId.remove(stream.getId());
        // Only notify when the stream registered for this user is the removed one
        MilatroStream st = room.streamsByUserId.get(stream.getUserId());
        boolean isPublished = st != null && st.getId().equals(stream.getId());
        if (isPublished) {
            room.streamsByUserId.remove(stream.getUserId());
            if (room.room != null) {
                MilatroRoomListener listener = room.room.getRoomListener();
                if (listener != null) {
                    listener.onStreamRemoved(st);
                }
            }
        }
    }
}
