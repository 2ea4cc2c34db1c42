// Stand-in for WebRTC's org.webrtc.CameraEnumerator (native code that cannot load on a JVM); only the members this SDK calls.

package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
