/*
 * Handles the server's answer to a subscribe request. A false first argument reports a subscribe
 * error to the room listener, flagged with the stream's screen state, and stops. A true one adds
 * the locally created offer SDP under "msg" in the original request message and sends it as a
 * signaling message.
 */
package app.room;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.http.socketio.Acknowledge;

public class SubscribeAckObserver implements Acknowledge {

    public final JSONObject message;
    public final RoomHandler.StreamPeer subscriber;

    public SubscribeAckObserver(RoomHandler.StreamPeer subscriber, JSONObject message) {
        this.subscriber = subscriber;
        this.message = message;
    }

    @Override
    public void acknowledge(JSONArray args) {
        try {
            // getBoolean throws if the first argument is missing or cannot be read as a boolean;
            // the outer catch then only prints it, with no listener call.
            boolean success = args.getBoolean(0);
            if (!success) {
                if (subscriber.roomHandler.room != null) {
                    MilatroRoomListener listener = subscriber.roomHandler.room.getRoomListener();
                    if (listener != null) {
                        if (!subscriber.stream.isScreen()) {
                            listener.onStreamSubscribeError(subscriber.stream, new MilatroError("Subscribe stream failed."), false);
                        } else {
                            listener.onStreamSubscribeError(subscriber.stream, new MilatroError("Subscribe stream failed."), true);
                        }
                    }
                }
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "offer");
                jsonObject.put("sdp", subscriber.offer.description);
                // The caller's message object is modified in place, so every field it already held
                // is sent along with the offer.
                message.put("msg", jsonObject);
            } catch (JSONException e) {
            }
            try {
                subscriber.roomHandler.sendMessage("signaling_message", message, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
