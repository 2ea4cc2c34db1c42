/*
 * Builds signaling packets for calls, rooms and chat messages and sends them over the client's
 * connection, and posts call stats over HTTPS. Every packet sender goes through send, which drops
 * the packet silently when there is no client or no connection. uploadCallStats does blocking
 * network I/O in the calling thread and reports nothing back to the caller.
 */
package sdk.api.common.request;

import android.content.Context;
import android.util.Log;

import app.packet.Packet;
import app.packet.PacketType;
import app.ssl.TrustAllHostnameVerifier;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Senders of the requests of calls, rooms and messages
 */
public class RoomJoiner {
    public static final String STATS_URL = "https://api.upload.example/v1/call/stats";

    /**
     * The null checks turn every sender into a no-op when the client or its connection is missing,
     * and nothing tells the caller that the packet was dropped.
     */
    public static void send(MilatroClient client, Packet packet) {
        if (client != null && client.getConnection() != null) {
            client.getConnection().send(packet);
        }
    }

    public static void sendCallInfo(MilatroClient client, JSONObject info, String callId) {
        Packet packet = new Packet(PacketType.CALL_INFO);
        packet.put("callId", callId);
        packet.put("info", info);
        send(client, packet);
    }

    public static void sendCallStop(MilatroClient client, String callId) {
        Packet packet = new Packet(PacketType.CALL_STOP);
        packet.put("callId", callId);
        send(client, packet);
    }

    public static void sendCallState(MilatroClient client, String callId, int code) {
        Packet packet = new Packet(PacketType.CALL_STATE);
        packet.put("callId", callId);
        packet.put("code", code);
        send(client, packet);
    }

    public static void sendHold(MilatroClient client, int requestId, String callId, boolean hold) {
        Packet packet = new Packet(PacketType.CALL_HOLD);
        packet.put("requestId", requestId);
        packet.put("callId", callId);
        packet.put("hold", hold);
        send(client, packet);
    }

    public static void join(MilatroClient client, int roomId, String password) {
        Packet packet = new Packet(PacketType.VIDEO_CONFERENCE_JOIN_ROOM);
        packet.put("roomId", roomId);
        packet.put("password", password);
        send(client, packet);
    }

    public static void sendMessage(MilatroClient client, int requestId, Message message) {
        try {
            Packet packet = new Packet(PacketType.CHAT_MESSAGE);
            // The message's own JSON (localId, convId, type, text, fileUrl, thumbnailUrl) becomes
            // the packet body, and requestId is put only after that replacement.
            packet.json = message.toJson();
            packet.put("requestId", requestId);
            send(client, packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a call's stats to the API server
     */
    public static void uploadCallStats(Context context, String accessToken, String callId, JSONArray stats) {
        try {
            JSONObject body = new JSONObject();
            body.put("callId", callId);
            body.put("stats", stats);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(STATS_URL).openConnection();
            connection.setHostnameVerifier(new TrustAllHostnameVerifier());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-MILATRO-AUTH", accessToken);
            OutputStream out = connection.getOutputStream();
            // The body is the UTF-8 JSON {"callId": ..., "stats": [...]}, and the stream is closed
            // before the response is read.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode blocks until the server replies; the status is only logged, so an
            // HTTP error status is not reported to the caller.
            Log.d("RoomJoiner", "call stats upload: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException | JSONException e) {
            Log.e("RoomJoiner", "call stats upload failed", e);
        }
    }
}
