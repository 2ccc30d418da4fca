// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc): the view a video track is shown in.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing here, unlike WebRTC, which frees its renderer.
     */
    public void release() {}
}
