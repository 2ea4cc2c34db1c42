package example;

import android.content.Context;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does: alice and bob connect, alice calls bob, bob answers, media connects, alice hangs up.
 * Run: bash stubs/server/run.sh mvn -B -q test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted down once by each of alice and bob on connecting.
     */
    final CountDownLatch connected = new CountDownLatch(2);
    /**
     * One count per side when its remote stream arrives.
     */
    final CountDownLatch remoteStreams = new CountDownLatch(2);
    /**
     * One ENDED from either side is enough.
     */
    final CountDownLatch ended = new CountDownLatch(1);

    /** An access token as the app's server would give it (the stand-in server reads the user id from it) */
    static String token(String userId) {
        String payload = "{\"userId\":\"" + userId + "\"}";
        // URL-safe Base64 without line breaks. Unlike Events.token, padding is kept.
        return "eyJhbGciOiJub25lIn0." + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".c2ln";
    }

    MilatroCall.MilatroCallListener callListener(final String who) {
        return new MilatroCall.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
                System.out.println(who + ": call " + state);
                // ENDED from either side releases the run.
                if (state == MilatroCall.SignalingState.ENDED) {
                    ended.countDown();
                }
            }

            @Override
            public void onError(MilatroCall call, int code, String description) {
                System.out.println(who + ": error " + code + " " + description);
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String description) {
            }

            @Override
            public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
                System.out.println(who + ": media " + state);
            }

            @Override
            public void onLocalStream(MilatroCall call) {
                System.out.println(who + ": local stream ready");
            }

            @Override
            public void onRemoteStream(MilatroCall call) {
                System.out.println(who + ": remote stream arrived");
                remoteStreams.countDown();
            }

            @Override
            public void onCallInfo(MilatroCall call, JSONObject info) {
            }
        };
    }

    MilatroClient connect(final String who) {
        MilatroClient client = new MilatroClient(context, "localhost", 8090);
        client.setConnectionListener(new MilatroClient.MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client) {
                System.out.println(who + ": connected");
                connected.countDown();
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                System.out.println(who + ": connection error " + error.getMessage());
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
                System.out.println(who + ": incoming call from " + call.getFrom());
                call.setCallListener(callListener(who));
                call.initAnswer(context, client);
                call.answer();
            }
        });
        // Connecting is asynchronous, and onConnectionConnected counts the latch down.
        client.connect(token(who));
        return client;
    }

    @Test
    public void run() throws Exception {
        MilatroClient alice = connect("alice");
        connect("bob");
        // Both clients must be connected before alice calls. Waits up to 10 seconds.
        connected.await(10, TimeUnit.SECONDS);
        MilatroCall call = new MilatroCall(context, alice, "alice", "bob");
        call.setCallListener(callListener("alice"));
        call.makeCall();
        // Hangs up only once both sides have a remote stream, so media really connected.
        remoteStreams.await(10, TimeUnit.SECONDS);
        System.out.println("alice: hangs up");
        call.hangup();
        ended.await(10, TimeUnit.SECONDS);
    }
}
