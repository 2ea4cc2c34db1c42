package app.room;

import com.milatro.conference.MilatroStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpublishStreamTask implements Runnable {

    public final RoomHandler roomHandler;
    public final MilatroStream stream;

    public UnpublishStreamTask(RoomHandler roomHandler, MilatroStream stream) {
        this.roomHandler = roomHandler;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            JSONObject message = new JSONObject();
            message.put("streamId", stream.getId());
            roomHandler.sendMessage("unpublish", message, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        roomHandler.closeStream(stream);
    }
}
