package app.room;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import a.b.a.g0.m0.b;
import a.b.a.g0.m0.i;

public class RoomConnectHandler implements b {

    public final JSONObject message;
    public final RoomHandler roomHandler;

    public RoomConnectHandler(RoomHandler roomHandler, JSONObject message) {
        this.roomHandler = roomHandler;
        this.message = message;
    }

    @Override
    public void a(Exception e, i socket) {
        if (e != null) {
            e.printStackTrace();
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
            secure = message.getBoolean("secure");
            opts.put("secure", secure);
            opts.put("force new connection", true);
            JSONArray array = new JSONArray();
            array.put(opts);
            socket.a("connection", array, null);
            roomHandler.log("VC: Connection established!");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        roomHandler.socket = socket;
        socket.a.a("onAddStream", roomHandler.addStreamListener);
        socket.a.a("onSubscribeP2P", roomHandler.subscribeP2PListener);
        socket.a.a("onPublishP2P", roomHandler.publishP2PListener);
        socket.a.a("onDataStream", roomHandler.dataStreamListener);
        socket.a.a("onRemoveStream", roomHandler.removeStreamListener);
        socket.a.a("endCall", roomHandler.endCallListener);
        socket.a.a("signaling_message_erizo", roomHandler.signalingMessageListener);
        roomHandler.sendRequest("token", message, new TokenCallback(this));
    }
}
