/*
 * Takes a locally created session description, may rewrite its media direction lines according to
 * mode, stores it on the call's peer and applies it as the local description, with a
 * SetSdpObserver receiving the result. The work runs on the client's executor and is skipped when
 * the call has no peer. The set and failure callbacks here do nothing.
 */
package app.signaling;

import com.milatro.call.MilatroCall;
import sdk.core.rtc.Peer;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class CallSdpObserver implements SdpObserver {
    public boolean isOffer;
    public MilatroCall call;
    /**
     * 0 leaves the description as created; 1 turns each "a=sendrecv" into "a=sendonly"; 2 turns
     * "a=sendonly" and "a=inactive" into "a=sendrecv". Any other value acts like 0.
     */
    public int mode;

    public CallSdpObserver(boolean isOffer, MilatroCall call) {
        this.isOffer = isOffer;
        this.call = call;
        this.mode = 0;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        call.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Peer peer = call.getPeer();
                if (peer != null) {
                    SessionDescription sdp = sessionDescription;
                    if (mode == 1) { // Chỉ gửi sdp, không nhận
                        String description = sdp.description.replace("a=sendrecv", "a=sendonly");
                        sdp = new SessionDescription(sessionDescription.type, description);
                    } else if (mode == 2) { // Gửi và nhận sdp
                        String description = sdp.description.replace("a=sendonly", "a=sendrecv").replace("a=inactive", "a=sendrecv");
                        sdp = new SessionDescription(sessionDescription.type, description);
                    }
                    // The peer keeps the rewritten text, not the original one passed in.
                    peer.localDescription = sdp;
                    SetSdpObserver setObserver = new SetSdpObserver(true, isOffer, call);
                    peer.connection.setLocalDescription(setObserver, sdp);
                }
            }
        });

    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {

    }
}
