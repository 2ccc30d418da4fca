// Stand-in for WebRTC's MediaStreamTrack (org.webrtc): a track and its id.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
