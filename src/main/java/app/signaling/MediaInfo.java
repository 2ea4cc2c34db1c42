/*
 * Holds a fixed tag, key and value whose text form is tag[key:value], e.g. tag "video", key
 * "codec", value "VP8" prints video[codec:VP8].
 */
package app.signaling;

public class MediaInfo {
    public final String tag;
    public final String key;
    public final String value;

    public MediaInfo(String tag, String key, String value) {
        this.tag = tag;
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return tag + "[" + key + ":" + value + "]";
    }
}
