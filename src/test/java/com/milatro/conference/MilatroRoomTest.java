package com.milatro.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import app.room.RoomHandler;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MilatroRoomTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Events a = new Events();
    final Events b = new Events();
    MilatroRoom aliceRoom;
    MilatroRoom bobRoom;
    MilatroStream published;
    MilatroStream remote;

    void makeRoom() throws Exception {
        // The server assigns the room id during makeRoom, and it must be above zero.
        aliceRoom = new MilatroRoom(Events.connect(Events.newUser(), a));
        aliceRoom.setRoomListener(a);
        aliceRoom.makeRoom();
        a.await("roomConnected");
    }

    /** alice publishes in her room, bob joins it and is handed the stream */
    void publishAndJoin() throws Exception {
        makeRoom();
        // Published before bob joins, so bob is handed an existing stream on join.
        published = new MilatroStream(context, new MilatroStreamConfig());
        published.setStreamListener(a);
        aliceRoom.publish(published);
        a.await("published");
        bobRoom = new MilatroRoom(Events.connect(Events.newUser(), b), aliceRoom.getId());
        bobRoom.setRoomListener(b);
        bobRoom.joinRoom();
        b.await("roomConnected");
        // Filled by onStreamAdded. Null after 15 seconds means the stream was never announced.
        remote = b.streams.poll(15, TimeUnit.SECONDS);
        assertNotNull(remote);
    }

    void subscribe() throws Exception {
        publishAndJoin();
        remote.setStreamListener(b);
        bobRoom.subscribe(remote);
        b.await("subscribed");
        // Waits for media availability too, not only the subscribe reply.
        b.await("streamMedia:" + remote.getId());
    }

    /**
     * Passes only on a MilatroException with exactly this message. Other exceptions propagate and
     * fail the test.
     */
    void assertThrows(String message, Runnable action) {
        try {
            action.run();
        } catch (MilatroException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("no exception: " + message);
    }

    @Test
    public void makeRoomGetsAnIdAndJoins() throws Exception {
        makeRoom();
        assertTrue(aliceRoom.getId() > 0);
        assertTrue(aliceRoom.isConnected());
        assertNotNull(aliceRoom.getHandler());
    }

    @Test
    public void joinRoomHandsOnStreamsAlreadyThere() throws Exception {
        publishAndJoin();
        assertEquals(published.getId(), remote.getId());
        assertFalse(remote.isData());
        assertEquals(aliceRoom.client.getUserId(), remote.getUserId());
        remote.updateFromJson(new JSONObject().put("screen", true));
        assertTrue(remote.isScreen());
    }

    @Test
    public void joinRoomChecksIdAndConnection() throws Exception {
        MilatroClient client = Events.connect(Events.newUser(), a);
        // A missing id throws at once. An unconnected client instead reports error 5 to its
        // listener.
        assertThrows("Room id missing.", () -> new MilatroRoom(client).joinRoom());
        MilatroRoom offline = new MilatroRoom(Events.client(b), 1001);
        offline.setRoomListener(b);
        offline.joinRoom();
        offline.makeRoom();
        // Counted without waiting, so both errors are reported synchronously.
        assertEquals(2, java.util.Collections.frequency(b.seen, "roomError:5"));
        MilatroRoom missing = new MilatroRoom(client, 99999);
        missing.setRoomListener(a);
        missing.joinRoom();
        // An id the server does not know gives 404.
        a.await("roomError:404");
    }

    @Test
    public void publishGivesServerIdAndLocalMedia() throws Exception {
        makeRoom();
        assertThrows("Room has not created.", () -> new MilatroRoom(aliceRoom.client).publish(new MilatroStream(context)));
        published = new MilatroStream(context);
        published.setStreamListener(a);
        // Taken before publish: the server then replaces the id, while local media is announced
        // under this local id.
        String localId = published.getId();
        aliceRoom.publish(published);
        a.await("published");
        assertFalse(localId.equals(published.getId()));
        assertTrue(a.seen.contains("streamMedia:" + localId));
        assertNotNull(published.getMediaStream());
        MilatroStream remoteStream = new MilatroStream(context);
        // After setData(false), publish refuses the stream as remote.
        remoteStream.setData(false);
        assertThrows("Can not publish a remote stream.", () -> aliceRoom.publish(remoteStream));
    }

    @Test
    public void subscribeMakesMediaAvailable() throws Exception {
        subscribe();
        // Audio and video tracks together must total 2.
        assertEquals(2, remote.getMediaStream().audioTracks.size() + remote.getMediaStream().videoTracks.size());
    }

    @Test
    public void unpublishAndUnsubscribe() throws Exception {
        subscribe();
        bobRoom.unsubscribe(remote);
        aliceRoom.unpublish(published);
        b.await("streamRemoved:" + remote.getId());
        // Bob's peer connection is cleared at once. Alice's publisher closes asynchronously, so
        // that one is polled.
        assertNull(remote.peerConnection);
        Events.waitFor("alice's publisher closed", () -> published.peerConnection == null);
    }

    @Test
    public void leaveAndDisconnect() throws Exception {
        publishAndJoin();
        aliceRoom.leaveRoom();
        a.await("roomDisconnected");
        b.await("streamRemoved:" + remote.getId());
        assertFalse(aliceRoom.isConnected());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Making a room again after leaving puts audio back in communication mode.
        aliceRoom.makeRoom();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        bobRoom.disconnectRoom();
        b.await("roomDisconnected");
        // disconnectRoom also removes the room from the client's list.
        assertTrue(bobRoom.client.getRooms().isEmpty());
    }

    @Test
    public void streamControls() throws Exception {
        publishAndJoin();
        RoomHandler handler = aliceRoom.getHandler();
        published.mute(true);
        published.enableVideo(false);
        published.switchCamera();
        published.renderView(true);
        Events stats = new Events();
        published.getStats(s -> stats.add("stats"));
        stats.await("stats");
        // mute and enableVideo act on RoomHandler's static local tracks, not on the stream object.
        assertFalse(RoomHandler.localAudioTrack.enabled());
        assertFalse(RoomHandler.localVideoTrack.enabled());
        // Switching off the starting camera turns mirroring off.
        assertFalse(handler.mirrorEnabled);
        assertNotNull(published.getCachedView());
        aliceRoom.setSpeakerphoneOn(false);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        aliceRoom.setSpeakerphoneOn(true);
        assertTrue(audio.isSpeakerphoneOn());
    }
}
