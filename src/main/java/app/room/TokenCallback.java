/*
 * Handles the room server's answer to the token request: a failure gives error 2001 with the
 * server's text, and a success marks the room and client connected and adds the streams already in
 * the room.
 */
package app.room;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

public class TokenCallback implements Acknowledge {

    public final RoomConnectHandler connectHandler;

    public TokenCallback(RoomConnectHandler connectHandler) {
        this.connectHandler = connectHandler;
    }

    @Override
    public void acknowledge(JSONArray args) {
        RoomHandler roomHandler = connectHandler.roomHandler;
        roomHandler.log("token: " + args);
        MilatroRoomListener listener = roomHandler.room.getRoomListener();
        // Anything other than the exact string success in the first argument fails, including an
        // empty reply.
        if (!"success".equals(args.optString(0))) {
            if (listener != null) {
                listener.onRoomError(roomHandler.room, new MilatroError(2001, args.optString(1)));
            }
            return;
        }
        roomHandler.room.setConnected(true);
        roomHandler.client.setInRoom(true);
        if (listener != null) {
            listener.onRoomConnected(roomHandler.room);
        }
        // Streams are added after onRoomConnected, so the listener sees them in a connected room;
        // a missing streams array adds none.
        JSONArray streams = args.optJSONObject(1).optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            roomHandler.addRemoteStream(streams.optJSONObject(i));
        }
    }
}
