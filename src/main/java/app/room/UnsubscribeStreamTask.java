package app.room;

import com.milatro.conference.MilatroStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsubscribeStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public UnsubscribeStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put("streamId", stream.getId());
            roomHandler.sendMessage("unsubscribe", message, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        roomHandler.streamsByPeerId.remove(stream.getId());
        roomHandler.closePeer(stream);
        stream.setMediaStream(null);
    }
}
