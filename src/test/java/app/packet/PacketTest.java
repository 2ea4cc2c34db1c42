package app.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
    @Test
    public void fieldsParsedDataAndToString() throws Exception {
        Packet sent = new Packet(PacketType.CALL_START);
        sent.put("callId", "c1");
        sent.put("video", true);
        // The expected text fixes the key order (callId, then video) and the boolean as bare true.
        // Changing how data is serialized breaks this.
        assertEquals("Service=CALL_START | DATA={\"callId\":\"c1\",\"video\":true}", sent.toString());

        Packet received = new Packet(PacketType.CALL_STATE.id);
        received.setData("{\"code\":180,\"callId\":\"c1\",\"at\":12345678901}".getBytes("UTF-8"));
        received.parseData();
        assertEquals(Integer.valueOf(180), received.getInteger("code"));
        assertEquals("c1", received.getString("callId"));
        // 12345678901 is beyond int range, so getLong must read a value wider than 32 bits.
        assertEquals(12345678901L, received.getLong("at"));
        assertEquals("none", received.optString("missing", "none"));
        assertTrue(received.toString().startsWith("Service=CALL_STATE | DATA="));

        // 9999 matches no PacketType. toString then prints the raw id, marks it UNKNOW_PACKET and
        // shows the data as plain text.
        Packet unknown = new Packet((short) 9999);
        unknown.setData("raw".getBytes());
        assertEquals("Service=9999 (UNKNOW_PACKET) | DATA=raw", unknown.toString());
    }
}
