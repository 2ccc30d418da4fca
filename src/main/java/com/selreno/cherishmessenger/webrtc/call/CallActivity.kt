/*
 * Starts a video RoomCall with this activity as listener, routes the local track to the small
 * renderer at once and the remote track to the large one when it arrives, and closes when the call
 * ends.
 */
package com.selreno.cherishmessenger.webrtc.call

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.databinding.ActivityCallBinding
import com.selreno.cherishmessenger.webrtc.RoomCall

import org.webrtc.VideoTrack

/**
 * Video call in the room named by the extra "org.appspot.apprtc.ROOMID": the other side's video
 * fills the screen, this side's camera shows small in a corner, and the status reads "Connected"
 * once the two peers meet. Hang-up or the other side leaving ends the call and returns to the
 * screen that started it.
 */
class CallActivity : AppCompatActivity(), RoomCall.Listener {
    private lateinit var binding: ActivityCallBinding
    private lateinit var call: RoomCall

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_call)
        // Draws the local renderer's surface above the other video surfaces in the window.
        binding.localRenderer.setZOrderMediaOverlay(true)
        call = RoomCall(this, intent.getStringExtra(RoomCall.EXTRA_ROOMID) ?: "", true, this)
        // Without a camera, localVideo is null and the small view stays empty.
        call.localVideo?.addSink(binding.localRenderer)
        binding.hangUpButton.setOnClickListener { call.hangUp() }
    }

    override fun onRemoteVideo(track: VideoTrack) = track.addSink(binding.remoteRenderer)

    override fun onConnected() = binding.callStatus.setText(R.string.call_connected)

    override fun onEnded() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        call.hangUp()
        // The renderers are released after hangUp has stopped the camera that feeds them.
        binding.localRenderer.release()
        binding.remoteRenderer.release()
        super.onDestroy()
    }
}
