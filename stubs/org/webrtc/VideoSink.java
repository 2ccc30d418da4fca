// Stand-in for WebRTC's VideoSink (org.webrtc): something a video track is shown in.
package org.webrtc;

/**
 * WebRTC's VideoSink has an onFrame method; this one has none.
 */
public interface VideoSink {}
