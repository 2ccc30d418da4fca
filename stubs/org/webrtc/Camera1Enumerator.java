// Stand-in for WebRTC's Camera1Enumerator (org.webrtc): the cameras of the device; the stand-in
// device has one front camera, which delivers no frames.
package org.webrtc;

public class Camera1Enumerator {
    private static final String FRONT_CAMERA = "Camera 0, Facing front, Orientation 270";

    public Camera1Enumerator(boolean captureToTexture) {}

    public String[] getDeviceNames() {
        return new String[] {FRONT_CAMERA};
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Start, stop and dispose do nothing in this stub, so no frames ever come, unlike WebRTC,
        // whose capturer opens the camera.
        return new CameraVideoCapturer() {
            @Override
            public void startCapture(int width, int height, int framerate) {}

            @Override
            public void stopCapture() {}

            @Override
            public void dispose() {}
        };
    }
}
