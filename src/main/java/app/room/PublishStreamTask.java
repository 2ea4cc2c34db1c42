/*
 * Publishes a stream from this device: tags it with the client's user id, attaches the shared
 * camera and microphone tracks, registers it and starts its offer on a new peer connection.
 */
package app.room;

import com.milatro.conference.MilatroStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class PublishStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public PublishStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            JSONObject userInfo = new JSONObject();
            // A JSON error is only printed; publishing still goes ahead.
            userInfo.put("userId", roomHandler.client.getUserId());
            stream.setUserId(roomHandler.client.getUserId());
            stream.setUserInfo(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaStream mediaStream = roomHandler.createLocalMedia();
        roomHandler.setStreamMedia(stream, mediaStream);
        // local is true so that StreamPeer.onSetSuccess sends the request once the offer is set as
        // the local description.
        RoomHandler.StreamPeer publisher = roomHandler.new StreamPeer(stream, true);
        PeerConnection peerConnection = roomHandler.createPeerConnection(publisher);
        peerConnection.addStream(mediaStream);
        // Stored in both maps so closeStream, which removes from both, and the remove-stream
        // event, which reads streamsById, can find it.
        roomHandler.streams.put(stream.getId(), stream);
        roomHandler.streamsById.put(stream.getId(), stream);
        stream.publishOffer(peerConnection, publisher);
    }
}
