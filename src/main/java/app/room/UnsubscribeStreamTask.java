/*
 * Stops receiving a remote stream: sends unsubscribe, removes it from streamsByPeerId and closes
 * its peer connection, while the stream stays in streams and streamsById with its media cleared.
 */
package app.room;

import com.milatro.conference.MilatroStream;

public class UnsubscribeStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public UnsubscribeStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        roomHandler.sendStreamMessage("unsubscribe", stream);
        roomHandler.streamsByPeerId.remove(stream.getId());
        roomHandler.closePeer(stream);
        stream.setMediaStream(null);
    }
}
