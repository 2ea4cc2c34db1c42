/*
 * Represents one audio or video call and drives it from signaling to teardown. It builds request
 * packets and sends them through the client's connection or RoomJoiner, owns a Peer whose events
 * come back through peerEvents, and renders local and remote media into lazily created
 * SurfaceViewRenderer views. The numeric callStatus moves through 180 and 200 as set here, then
 * 1000 once media connects after 200, and 487 on hangup; many methods check it before acting.
 * Outgoing calls start with makeCall, while incoming calls need initAnswer, which creates the
 * Peer, before answer. hangup or cleanup cancels the timers, removes the call's entries from the
 * client's maps, closes the peer and views, and saves and uploads the buffered stats.
 */
package com.milatro.call;

import sdk.api.common.request.RoomJoiner;
import app.util.StringUtils;
import app.packet.Packet;
import app.packet.PacketType;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection.IceServer;
import app.signaling.CallSdpObserver;
import sdk.core.rtc.Peer;
import org.webrtc.SessionDescription;
import sdk.core.rtc.SignalingMessage;
import sdk.core.util.AudioHelper;
import app.upload.AppPrefs;
import app.upload.StreamIds;

import android.content.Context;
import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class MilatroCall {
    public Context context;
    public MilatroClient client;
    public String callId;
    public String from;
    public String to;
    /**
     * Set by makeCall from the shared StreamIds counter; the call is registered under this id in
     * the client's call request map.
     */
    public int requestId;
    public String fromAlias;
    public String toAlias;
    /**
     * True only through the context constructor or setIncoming; hangup uses it to choose between
     * sending a call stop and sending state 486.
     */
    public boolean incoming;
    public boolean videoCall;
    public boolean phoneToAppCall;
    public boolean appToPhoneCall;
    public boolean billable;
    public String custom;
    /**
     * Holds numeric states written in this class: 180 in initAnswer, 200 in answer, 1000 when
     * media connects after 200, and 487 in hangup. Transfer and hold are allowed only at 200 or
     * 1000.
     */
    public int callStatus;
    public Peer peer;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    public boolean audioRouted;
    /**
     * When true, initAnswer reports onHandledOnAnotherDevice, answer reports error -2, and hangup
     * sends nothing to the server.
     */
    public boolean handledElsewhere;

    public MediaStream localStream;
    public MediaStream remoteStream;
    public EglBase.Context eglContext;

    public boolean onHold;
    public boolean muted;

    public String customDataFromYourServer;
    public String customId;
    /**
     * Appended to callId to build the key for the client's pending SDP and candidate maps; for
     * example, callId "c1" and sessionKey "k" give the key "c1k".
     */
    public String sessionKey;

    public MilatroCallListener callListener;

    public SignalingState state;
    public int retryCount;
    /**
     * answer drains queued remote candidates only when this is already true; renegotiate resets it
     * to false before creating a new offer.
     */
    public boolean remoteDescriptionSet;
    public boolean mediaReady;

    public Timer durationTimer;
    public TimerTask durationTask;
    public long lastBytesReceived;

    public Timer statsTimer;
    public TimerTask statsTask;
    /**
     * Created empty by startStatsTimer and read by sendStats, which does nothing while it is null
     * or empty.
     */
    public JSONArray statsBuffer;

    /**
     * Stored and returned only; nothing in this class reads it.
     */
    public int quality;

    /**
     * Creates the view on first use with the call's context, so context must be set by the
     * constructor or initAnswer first. cleanup and hangup release the view and null it, so the
     * next call creates a fresh one.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localView == null) {
            localView = new SurfaceViewRenderer(context);
        }
        return localView;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteView == null) {
            remoteView = new SurfaceViewRenderer(context);
        }
        return remoteView;
    }

    public Context getContext() {
        return context;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Each constant keeps its ordinal-like code as a short; the same SignalingState is stored in
     * state and passed to the listener callbacks.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        public final short value;

        private SignalingState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Every call site in this class checks callListener for null before invoking it. Callbacks
     * come either from tasks on the client's executor or from peerEvents.
     */
    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall milatroCall, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(final MilatroCall milatroCall, final int code, final String description);

        void onHandledOnAnotherDevice(final MilatroCall milatroCall, final SignalingState state, final String description);

        void onMediaStateChange(MilatroCall milatroCall, final MediaState state);

        void onLocalStream(final MilatroCall milatroCall);

        void onRemoteStream(final MilatroCall milatroCall);

        void onCallInfo(final MilatroCall milatroCall, final JSONObject jsonObject);
    }

    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        public final short value;

        private MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Receives Peer callbacks and turns local SDP and ICE candidates into CALL_SDP_CANDIDATE
     * packets, each with a fresh request id. It also maps connection changes and the arrival of
     * the remote stream onto the call's status and listener.
     */
    public Peer.Observer peerEvents = new Peer.Observer() {
        @Override
        public void onLocalDescription(SessionDescription sessionDescription) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("sdp", sessionDescription.description);
                // Maps the WebRTC description type to its lowercase wire name; any other type
                // leaves the "type" key out of the data object.
                if (sessionDescription.type == SessionDescription.Type.OFFER) {
                    obj.put("type", "offer");
                } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                    obj.put("type", "answer");
                } else if (sessionDescription.type == SessionDescription.Type.PRANSWER) {
                    obj.put("type", "pranswer");
                }
                Packet packet = new Packet(PacketType.CALL_SDP_CANDIDATE);
                packet.put("callId", callId);
                packet.put("data", obj);
                // The shared counter is incremented under StreamIds.lock so that concurrent
                // senders never reuse a request id.
                synchronized (StreamIds.lock) {
                    packet.put("requestId", ++StreamIds.counter);
                }
                packet.put("type", "sdp");
                client.getConnection().send(packet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("sdpMid", iceCandidate.sdpMid);
                obj.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                obj.put("candidate", iceCandidate.sdp);
                Packet packet = new Packet(PacketType.CALL_SDP_CANDIDATE);
                packet.put("callId", callId);
                synchronized (StreamIds.lock) {
                    packet.put("requestId", ++StreamIds.counter);
                }
                packet.put("type", "candidate");
                packet.put("data", obj);

                // Before the call reaches 1000, every candidate is sent straight away. From 1000
                // on, a candidate is sent only while the client reports it is connected; otherwise
                // it is dropped.
                if (callStatus < 1000) {
                    client.getConnection().send(packet);
                }
                else if (client.isConnected()) {
                    client.getConnection().send(packet);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionChange(String state, Peer.Observer.ConnectionState connectionState) {
            if (connectionState == Peer.Observer.ConnectionState.CONNECTED) {
                // Only an answered call at 200 moves to 1000; a CONNECTED event in any other state
                // leaves callStatus alone but still notifies the listener.
                if (callStatus == 200) {
                    setCallStatus(1000);
                }
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (connectionState == Peer.Observer.ConnectionState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            remoteStream = mediaStream;
            if (callListener != null) {
                callListener.onRemoteStream(MilatroCall.this);
            }
            // Reapplies the stored muted flag, so a mute() call made before the remote stream
            // arrived still takes effect.
            peer.setMute(muted);
        }
    };

    /**
     * Static, so one audio session serves every call in the process. The first makeCall or answer
     * creates it, and cleanup or hangup of any call stops it and sets it to null.
     */
    public static AudioHelper audioSession;
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes that arrive after the session has been stopped are ignored.
            if (audioSession == null) return;
            switch (focusChange) {
                // Each kind of focus gain re-selects the device that was already chosen, so the
                // current audio routing is restored.
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioSession.selectDevice(audioSession.selectedDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    audioSession.selectDevice(audioSession.selectedDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    audioSession.selectDevice(audioSession.selectedDevice);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    audioSession.selectDevice(audioSession.selectedDevice);
                    break;
                // Focus losses fall through here and change nothing.
                default:
                    break;
            }
        }
    };

    /**
     * Registers the call in the client's call map under callId right away. context stays unset and
     * incoming stays false.
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.callId = callId;
        this.client = client;
        this.from = from;
        this.to = to;
        client.getCallMap().put(callId, this);
    }

    /**
     * Marks the call as incoming. callId is not set here and the call is not put in the call map,
     * so setCallId and initAnswer must supply the rest.
     */
    public MilatroCall(Context context, MilatroClient client, String from, String to) {
        this.context = context;
        this.client = client;
        this.from = from;
        this.to = to;
        incoming = true;
    }

    /**
     * Plain holder for one stats sample handed to CallStatsListener.
     */
    public static class MilatroCallStats {
        public int callPacketsReceived;
        public int callPacketsLost;
        public int callBytesReceived;
        public long timeStamp;
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats callStats);
    }

    /**
     * Each constant maps one-to-one to RendererCommon.ScalingType in the render methods.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED,
    }

    /**
     * A null info object is dropped silently rather than passed on to onCallInfo.
     */
    public void handleCallInfo(JSONObject info) {
        if (callListener != null && info != null) {
            callListener.onCallInfo(this, info);
        }
    }

    public MilatroCallListener getCallListener() {
        return callListener;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    public void setPhoneToAppCall(boolean phoneToAppCall) {
        this.phoneToAppCall = phoneToAppCall;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setAppToPhoneCall(boolean appToPhoneCall) {
        this.appToPhoneCall = appToPhoneCall;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public Peer getPeer() {
        return peer;
    }

    public void setPeer(Peer peer) {
        this.peer = peer;
    }

    public boolean isMute() {
        return muted;
    }

    public void setLocalStream(MediaStream localStream) {
        this.localStream = localStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public void setEglContext(EglBase.Context context) {
        this.eglContext = context;
    }

    public boolean isAudioRouted() {
        return audioRouted;
    }

    public void setAudioRouted(boolean audioRouted) {
        this.audioRouted = audioRouted;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public boolean isBillable() {
        return billable;
    }

    public void setBillable(boolean billable) {
        this.billable = billable;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isRemoteDescriptionSet() {
        return remoteDescriptionSet;
    }

    public void setRemoteDescriptionSet(boolean remoteDescriptionSet) {
        this.remoteDescriptionSet = remoteDescriptionSet;
    }

    public boolean isMediaReady() {
        return mediaReady;
    }

    public void setMediaReady(boolean mediaReady) {
        this.mediaReady = mediaReady;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public boolean isHandledElsewhere() {
        return handledElsewhere;
    }

    public void setHandledElsewhere(boolean handledElsewhere) {
        this.handledElsewhere = handledElsewhere;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public void setCustomDataFromYourServer(String customDataFromYourServer) {
        this.customDataFromYourServer = customDataFromYourServer;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The assignment runs inside a task on the client's executor, so the listener takes effect
     * only when that task runs, not when this method returns.
     */
    public void setCallListener(final MilatroCallListener listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                callListener = listener;
            }
        });
    }

    public MilatroClient getClient() {
        return client;
    }

    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    /**
     * Registers statusListener under a fresh request id so the response can be routed back to it.
     * No callStatus check is made, so digits are sent in any state.
     */
    public void sendDTMF(final String digits, StatusListener statusListener) {
        if (client != null) {
            int id = 0;
            synchronized (StreamIds.lock) {
                id = ++StreamIds.counter;
            }
            StreamIds.statusListeners.put(id, statusListener);
            Packet packet = new Packet(PacketType.CALL_DTMF);
            packet.put("requestId", id);
            packet.put("callId", callId);
            packet.put("digits", digits);
            RoomJoiner.send(client, packet);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * method to make a new outgoing call
     */
    public void makeCall() {
        // All the work runs on the client's executor. If the connection is not ready, the listener
        // gets error -1 and nothing is sent.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    if (!client.isConnectionReady()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    // Only the first call to find no shared session creates and starts one; later
                    // calls reuse it, including its video flag.
                    if (audioSession == null) {
                        audioSession = AudioHelper.create(context, videoCall);
                        audioSession.start(new AudioHelper.Listener() {
                            @Override
                            public void onAudioDeviceChanged(AudioHelper.Device selectedAudioDevice, Set<AudioHelper.Device> availableAudioDevices) {

                            }
                        }, audioFocusListener);
                    }
                    // The id is taken under the shared lock, then stored in the call request map
                    // before the packet goes out.
                    synchronized (StreamIds.lock) {
                        requestId = ++StreamIds.counter;
                    }
                    client.getCallRequestMap().put(requestId, MilatroCall.this);
                    Packet packet = new Packet(PacketType.CALL_START);
                    packet.put("requestId", getRequestId());
                    packet.put("toNumber", getTo());
                    packet.put("fromNumber", getFrom());
                    packet.put("video", isVideoCall());
                    // The "custom" key is sent only when a custom value was set.
                    if (getCustom() != null) {
                        packet.put("custom", getCustom());
                    }
                    RoomJoiner.send(client, packet);
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * Checks and assigns the parameters context and client, but schedules the work on the executor
     * of the client field. Must run before answer, because this is where the Peer is built.
     */
    public void initAnswer(final Context context, final MilatroClient client) {
       this.client.getExecutor().execute(new Runnable() {
           @Override
           public void run() {
               if (client != null) {
                   if (!client.isConnectionReady()) {
                       if (callListener != null) {
                           callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                       }
                       return;
                   }
                   // A call already at 487, for example after hangup, reports ENDED and stops here
                   // without building a peer.
                   if (callStatus == 487) {
                       state = SignalingState.ENDED;
                       if (callListener != null) {
                           callListener.onSignalingStateChange(MilatroCall.this, state, "Ended", -1, "");
                       }
                       return;
                   }
                   // Reports with the current state and returns before sending 180, so a call
                   // handled on another device gets no ringing state.
                   if (handledElsewhere) {
                       if (callListener != null) {
                           callListener.onHandledOnAnotherDevice(MilatroCall.this, state, "This call is handled on another device.");
                       }
                       return;
                   }
                   MilatroCall.this.context = context;
                   MilatroCall.this.client = client;
                   // State 180 is sent before the stored packet is looked up. If no packet exists
                   // for callId, nothing further happens and peer stays null, so a later answer
                   // throws.
                   RoomJoiner.sendCallState(MilatroCall.this.client, callId, 180);
                   Packet packet = MilatroCall.this.client.getIncomingCallPackets().get(callId);
                   if (packet != null) {
                       try {
                           packet.parseData();
                           // fromInternal false marks the call as phone-to-app, which later
                           // decides whether answer starts the duration timer.
                           boolean fromInternal = packet.getBoolean("fromInternal");
                           JSONObject info = packet.json != null ? packet.json.optJSONObject("data") : null;
                           List<IceServer> iceServers = Peer.iceServers((JSONArray) packet.get("iceServers"));

                           MilatroCall.this.setPhoneToAppCall(!fromInternal);
                           MilatroCall.this.handleCallInfo(info);
                           MilatroCall.this.callStatus = 180;
                           // The Peer is created with the packet's ICE servers and initialized
                           // with false; the field is what answer checks for.
                           MilatroCall.this.peer = new Peer(MilatroCall.this, iceServers, MilatroCall.this.peerEvents);
                           MilatroCall.this.peer.init(false);
                           // Counts calls that have a Peer; hangup decrements it when it closes a
                           // non-null peer.
                           StreamIds.activeCount++;
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
               } else {
                   throw new MilatroException("MilatroClient has not been initialized.");
               }
           }
       });
    }

    /**
     * method to answer an incoming call
     */
    public void answer() {
        // Runs on the client's executor. It requires a ready connection, no handling on another
        // device, and a peer from initAnswer; without a peer it throws.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    if (!client.isConnectionReady()) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -1, "MilatroClient has not been connected yet.");
                        }
                        return;
                    }
                    if (handledElsewhere) {
                        if (callListener != null) {
                            callListener.onError(MilatroCall.this, -2, "This call is answered from another device.");
                        }
                        return;
                    }
                    if (peer != null) {
                        if (audioSession == null) {
                            audioSession = AudioHelper.create(context, videoCall);
                            audioSession.start(new AudioHelper.Listener() {
                                @Override
                                public void onAudioDeviceChanged(AudioHelper.Device selectedAudioDevice, Set<AudioHelper.Device> availableAudioDevices) {

                                }
                            }, audioFocusListener);
                        }
                        // Sends 200 and sets the status and state before the offer is applied, so
                        // the listener hears ANSWERED before any media setup.
                        RoomJoiner.sendCallState(MilatroCall.this.client, callId, 200);
                        callStatus = 200;
                        state = SignalingState.ANSWERED;
                        if (callListener != null) {
                            callListener.onSignalingStateChange(MilatroCall.this, state, "Starting", -1, "");
                        }
                        // Any offer that arrived before answering is waiting in the pending SDP
                        // map under callId plus sessionKey.
                        String callIdKey = callId + sessionKey;
                        SignalingMessage msg = client.getPendingSdpMap().get(callIdKey);
                        if (msg != null) {
                            try {
                                JSONObject dataJson = new JSONObject(msg.payload);
                                // The map entry is removed only after the payload parses and the
                                // offer is applied; on a JSON error it stays until cleanup or
                                // hangup removes it.
                                peer.applyOffer(MilatroCall.this, dataJson);
                                client.getPendingSdpMap().remove(callIdKey);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Queued candidates are applied only once the remote description is set;
                        // otherwise they stay in the client's candidate map.
                        if (remoteDescriptionSet) {
                            LinkedBlockingQueue<SignalingMessage> queue = client.getPendingCandidateMap().get(callIdKey);
                            if (queue != null) {
                                while (!queue.isEmpty()) {
                                    SignalingMessage remoteIce = queue.poll();
                                    try {
                                        JSONObject iceJson = new JSONObject(remoteIce.payload);
                                        peer.applyCandidate(iceJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // The one-second duration timer runs only for phone-to-app calls, while
                        // the stats timer starts for every answered call.
                        if (phoneToAppCall) {
                            startDurationTimer();
                        }
                        startStatsTimer();
                    } else {
                        throw new MilatroException("initAnswer method has not been called.");
                    }
                } else {
                    throw new MilatroException("MilatroClient has not been initialized.");
                }
            }
        });
    }

    /**
     * method to reject an incoming call
     */
    public void reject() {
        // Sends state 486 at once, not on the executor; it changes no local state and does not
        // close the peer.
        if (client != null) {
            RoomJoiner.sendCallState(client, callId, 486);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * method to transfer an active call to another user in the system
     * @param userId userId which we will transfer the call to
     * @param statusListener listener of the transfer action
     */
    public void transferToUserId(String userId, final StatusListener statusListener) {
        // Transfers are refused with error -2 unless callStatus is 200 or 1000; statusListener
        // must be non-null because it is called directly.
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                statusListener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }
            int id = 0;
            synchronized (StreamIds.lock) {
                id = ++StreamIds.counter;
            }
            StreamIds.statusListeners.put(id, statusListener);
            Packet packet = new Packet(PacketType.TRANSFER_CALL);
            packet.put("requestId", id);
            packet.put("callId", callId);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("number", userId);
                jsonObject.put("type", "internal");
                // The user id serves as both number and alias, with type "internal".
                jsonObject.put("alias", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", jsonObject);
            RoomJoiner.send(client, packet);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * method to transfer an active call to another phone number
     * @param fromNumber  caller number
     * @param toNumber recipient number
     * @param statusListener listener of the transfer action
     */

    public void transferToPhone(String fromNumber, String toNumber, final StatusListener statusListener) {
        // Same gating and request-id routing as transferToUserId, but it sends both a "from" and a
        // "to" object marked "external".
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                statusListener.onError(new MilatroError(-2, "Call not answered."));
                return;
            }
            int id = 0;
            synchronized (StreamIds.lock) {
                id = ++StreamIds.counter;
            }
            StreamIds.statusListeners.put(id, statusListener);
            Packet packet = new Packet(PacketType.TRANSFER_CALL);
            packet.put("requestId", id);
            packet.put("callId", callId);
            JSONObject jsonFrom = new JSONObject();
            try {
                jsonFrom.put("number", fromNumber);
                jsonFrom.put("type", "external");
                jsonFrom.put("alias", fromNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("from", jsonFrom);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("number", toNumber);
                jsonObject.put("type", "external");
                jsonObject.put("alias", toNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            packet.put("to", jsonObject);
            RoomJoiner.send(client, packet);
        } else {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
    }

    /**
     * method to mute the call
     * @param mute mute(true) or unmute(false)
     */
    public void mute(boolean mute) {
        // The flag is stored even when no peer exists, so onAddStream can apply it later.
        this.muted = mute;
        if (peer == null) {
            return;
        }
        peer.setMute(muted);
    }

    /**
     * method to set the audio speaker of the call
     * @param on speakerphone on(true) or off(false)
     */
    public void setSpeakerphoneOn(boolean on) {
        // Does nothing until an audio session exists.
        if (audioSession == null) {
            return;
        }

        audioSession.setSpeakerphoneOn(on);
    }

    /**
     * return the state of audio speaker of the call
     * @return true if the speakerphone is on
     */
    public boolean isSpeakerPhoneOn() {
        if (audioSession == null) {
            return false;
        }
        // Reports false whenever there is no audio session, whatever the device's actual speaker
        // state.
        return audioSession.audioManager.isSpeakerphoneOn();
    }

    /**
     * method to render the captured local video into the local view.
     * Use this method to render the captured local audio/video immediately
     * @param mediaOverlay whether the view is placed on top as a media overlay
     */
    public void renderLocalView(boolean mediaOverlay) {
        // Does nothing unless the local stream has at least one video track.
        if (localStream == null || localStream.videoTracks == null || localStream.videoTracks.size() <= 0) {
            return;
        }

        SurfaceViewRenderer svr = getLocalView();
        // Releasing before init lets the method be called again on the same view, for example
        // after eglContext changes.
        svr.release();
        svr.init(eglContext, null);
        // The local preview is mirrored, while the remote view is not.
        svr.setMirror(true);
        svr.setZOrderMediaOverlay(mediaOverlay);
        // Only the first video track is rendered.
        localStream.videoTracks.get(0).addSink(svr);
    }

    /**
     * method to render the captured local video into the local view.
     * Use this method to render the captured local audio/video immediately
     * @param mediaOverlay whether the view is placed on top as a media overlay
     * @param scalingType AspectFit, AspectFill or AspectBalanced
     */
    public void renderLocalView(boolean mediaOverlay, final ScalingType scalingType) {
        if (localStream == null ||
                localStream.videoTracks == null ||
                localStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer svr = getLocalView();
        svr.release();
        svr.init(eglContext, null);
        // scalingType must not be null, because switching on a null enum throws
        // NullPointerException after the view has already been re-initialized.
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        svr.setMirror(true);
        svr.setZOrderMediaOverlay(mediaOverlay);
        // The hardware scaler is enabled only by the overloads that take a scaling type.
        svr.setEnableHardwareScaler(true);
        localStream.videoTracks.get(0).addSink(svr);
    }

    /**
     * method to render the remote video into the remote view.
     * Use this method to render the remote audio/video immediately
     * @param mediaOverlay whether the view is placed on top as a media overlay
     */
    public void renderRemoteView(boolean mediaOverlay) {
        if (remoteStream == null ||
                remoteStream.videoTracks == null ||
                remoteStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer svr = getRemoteView();
        svr.release();
        svr.init(eglContext, null);
        // The remote video is shown unmirrored.
        svr.setMirror(false);
        svr.setZOrderMediaOverlay(mediaOverlay);
        remoteStream.videoTracks.get(0).addSink(svr);
    }

    /**
     * method to render the remote video into the remote view.
     * Use this method to render the remote audio/video immediately
     * @param mediaOverlay whether the view is placed on top as a media overlay
     * @param scalingType AspectFit, AspectFill or AspectBalanced
     */
    public void renderRemoteView(boolean mediaOverlay, final ScalingType scalingType) {
        if (remoteStream == null ||
                remoteStream.videoTracks == null ||
                remoteStream.videoTracks.size() <= 0) {
            return;
        }
        SurfaceViewRenderer svr = getRemoteView();
        svr.release();
        svr.init(eglContext, null);
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                break;
            case SCALE_ASPECT_FILL:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                break;
            case SCALE_ASPECT_BALANCED:
                svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                break;
        }
        svr.setMirror(false);
        svr.setZOrderMediaOverlay(mediaOverlay);
        svr.setEnableHardwareScaler(true);
        remoteStream.videoTracks.get(0).addSink(svr);
    }

    /**
     * method to get realtime statistics of the call
     * @param callStatsListener listener that receives the statistics
     */
    public void getStats(final CallStatsListener callStatsListener) {
        // With no peer, the listener is never called.
        if (peer == null) {
            return;
        }
        peer.getStats(callStatsListener);
    }

    public void enableVideo(boolean enabled) {
        if (peer == null) {
            return;
        }
        peer.enableVideo(enabled);
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (peer == null) {
            return;
        }
        peer.switchCamera(handler);
    }

    /**
     * Sends the info through RoomJoiner keyed by callId; the call's state is not checked.
     */
    public void sendCallInfo(JSONObject info) {
        RoomJoiner.sendCallInfo(client, info, callId);
    }

    /**
     * Tears down the call's local resources. Pending SDP and candidate entries are cleared only
     * when sessionKey is non-empty, and the call leaves the call map only when closeCall is true.
     * No call-ending message is sent.
     */
    public void cleanup(boolean closeCall) {
        if (durationTask != null) {
            durationTask.cancel();
            durationTask = null;
        }
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        // The duration timer is cancelled before this check, but the stats timer, maps, peer and
        // views are not touched if the client is missing.
        if (client == null) throw new MilatroException("MilatroClient has not been initialized.");
        if (statsTask != null) {
            statsTask.cancel();
            statsTask = null;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (callId != null) {
            if (sessionKey != null && sessionKey.length() > 0) {
                String callIdKey = callId + sessionKey;
                client.getPendingSdpMap().remove(callIdKey);
                client.getPendingCandidateMap().remove(callIdKey);
            }
            client.getIncomingCallPackets().remove(callId);

            if (closeCall) {
                client.getCallMap().remove(callId);
            }
        }
        if (peer != null) {
            peer.close(true);
            peer = null;
        }
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        // Stops the shared static session, which also affects any other live call.
        if (audioSession != null) {
            audioSession.stop();
            audioSession = null;
        }
        // Runs last, so the stats timer is already cancelled and the buffer no longer changes
        // while it is saved and uploaded.
        sendStats();
    }

    public void hangup() {
        // Runs on the client's executor. It cancels both timers, tells the server the call has
        // ended when needed, marks the call 487 and ENDED, then releases the peer, views and
        // shared audio and sends the stats.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (statsTask != null) {
                    statsTask.cancel();
                    statsTask = null;
                }
                if (statsTimer != null) {
                    statsTimer.cancel();
                    statsTimer = null;
                }
                if (durationTask != null) {
                    durationTask.cancel();
                    durationTask = null;
                }
                if (durationTimer != null) {
                    durationTimer.cancel();
                    durationTimer = null;
                }
                if (client == null) throw new MilatroException("MilatroClient has not been initialized.");
                if (callId != null) {
                    // Unlike cleanup, an empty sessionKey still leads to removal under the key
                    // callId + "".
                    if (sessionKey != null) {
                        String callIdKey = callId + sessionKey;
                        client.getPendingSdpMap().remove(callIdKey);
                        client.getPendingCandidateMap().remove(callIdKey);
                    }
                    client.getIncomingCallPackets().remove(callId);
                    // Nothing is sent when the call was handled elsewhere or is already at 486,
                    // 603 or 487.
                    if (!handledElsewhere && callStatus != 486 && callStatus != 603 && callStatus != 487) {
                        // Incoming calls and answered calls (200 or 1000) are stopped. An outgoing
                        // call that was never answered, for example at 180, is refused with 486
                        // instead.
                        if (incoming || callStatus == 1000 || callStatus == 200 || callStatus == 487) {
                            RoomJoiner.sendCallStop(MilatroCall.this.client, callId);
                        } else {
                            RoomJoiner.sendCallState(MilatroCall.this.client, callId, 486);
                        }
                    }
                    client.getCallMap().remove(callId);
                }
                // Set even when callId is null; a later initAnswer on this object sees 487 and
                // reports ENDED.
                callStatus = 487;
                state = SignalingState.ENDED;
                if (peer != null) {
                    // Paired with the increment in initAnswer, and done only when a peer is
                    // actually closed.
                    StreamIds.activeCount--;
                    peer.close(true);
                    peer = null;
                }
                if (localView != null) {
                    localView.release();
                    localView = null;
                }
                if (remoteView != null) {
                    remoteView.release();
                    remoteView = null;
                }
                if (audioSession != null) {
                    audioSession.stop();
                    audioSession = null;
                }
                sendStats();
            }
        });

    }

    /**
     * Allowed only for voice calls at 200 or 1000; failures go to statusListener with -1 or -2.
     */
    public void hold(final StatusListener statusListener) {
        if (client == null) throw new MilatroException("MilatroClient has not been initialized.");
        if (isVideoCall()) {
            statusListener.onError(new MilatroError(-1, "Only can hold a voice call."));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            statusListener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }
        int id = 0;
        synchronized (StreamIds.lock) {
            id = ++StreamIds.counter;
        }
        StreamIds.statusListeners.put(id, statusListener);
        RoomJoiner.sendHold(MilatroCall.this.client, id, callId, true);
        // onHold is set as soon as the request is sent, not when the server confirms through
        // statusListener.
        onHold = true;
    }

    public void unHold(final StatusListener statusListener) {
        if (client == null) throw new MilatroException("MilatroClient has not been initialized.");
        if (isVideoCall()) {
            statusListener.onError(new MilatroError(-1, "Only can unhold a voice call."));
            return;
        }
        if (callStatus != 200 && callStatus != 1000) {
            statusListener.onError(new MilatroError(-2, "Call not answered."));
            return;
        }
        int id = 0;
        synchronized (StreamIds.lock) {
            id = ++StreamIds.counter;
        }
        StreamIds.statusListeners.put(id, statusListener);
        RoomJoiner.sendHold(MilatroCall.this.client, id, callId, false);
        onHold = false;
    }

    /**
     * Starts a new offer with ICE restart on the existing peer connection; it does nothing when
     * there is no peer.
     */
    public void renegotiate() {
        if (peer == null) {
            return;
        }
        // Default constraints are built only once: always receive audio, and receive video only
        // for a video call.
        if (peer.constraints == null) {
            peer.constraints = new MediaConstraints();
            StringUtils.addKeyValue("OfferToReceiveAudio", "true", peer.constraints.mandatory);
            if (peer.call.isVideoCall()) {
                StringUtils.addKeyValue("OfferToReceiveVideo", "true", peer.constraints.mandatory);
            } else {
                StringUtils.addKeyValue("OfferToReceiveVideo", "false", peer.constraints.mandatory);
            }
        }
        // IceRestart is added on every renegotiation, including when the constraints already
        // existed.
        StringUtils.addKeyValue("IceRestart", "true", peer.constraints.mandatory);
        // Both flags are reset so that media and remote description readiness are tracked again
        // for the new offer and answer exchange.
        peer.call.setMediaReady(false);
        peer.call.setRemoteDescriptionSet(false);
        // The observer gets true and the call, and it receives the result of createOffer.
        CallSdpObserver observer = new CallSdpObserver(true, peer.call);
        peer.connection.createOffer(observer, peer.constraints);
    }

    /**
     * Runs CallStatsTask at once and then every 1000 ms on a new Timer; cleanup and hangup cancel
     * it.
     */
    public void startDurationTimer() {
        durationTimer = new Timer();
        durationTask = new CallStatsTask(this);
        durationTimer.schedule(durationTask, 0, 1000);
    }

    /**
     * Resets the buffer, then runs CallStatsRecordTask at once and every 3000 ms on a new Timer.
     */
    public void startStatsTimer() {
        statsBuffer = new JSONArray();
        statsTimer = new Timer();
        statsTask = new CallStatsRecordTask(this);
        statsTimer.schedule(statsTask, 0, 3000);
    }

    /**
     * Saves the buffered samples under callId by appending them to the "stats" JSON array in
     * AppPrefs, then uploads them. It returns early when there is nothing buffered or no callId.
     */
    public void sendStats() {
        if (statsBuffer == null || statsBuffer.length() == 0 || callId == null) return;
        String statsString = AppPrefs.getInstance(context).getString("stats");
        try {
            JSONObject stats = new JSONObject();
            stats.put(callId, statsBuffer);
            JSONArray toSave;
            // An existing saved array is parsed and extended, so entries from earlier calls are
            // kept; a JSON error here skips both the save and the upload.
            if (statsString != null && statsString.length() > 0) {
                toSave = new JSONArray(statsString);
                toSave.put(stats);
            } else {
                toSave = new JSONArray();
                toSave.put(stats);
            }
            AppPrefs.getInstance(context).putString("stats", toSave.toString());
            // large buffers are uploaded in chunks of about 60 entries
            if (statsBuffer.length() > 60) {
                JSONArray chunk = new JSONArray();
                for (int i = 0; i < statsBuffer.length(); i++) {
                    chunk.put(statsBuffer.getJSONObject(i));
                    // A chunk is flushed at every index that is a positive multiple of 60 and at
                    // the last index. For 130 entries this gives uploads at i=60 (61 entries),
                    // i=120 (60 entries) and i=129 (9 entries).
                    if (i > 0 && i % 60 == 0 || i == statsBuffer.length() - 1) {
                        RoomJoiner.uploadCallStats(context, client.getAccessToken(), callId, chunk);
                        chunk = new JSONArray();
                    }
                }
            } else {
                // Buffers of 60 entries or fewer are uploaded in a single request.
                RoomJoiner.uploadCallStats(context, client.getAccessToken(), callId, statsBuffer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
