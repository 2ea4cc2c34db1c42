/*
 * Pairs the text of a session description with its kind (offer, provisional answer or answer),
 * both fixed at construction.
 */
package app.signaling;

public class SdpData {
    public enum SdpType {
        OFFER, PRANSWER, ANSWER
    }

    public final SdpType type;
    public final String sdp;

    public SdpData(SdpType type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
