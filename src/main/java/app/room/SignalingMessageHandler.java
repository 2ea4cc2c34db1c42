/*
 * Dispatches signaling messages from the room server. A "streamId" in the first argument marks a
 * published stream looked up by id; without it the stream is found by "peerId". An "answer" posts
 * its SDP as a remote description. A "ready" tells the room listener the stream is published or
 * subscribed, and for a publish also posts a task applying the stream's mute state to the local
 * audio track. Other types are ignored, and JSON errors are only printed.
 */
package app.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;

public class SignalingMessageHandler implements EventCallback {

    public final RoomHandler roomHandler;

    public SignalingMessageHandler(RoomHandler roomHandler) {
        this.roomHandler = roomHandler;
    }

    @Override
    public void onEvent(JSONArray args, Acknowledge ack) {
        String streamId, peerId;
        JSONObject mess;
        MilatroStream stream;
        try {
            JSONObject msg = args.getJSONObject(0);
            roomHandler.log(msg.toString());
            // optString with a null default returns null when the key is absent, which selects the
            // peer-id lookup below.
            streamId = msg.optString("streamId", null);
            boolean isPublish = false;
            if (streamId == null) {
                peerId = msg.optString("peerId");
                stream = roomHandler.streamsByPeerId.get(peerId);
            } else {
                isPublish = true;
                stream = roomHandler.streamsById.get(streamId);
            }

            mess = msg.getJSONObject("mess");
            String type = mess.getString("type");
            if (type != null) {
                if (type.equals("answer")) {
                    String sdp = mess.getString("sdp");
                    SessionDescription remoteSDP = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    // A stream missing from both maps is passed on to the task as null.
                    roomHandler.handler.post(new SetRemoteDescriptionTask(this, stream, remoteSDP));
                } else if (type.equals("ready")) {
                    MilatroRoomListener listener = roomHandler.room.getRoomListener();
                    if (isPublish) {
                        if (listener != null) {
                            // The listener's boolean is true only if video was already enabled;
                            // otherwise the flag is switched on first and false is reported.
                            // Example: a stream with video off becomes enabled and
                            // onStreamPublished(stream, false) fires. The subscribe branch below
                            // does the same with the screen flag.
                            if (!stream.isVideoEnabled()) {
                                stream.setVideoEnabled(true);
                                listener.onStreamPublished(stream, false);
                            } else {
                                listener.onStreamPublished(stream, true);
                            }
                        }
                        if (roomHandler.handler != null) {
                            roomHandler.handler.post(new AudioTrackToggleTask(roomHandler, stream.isMuted()));
                        }
                    } else {
                        if (listener != null) {
                            if (!stream.isScreen()) {
                                stream.setScreen(true);
                                listener.onStreamSubscribed(stream, false);
                            } else {
                                listener.onStreamSubscribed(stream, true);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
