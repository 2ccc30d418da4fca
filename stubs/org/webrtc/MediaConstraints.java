// Stand-in for WebRTC's MediaConstraints (org.webrtc): the app passes none.
package org.webrtc;

public class MediaConstraints {}
