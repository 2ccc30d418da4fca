// Stand-in for WebRTC's AudioSource (org.webrtc): the microphone's sound.
package org.webrtc;

public class AudioSource {
    AudioSource() {}
}
