/*
 * Completes the Socket.IO connection to the room server. On failure it reports error 2000 to the
 * room listener unless the client suppresses errors. On success it emits a "connection" event with
 * reconnect, secure and force-new-connection options, stores the socket on the room handler, and
 * attaches the handler's event listeners. Only after that does it send the token request, answered
 * by a TokenCallback, so the listeners are already attached when replies to it arrive.
 */
package app.room;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

public class RoomConnectHandler implements ConnectCallback {

    public final JSONObject message;
    public final RoomHandler roomHandler;

    public RoomConnectHandler(RoomHandler roomHandler, JSONObject message) {
        this.roomHandler = roomHandler;
        this.message = message;
    }

    @Override
    public void onConnectCompleted(Exception e, SocketIOClient socket) {
        if (e != null) {
            e.printStackTrace();
            // Both client and room must be present before suppression can be checked or the
            // listener reached; otherwise the failure is only printed.
            if (roomHandler.client != null && roomHandler.room != null) {
                MilatroRoomListener listener = roomHandler.room.getRoomListener();
                if (!roomHandler.client.isErrorSuppressed() && listener != null) {
                    listener.onRoomError(roomHandler.room, new MilatroError(2000, "Connect room server failed."));
                }
            }
            return;
        }

        JSONObject opts;
        boolean secure;
        try {
            opts = new JSONObject();
            opts.put("reconnect", true);
            // The "secure" flag must be in the message. If it is absent, getBoolean throws and the
            // "connection" emit is skipped, but the socket is still stored, listeners attached and
            // the token request sent.
            secure = message.getBoolean("secure");
            opts.put("secure", secure);
            opts.put("force new connection", true);
            JSONArray array = new JSONArray();
            array.put(opts);
            socket.emit("connection", array, null);
            roomHandler.log("VC: Connection established!");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        roomHandler.socket = socket;
        socket.on("onAddStream", roomHandler.addStreamListener);
        socket.on("onSubscribeP2P", roomHandler.subscribeP2PListener);
        socket.on("onPublishP2P", roomHandler.publishP2PListener);
        socket.on("onDataStream", roomHandler.dataStreamListener);
        socket.on("onRemoveStream", roomHandler.removeStreamListener);
        socket.on("endCall", roomHandler.endCallListener);
        socket.on("signaling_message_erizo", roomHandler.signalingMessageListener);
        roomHandler.sendRequest("token", message, new TokenCallback(this));
    }
}
