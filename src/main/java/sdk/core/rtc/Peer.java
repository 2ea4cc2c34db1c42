/*
 * Wraps one WebRTC peer connection for a MilatroCall. init builds the connection and the local
 * audio, plus camera video for video calls, and on the caller side starts the offer; remote
 * descriptions and candidates are then fed in through applyOffer and applyCandidate. WebRTC
 * callbacks are forwarded to the Observer, with ICE states reduced to CONNECTED or DISCONNECTED.
 * The factory and EGL context are static, created once on first use and shared by every Peer, and
 * init must run before the other instance methods that use connection without a null check.
 */
package sdk.core.rtc;

import app.signaling.CallSdpObserver;
import app.signaling.SetSdpObserver;
import android.content.Context;

import app.util.StringUtils;

import com.milatro.call.MilatroCall;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Peer implements PeerConnection.Observer {
    public interface Observer {
        enum ConnectionState {
            CONNECTED,
            DISCONNECTED
        }

        void onLocalDescription(SessionDescription sessionDescription);

        void onIceCandidate(IceCandidate iceCandidate);

        void onConnectionChange(String state, ConnectionState connectionState);

        void onAddStream(MediaStream mediaStream);
    }

    /**
     * Created lazily by getFactory and shared by every Peer; createVideoSource reads it directly,
     * so getFactory must have run first.
     */
    public static PeerConnectionFactory factory;
    /**
     * Created together with the factory; its context is handed to the call for rendering and backs
     * the capture thread's surface texture.
     */
    public static EglBase eglBase;

    public final MilatroCall call;
    public final List<PeerConnection.IceServer> iceServers;
    public final Observer observer;
    public PeerConnection connection;
    public MediaConstraints constraints;
    public SessionDescription localDescription;
    /**
     * Set only for video calls; close nulls it after stopping it, so a second close does not stop
     * it again.
     */
    public CameraVideoCapturer videoCapturer;
    public AudioSource audioSource;
    public VideoSource videoSource;
    /**
     * Audio objects exist after every init, while the video ones stay null for voice calls, which
     * is why setMute, enableVideo and switchCamera check for null.
     */
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;

    public Peer(MilatroCall call, List<PeerConnection.IceServer> iceServers, Observer observer) {
        this.call = call;
        this.iceServers = iceServers;
        this.observer = observer;
    }

    /**
     * The ICE servers that a call's packet lists under "iceServers"
     */
    public static List<PeerConnection.IceServer> iceServers(JSONArray arr) throws JSONException {
        // Each entry must have string urls, username and credential keys, or getString throws
        // JSONException; urls is read as a single string, not an array. An empty array gives an
        // empty list.
        List<PeerConnection.IceServer> iceServers = new LinkedList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = arr.getJSONObject(i);
            iceServers.add(new PeerConnection.IceServer(json.getString("urls"), json.getString("username"), json.getString("credential")));
        }
        return iceServers;
    }

    /**
     * Synchronized so that concurrent first calls initialize WebRTC only once; later calls ignore
     * context and return the same factory.
     */
    public static synchronized PeerConnectionFactory getFactory(Context context) {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            eglBase = EglBase.create();
        }
        return factory;
    }

    /**
     * The front camera, or the first one when there is none
     */
    public static CameraVideoCapturer createCameraCapturer() {
        // The loop keeps the last front-facing name, so with several front cameras the last one
        // wins; names[0] throws ArrayIndexOutOfBoundsException when there is no camera at all.
        CameraEnumerator enumerator = new Camera1Enumerator(false);
        String[] names = enumerator.getDeviceNames();
        String device = names[0];
        for (String name : names) {
            if (enumerator.isFrontFacing(name)) {
                device = name;
            }
        }
        return enumerator.createCapturer(device, null);
    }

    /**
     * Capture starts at once with a 640x480, 30 fps request, and frames reach the source's
     * capturer observer through a new CaptureThread; eglBase must already exist, so getFactory has
     * to have run.
     */
    public static VideoSource createVideoSource(VideoCapturer capturer, Context context) {
        VideoSource source = factory.createVideoSource(false);
        capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()), context, source.getCapturerObserver());
        capturer.startCapture(640, 480, 30);
        return source;
    }

    public static void stopCapturer(VideoCapturer capturer) {
        // Null is allowed. stopCapture blocks until capture ends; on interruption the interrupt
        // flag is restored and dispose still runs.
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
        }
    }

    /**
     * Creates the connection and the local media; the caller then makes the offer
     */
    public void init(boolean caller) {
        // Makes sure the shared factory and EGL context exist before anything below uses them.
        getFactory(call.getContext());
        call.setEglContext(eglBase.getEglBaseContext());
        constraints = new MediaConstraints();
        // Audio reception is always requested, while video follows the call type, so a voice call
        // sends "false" for OfferToReceiveVideo.
        StringUtils.addKeyValue("OfferToReceiveAudio", "true", constraints.mandatory);
        StringUtils.addKeyValue("OfferToReceiveVideo", String.valueOf(call.isVideoCall()), constraints.mandatory);
        // This Peer is the connection's observer, so ICE and stream events come back through the
        // overrides below.
        connection = factory.createPeerConnection(iceServers, this);

        MediaStream localStream = factory.createLocalMediaStream("ARDAMS");
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        // The track starts disabled when the call was already muted before init.
        audioTrack.setEnabled(!call.isMute());
        localStream.addTrack(audioTrack);
        if (call.isVideoCall()) {
            videoCapturer = createCameraCapturer();
            videoSource = createVideoSource(videoCapturer, call.getContext());
            videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            localStream.addTrack(videoTrack);
        }
        connection.addStream(localStream);
        // The call gets the local stream before the listener is told, so onLocalStream can read it
        // from the call.
        call.setLocalStream(localStream);
        if (call.getCallListener() != null) {
            call.getCallListener().onLocalStream(call);
        }
        // A callee only prepares media here; its side of the exchange starts from applyOffer.
        if (caller) {
            connection.createOffer(new CallSdpObserver(true, call), constraints);
        }
    }

    /**
     * Sets a remote description (an offer, or the answer to our offer)
     */
    public void applyOffer(MilatroCall call, JSONObject json) throws JSONException {
        // The type must be a canonical lowercase form such as "offer" or "answer", and an unknown
        // one throws IllegalArgumentException, not JSONException. The flag passed on tells
        // SetSdpObserver whether the remote side sent an offer, and the call argument is used
        // instead of the field.
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(json.getString("type"));
        SessionDescription sdp = new SessionDescription(type, json.getString("sdp"));
        connection.setRemoteDescription(new SetSdpObserver(false, type == SessionDescription.Type.OFFER, call), sdp);
    }

    public void applyCandidate(JSONObject json) throws JSONException {
        // Needs the sdpMid, sdpMLineIndex and candidate keys, and a missing key throws
        // JSONException before anything is added.
        connection.addIceCandidate(new IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate")));
    }

    public void setMute(boolean mute) {
        if (audioTrack != null) {
            audioTrack.setEnabled(!mute);
        }
    }

    /**
     * A no-op before init and on voice calls, where videoTrack is null.
     */
    public void enableVideo(boolean enabled) {
        if (videoTrack != null) {
            videoTrack.setEnabled(enabled);
        }
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (videoCapturer != null) {
            videoCapturer.switchCamera(handler);
        }
    }

    /**
     * Reads only bytesReceived from the stats entry with id RTCTransport_audio_1; when that entry
     * is absent, callBytesReceived is not set and only the timestamp is filled. The BigInteger is
     * narrowed with intValue, so counts above Integer.MAX_VALUE wrap. The listener runs on
     * whichever thread WebRTC delivers the report on.
     */
    public void getStats(final MilatroCall.CallStatsListener listener) {
        connection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                RTCStats transport = report.getStatsMap().get("RTCTransport_audio_1");
                MilatroCall.MilatroCallStats stats = new MilatroCall.MilatroCallStats();
                if (transport != null) {
                    stats.callBytesReceived = ((BigInteger) transport.getMembers().get("bytesReceived")).intValue();
                }
                stats.timeStamp = System.currentTimeMillis();
                listener.onCallStats(stats);
            }
        });
    }

    /**
     * Stops and disposes the camera capturer first, then closes the connection; with dispose set
     * it also frees the connection and both media sources. Before init, connection is null and the
     * close call throws.
     */
    public void close(boolean dispose) {
        stopCapturer(videoCapturer);
        videoCapturer = null;
        connection.close();
        if (dispose) {
            connection.dispose();
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        observer.onIceCandidate(iceCandidate);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            observer.onConnectionChange(state.name(), Observer.ConnectionState.CONNECTED);
        } else if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED) {
            observer.onConnectionChange(state.name(), Observer.ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        observer.onAddStream(mediaStream);
    }
}
