/*
 * Keeps one TCP connection to the signaling server and routes its packets to calls and conference
 * rooms. connect opens the socket on a single-thread executor and sends LOGIN; a reader thread
 * reads each frame as header, two-byte service id, four-byte length and body, and hands each
 * packet to that same executor, so handlePacket and the call and room handlers run one at a time
 * in arrival order. Outgoing calls are keyed by request id until CALL_START answers, then by call
 * id. Signaling for calls not yet answered is buffered by call id and session key.
 */
package com.milatro;

import android.content.Context;
import android.util.Log;

import app.packet.Packet;
import app.packet.PacketType;
import app.room.RoomHandler;
import app.upload.StreamIds;

import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.rtc.Peer;
import sdk.core.rtc.SignalingMessage;

public class MilatroClient {
    public static final String TAG = "MilatroClient";

    public interface MilatroConnectionListener {
        void onConnectionConnected(MilatroClient client);

        void onConnectionError(MilatroClient client, MilatroError error);

        void onIncomingCall(MilatroCall call);
    }

    /**
     * Static, so shared by every client; keyed by request id, and an entry is removed when its
     * make-room answer arrives.
     */
    public static ConcurrentHashMap<Integer, MilatroRoom> pendingRooms = new ConcurrentHashMap<>();

    public final Context context;
    public final String host;
    public final int port;
    public String accessToken;
    public String userId;
    /**
     * volatile because the reader thread clears it, the executor thread sets it and callers read
     * it from their own threads.
     */
    public volatile boolean connected;
    public boolean inRoom;
    public boolean errorSuppressed;
    public Connection connection;
    public MilatroConnectionListener connectionListener;
    /**
     * One thread: connecting, login and every received packet run here in turn, so no two packet
     * handlers run at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Calls by server call id, filled by handleCallStarted and read for each call packet.
     */
    public final ConcurrentHashMap<String, MilatroCall> callMap = new ConcurrentHashMap<>();
    /**
     * Outgoing calls by request id, removed when their CALL_START answer arrives.
     */
    public final ConcurrentHashMap<Integer, MilatroCall> callRequestMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Packet> incomingCallPackets = new ConcurrentHashMap<>();
    /**
     * Both keyed by callId + sessionKey for calls not yet answered: the latest SDP, a newer one
     * replacing it, and every candidate in arrival order.
     */
    public final ConcurrentHashMap<String, SignalingMessage> pendingSdpMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<SignalingMessage>> pendingCandidateMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();

    /**
     * @param host host of the signaling server
     * @param port port of the signaling server
     */
    public MilatroClient(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * method to connect to the server with the user's access token
     */
    public void connect(final String accessToken) {
        this.accessToken = accessToken;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking socket open runs on the executor; on failure the listener gets
                    // error -1 and no reader starts.
                    connection = new Connection(new Socket(host, port));
                } catch (IOException e) {
                    if (connectionListener != null) {
                        connectionListener.onConnectionError(MilatroClient.this, new MilatroError(-1, "Connect server failed."));
                    }
                    return;
                }
                // The reader starts before LOGIN is sent; connected turns true only when the LOGIN
                // answer has r equal to 0.
                new Thread(connection, TAG).start();
                Packet packet = new Packet(PacketType.LOGIN);
                packet.put("token", accessToken);
                connection.send(packet);
            }
        });
    }

    public class Connection implements Runnable {
        public final Socket socket;
        public final DataOutputStream out;

        public Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * synchronized so frames sent from different threads are not interleaved. The body is the
         * JSON as UTF-8 when json is set, otherwise the raw data, and its length is written before
         * it, e.g. 10 for a 10-byte body. A write failure is only logged.
         */
        public synchronized void send(Packet packet) {
            try {
                byte[] data = packet.json != null ? packet.json.toString().getBytes("UTF-8") : packet.data;
                out.write(Packet.HEADER);
                out.writeShort(packet.serviceId);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "send failed: " + packet, e);
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[Packet.HEADER.length];
                while (true) {
                    in.readFully(header);
                    // A header that does not match ends the loop, which then closes the socket.
                    if (!Arrays.equals(header, Packet.HEADER)) {
                        break;
                    }
                    final Packet packet = new Packet(in.readShort());
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    packet.setData(data);
                    packet.parseData();
                    // Parsed on the reader thread and handled on the executor, so reading goes on
                    // while a packet is handled.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            handlePacket(packet);
                        }
                    });
                }
            } catch (IOException e) {
                Log.d(TAG, "connection closed: " + e);
            }
            // Every way out of the loop, a bad header, end of stream or a read error, clears
            // connected and closes the socket; no listener is told.
            connected = false;
            close();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    /**
     * Packets whose service id has no PacketType, or that carry no JSON, are dropped. Every branch
     * that checks r handles 0 as success and passes any other value with message into an error;
     * requestId and callId default to 0 and an empty string.
     */
    public void handlePacket(Packet packet) {
        PacketType type = PacketType.byId.get((int) packet.serviceId);
        if (type == null || packet.json == null) {
            return;
        }
        Log.d(TAG, "received " + packet);
        int r = packet.optInteger("r", 0);
        String message = packet.optString("message", "");
        int requestId = packet.optInteger("requestId", 0);
        String callId = packet.optString("callId", "");
        try {
            switch (type) {
                case LOGIN:
                    // On failure the socket is closed, so the reader ends and clears connected.
                    if (r == 0) {
                        userId = packet.getString("userId");
                        connected = true;
                        if (connectionListener != null) {
                            connectionListener.onConnectionConnected(this);
                        }
                    } else {
                        connection.close();
                        if (connectionListener != null) {
                            connectionListener.onConnectionError(this, new MilatroError(r, message));
                        }
                    }
                    break;
                case CALL_START:
                    // Removed, so a repeated answer for the same request finds no call.
                    handleCallStarted(callRequestMap.remove(requestId), packet, r, message);
                    break;
                case INCOMING_CALL:
                    // The call is not put in callMap here; its packet is kept in
                    // incomingCallPackets by call id.
                    MilatroCall incomingCall = new MilatroCall(this, callId, packet.getString("from"), packet.getString("to"));
                    incomingCall.setIncoming(true);
                    incomingCall.setVideoCall(packet.optBoolean("video", false));
                    incomingCall.setSessionKey(packet.optString("sessionKey", ""));
                    incomingCallPackets.put(callId, packet);
                    if (connectionListener != null) {
                        connectionListener.onIncomingCall(incomingCall);
                    }
                    break;
                case CALL_SDP_CANDIDATE:
                    handleSdpCandidate(callMap.get(callId), packet);
                    break;
                case CALL_STATE:
                    handleCallState(callMap.get(callId), packet.getInteger("code"));
                    break;
                case CALL_STOP:
                    // Handled as code 487, which ends the call.
                    handleCallState(callMap.get(callId), 487);
                    break;
                case CALL_INFO:
                    MilatroCall infoCall = callMap.get(callId);
                    if (infoCall != null) {
                        infoCall.handleCallInfo(packet.json.optJSONObject("info"));
                    }
                    break;
                case VIDEO_CONFERENCE_MAKE_ROOM:
                    // A pending room with r 0 takes the new id and joins; a failure with no
                    // pending room is dropped.
                    MilatroRoom newRoom = pendingRooms.remove(requestId);
                    if (newRoom != null && r == 0) {
                        newRoom.setId(packet.getInteger("roomId"));
                        newRoom.joinRoom();
                    } else if (newRoom != null && newRoom.getRoomListener() != null) {
                        newRoom.getRoomListener().onRoomError(newRoom, new MilatroError(r, message));
                    }
                    break;
                case VIDEO_CONFERENCE_JOIN_ROOM:
                    MilatroRoom room = rooms.get(packet.getInteger("roomId"));
                    if (room != null && r == 0) {
                        // Each successful join gets a new RoomHandler, which starts its own thread
                        // and connects with the whole join answer.
                        RoomHandler handler = new RoomHandler(this, room);
                        room.setHandler(handler);
                        handler.connect(packet.json);
                    } else if (room != null) {
                        // The room is removed, so later join answers for it find nothing.
                        rooms.remove(room.getId());
                        if (room.getRoomListener() != null) {
                            room.getRoomListener().onRoomError(room, new MilatroError(r, message));
                        }
                    }
                    break;
                // Also reached by CALL_DTMF, TRANSFER_CALL, CALL_HOLD and CHAT_MESSAGE, which have
                // no case; each listener is removed, so it answers once.
                default:
                    // answers to requests made with a StatusListener
                    StatusListener listener = StreamIds.statusListeners.remove(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad packet: " + packet, e);
        }
    }

    /**
     * On error only the call listener hears of it. On success the call takes its server id and
     * session key, is added to callMap, gets a Peer built from the packet's ICE servers and
     * started with init(true), raises StreamIds.activeCount and moves to CALLING.
     */
    public void handleCallStarted(MilatroCall call, Packet packet, int r, String message) throws JSONException {
        if (call == null) {
            return;
        }
        if (r != 0) {
            if (call.callListener != null) {
                call.callListener.onError(call, r, message);
            }
            return;
        }
        call.setCallId(packet.getString("callId"));
        call.setSessionKey(packet.optString("sessionKey", ""));
        callMap.put(call.callId, call);
        call.peer = new Peer(call, Peer.iceServers((JSONArray) packet.get("iceServers")), call.peerEvents);
        call.peer.init(true);
        StreamIds.activeCount++;
        call.state = MilatroCall.SignalingState.CALLING;
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, call.state, "Calling", -1, "");
        }
    }

    /**
     * The type field set to sdp marks an SDP, anything else a candidate. While the call status is
     * below 200, for example 180 when ringing, both are buffered for answer(); once answered they
     * go straight to the peer, and with no peer they are dropped.
     */
    public void handleSdpCandidate(MilatroCall call, Packet packet) throws JSONException {
        if (call == null) {
            return;
        }
        JSONObject data = packet.json.getJSONObject("data");
        boolean sdp = "sdp".equals(packet.getString("type"));
        if (call.callStatus < 200) {
            // not answered yet: kept until answer()
            String callIdKey = call.callId + call.sessionKey;
            if (sdp) {
                pendingSdpMap.put(callIdKey, new SignalingMessage(data.toString()));
            } else {
                // putIfAbsent followed by get leaves one queue per key.
                pendingCandidateMap.putIfAbsent(callIdKey, new LinkedBlockingQueue<SignalingMessage>());
                pendingCandidateMap.get(callIdKey).add(new SignalingMessage(data.toString()));
            }
        } else if (call.peer != null) {
            if (sdp) {
                call.peer.applyOffer(call, data);
            } else {
                call.peer.applyCandidate(data);
            }
        }
    }

    /**
     * 180 gives ringing, 200 answered, 486 or 603 busy, 487 ended; any other code changes nothing.
     * Answered starts the stats timer, and the duration timer only for app-to-phone calls. Busy
     * and ended clean the call up after the listener is told.
     */
    public void handleCallState(MilatroCall call, int code) {
        if (call == null) {
            return;
        }
        MilatroCall.SignalingState state;
        String reason;
        if (code == 180) {
            state = MilatroCall.SignalingState.RINGING;
            reason = "Ringing";
        } else if (code == 200) {
            state = MilatroCall.SignalingState.ANSWERED;
            reason = "Answered";
        } else if (code == 486 || code == 603) {
            state = MilatroCall.SignalingState.BUSY;
            reason = "Busy";
        } else if (code == 487) {
            state = MilatroCall.SignalingState.ENDED;
            reason = "Ended";
        } else {
            return;
        }
        call.callStatus = code;
        call.state = state;
        if (state == MilatroCall.SignalingState.ANSWERED) {
            if (call.isAppToPhoneCall()) {
                call.startDurationTimer();
            }
            call.startStatsTimer();
        }
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, state, reason, -1, "");
        }
        if (state == MilatroCall.SignalingState.BUSY || state == MilatroCall.SignalingState.ENDED) {
            if (call.peer != null) {
                // Lowered only for calls with a peer, matching handleCallStarted, which raises it
                // when it creates one.
                StreamIds.activeCount--;
            }
            call.cleanup(true);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Needs a successful LOGIN and a connection; connected alone is cleared when the reader ends.
     */
    public boolean isConnectionReady() {
        return connected && connection != null;
    }

    public boolean isErrorSuppressed() {
        return errorSuppressed;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Context getContext() {
        return context;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public ConcurrentHashMap<String, MilatroCall> getCallMap() {
        return callMap;
    }

    public ConcurrentHashMap<Integer, MilatroCall> getCallRequestMap() {
        return callRequestMap;
    }

    public ConcurrentHashMap<String, Packet> getIncomingCallPackets() {
        return incomingCallPackets;
    }

    public ConcurrentHashMap<String, SignalingMessage> getPendingSdpMap() {
        return pendingSdpMap;
    }

    public ConcurrentHashMap<String, LinkedBlockingQueue<SignalingMessage>> getPendingCandidateMap() {
        return pendingCandidateMap;
    }

    public ConcurrentHashMap<Integer, MilatroRoom> getRooms() {
        return rooms;
    }
}
