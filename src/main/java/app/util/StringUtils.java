/*
 * Sets a key in a MediaConstraints pair list, replacing the first pair with that key in place or
 * else appending one, so repeated calls with one key leave a single pair.
 */
package app.util;

import java.util.List;

import org.webrtc.MediaConstraints;

public class StringUtils {
    public static void addKeyValue(String key, String value, List<MediaConstraints.KeyValuePair> pairs) {
        for (int i = 0; i < pairs.size(); i++) {
            if (pairs.get(i).getKey().equals(key)) {
                pairs.set(i, new MediaConstraints.KeyValuePair(key, value));
                return;
            }
        }
        pairs.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
