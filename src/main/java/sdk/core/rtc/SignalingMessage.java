/*
 * Immutable holder for one signaling payload string.
 */
package sdk.core.rtc;

public class SignalingMessage {
    public final String payload;

    public SignalingMessage(String payload) {
        this.payload = payload;
    }
}
