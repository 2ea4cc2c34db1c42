/*
 * Tells the server to stop a published stream, then closes its peer connection and the stream and
 * drops it from streams and streamsById.
 */
package app.room;

import com.milatro.conference.MilatroStream;

public class UnpublishStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public UnpublishStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        roomHandler.sendStreamMessage("unpublish", stream);
        roomHandler.closeStream(stream);
    }
}
