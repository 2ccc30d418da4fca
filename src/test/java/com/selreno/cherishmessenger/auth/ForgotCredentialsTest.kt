/*
 * Exercises the forgotten-credentials screen against a local SMTP server from GreenMail. Each test
 * instance takes a free port, builds the activity, then in `@Before` starts GreenMail and points
 * the app's mail settings at it through system properties. `@After` undoes both. `send` types an
 * address, taps send and waits for a toast, since sending runs off the main thread. The tests
 * check the delivered message, then each refusal path: a malformed address, an unknown address, a
 * failed send and no network.
 */
package com.selreno.cherishmessenger.auth

import android.net.ConnectivityManager
import android.widget.*
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.activities.ForgotCredentialsActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(AppRunner::class)
class ForgotCredentialsTest {
    /**
     * Binds port 0 to get a free port from the system, then closes the socket so GreenMail can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val mail = GreenMail(ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP))
    /**
     * The activity is built when the test instance is created, before `startMail` sets the SMTP
     * properties. The test therefore works only if those properties are read when a mail is sent.
     */
    private val activity = Robolectric.buildActivity(ForgotCredentialsActivity::class.java).setup().get()

    @Before
    fun startMail() {
        // The sender account that the app authenticates as on the local server.
        mail.setUser("sender@mail.example", "YOUR_SENDER_PASSWORD")
        mail.start()
        // Points the app's SMTP host and port at the local GreenMail server.
        System.setProperty("cherish.smtp.host", "localhost")
        System.setProperty("cherish.smtp.port", port.toString())
    }

    @After
    fun stopMail() {
        mail.stop()
        // Cleared so later tests in the same JVM do not send to a stopped server.
        System.clearProperty("cherish.smtp.host")
        System.clearProperty("cherish.smtp.port")
    }

    private fun send(email: String) {
        // Clears earlier toasts, so the wait below ends on this send's toast and not a previous
        // one.
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.email_text_input).setText(email)
        activity.findViewById<Button>(R.id.button_credential_send).performClick()
        // Waits up to the default 10 seconds, because the mail goes out on a background thread.
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun mailsStoredPasswordAndUserName() {
        TestSupport.addUser("auth_fay", "fay-pass9", email = "fay@mail.example")
        send("fay@mail.example")

        assertEquals("Credentials sent check your mail.", ShadowToast.getTextOfLatestToast())
        // `single()` also asserts that exactly one message arrived.
        val message = mail.receivedMessages.single()
        assertEquals("fay@mail.example", message.allRecipients.single().toString())
        val body = GreenMailUtil.getBody(message)
        // The body must contain both the stored password and the user name.
        assertTrue(body, body.contains("fay-pass9") && body.contains("auth_fay"))
    }

    @Test
    fun refusesBadOrUnknownEmailNoConnectionAndReportsMailFailure() {
        // An address without "@" is refused before any lookup.
        send("fay.mail.example")
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast())
        send("auth_nobody@mail.example")
        assertEquals("No such email exists.", ShadowToast.getTextOfLatestToast())

        TestSupport.addUser("auth_gus", email = "gus@mail.example")
        // With the server stopped, the send fails after the user is found, which gives the failure
        // toast.
        mail.stop()
        send("gus@mail.example")
        assertEquals("Couldn't send credentials, try again.", ShadowToast.getTextOfLatestToast())

        // No active network makes the app stop before it looks anything up.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        send("gus@mail.example")
        assertEquals("Check your internet connectivity and try again", ShadowToast.getTextOfLatestToast())
        // None of the refused attempts delivered mail.
        assertEquals(0, mail.receivedMessages.size)
    }
}
