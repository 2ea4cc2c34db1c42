/*
 * Callback interface for a conference room's life cycle: the room connecting, disconnecting or
 * failing, and streams being added, removed, published and subscribed. The publish and subscribe
 * callbacks carry a reconnect flag, and each error callback receives a MilatroError.
 */
package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

public interface MilatroRoomListener {
    void onRoomConnected(MilatroRoom room);

    void onRoomDisconnected(MilatroRoom room);

    void onRoomError(MilatroRoom room, MilatroError error);

    void onStreamAdded(MilatroStream stream);

    void onStreamRemoved(MilatroStream stream);

    void onStreamPublished(MilatroStream stream, boolean reconnect);

    void onStreamPublishError(MilatroStream stream, MilatroError error, boolean reconnect);

    void onStreamSubscribed(MilatroStream stream, boolean reconnect);

    void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean reconnect);
}
