/*
 * Fills the screen from the intent extras, starts an audio-only RoomCall with this activity as
 * listener, and closes when the call reports its end.
 */
package com.selreno.cherishmessenger.webrtc.call

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.databinding.ActivityAudioCallBinding
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.webrtc.RoomCall

/**
 * Audio call in the room named by the extra "org.appspot.apprtc.ROOMID", showing the other user's
 * name ("username") and picture ("PROFILEIMAGE", the default large picture when empty or not
 * loaded); the status reads "Connected" once the two peers meet. Hang-up or the other side leaving
 * ends the call and returns to the screen that started it.
 */
class AudioCallActivity : AppCompatActivity(), RoomCall.Listener {
    private lateinit var binding: ActivityAudioCallBinding
    private lateinit var call: RoomCall

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding's fields give the views without further lookups.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_call)
        binding.userName.text = intent.getStringExtra("username")
        val picture = intent.getStringExtra("PROFILEIMAGE")
        GlideApp.with(this).load(if (picture.isNullOrEmpty()) R.drawable.default_user_large else picture)
            .error(R.drawable.default_user_large).into(binding.profileImage)
        // A missing room extra joins the room with the empty name.
        call = RoomCall(this, intent.getStringExtra(RoomCall.EXTRA_ROOMID) ?: "", false, this)
        binding.hangUpButton.setOnClickListener { call.hangUp() }
    }

    override fun onConnected() = binding.callStatus.setText(R.string.call_connected)

    override fun onEnded() {
        // RESULT_OK is set for every ending, whichever side hung up.
        setResult(RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Leaving the screen by other means still leaves the room; after an earlier hang-up this
        // does nothing.
        call.hangUp()
        super.onDestroy()
    }
}
