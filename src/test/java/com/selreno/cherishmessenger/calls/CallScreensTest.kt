/*
 * Runs two call screens against a local room server in the same room, waits until both report
 * Connected, then checks that one side's hang-up finishes both activities. Each test starts the
 * server and installs certificates first, and stops the server after, so the port is free for the
 * next test. meet builds both activities from one intent, so they share the room id, peer name and
 * picture extras.
 */
package com.selreno.cherishmessenger.calls

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport.waitFor
import com.selreno.cherishmessenger.webrtc.call.AudioCallActivity
import com.selreno.cherishmessenger.webrtc.call.CallActivity
import com.selreno.cherishmessenger.webrtc.web_rtc.Certification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import roomserver.RoomServer
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** The call screens meet in a room of the room server, connect, and one hang-up ends both. */
@RunWith(AppRunner::class)
class CallScreensTest {
    @Before
    fun startServer() {
        RoomServer.start(RoomServer.DEFAULT_PORT)
        // Certificates are installed before any screen is built, because meet connects both
        // screens during its wait.
        Certification.setCertificates(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = RoomServer.stop()

    /** Both sides of a call in [room], once connected. */
    private fun <T : Activity> meet(type: Class<T>, room: String, peer: String = "", picture: String = ""): List<T> {
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("org.appspot.apprtc.ROOMID", room)
            .putExtra("username", peer).putExtra("PROFILEIMAGE", picture)
        // Both activities are built from one intent, so they ask for the same room; the empty peer
        // and picture defaults are still put into the intent as extras.
        val both = List(2) { Robolectric.buildActivity(type, intent).setup().get() }
        // The condition holds only when both status labels read exactly Connected; a screen
        // showing any other status keeps it false.
        waitFor { both.all { it.findViewById<TextView>(R.id.callStatus).text.toString() == "Connected" } }
        return both
    }

    @Test
    fun videoScreensMeetAndOneHangUpEndsBoth() {
        val (caller, callee) = meet(CallActivity::class.java, "room-v")
        // Only the caller's button is clicked, so the callee finishing shows that the hang-up
        // reaches the other side.
        caller.findViewById<TextView>(R.id.hangUpButton).performClick()
        waitFor { caller.isFinishing && callee.isFinishing }
    }

    @Test
    fun audioScreenShowsPeer() {
        val (a, b) = meet(AudioCallActivity::class.java, "room-a", "bob")
        assertEquals("bob", a.findViewById<TextView>(R.id.userName).text.toString())
        // An empty picture extra still ends with some drawable in the profile image.
        waitFor { a.findViewById<ImageView>(R.id.profileImage).drawable != null }
        b.findViewById<TextView>(R.id.hangUpButton).performClick()
        waitFor { a.isFinishing && b.isFinishing }
    }

    @Test
    fun callStartedByAPushJoinsAndShowsDefaultForAnUnloadablePicture() {
        // The default HTTPS socket factory is JVM-wide: the platform's again, as when MainActivity never ran.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory)
        // A file URL to a path that doesn't exist makes the picture load fail, so the drawable
        // checked next comes from the fallback.
        val (a, b) = meet(AudioCallActivity::class.java, "room-p", "bob", "file:///missing/picture.png")
        waitFor { a.findViewById<ImageView>(R.id.profileImage).drawable != null }
        b.findViewById<TextView>(R.id.hangUpButton).performClick()
        waitFor { a.isFinishing && b.isFinishing }
    }
}
