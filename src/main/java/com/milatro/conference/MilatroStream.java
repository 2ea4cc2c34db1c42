/*
 * Models one media stream in a room, either local and publishable (data true) or remote and
 * subscribed (data false). Ids come from the StreamIds counter that MilatroRoom also uses for
 * request ids. Server state is read in through updateFromJson and the outgoing description is
 * built by buildJson. Rendering, muting, video toggling and stats run as tasks on the room's
 * RoomHandler, and these calls quietly do nothing when the room or its handler is missing, so
 * setRoom, usually through MilatroRoom.publish or subscribe, must come first.
 */
package com.milatro.conference;

import app.upload.StreamIds;
import app.room.AudioTrackToggleTask;
import app.room.RoomHandler;
import app.room.StatsCollectTask;
import app.room.VideoTrackToggleTask;
import app.util.StringUtils;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MilatroStream {
	public enum StreamState {
		UNKNOWN,
		OPENING,
		ACTIVE,
		CLOSING,
		DESTROYED,
		LOCAL,
		BLOCKED;
		StreamState() {
		}
	}

	public Context context;
	public boolean screen;
	public String customId;
	public String id;
	public MediaConstraints constraints;
	public MediaStream mediaStream;
	public boolean data;
	public SurfaceViewRenderer view;
	public JSONObject attributes = new JSONObject();
	public boolean videoEnabled;
	public SurfaceViewRenderer renderer;
	public PeerConnection peerConnection = null;
	public String userId;
	public JSONObject userInfo;
	public boolean muted;
	public MilatroStreamListener listener;
	public MilatroRoom room;
	public long timestamp;

	public interface MilatroStreamListener {
		void onStreamMediaAvailable(MilatroStream stream);
	}

	/**
	 * One stats sample handed to a MilatroStreamStatsListener.
	 */
	public static class MilatroStreamStats {
		public int packetsLost;
		public int packetsReceived;
		public double timeStamp;
		public int bytesReceived;
	}

	public interface MilatroStreamStatsListener {
		void onCallStats(MilatroStreamStats stats);
	}

	public MilatroStream(Context context) {
		synchronized (StreamIds.lock) {
			// For example, with the counter at 6 the id becomes LOCAL_STREAM_ID7; room request ids
			// consume the same counter, so stream numbers are not consecutive.
			this.id = "LOCAL_STREAM_ID" + (++StreamIds.counter);
		}
		this.context = context;
		this.data = true;
	}

	/**
	 * Gives the same id and flags as the single-argument constructor.
	 */
	public MilatroStream(Context context, MilatroStreamConfig config) {
		synchronized (StreamIds.lock) {
			this.id = "LOCAL_STREAM_ID" + (++StreamIds.counter);
		}
		this.context = context;
		this.data = true;
	}

	public MilatroStreamListener getStreamListener() {
		return listener;
	}

	public void setStreamListener(MilatroStreamListener listener) {
		this.listener = listener;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public boolean isData() {
		return data;
	}

	public MilatroRoom getRoom() {
		return room;
	}

	public void setRoom(MilatroRoom room) {
		this.room = room;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public MediaStream getMediaStream() {
		return mediaStream;
	}

	public void setMediaStream(MediaStream mediaStream) {
		this.mediaStream = mediaStream;
	}

	public void setDescription(SessionDescription description) {
	}

	public MediaConstraints getConstraints() {
		return constraints;
	}

	public void setUserInfo(JSONObject userInfo) {
		this.userInfo = userInfo;
	}

	public SurfaceViewRenderer getRenderer() {
		return renderer;
	}

	public void setRenderer(SurfaceViewRenderer renderer) {
		this.renderer = renderer;
	}

	public boolean isMuted() {
		return muted;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public boolean isScreen() {
		return screen;
	}

	public void setScreen(boolean screen) {
		this.screen = screen;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	/**
	 * Each field is read on its own, and a missing or mistyped key keeps the old value. If
	 * attributes is present but lacks userInfo.userId, attributes is replaced while userId and
	 * timestamp stay as they were; a missing timestamp sets 0 through optLong.
	 */
	public void updateFromJson(JSONObject json) {
		try {
			this.id = json.getString("id");
		} catch (JSONException e) {
		}
		try {
			this.data = json.getBoolean("data");
		} catch (JSONException e) {
		}
		try {
			this.screen = json.getBoolean("screen");
		} catch (JSONException e) {
		}
		try {
			this.attributes = json.getJSONObject("attributes");
			if (this.attributes != null) {
				userId = this.attributes.getJSONObject("userInfo").getString("userId");
				this.timestamp = this.attributes.optLong("timestamp");
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Writes into this.attributes in place, so name, actualName, type, timestamp and userInfo on
	 * the stream itself change too; the timestamp is the current time, a null userInfo removes
	 * that key, and state is left out when null.
	 */
	public JSONObject buildJson(String state) {
		JSONObject jsonObj = new JSONObject();
		try {
			if (state != null) {
				jsonObj.put("state", state);
			}
			jsonObj.put("data", true);
			jsonObj.put("audio", true);
			jsonObj.put("video", true);
			if (attributes == null) {
				attributes = new JSONObject();
			}
			attributes.put("name", userId);
			attributes.put("actualName", userId);
			attributes.put("type", "public");
			attributes.put("timestamp", System.currentTimeMillis());
			attributes.put("userInfo", userInfo);
			jsonObj.put("attributes", attributes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Created on first use with aspect-fit scaling; getCachedView returns the current view without
	 * creating one.
	 */
	public SurfaceViewRenderer getView() {
		if (view == null) {
			view = new SurfaceViewRenderer(context);
			view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		}
		return view;
	}

	public SurfaceViewRenderer getCachedView() {
		return view;
	}

	/**
	 * Needs a room, a handler, a media stream and at least one video track, otherwise nothing
	 * happens. The track is detached from the old renderer before the view is released and
	 * re-initialized with the handler's EGL context; only local streams are mirrored, then the
	 * first track feeds the view, which becomes the new renderer.
	 */
	public void renderView(boolean mediaOverlay) {
		if (room != null) {
			RoomHandler handler = room.getHandler();
			if (handler != null) {
				SurfaceViewRenderer videoView = getView();
				if (videoView != null) {
					MediaStream mediaStr = getMediaStream();
					if (mediaStr != null) {
						if (mediaStr.videoTracks.size() > 0) {
							VideoTrack videoTrack = mediaStr.videoTracks.get(0);
							SurfaceViewRenderer videoRenderer = getRenderer();
							if (videoRenderer != null) {
								videoTrack.removeSink(videoRenderer);
							}
							videoView.release();
							videoView.init(handler.eglContext, null);
							if (!isData()) {
								videoView.setMirror(false);
							} else {
								videoView.setMirror(true);
							}
							videoView.setZOrderMediaOverlay(mediaOverlay);
							mediaStr.videoTracks.get(0).addSink(videoView);
							setRenderer(videoView);
						}
					}
				}
			}
		}
	}

	public void mute(boolean mute) {
		// The flag is stored even without a room or handler, in which case the audio track itself
		// is not toggled.
		this.muted = mute;
		if (room != null) {
			RoomHandler handler = room.getHandler();
			if (handler != null) {
				if (handler.mainHandler != null) {
					handler.mainHandler.post(new AudioTrackToggleTask(handler, mute));
				}
			}
		}
	}

	public void enableVideo(boolean enable) {
		if (room != null) {
			RoomHandler handler = room.getHandler();
			if (handler != null) {
				if (handler.mainHandler != null) {
					handler.mainHandler.post(new VideoTrackToggleTask(handler, enable));
				}
			}
		}
	}

	/**
	 * Only for camera capturers: flips the handler-wide mirror flag, applies it to every stream
	 * view that already exists, without creating any, then switches the camera.
	 */
	public void switchCamera() {
		if (room != null) {
			RoomHandler handler = room.getHandler();
			if (handler != null) {
				if (RoomHandler.videoCapturer instanceof CameraVideoCapturer) {
					handler.mirrorEnabled = !handler.mirrorEnabled;
					for (String key : handler.streams.keySet()) {
						SurfaceViewRenderer view = handler.streams.get(key).getCachedView();
						if (view != null) {
							view.setMirror(handler.mirrorEnabled);
						}
					}
					((CameraVideoCapturer) RoomHandler.videoCapturer).switchCamera(null);
				}
			}
		}
	}

	/**
	 * Marks the stream local and asks the new connection for an offer that receives audio and
	 * video; the result arrives through sdpObserver.
	 */
	public void publishOffer(PeerConnection newPc, SdpObserver sdpObserver) {
		this.data = true;
		this.peerConnection = newPc;
		this.constraints = new MediaConstraints();
		StringUtils.addKeyValue("OfferToReceiveAudio", "true", constraints.mandatory);
		StringUtils.addKeyValue("OfferToReceiveVideo", "true", constraints.mandatory);
		this.peerConnection.createOffer(sdpObserver, this.constraints);
	}

	public void subscribeOffer(PeerConnection newPc, SdpObserver sdpObserver) {
		// Marks the stream remote, so renderView will not mirror it and MilatroRoom.publish would
		// reject it.
		this.data = false;
		this.peerConnection = newPc;
		this.constraints = new MediaConstraints();
		StringUtils.addKeyValue("OfferToReceiveAudio", "true", constraints.mandatory);
		StringUtils.addKeyValue("OfferToReceiveVideo", "true", constraints.mandatory);
		this.peerConnection.createOffer(sdpObserver, this.constraints);
	}

	public void close() {
	}

	public void destroy() {
		// Only drops the reference here; the view, renderer and peer connection are left as they
		// are.
		this.mediaStream = null;
	}

	/**
	 * If no room or handler exists the task is never posted and the listener is never called.
	 */
	public void getStats(MilatroStreamStatsListener listener) {
		if (room != null) {
			RoomHandler handler = room.getHandler();
			if (handler != null) {
				handler.mainHandler.post(new StatsCollectTask(handler, this, listener));
			}
		}
	}
}
