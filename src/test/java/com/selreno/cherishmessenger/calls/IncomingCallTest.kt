/*
 * Drives the incoming-call screens as a signed-in callee: ring builds a screen from push-style
 * extras, and the tests then check the flags written under the callee's user node, the IN history
 * entry, the ringtone player's state, and what answering, declining, a timeout or an empty intent
 * lead to. Every MediaPlayer the screens create is captured through a shadow create listener, and
 * state reads the single captured player, so each ring must create exactly one player and the list
 * is cleared between rings in one test. Time moves only by idling the main looper, which is how
 * the 30 s timeout is reached.
 */
package com.selreno.cherishmessenger.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.activities.AudioCallIncomingActivity
import com.selreno.cherishmessenger.activities.IncomingCallActivity
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.selreno.cherishmessenger.webrtc.call.AudioCallActivity
import com.selreno.cherishmessenger.webrtc.call.CallActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Receiving a call: ring (default or chosen tone), answer, decline, time out; an IN history entry is kept. */
@RunWith(AppRunner::class)
class IncomingCallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Nothing serves a picture on port 1 of localhost, so loading fails and the screens fall back
     * to their default image; the same URL is expected back in history entries and call intents.
     */
    private val pic = "http://localhost:1/pic.png"
    /**
     * Filled by the create listener registered in setUp, in creation order.
     */
    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
    /**
     * single() throws when zero or several players were created, so an extra player fails the test
     * here.
     */
    private val state get() = players.single().second.state

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The shadow player needs media info for a data source before it can be prepared; the 3000
        // ms duration lets the default rooster tone start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.rooster}"), MediaInfo(3000, 0))
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    }

    private fun <T : Activity> ring(type: Class<T>, me: String, caller: String): ActivityController<T> {
        TestSupport.signIn(me)
        // Extras mirror a call push: token-<caller> as token, the caller's name, the picture URL
        // and room-<caller> as room id.
        val intent = Intent(app, type).putExtra("token", "token-$caller").putExtra("username", caller)
            .putExtra("profileUrl", pic).putExtra("roomid", "room-$caller")
        // idle lets work posted during setup finish before the tests read the database or the
        // player.
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    private fun assertRinging(a: Activity, caller: String, history: String) {
        assertEquals(caller, a.findViewById<TextView>(R.id.callerNameTextView).text.toString())
        // The picture can't be had: the default one shows.
        TestSupport.waitFor { a.findViewById<ImageView>(R.id.profileImage).drawable != null }
        // The history path must hold exactly one entry; its time is copied into the expected value
        // because it depends on the clock.
        val entry = read(history).children.single().getValue(Call::class.java)
        assertEquals(Call(caller, pic, entry.time, CallType.IN.ordinal), entry)
        // Ringing means the player has started and loops until stopped.
        assertEquals(State.STARTED, state)
        assertTrue(players.single().first.isLooping)
    }

    private fun answer(screen: Activity): Intent {
        screen.findViewById<View>(R.id.callAttend).performClick()
        idle()
        // Returns the activity the answer started and takes it off the shadow's queue.
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun videoCallRingsWithDefaultToneAndAnswerOpensCallScreen() {
        val controller = ring(IncomingCallActivity::class.java, "calls_kay", "calls_lee")
        val screen = controller.get()
        // isBusy is a static flag set while this screen is up; MessagingServiceTest sets it to
        // make a new call start nothing.
        assertTrue(IncomingCallActivity.isBusy)
        assertEquals(true, read("root/users/calls_kay/ringing").value)
        assertRinging(screen, "calls_lee", "root/videochats/calls_kay")

        val call = answer(screen)
        assertEquals(true, read("root/users/calls_kay/received").value)
        // Answering pauses the ringtone; the player reaches END only when the screen is destroyed
        // below.
        assertEquals(State.PAUSED, state)
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        assertEquals("room-calls_lee", call.getStringExtra("org.appspot.apprtc.ROOMID"))

        // Simulates the call screen returning a result, which makes the incoming screen finish.
        shadowOf(screen).receiveResult(call, Activity.RESULT_OK, null)
        idle()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        // Destroy takes the player to END and clears the busy flag for the next call.
        assertEquals(State.END, state)
        assertFalse(IncomingCallActivity.isBusy)
    }

    @Test
    fun audioCallRingsWithChosenToneAndAnswerOpensAudioScreen() {
        val tone = File.createTempFile("tone", ".wav")
        // The chosen tone is registered with the shadow player under its file URI, so the player
        // the screen opens on that path can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(tone).toString()), MediaInfo(3000, 0))
        PreferenceUtils.init(app)
        // With the default ringtone off and a custom path set, the single player created plays the
        // chosen file.
        PreferenceUtils.setDefaultRingtoneActive(false)
        PreferenceUtils.setCustomRingtonePath(tone.path)
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val screen = ring(AudioCallIncomingActivity::class.java, "calls_mia", "calls_ned").get()
        assertEquals(true, read("root/users/calls_mia/audioringing").value)
        assertEquals(State.STARTED, state)

        val call = answer(screen)
        assertEquals(true, read("root/users/calls_mia/audioreceived").value)
        // Only not-started is checked here, looser than the PAUSED check in the video test.
        assertNotEquals(State.STARTED, state)
        assertEquals(AudioCallActivity::class.java.name, call.component!!.className)
        assertEquals(listOf("room-calls_ned", "calls_ned", pic), listOf("org.appspot.apprtc.ROOMID", "username", "PROFILEIMAGE").map { call.getStringExtra(it) })
    }

    @Test
    fun answerCanAskForPermissionsAgainAfterExplanationIsCancelled() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val screen = ring(IncomingCallActivity::class.java, "calls_vic", "calls_wes").get()
        // The explanation is cancelled at the attend button, which ends in a Grant Permissions
        // toast while the screen stays open.
        TestSupport.cancelPermissionRationale(screen, R.id.callAttend)
        assertEquals("Grant Permissions", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A second answer after granting still opens the call screen, so the cancelled request
        // didn't block a new one.
        assertEquals(CallActivity::class.java.name, answer(screen).component!!.className)
    }

    @Test
    fun screenOpenedWithoutCallOnlyCloses() {
        TestSupport.signIn("calls_una")
        // Four screens in all: each type with each button, built from an intent with no call
        // extras.
        for (type in listOf(IncomingCallActivity::class.java, AudioCallIncomingActivity::class.java))
            for (button in listOf(R.id.callEnd, R.id.callAttend)) {
                val screen = Robolectric.buildActivity(type, Intent(app, type)).setup().get()
                screen.findViewById<View>(button).performClick()
                idle()
                assertTrue(screen.isFinishing)
                // Neither decline nor answer starts anything without a call.
                assertNull(shadowOf(screen).nextStartedActivity)
            }
    }

    @Test
    fun declinedOrUnansweredCallsStopRinging() {
        val declined = ring(AudioCallIncomingActivity::class.java, "calls_oz", "calls_pam")
        assertRinging(declined.get(), "calls_pam", "root/audiochats/calls_oz")
        declined.get().findViewById<View>(R.id.callEnd).performClick()
        idle()
        assertTrue(declined.get().isFinishing)
        // Declining writes false to both audio flags under the callee's node.
        assertEquals(listOf(false, false), listOf("audioringing", "audioreceived").map { read("root/users/calls_oz/$it").value })
        declined.pause().stop().destroy()
        assertEquals(State.END, state)

        // Resets the captured players so state reads only the next ring's player.
        players.clear()
        val unanswered = ring(IncomingCallActivity::class.java, "calls_quin", "calls_rex")
        // 29 s of main-looper time pass without finishing and the 30th second closes the screen,
        // so the timeout is 30 s after ringing began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(unanswered.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(unanswered.get().isFinishing)
        assertEquals("Did not attended the call, clear and finish.", ShadowToast.getTextOfLatestToast())
        // A next call's ringing must be a change the caller sees.
        assertEquals(false, read("root/users/calls_quin/ringing").value)
        unanswered.pause().stop().destroy()
        assertEquals(State.END, state)
    }
}
