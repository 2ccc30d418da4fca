/*
 * Runs one call across three threads. The room-sender executor runs join and every outgoing
 * request in order, a room-receiver thread polls once join has returned a client id, and the main
 * thread handles messages, SDP results and hangUp. The volatile ended flag stops all three, and
 * clientId, empty until join, decides whether requests carry it in their path.
 */
package com.selreno.cherishmessenger.webrtc

import android.app.Activity
import android.util.Log

import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.webrtc.web_rtc.Certification

import org.json.JSONObject
import org.webrtc.Camera1Enumerator
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * One side of a call in a room of the room server (R.string.room_server_url). It joins the room,
 * sends its microphone, and for a video call its front camera, through a WebRTC peer connection,
 * and trades offer, answer and ICE candidates with the other side through the server: the side that
 * finds the other already in the room makes the offer. Hang-up, the other side leaving or a lost
 * server end the call. Server requests run on background threads; the listener is called on the
 * main thread.
 */
class RoomCall(private val activity: Activity, roomId: String, video: Boolean, private val listener: Listener) :
    PeerConnection.Observer, SdpObserver {

    interface Listener {
        fun onRemoteVideo(track: VideoTrack) {}

        /**
         * Called on each change to CONNECTED, so possibly more than once in a call.
         */
        fun onConnected()

        /** The call is over and released; the screen should close. */
        fun onEnded()
    }

    companion object {
        /** The extra holding the room id that caller and callee share. */
        const val EXTRA_ROOMID = "org.appspot.apprtc.ROOMID"
        private const val TAG = "RoomCall"
    }

    private val server = activity.getString(R.string.room_server_url)
    private val room = URLEncoder.encode(roomId, "UTF-8")
    // One thread sends in order: join, then offer or answer before its candidates, then leave.
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "room-sender").apply { isDaemon = true } }
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val peer = factory.createPeerConnection(emptyList(), this)
    private var capturer: VideoCapturer? = null
    /**
     * Written by join on the sender thread and read on the receiver and main threads; empty until
     * join succeeds.
     */
    @Volatile
    private var clientId = ""
    /**
     * Set by hangUp on the main thread and checked by the receive loop and every callback.
     */
    @Volatile
    private var ended = false

    /** This side's camera picture; null for an audio call or without a camera. */
    var localVideo: VideoTrack? = null
        private set

    init {
        val stream = factory.createLocalMediaStream("ARDAMS")
        stream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(MediaConstraints())))
        if (video) {
            val cameras = Camera1Enumerator(false)
            // Takes the front camera if there is one, else the first; with no camera the call goes
            // on with audio only.
            val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull()
            name?.let { cameras.createCapturer(it, null) }?.let {
                val track = factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(it))
                // Captures 640 by 480 at 30 frames per second.
                it.startCapture(640, 480, 30)
                stream.addTrack(track)
                capturer = it
                localVideo = track
            }
        }
        // The stream is added before joining, so any offer made later already carries these
        // tracks.
        peer.addStream(stream)
        sender.execute { join() }
    }

    /** Leaves the room, releases camera and connection, and tells the listener; once only. */
    fun hangUp() {
        // Repeated calls, such as the button followed by the activity's onDestroy, return here.
        if (ended) return
        ended = true
        post("leave", "")
        // Tasks already queued, leave included, still run after shutdown; no new ones are
        // accepted.
        sender.shutdown()
        capturer?.run {
            stopCapture()
            dispose()
        }
        peer.close()
        factory.dispose()
        listener.onEnded()
    }

    private fun join() {
        // A failed join becomes an empty reply, and its missing client id ends the call below.
        val reply = try {
            // The room server's certificate is trusted whether or not MainActivity ran.
            Certification.setCertificates(activity)
            request("join", "")
        } catch (e: Exception) {
            Log.e(TAG, "join: $e")
            JSONObject()
        }
        clientId = reply.optString("client")
        activity.runOnUiThread {
            // The user may have hung up while join was in flight.
            if (ended) return@runOnUiThread
            if (clientId.isEmpty()) return@runOnUiThread hangUp()
            // The receiver starts only now, since its requests need the client id in the path.
            Thread(::receive, "room-receiver").apply { isDaemon = true }.start()
            // Only the side told it is the initiator creates the offer; the other side waits for
            // it.
            if (reply.optBoolean("initiator")) peer.createOffer(this, MediaConstraints())
        }
    }

    // Polls the server for the other side's messages until the call ends.
    private fun receive() {
        while (!ended) {
            val messages = try {
                request("receive", null).optJSONArray("messages")
            } catch (e: Exception) {
                Log.e(TAG, "receive: $e")
                null
            }
            // A failed poll or a reply without a messages array ends the call.
            if (messages == null) {
                activity.runOnUiThread { hangUp() }
                return
            }
            for (i in 0 until messages.length()) {
                val message = messages.getJSONObject(i)
                // Posts keep the server's order, so an offer is handled before the candidates that
                // follow it.
                activity.runOnUiThread { onMessage(message) }
            }
        }
    }

    private fun onMessage(message: JSONObject) {
        if (ended) return
        // Candidate fields mirror those onIceCandidate sends: id is the media id and label the
        // m-line index; a bye from the other side ends the call.
        when (val type = message.optString("type")) {
            "offer", "answer" -> {
                val sdp = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), message.getString("sdp"))
                peer.setRemoteDescription(this, sdp)
                // The answer is created only after the remote offer is set.
                if (type == "offer") peer.createAnswer(this, MediaConstraints())
            }
            "candidate" -> peer.addIceCandidate(
                IceCandidate(message.getString("id"), message.getInt("label"), message.getString("candidate")))
            "bye" -> hangUp()
        }
    }

    private fun send(message: JSONObject) {
        // Messages after the end are dropped instead of being queued on the shut-down executor.
        if (!ended) post("send", message.toString())
    }

    // Queues a request behind those sent before it; a failure is only logged.
    private fun post(action: String, body: String) = sender.execute {
        try {
            request(action, body)
        } catch (e: Exception) {
            Log.e(TAG, "$action: $e")
        }
    }

    // One request to the room server; a body makes it a POST.
    private fun request(action: String, body: String?): JSONObject {
        // For action send, room r1 and client 7, the URL is the server followed by /send/r1/7;
        // before join it ends at /join/r1.
        val client = if (clientId.isEmpty()) "" else "/$clientId"
        val connection = URL("$server/$action/$room$client").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            // A poll that gets no reply within five seconds throws, and receive then ends the
            // call.
            connection.readTimeout = 5000
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // An error status makes inputStream throw, and a reply that is not JSON throws
            // JSONException.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    // The offer or answer goes out before the candidates that setting it brings.
    override fun onCreateSuccess(sdp: SessionDescription) = activity.runOnUiThread {
        if (ended) return@runOnUiThread
        send(JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
        peer.setLocalDescription(this, sdp)
    }

    override fun onSetSuccess() {}

    override fun onCreateFailure(error: String) = onSetFailure(error)

    override fun onSetFailure(error: String) {
        Log.e(TAG, "session description: $error")
        // Any SDP failure ends the call, on the main thread like every other hangUp.
        activity.runOnUiThread { hangUp() }
    }

    override fun onIceCandidate(candidate: IceCandidate) = activity.runOnUiThread {
        send(JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
            .put("id", candidate.sdpMid).put("candidate", candidate.sdp))
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = activity.runOnUiThread {
        if (newState == PeerConnection.IceConnectionState.CONNECTED && !ended) listener.onConnected()
    }

    override fun onAddStream(stream: MediaStream) = activity.runOnUiThread {
        // Only the first video track is passed on; an audio-only stream gives nothing.
        stream.videoTracks.firstOrNull()?.let { if (!ended) listener.onRemoteVideo(it) }
    }
}
