/*
 * Drives one conference room. A dedicated HandlerThread runs the room tasks, a socket.io
 * connection to the room server carries publish, subscribe and unpublish requests and stream
 * events, and each stream gets its own WebRTC peer connection observed by an inner StreamPeer. The
 * stream maps are public and are read and changed directly by the task classes. Local camera and
 * microphone tracks are static, built once and reused by every published stream until
 * releaseLocalMedia clears them.
 */
package app.room;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.util.StringUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.milatro.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

import sdk.core.rtc.Peer;

/**
 * Runs a room's connection to the room server and the peer connections of its streams
 */
public class RoomHandler {
    public static final String TAG = "RoomHandler";

    /**
     * Static, so shared by every RoomHandler; created by the first createLocalMedia call and
     * cleared by releaseLocalMedia.
     */
    public static VideoCapturer videoCapturer;
    public static AudioTrack localAudioTrack;
    public static VideoTrack localVideoTrack;

    public final MilatroClient client;
    public final MilatroRoom room;
    public final HandlerThread thread;
    public final Handler handler;
    public final Handler mainHandler;
    public final org.webrtc.EglBase.Context eglContext;
    /**
     * Handed to every peer connection this handler creates.
     */
    public final List<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * Null until the room connection sets it and again after DisconnectRoomTask; sendMessage sends
     * nothing while it is null.
     */
    public SocketIOClient socket;
    public boolean mirrorEnabled = true;

    /**
     * streams and streamsById are filled and emptied together; streamsByPeerId holds subscribed
     * streams; streamsByUserId holds remote streams that carry a user id.
     */
    public final ConcurrentHashMap<String, MilatroStream> streams = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroStream> streamsById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroStream> streamsByPeerId = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroStream> streamsByUserId = new ConcurrentHashMap<>();

    /**
     * Runs addRemoteStream on the socket's callback thread rather than posting it to the room
     * thread; a malformed first argument is only printed.
     */
    public final EventCallback addStreamListener = new EventCallback() {
        @Override
        public void onEvent(JSONArray args, Acknowledge ack) {
            try {
                addRemoteStream(args.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Finds the stream by the id field of the first argument and posts its removal to the room
     * thread; unknown ids are ignored.
     */
    public final EventCallback removeStreamListener = new EventCallback() {
        @Override
        public void onEvent(JSONArray args, Acknowledge ack) {
            MilatroStream stream = streamsById.get(args.optJSONObject(0).optString("id"));
            if (stream != null) {
                handler.post(new StreamRemoveTask(RoomHandler.this, stream));
            }
        }
    };

    /**
     * ended is true, so nothing is unpublished before the disconnect.
     */
    public final EventCallback endCallListener = new EventCallback() {
        @Override
        public void onEvent(JSONArray args, Acknowledge ack) {
            handler.post(new LeaveRoomTask(RoomHandler.this, true));
        }
    };

    // peer-to-peer and data streams are not used by this SDK's rooms: their events are only logged
    public final EventCallback subscribeP2PListener = logListener("onSubscribeP2P");
    public final EventCallback publishP2PListener = logListener("onPublishP2P");
    public final EventCallback dataStreamListener = logListener("onDataStream");

    public final EventCallback signalingMessageListener = new SignalingMessageHandler(this);

    /**
     * Starts the room thread at once; it lives until DisconnectRoomTask quits it.
     */
    public RoomHandler(MilatroClient client, MilatroRoom room) {
        this.client = client;
        this.room = room;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        mainHandler = handler;
        Peer.getFactory(client.getContext());
        eglContext = Peer.eglBase.getEglBaseContext();
    }

    public EventCallback logListener(final String event) {
        return new EventCallback() {
            @Override
            public void onEvent(JSONArray args, Acknowledge ack) {
                log(event + ": " + args);
            }
        };
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Connects to the room server given in the join answer
     */
    public void connect(final JSONObject message) {
        // The server address is the roomServer field of the join answer, and RoomConnectHandler
        // receives the whole answer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), message.optString("roomServer"),
                        new RoomConnectHandler(RoomHandler.this, message));
            }
        });
    }

    /**
     * The message goes as the first argument and options, when given, as the second; with no
     * socket both the message and its acknowledgement are dropped, so ack is never called.
     */
    public void sendMessage(String type, JSONObject message, JSONObject options, Acknowledge ack) {
        JSONArray args = new JSONArray();
        args.put(message);
        if (options != null) {
            args.put(options);
        }
        if (socket != null) {
            socket.emit(type, args, ack);
        }
    }

    /**
     * Sends a message holding only streamId, with no acknowledgement; used for unpublish and
     * unsubscribe.
     */
    public void sendStreamMessage(String type, MilatroStream stream) {
        try {
            JSONObject message = new JSONObject();
            message.put("streamId", stream.getId());
            sendMessage(type, message, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendRequest(String type, JSONObject message, Acknowledge ack) {
        sendMessage(type, message, null, ack);
    }

    /**
     * Builds a stream from the server's JSON and sets data to false, so its StreamPeer subscribes
     * rather than publishes. A second stream with the same user id replaces the first in
     * streamsByUserId. The room listener hears of the stream only after it is registered.
     */
    public void addRemoteStream(JSONObject json) {
        MilatroStream stream = new MilatroStream(client.getContext());
        stream.updateFromJson(json);
        stream.setData(false);
        stream.setRoom(room);
        streams.put(stream.getId(), stream);
        streamsById.put(stream.getId(), stream);
        if (stream.getUserId() != null) {
            streamsByUserId.put(stream.getUserId(), stream);
        }
        MilatroRoomListener listener = room.getRoomListener();
        if (listener != null) {
            listener.onStreamAdded(stream);
        }
    }

    /**
     * Used both for local media when publishing and for remote media from StreamPeer.onAddStream.
     */
    public void setStreamMedia(MilatroStream stream, MediaStream mediaStream) {
        stream.setMediaStream(mediaStream);
        if (stream.getStreamListener() != null) {
            stream.getStreamListener().onStreamMediaAvailable(stream);
        }
    }

    /**
     * The camera and microphone of this device, made once for its published streams
     */
    public MediaStream createLocalMedia() {
        // The audio track stands for all three: when it is null all are built. Each call wraps the
        // same tracks in a new MediaStream, so every published stream shares one camera and
        // microphone.
        if (localAudioTrack == null) {
            localAudioTrack = Peer.factory.createAudioTrack("ARDAMSa0", Peer.factory.createAudioSource(new org.webrtc.MediaConstraints()));
            videoCapturer = Peer.createCameraCapturer();
            localVideoTrack = Peer.factory.createVideoTrack("ARDAMSv0", Peer.createVideoSource(videoCapturer, client.getContext()));
        }
        MediaStream mediaStream = Peer.factory.createLocalMediaStream("ARDAMS");
        mediaStream.addTrack(localAudioTrack);
        mediaStream.addTrack(localVideoTrack);
        return mediaStream;
    }

    /**
     * The connection is closed, disposed and set to null, so a second call does nothing.
     */
    public void closePeer(MilatroStream stream) {
        if (stream.peerConnection != null) {
            stream.peerConnection.close();
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }
    }

    /**
     * The peer connection goes first, then the stream is closed, destroyed and dropped from
     * streams and streamsById; streamsByPeerId and streamsByUserId are left for DisconnectRoomTask
     * to clear.
     */
    public void closeStream(MilatroStream stream) {
        closePeer(stream);
        stream.close();
        stream.destroy();
        streams.remove(stream.getId());
        streamsById.remove(stream.getId());
    }

    /**
     * The tracks are static, so this affects every RoomHandler; the next createLocalMedia builds
     * new ones because localAudioTrack is null again.
     */
    public void releaseLocalMedia() {
        Peer.stopCapturer(videoCapturer);
        videoCapturer = null;
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
    }

    /**
     * The StreamPeer observes the new connection and receives its ICE and media events.
     */
    public PeerConnection createPeerConnection(StreamPeer peer) {
        return Peer.factory.createPeerConnection(iceServers, peer);
    }

    /**
     * The offer side of one stream's peer connection: publisher or subscriber
     */
    public class StreamPeer implements SdpObserver, PeerConnection.Observer {
        public final RoomHandler roomHandler = RoomHandler.this;
        public final MilatroStream stream;
        public final boolean local;
        /**
         * The last description created for this stream; a new offer, including an ICE restart,
         * replaces it.
         */
        public SessionDescription offer;

        /**
         * @param local true for the observer of the stream's own offer, false for setting the server's answer
         */
        public StreamPeer(MilatroStream stream, boolean local) {
            this.stream = stream;
            this.local = local;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // The same observer is passed, so onSetSuccess follows once the description is set.
            offer = sessionDescription;
            stream.peerConnection.setLocalDescription(this, sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            // Only the success of a local offer leads to a request; setting the server's answer
            // ends here.
            if (!local) {
                return;
            }
            try {
                // isData() true sends publish with the stream's JSON; otherwise subscribe is sent
                // for the stream id, with a message naming peerId handed to SubscribeAckObserver.
                if (stream.isData()) {
                    sendRequest("publish", stream.buildJson(null), new PublishAckObserver(this));
                } else {
                    JSONObject subscribe = new JSONObject();
                    subscribe.put("streamId", stream.getId());
                    JSONObject message = new JSONObject();
                    message.put("peerId", stream.getId());
                    sendRequest("subscribe", subscribe, new SubscribeAckObserver(this, message));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreateFailure(String error) {
            log("create offer failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            log("set description failed: " + error);
        }

        /**
         * Local candidates are only logged, not signaled.
         */
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            log("local candidate: " + iceCandidate.sdp);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            log("stream " + stream.getId() + ": " + state);
            // On ICE failure, and only when the stream has constraints, IceRestart=true is set or
            // replaced in its mandatory list and a new offer is posted to the room thread rather
            // than made inside this callback.
            if (state == PeerConnection.IceConnectionState.FAILED && stream.getConstraints() != null) {
                StringUtils.addKeyValue("IceRestart", "true", stream.getConstraints().mandatory);
                handler.post(new CreateOfferTask(this));
            }
        }

        /**
         * Remote media for a subscribed stream arrives here.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            setStreamMedia(stream, mediaStream);
        }
    }
}
