/*
 * Carries one protocol message: a service id plus a payload held as raw bytes, a lazily built
 * JSONObject, or both. Incoming packets should get their bytes through setData and then parseData,
 * which turns them into json; the typed getters and opt methods only read json, so they see
 * nothing until that has run. Outgoing packets are built with put, which creates json on first
 * use. toString prefers json over the raw bytes and names the service through PacketType.byId.
 */
package app.packet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Packet {
public static final byte[] HEADER = "ST".getBytes();
public int length = 0;
public short serviceId = 0;
public byte[] data = new byte[0];
public JSONObject json = null;

/**
 * Keeps length in step with data; parseData tests length rather than data, so assigning data
 * directly leaves length at 0 and nothing is parsed.
 */
public void setData(byte[] data) {
	this.data = data;
	this.length = data.length;
}

public Packet() {

}

public Packet(short serviceId) {
	this.serviceId = serviceId;
}

public Packet(PacketType type) {
	this.serviceId = type.id;
}

/**
 * JSON errors from the library are printed and the value is dropped, so a failed put leaves the
 * packet without that key.
 */
public void put(String name, Object value) {
	if (json == null) {
		json = new JSONObject();
	}
	try {
		json.put(name, value);
	} catch (JSONException e) {
		e.printStackTrace();
	}
}

@Override
public String toString() {
	String dataStr;
	if (json == null) {
		dataStr = new String(data);
	} else {
		dataStr = json.toString();
	}
	// The cast matters because a boxed Short never equals an Integer key, so looking up serviceId
	// directly would always miss.
	if (PacketType.byId.get((int) serviceId) == null) {
		return "Service=" + serviceId + " (UNKNOW_PACKET) | DATA=" + dataStr;
	} else {
		return "Service=" + PacketType.byId.get((int) serviceId) + " | DATA=" + dataStr;
	}
}

/**
 * On a missing key the exception is printed and null is returned instead of propagated.
 */
public Object get(String name) {
	try {
		return json.get(name);
	} catch (JSONException e) {
		e.printStackTrace();
		return null;
	}
}

/**
 * When json is absent these return null rather than defVal, unlike optBoolean below, which falls
 * back to defVal.
 */
public Integer optInteger(String name, Integer defVal) {
	if (json != null) {
		return json.optInt(name, defVal);
	}
	return null;
}

public String optString(String name, String defVal) {
	if (json != null) {
		return json.optString(name, defVal);
	}
	return null;
}

public boolean optBoolean(String name, boolean defVal) {
	if (json != null) {
		return json.optBoolean(name, defVal);
	}
	return defVal;
}

/**
 * Only non-empty payloads are parsed; bytes are decoded as UTF-8, with the platform charset as a
 * fallback if UTF-8 is unsupported, and a payload that is not valid JSON leaves json unchanged.
 */
public void parseData() {
	if (length > 0) {
		try {
			try {
				json = new JSONObject(new String(data, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				try {
					json = new JSONObject(new String(data));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}

/**
 * These throw JSONException for a missing or mistyped key, but return null, false or 0 when no
 * json exists at all.
 */
public String getString(String name) throws JSONException {
	if (json != null) {
		return json.getString(name);
	}
	return null;
}

public Integer getInteger(String name) throws JSONException {
	if (json != null) {
		return json.getInt(name);
	}
	return null;
}

public boolean getBoolean(String name) throws JSONException {
	if (json != null) {
		return json.getBoolean(name);
	}
	return false;
}

public long getLong(String name) throws JSONException {
	if (json != null) {
		return json.getLong(name);
	}
	return 0;
}
}
