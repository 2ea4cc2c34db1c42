/*
 * Tears a room down: closes every stream's peer connection, drops the socket and the local camera
 * and microphone, marks the room disconnected, tells the room listener and stops the room's
 * handler thread.
 */
package app.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class DisconnectRoomTask implements Runnable {

    public final RoomHandler roomHandler;

    public DisconnectRoomTask(RoomHandler roomHandler) {
        this.roomHandler = roomHandler;
    }

    @Override
    public void run() {
        // closeStream removes each entry from streams while this loop walks it, which a
        // ConcurrentHashMap iterator tolerates.
        for (MilatroStream stream : roomHandler.streams.values()) {
            roomHandler.closeStream(stream);
        }
        // closeStream leaves these two maps alone, so they are cleared here.
        roomHandler.streamsByPeerId.clear();
        roomHandler.streamsByUserId.clear();
        if (roomHandler.socket != null) {
            roomHandler.socket.disconnect();
            roomHandler.socket = null;
        }
        roomHandler.releaseLocalMedia();
        roomHandler.room.setConnected(false);
        MilatroRoomListener listener = roomHandler.room.getRoomListener();
        if (listener != null) {
            listener.onRoomDisconnected(roomHandler.room);
        }
        // Runs last: tasks already due on the room thread still finish, but nothing posted to the
        // room's handler afterwards runs.
        roomHandler.thread.quitSafely();
    }
}
