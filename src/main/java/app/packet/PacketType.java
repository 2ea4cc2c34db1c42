/*
 * Numbers each kind of packet exchanged with the signaling server and maps a received service id
 * back to its type.
 */
package app.packet;

import java.util.HashMap;
import java.util.Map;

public enum PacketType {
    LOGIN(1),
    CALL_START(100),
    INCOMING_CALL(101),
    CALL_SDP_CANDIDATE(102),
    CALL_STATE(103),
    CALL_STOP(104),
    CALL_INFO(105),
    CALL_DTMF(106),
    TRANSFER_CALL(107),
    CALL_HOLD(108),
    VIDEO_CONFERENCE_MAKE_ROOM(200),
    VIDEO_CONFERENCE_JOIN_ROOM(201),
    CHAT_MESSAGE(300);

    /**
     * Filled once when the class loads; MilatroClient.handlePacket looks up a packet's service id
     * here, widened to int, and gets null for ids not listed, which it ignores.
     */
    public static final Map<Integer, PacketType> byId = new HashMap<>();

    static {
        for (PacketType type : values()) {
            byId.put((int) type.id, type);
        }
    }

    /**
     * Kept as a short because packets carry a two-byte service id; every listed id fits, the
     * largest being 300.
     */
    public final short id;

    PacketType(int id) {
        this.id = (short) id;
    }
}
