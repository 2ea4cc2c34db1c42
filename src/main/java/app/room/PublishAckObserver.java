/*
 * Handles the server's acknowledgement of a publish request. The first ack argument becomes the
 * stream's server-assigned id, the stream is re-keyed under it in the handler's id map, and the
 * locally created offer SDP is sent as a signaling message addressed to that id. Any exception
 * along the way, such as a missing first argument, is printed and reported to the room listener as
 * a publish error.
 */
package app.room;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.http.socketio.Acknowledge;

public class PublishAckObserver implements Acknowledge {

    public final RoomHandler.StreamPeer publisher;

    public PublishAckObserver(RoomHandler.StreamPeer publisher) {
        this.publisher = publisher;
    }

    @Override
    public void acknowledge(JSONArray args) {
        publisher.roomHandler.log("SdpObserver#sendLocalDescription#sendSDPSocket#Acknowledge: " + args.toString());
        try {
            String streamId = args.getString(0);
            // Removing under the old id must come before setId, otherwise the stale key would stay
            // in the map alongside the new one.
            publisher.roomHandler.streamsById.remove(publisher.stream.getId());
            publisher.stream.setId(streamId);
            publisher.roomHandler.streamsById.put(streamId, publisher.stream);
            JSONObject offerMsg = new JSONObject();
            JSONObject msg = new JSONObject();
            try {
                offerMsg.put("type", "offer");
                offerMsg.put("sdp", publisher.offer.description);
                msg.put("streamId", streamId);
                msg.put("msg", offerMsg);
            } catch (JSONException e) {
            }
            publisher.roomHandler.sendMessage("signaling_message", msg, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (publisher.roomHandler.room != null) {
                MilatroRoomListener listener = publisher.roomHandler.room.getRoomListener();
                if (listener != null) {
                    // The last argument mirrors the stream's video-enabled flag: false when video
                    // is off, true when it is on.
                    if (!publisher.stream.isVideoEnabled()) {
                        listener.onStreamPublishError(publisher.stream, new MilatroError("Publish stream failed."), false);
                    } else {
                        listener.onStreamPublishError(publisher.stream, new MilatroError("Publish stream failed."), true);
                    }
                }
            }
        }
    }
}
