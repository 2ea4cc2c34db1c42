/*
 * Starts SDP offer creation on the stream's peer connection, passing the peer object as the
 * callback that receives the result; it is skipped if the stream or its connection is null.
 */
package app.room;

import com.milatro.conference.MilatroStream;

public class CreateOfferTask implements Runnable {

    public final RoomHandler.StreamPeer observer;

    public CreateOfferTask(RoomHandler.StreamPeer observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        MilatroStream stream = observer.stream;
        if (stream != null && stream.peerConnection != null) {
            stream.peerConnection.createOffer(observer, stream.getConstraints());
        }
    }
}
