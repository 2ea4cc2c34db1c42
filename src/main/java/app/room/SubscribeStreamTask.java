/*
 * Subscribes to a remote stream: records it in streamsByPeerId and starts an offer on a new peer
 * connection, after which StreamPeer sends subscribe.
 */
package app.room;

import com.milatro.conference.MilatroStream;

public class SubscribeStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public SubscribeStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        // local is true so onSetSuccess sends the request; isData() false selects subscribe.
        RoomHandler.StreamPeer subscriber = roomHandler.new StreamPeer(stream, true);
        roomHandler.streamsByPeerId.put(stream.getId(), stream);
        stream.subscribeOffer(roomHandler.createPeerConnection(subscriber), subscriber);
    }
}
