// Stand-in for WebRTC's PeerConnection (org.webrtc, native engine). Describes its local streams in
// a session description that carries this side's random id, hands out one host candidate with that
// id once the local description is set, builds the remote stream from the other side's description,
// and reports CONNECTED once it holds both descriptions and a candidate of the other side.
// Callbacks run on the calling thread.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {
    public static class IceServer {}

    /**
     * WebRTC also has CHECKING, COMPLETED, FAILED and DISCONNECTED; this stub only goes from NEW
     * to CONNECTED or CLOSED.
     */
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final String id = Long.toString(new Random().nextLong() & Long.MAX_VALUE);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints are ignored and the offer is made at once on the caller's thread; WebRTC
        // reports it asynchronously from its signalling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        int port = 1024 + new Random().nextInt(64000);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // This stub sends one loopback host candidate on a random port and gathers nothing, unlike
        // WebRTC, which gathers candidates from the device's interfaces.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 " + host + " " + port + " typ host"));
        update();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sessionId(sdp) == null) {
            sdpObserver.onSetFailure("malformed session description");
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = null;
        String kind = null;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) stream = new MediaStream(ids[0]);
                if ("video".equals(kind)) stream.addTrack(new VideoTrack(ids[1]));
                else stream.addTrack(new AudioTrack(ids[1]));
            }
        }
        if (stream != null) observer.onAddStream(stream);
        update();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        update();
        return true;
    }

    public void close() {
        if (state == IceConnectionState.CLOSED) return;
        state = IceConnectionState.CLOSED;
        observer.onIceConnectionChange(state);
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) media(sdp, "audio", stream, track);
            for (VideoTrack track : stream.videoTracks) media(sdp, "video", stream, track);
        }
        return sdp.toString();
    }

    private static void media(StringBuilder sdp, String kind, MediaStream stream, MediaStreamTrack track) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                .append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
    }

    private static String sessionId(SessionDescription sdp) {
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("o=- ")) return line.split(" ")[1];
        }
        return null;
    }

    // Connected once both descriptions are set and a candidate of the remote session has arrived.
    private void update() {
        if (state != IceConnectionState.NEW || local == null || remote == null) return;
        String prefix = "candidate:" + sessionId(remote) + " ";
        for (IceCandidate candidate : remoteCandidates) {
            // This stub counts as connected once any candidate names the remote session id, with
            // no connectivity check, unlike WebRTC.
            if (candidate.sdp.startsWith(prefix)) {
                state = IceConnectionState.CONNECTED;
                observer.onIceConnectionChange(state);
                return;
            }
        }
    }
}
