/*
 * Leaves a room: unless the server ended it, sends unpublish for streams whose isData() is true,
 * then runs the full disconnect on the same thread.
 */
package app.room;

import com.milatro.conference.MilatroStream;

public class LeaveRoomTask implements Runnable {

    public final RoomHandler roomHandler;
    public final boolean ended;

    /**
     * @param ended true when the server ended the room: nothing is left to unpublish
     */
    public LeaveRoomTask(RoomHandler roomHandler, boolean ended) {
        this.roomHandler = roomHandler;
        this.ended = ended;
    }

    @Override
    public void run() {
        if (!ended) {
            // Remote streams from addRemoteStream have isData() false and are only closed by the
            // disconnect.
            for (MilatroStream stream : roomHandler.streams.values()) {
                if (stream.isData()) {
                    new UnpublishStreamTask(roomHandler, stream).run();
                }
            }
        }
        new DisconnectRoomTask(roomHandler).run();
    }
}
