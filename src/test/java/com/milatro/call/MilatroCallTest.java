package com.milatro.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.upload.AppPrefs;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CameraVideoCapturer;

@RunWith(RobolectricTestRunner.class)
public class MilatroCallTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * a hears alice's side and b hears bob's.
     */
    final Events a = new Events();
    final Events b = new Events();
    final String aliceId = Events.newUser();
    final String bobId = Events.newUser();
    MilatroClient alice;
    MilatroClient bob;
    MilatroCall call;
    MilatroCall incoming;

    /** alice calls bob; bob's side is handed on and initAnswer'd */
    void ring(boolean video) throws Exception {
        alice = Events.connect(aliceId, a);
        bob = Events.connect(bobId, b);
        call = new MilatroCall(context, alice, aliceId, bobId);
        call.setVideoCall(video);
        call.setCallListener(a);
        call.makeCall();
        // Bob's incoming call arrives through onIncomingCall. Null after 15 seconds means it never
        // came.
        incoming = b.calls.poll(15, TimeUnit.SECONDS);
        assertNotNull(incoming);
        incoming.setCallListener(b);
        // initAnswer must come before answer. answerBeforeInitAnswerThrows checks the reverse.
        incoming.initAnswer(context, bob);
        a.await("RINGING");
    }

    /**
     * Returns once both sides have connected media and a remote stream.
     */
    void answered(boolean video) throws Exception {
        ring(video);
        incoming.answer();
        a.await("media:CONNECTED");
        b.await("media:CONNECTED");
        a.await("remote");
        b.await("remote");
    }

    @Test
    public void connectsWithTokenAndRefusesBadOnes() throws Exception {
        MilatroClient client = Events.connect(aliceId, a);
        assertTrue(client.isConnected());
        assertEquals(aliceId, client.getUserId());
        Events empty = new Events();
        // An empty token and an unreadable token both give error code 1.
        Events.client(empty).connect("");
        empty.await("connectionError:1");
        Events unreadable = new Events();
        MilatroClient refused = Events.client(unreadable);
        refused.connect("not-a-token");
        unreadable.await("connectionError:1");
        assertFalse(refused.isConnected());
    }

    @Test
    public void makeCallRingsAnswersAndConnectsMedia() throws Exception {
        answered(false);
        a.assertOrder("CALLING", "RINGING", "ANSWERED", "media:CONNECTED");
        b.assertOrder("local", "ANSWERED", "media:CONNECTED", "remote");
        assertNotNull(call.remoteStream);
        assertNotNull(incoming.remoteStream);
        assertEquals(call.getCallId(), incoming.getCallId());
        assertEquals(1000, call.getCallStatus());
    }

    @Test
    public void makeCallWithoutConnectionOrCalleeGivesError() throws Exception {
        // A client that never connected gives -1. A callee unknown to the server gives 404.
        MilatroCall offline = new MilatroCall(context, Events.client(a), aliceId, bobId);
        offline.setCallListener(a);
        offline.makeCall();
        a.await("error:-1");
        MilatroCall nobody = new MilatroCall(context, Events.connect(aliceId, b), aliceId, "nobody-there");
        nobody.setCallListener(b);
        nobody.makeCall();
        b.await("error:404");
    }

    @Test
    public void answerBeforeInitAnswerThrows() throws Exception {
        alice = Events.connect(aliceId, a);
        MilatroCall notReady = new MilatroCall(alice, "call-x", bobId, aliceId);
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // answer fails on the executor thread, not here. The handler is queued on that thread
        // before answer, so it catches the exception.
        alice.getExecutor().execute(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.set(e)));
        notReady.answer();
        Events.waitFor("the executor thread's exception", () -> thrown.get() != null);
        assertTrue(thrown.get() instanceof MilatroException);
        assertEquals("initAnswer method has not been called.", thrown.get().getMessage());
    }

    @Test
    public void rejectGivesBusy() throws Exception {
        ring(false);
        incoming.reject();
        a.await("BUSY");
        // The call is removed asynchronously, so this polls until the map is empty.
        Events.waitFor("the call removed", alice.getCallMap()::isEmpty);
    }

    @Test
    public void hangupEndsOtherSideAndSavesAndUploadsStats() throws Exception {
        answered(false);
        // Hangs up only after a stats record exists, so there is something to save and upload.
        Events.waitFor("alice's first stats", () -> call.statsBuffer.length() > 0);
        call.hangup();
        b.await("ENDED");
        // Waiting for an empty task lets work queued earlier on the executor finish before the
        // checks.
        alice.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertFalse(call.isSpeakerPhoneOn());
        assertTrue(AppPrefs.getInstance(context).getString("stats").contains(call.getCallId()));
        URL url = new URL("https://api.upload.example/v1/call/stats?callId=" + call.getCallId());
        try (InputStream in = url.openStream()) {
            JSONObject kept = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
            assertTrue(kept.getJSONArray("stats").length() > 0);
        }
    }

    @Test
    public void dtmfTransferAndHoldReachTheServer() throws Exception {
        answered(false);
        Events dtmf = new Events();
        call.sendDTMF("12#", dtmf);
        dtmf.await("success");
        Events badDtmf = new Events();
        // 'x' is not a DTMF character and gives error 1, while "12#" is accepted.
        call.sendDTMF("1x", badDtmf);
        badDtmf.await("error:1");
        Events transfer = new Events();
        call.transferToUserId("carol", transfer);
        transfer.await("success");
        Events phone = new Events();
        call.transferToPhone("+8412", "+8434", phone);
        phone.await("success");
        Events hold = new Events();
        call.hold(hold);
        hold.await("success");
        assertTrue(call.onHold);
        Events unHold = new Events();
        call.unHold(unHold);
        unHold.await("success");
        assertFalse(call.onHold);
    }

    @Test
    public void holdAndTransferCheckTheCall() throws Exception {
        ring(false);
        Events notAnswered = new Events();
        // Before answer, hold and both transfers report -2. On a video call, hold and unHold
        // report -1. These are counted without waiting, so they must arrive synchronously.
        call.hold(notAnswered);
        call.transferToUserId("carol", notAnswered);
        call.transferToPhone("+8412", "+8434", notAnswered);
        assertEquals(3, java.util.Collections.frequency(notAnswered.seen, "error:-2"));
        Events video = new Events();
        call.setVideoCall(true);
        call.hold(video);
        call.unHold(video);
        assertEquals(2, java.util.Collections.frequency(video.seen, "error:-1"));
    }

    @Test
    public void callInfoReachesTheOtherSide() throws Exception {
        answered(false);
        call.sendCallInfo(new JSONObject().put("note", "hello"));
        b.await("info:{\"note\":\"hello\"}");
    }

    @Test
    public void mediaControls() throws Exception {
        answered(true);
        call.mute(true);
        // mute disables the first audio track rather than removing it.
        assertFalse(call.localStream.audioTracks.get(0).enabled());
        call.enableVideo(false);
        assertFalse(call.localStream.videoTracks.get(0).enabled());
        Events camera = new Events();
        call.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean front) { camera.add("front:" + front); }
            @Override public void onCameraSwitchError(String error) { camera.add(error); }
        });
        // Switching from the starting camera must end on the back one.
        camera.await("front:false");
        call.setSpeakerphoneOn(false);
        assertFalse(call.isSpeakerPhoneOn());
        call.setSpeakerphoneOn(true);
        assertTrue(call.isSpeakerPhoneOn());
        call.renderLocalView(true);
        call.renderRemoteView(false);
        assertNotNull(call.localView);
        assertNotNull(call.remoteView);
        call.renderLocalView(true, MilatroCall.ScalingType.SCALE_ASPECT_FILL);
        call.renderRemoteView(false, MilatroCall.ScalingType.SCALE_ASPECT_BALANCED);
        Events stats = new Events();
        // Bytes received above zero show media actually flowed.
        call.getStats(s -> stats.add("bytes:" + (s.callBytesReceived > 0)));
        stats.await("bytes:true");
    }

    @Test
    public void statsTimerRecordsAndStallRuleRenegotiates() throws Exception {
        answered(false);
        Events.waitFor("a stats record", () -> call.statsBuffer.length() >= 1);
        CallStatsUpdateListener stall = new CallStatsUpdateListener(new CallStatsTask(call));
        MilatroCall.MilatroCallStats still = new MilatroCall.MilatroCallStats();
        // While on hold, unchanged stats never count toward a restart.
        call.onHold = true;
        for (int i = 0; i < 6; i++) {
            stall.onCallStats(still);
        }
        assertEquals(0, call.retryCount);
        call.onHold = false;
        // Off hold, each unchanged report adds a retry. Five is not yet enough to restart.
        for (int i = 0; i < 5; i++) {
            stall.onCallStats(still);
        }
        assertEquals(5, call.retryCount);
        assertFalse(call.peer.constraints.mandatory.toString().contains("IceRestart"));
        // The sixth resets the count to 0 and adds IceRestart to the constraints.
        stall.onCallStats(still);
        assertEquals(0, call.retryCount);
        assertTrue(call.peer.constraints.mandatory.toString().contains("IceRestart"));
        // Renegotiation is done once the new remote description is set.
        Events.waitFor("the renegotiated answer", call::isRemoteDescriptionSet);
    }
}
