// Stand-in for WebRTC's VideoTrack (org.webrtc): a video track and the views it is shown in.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    /**
     * Sinks are stored here but never get frames.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
