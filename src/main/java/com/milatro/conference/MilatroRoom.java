/*
 * Wraps one conference room on a MilatroClient. makeRoom asks the server for a new room and
 * joinRoom joins an existing roomId; both need a connected client and start one shared
 * AudioHelper. disconnectRoom and leaveRoom stop audio, remove the room from the client's room map
 * and post the teardown task to the RoomHandler's main thread. Publishing and subscribing need a
 * handler set through setHandler and also run as posted tasks. A null client throws
 * MilatroException, while a disconnected client is reported through roomListener.
 */
package com.milatro.conference;

import sdk.core.util.AudioHelper;
import app.upload.StreamIds;
import app.packet.Packet;
import app.packet.PacketType;
import app.room.DisconnectRoomTask;
import app.room.LeaveRoomTask;
import app.room.PublishStreamTask;
import app.room.RoomHandler;
import app.room.SubscribeStreamTask;
import app.room.UnpublishStreamTask;
import app.room.UnsubscribeStreamTask;
import sdk.api.common.request.RoomJoiner;

import android.media.AudioManager;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.MilatroRoomListener;

import java.util.Set;

public class MilatroRoom {
	public int roomId;
	public String roomName;
	public boolean connected;
	public RoomHandler handler;
	public MilatroClient client;
	public AudioHelper audioHelper;
	public MilatroRoomListener roomListener;
	/**
	 * Every focus-gain variant routes audio back to the helper's default device; focus losses fall
	 * to default and change nothing.
	 */
	public AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					audioHelper.selectDevice(audioHelper.defaultDevice);
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					audioHelper.selectDevice(audioHelper.defaultDevice);
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					audioHelper.selectDevice(audioHelper.defaultDevice);
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
					audioHelper.selectDevice(audioHelper.defaultDevice);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Leaves roomId at 0, which joinRoom rejects, so this form suits makeRoom or must be followed
	 * by setId.
	 */
	public MilatroRoom(MilatroClient client) {
		this.client = client;
	}

	public MilatroRoom(MilatroClient client, int roomId) {
		this.client = client;
		this.roomId = roomId;
	}

	public int getId() {
		return roomId;
	}

	public void setId(int roomId) {
		this.roomId = roomId;
	}

	public String getName() {
		return roomName;
	}

	public void setName(String roomName) {
		this.roomName = roomName;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public MilatroRoomListener getRoomListener() {
		return roomListener;
	}

	public void setRoomListener(MilatroRoomListener roomListener) {
		this.roomListener = roomListener;
	}

	public RoomHandler getHandler() {
		return handler;
	}

	public void setHandler(RoomHandler handler) {
		this.handler = handler;
	}

	/**
	 * Create a room
	 */
	public void makeRoom() {
		if (client != null) {
			// Reported as error code 5 through the listener rather than thrown; with no listener
			// set the call simply returns.
			if (!client.isConnected()) {
				if (roomListener != null) {
					roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
				}
				return;
			}
			// The helper is created only once and reused; disconnectRoom and leaveRoom stop it and
			// clear it so the next make or join starts a new one.
			if (audioHelper == null) {
				audioHelper = AudioHelper.create(client.getContext(), true);
				audioHelper.start(new AudioHelper.Listener() {
					@Override
					public void onAudioDeviceChanged(AudioHelper.Device audioDevice,
												Set<AudioHelper.Device> availableAudioDevices) {
					}
				}, focusListener);
			}
			// The counter is shared with stream ids, so incrementing under StreamIds.lock keeps
			// every requestId unique, and the room is put in pendingRooms under that id before the
			// request is sent.
			synchronized (StreamIds.lock) {
				int requestId = ++StreamIds.counter;
				MilatroClient.pendingRooms.put(requestId, this);
				Packet packet = new Packet(PacketType.VIDEO_CONFERENCE_MAKE_ROOM);
				packet.put("requestId", requestId);
				packet.put("roomType", 1);
				RoomJoiner.send(client, packet);
			}
		} else {
			throw new MilatroException("MilatroClient has not been initialized.");
		}
	}

	/**
	 * Join a room
	 */
	public void joinRoom() {
		if (client != null) {
			if (!client.isConnected()) {
				if (roomListener != null) {
					roomListener.onRoomError(this, new MilatroError(5, "MilatroClient is not connected."));
				}
				return;
			}
			if (roomId != 0) {
				if (audioHelper == null) {
					audioHelper = AudioHelper.create(client.getContext(), true);
					audioHelper.start(new AudioHelper.Listener() {
						@Override
						public void onAudioDeviceChanged(AudioHelper.Device audioDevice,
													Set<AudioHelper.Device> availableAudioDevices) {
						}
					}, focusListener);
				}
				// Registered under roomId before joining; disconnectRoom and leaveRoom remove it
				// by the same id, so changing roomId in between would leave a stale entry.
				client.getRooms().put(roomId, this);
				RoomJoiner.join(client, roomId, "");
			} else {
				throw new MilatroException("Room id missing.");
			}
		} else {
			throw new MilatroException("MilatroClient has not been initialized.");
		}
	}

	/**
	 * Disconnect a room
	 */
	public void disconnectRoom() {
		if (client != null) {
			if (audioHelper != null) {
				audioHelper.stop();
				audioHelper = null;
			}
			// Local state is cleared at once, while the handler's own teardown runs later on its
			// main thread and is skipped if no handler exists.
			client.setInRoom(false);
			client.getRooms().remove(roomId);
			if (handler != null) {
				handler.mainHandler.post(new DisconnectRoomTask(handler));
			}
		} else {
			throw new MilatroException("MilatroClient has not been initialized.");
		}
	}

	/**
	 * Leave a room
	 */
	public void leaveRoom() {
		if (client != null) {
			if (audioHelper != null) {
				audioHelper.stop();
				audioHelper = null;
			}
			client.setInRoom(false);
			client.getRooms().remove(roomId);
			if (handler != null) {
				// The only difference from disconnectRoom is the posted task: a LeaveRoomTask with
				// false instead of a DisconnectRoomTask.
				handler.mainHandler.post(new LeaveRoomTask(handler, false));
			}
		} else {
			throw new MilatroException("MilatroClient has not been initialized.");
		}
	}

	/**
	 * Publish a local stream
	 */
	public void publish(MilatroStream stream) {
		// The room is linked before the checks, so even a rejected publish leaves the stream
		// pointing at this room. Only streams with isData() true, which both constructors and
		// publishOffer set, can be published.
		stream.setRoom(this);
		if (handler != null) {
			if (stream.isData()) {
				handler.mainHandler.post(new PublishStreamTask(handler, stream));
			} else {
				throw new MilatroException("Can not publish a remote stream.");
			}
		} else {
			throw new MilatroException("Room has not created.");
		}
	}

	/**
	 * Unpublish a stream
	 */
	public void unpublish(MilatroStream stream) {
		// Unlike publish and subscribe, this does not set the stream's room.
		if (handler != null) {
			handler.mainHandler.post(new UnpublishStreamTask(handler, stream));
		} else {
			throw new MilatroException("Room has not created.");
		}
	}

	/**
	 * Unsubscribe a remote stream
	 */
	public void unsubscribe(MilatroStream stream) {
		if (handler != null) {
			handler.mainHandler.post(new UnsubscribeStreamTask(handler, stream));
		} else {
			throw new MilatroException("Room has not created.");
		}
	}

	/**
	 * Subscribe a remote stream
	 */
	public void subscribe(MilatroStream stream) {
		// No isData check here, so any stream can be posted for subscription once a handler
		// exists.
		stream.setRoom(this);
		if (handler != null) {
			handler.mainHandler.post(new SubscribeStreamTask(handler, stream));
		} else {
			throw new MilatroException("Room has not created.");
		}
	}

	/**
	 * Set speaker phone on
	 */
	public void setSpeakerphoneOn(boolean isOn) {
		// Does nothing until makeRoom or joinRoom has created the audio helper.
		if (audioHelper != null) {
			audioHelper.setSpeakerphoneOn(isOn);
		}
	}
}
