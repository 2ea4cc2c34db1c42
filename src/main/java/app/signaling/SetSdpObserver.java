/*
 * Observes setting a call's session description: a local one is passed to the peer's observer; a
 * remote one marks the call's remote description as set and, when it is an offer, starts creating
 * the answer.
 */
package app.signaling;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import sdk.core.rtc.Peer;

public class SetSdpObserver implements SdpObserver {
    public boolean isLocal;
    public boolean isOffer;
    public MilatroCall call;

    public SetSdpObserver(boolean isLocal, boolean isOffer, MilatroCall call) {
        this.isLocal = isLocal;
        this.isOffer = isOffer;
        this.call = call;
    }

    @Override
    public void onSetSuccess() {
        Peer peer = call.getPeer();
        // Without a peer nothing is done.
        if (peer == null) {
            return;
        }
        if (isLocal) {
            peer.observer.onLocalDescription(peer.localDescription);
        } else {
            call.setRemoteDescriptionSet(true);
            if (isOffer) {
                // The answer is created with the peer's constraints and observed by a
                // CallSdpObserver built with false.
                peer.connection.createAnswer(new CallSdpObserver(false, call), peer.constraints);
            }
        }
    }

    /**
     * Only the set result matters here; the create and failure callbacks do nothing.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
