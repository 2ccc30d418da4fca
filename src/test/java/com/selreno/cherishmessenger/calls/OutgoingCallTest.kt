/*
 * Drives the outgoing-call screens as the signed-in caller and plays the callee's part by writing
 * its flags into the database: place publishes the call, callee sets one flag and returns whatever
 * screen opened, and history reads the single OUT entry. A ringing flag alone opens nothing; the
 * received flag opens the video or audio call screen with the published room id, after which the
 * caller's and callee's call nodes are removed. Time runs only through main-looper idling, which
 * the tests use to reach the 30 s no-ringing and 40 s no-answer withdrawals and to check that an
 * ended call's timers and listeners don't touch a later call.
 */
package com.selreno.cherishmessenger.calls

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.activities.AudioCallOutgoingActivity
import com.selreno.cherishmessenger.activities.CallOutgoingActivity
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.webrtc.call.AudioCallActivity
import com.selreno.cherishmessenger.webrtc.call.CallActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Placing a call: publish it, wait for the callee's ringing then received flags, open the call screen. */
@RunWith(AppRunner::class)
class OutgoingCallTest {
    /**
     * Nothing serves a picture on port 1 of localhost; the URL matters only as the value copied
     * into history entries and intents.
     */
    private val pic = "http://localhost:1/pic.png"

    private fun <T : Activity> place(type: Class<T>, me: String, callee: String): ActivityController<T> {
        // The caller must exist as a user and be signed in before the screen is built, since setup
        // publishes the call under the caller's node.
        TestSupport.addUser(me)
        TestSupport.signIn(me)
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
            .putExtra("username", callee).putExtra("token", "token-$callee").putExtra("userprofile", pic)
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }

    private fun callee(screen: Activity, flag: String): Intent? {
        // Writes the flag as the callee's phone would, then idles so the caller's listeners run.
        ref(flag).setValue(true)
        idle()
        // Null when the flag opened nothing.
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * single() requires exactly one history entry at the path.
     */
    private fun history(path: String) = read(path).children.single().getValue(Call::class.java)

    @Test
    fun videoCallOpensCallScreenOnceAnsweredAndClosesAfterIt() {
        val controller = place(CallOutgoingActivity::class.java, "calls_ann", "calls_bob")
        val screen = controller.get()
        // The call is published as the string token under calls/<callee token>.
        assertEquals("token", read("root/users/calls_ann/calls/token-calls_bob").value)
        assertTrue(read("root/users/calls_ann/time").exists())
        val roomid = read("root/users/calls_ann/roomid").value as String
        val entry = history("root/videochats/calls_ann")
        assertEquals(Call("calls_bob", pic, entry.time, CallType.OUT.ordinal), entry)
        // The stored time has three two-digit fields joined by slashes, a comma, then hh:mm and AM
        // or PM; any other layout fails the match.
        assertTrue(entry.time.matches(Regex("\\d\\d/\\d\\d/\\d\\d, \\d\\d:\\d\\d [AP]M")))

        // Ringing alone starts no screen but changes the status label.
        assertNull(callee(screen, "root/users/calls_bob/ringing"))
        assertEquals("Ringing...", screen.findViewById<TextView>(R.id.callStatus).text.toString())
        val call = callee(screen, "root/users/calls_bob/received")!!
        assertEquals(CallActivity::class.java.name, call.component!!.className)
        // The call screen gets the room id published at place time, so both sides meet in one
        // room.
        assertEquals(roomid, call.getStringExtra("org.appspot.apprtc.ROOMID"))
        // The callee's flags are cleared for the next call.
        assertFalse(read("root/users/calls_bob/received").exists() || read("root/users/calls_bob/ringing").exists())

        shadowOf(screen).receiveResult(call, Activity.RESULT_OK, null)
        idle()
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        // Destroy removes the caller's room id and published call.
        assertFalse(read("root/users/calls_ann/roomid").exists() || read("root/users/calls_ann/calls").exists())
    }

    @Test
    fun audioCallOpensAudioScreenWithCalleeOnceAnswered() {
        val screen = place(AudioCallOutgoingActivity::class.java, "calls_cid", "calls_dee").get()
        assertEquals("token", read("root/users/calls_cid/audiocalls/token-calls_dee").value)
        val roomid = read("root/users/calls_cid/roomid").value as String
        val entry = history("root/audiochats/calls_cid")
        assertEquals(Call("calls_dee", pic, entry.time, CallType.OUT.ordinal), entry)

        assertNull(callee(screen, "root/users/calls_dee/audioringing"))
        assertEquals("Ringing...", screen.findViewById<TextView>(R.id.callStatus).text.toString())
        val call = callee(screen, "root/users/calls_dee/audioreceived")!!
        assertEquals(AudioCallActivity::class.java.name, call.component!!.className)
        assertEquals(listOf(roomid, "calls_dee", pic), listOf("org.appspot.apprtc.ROOMID", "username", "PROFILEIMAGE").map { call.getStringExtra(it) })
        // For audio the published call sits under audiocalls and is gone once the call screen
        // opens.
        assertFalse(read("root/users/calls_cid/audiocalls").exists())
    }

    @Test
    fun endedCallLeavesNoTimeoutOrListenerBehind() {
        val looper = shadowOf(Looper.getMainLooper())
        for ((type, flags) in listOf(CallOutgoingActivity::class.java to listOf("ringing", "received"),
                AudioCallOutgoingActivity::class.java to listOf("audioringing", "audioreceived"))) {
            // Names include the first flag so the video and audio rounds use distinct users.
            val (me, peer) = "calls_ivy_${flags[0]}" to "calls_jon_${flags[0]}"
            val ended = place(type, me, peer)
            ended.get().findViewById<View>(R.id.callEnd).performClick()
            ended.pause().stop().destroy()
            // A new call within the ended one's 30 s keeps its nodes past them.
            looper.idleFor(Duration.ofSeconds(10))
            val next = place(type, me, peer)
            // Now 30 s have passed since the ended call began but only 20 s since the next one:
            // the room id still existing and the screen still open show the ended call's timeout
            // withdrew nothing.
            looper.idleFor(Duration.ofSeconds(20))
            assertTrue(read("root/users/$me/roomid").exists())
            assertFalse(next.get().isFinishing)
            next.get().findViewById<View>(R.id.callEnd).performClick()
            next.pause().stop().destroy()
            // The callee's phone rings and answers late: neither ended screen opens the call.
            for (flag in flags) {
                // Both flags are set in order, ringing then received, after both screens are
                // destroyed.
                ref("root/users/$peer/$flag").setValue(true)
                idle()
            }
            // No activity started from either screen, so no listener of theirs acted on the late
            // flags.
            assertNull(shadowOf(ended.get()).nextStartedActivity)
            assertNull(shadowOf(next.get()).nextStartedActivity)
        }
    }

    @Test
    fun unansweredCallsAreWithdrawn() {
        val looper = shadowOf(Looper.getMainLooper())
        // No ringing within 30 s.
        val silent = place(CallOutgoingActivity::class.java, "calls_eve", "calls_fox").get()
        // Exactly 30 s without a ringing flag finish the screen and remove calls and roomid.
        looper.idleFor(Duration.ofSeconds(30))
        assertTrue(silent.isFinishing)
        assertFalse(read("root/users/calls_eve/calls").exists() || read("root/users/calls_eve/roomid").exists())

        // Rings, but no answer within 40 s of ringing.
        val unanswered = place(AudioCallOutgoingActivity::class.java, "calls_gus", "calls_hal").get()
        callee(unanswered, "root/users/calls_hal/audioringing")
        // Counting from the ringing flag, 39 s keep the screen open and the 40th closes it,
        // removing audiocalls and time.
        looper.idleFor(Duration.ofSeconds(39))
        assertFalse(unanswered.isFinishing)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(unanswered.isFinishing)
        assertFalse(read("root/users/calls_gus/audiocalls").exists() || read("root/users/calls_gus/time").exists())
    }
}
