// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc): a capturer on a camera.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {}
}
