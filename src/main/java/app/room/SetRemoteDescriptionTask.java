/*
 * Applies a remote session description to the stream's peer connection, passing a new StreamPeer
 * built with false as the result observer. Unlike the offer task it does no null check, so the
 * stream and its connection must exist.
 */
package app.room;

import com.milatro.conference.MilatroStream;

import org.webrtc.SessionDescription;

public class SetRemoteDescriptionTask implements Runnable {

    public final MilatroStream stream;
    public final SessionDescription description;
    public final SignalingMessageHandler handler;

    public SetRemoteDescriptionTask(SignalingMessageHandler handler, MilatroStream stream, SessionDescription description) {
        this.handler = handler;
        this.stream = stream;
        this.description = description;
    }

    @Override
    public void run() {
        stream.peerConnection.setRemoteDescription(handler.roomHandler.new StreamPeer(stream, false), description);
    }
}
