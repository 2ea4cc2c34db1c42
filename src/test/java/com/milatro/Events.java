package com.milatro;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.koushikdutta.async.AsyncServer;
import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Records what one side of a test hears, and connects clients to the stand-in server. */
public class Events implements MilatroClient.MilatroConnectionListener, MilatroCall.MilatroCallListener,
        StatusListener, MilatroRoomListener, MilatroStream.MilatroStreamListener {
    /**
     * Written only through add, which holds this object's lock and wakes await.
     */
    public final List<String> seen = new ArrayList<>();
    /**
     * Listeners hand call and stream objects over here so a test can poll them with a timeout.
     */
    public final LinkedBlockingQueue<MilatroCall> calls = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<MilatroStream> streams = new LinkedBlockingQueue<>();

    static {
        // AndroidAsync 2.1.6 can lose a wakeup that another thread posts (its selectNow clears it), so a room's
        // socket.io request may wait until other traffic comes; on a one-CPU machine tests saw it. Wake it often.
        Thread waker = new Thread(() -> {
            while (true) {
                if (AsyncServer.getDefault().isRunning()) {
                    // The empty task exists only to wake the server's loop.
                    AsyncServer.getDefault().post(() -> { });
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "AsyncServer waker");
        // Daemon, so this endless loop never keeps the JVM from exiting.
        waker.setDaemon(true);
        waker.start();
    }

    public static String token(String userId) {
        String payload = "{\"userId\":\"" + userId + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // Three dot-separated parts, the middle one being the user id JSON in URL-safe Base64 with
        // no padding or line breaks. userId goes in unescaped, so it must not hold a quote or
        // backslash.
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(payload.getBytes(), flags) + ".c2ln";
    }

    public static String newUser() {
        // "user-" plus 8 characters of a random UUID, 13 in all, so runs do not share ids.
        return "user-" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static MilatroClient client(Events events) {
        // Not connected yet. Callers either connect it or use it to test the unconnected path.
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication(), "localhost", 8090);
        client.setConnectionListener(events);
        return client;
    }

    public static MilatroClient connect(String userId, Events events) throws InterruptedException {
        MilatroClient client = client(events);
        client.connect(token(userId));
        events.await("connected");
        return client;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails once 15 seconds have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not seen: " + what);
            }
            Thread.sleep(20);
        }
    }

    public synchronized void add(String event) {
        seen.add(event);
        // notifyAll, since several awaits may wait for different events and each rechecks its own.
        notifyAll();
    }

    /**
     * wait releases the lock so add can run on other threads. Fails after 15 seconds, listing
     * everything heard.
     */
    public synchronized void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!seen.contains(event)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("not heard: " + event + " in " + seen);
            }
            // A wakeup may be spurious or for another event, so the loop rechecks and recomputes
            // the time left.
            wait(left);
        }
    }

    /**
     * Uses each event's first occurrence and needs strictly rising indices. A missing event gives
     * -1 and fails.
     */
    public synchronized void assertOrder(String... events) {
        int last = -1;
        for (String event : events) {
            int index = seen.indexOf(event);
            assertTrue(event + " out of order in " + seen, index > last);
            last = index;
        }
    }

    @Override public void onConnectionConnected(MilatroClient client) { add("connected"); }
    @Override public void onConnectionError(MilatroClient client, MilatroError error) { add("connectionError:" + error.getCode()); }
    @Override public void onIncomingCall(MilatroCall call) { calls.add(call); add("incoming"); }

    @Override public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int code, String sipReason) { add(state.name()); }
    /**
     * Call errors and status errors share the "error:" prefix. Tests keep them apart by using
     * separate Events objects.
     */
    @Override public void onError(MilatroCall call, int code, String description) { add("error:" + code); }
    @Override public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) { add("elsewhere"); }
    @Override public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) { add("media:" + state); }
    @Override public void onLocalStream(MilatroCall call) { add("local"); }
    @Override public void onRemoteStream(MilatroCall call) { add("remote"); }
    @Override public void onCallInfo(MilatroCall call, JSONObject info) { add("info:" + info); }

    @Override public void onSuccess() { add("success"); }
    @Override public void onError(MilatroError error) { add("error:" + error.getCode()); }
    @Override public void onProgress(int percentage) { add("progress:" + percentage); }

    @Override public void onRoomConnected(MilatroRoom room) { add("roomConnected"); }
    @Override public void onRoomDisconnected(MilatroRoom room) { add("roomDisconnected"); }
    @Override public void onRoomError(MilatroRoom room, MilatroError error) { add("roomError:" + error.getCode()); }
    @Override public void onStreamAdded(MilatroStream stream) { streams.add(stream); add("streamAdded"); }
    @Override public void onStreamRemoved(MilatroStream stream) { add("streamRemoved:" + stream.getId()); }
    @Override public void onStreamPublished(MilatroStream stream, boolean reconnect) { add("published"); }
    @Override public void onStreamPublishError(MilatroStream stream, MilatroError error, boolean reconnect) { add("publishError"); }
    @Override public void onStreamSubscribed(MilatroStream stream, boolean reconnect) { add("subscribed"); }
    @Override public void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean reconnect) { add("subscribeError"); }
    @Override public void onStreamMediaAvailable(MilatroStream stream) { add("streamMedia:" + stream.getId()); }
}
