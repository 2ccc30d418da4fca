/*
 * Feeds push payloads straight into the messaging service's onMessageReceived and onNewToken and
 * checks what follows: chat notices, incoming-call screens or missed-call notices, promo notices
 * with fetched images, an active-user entry and stored tokens. Each test signs in as push_me and
 * resets the static chat-online and busy flags that other test classes' screens can leave set, so
 * results don't depend on test order. Payloads are plain key-value pairs, and each receive idles
 * the main looper so posted work finishes before the notification manager, started activities or
 * the database are read.
 */
package com.selreno.cherishmessenger.settings

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.activities.AudioCallIncomingActivity
import com.selreno.cherishmessenger.activities.IncomingCallActivity
import com.selreno.cherishmessenger.chatmodule.ChatActivity
import com.selreno.cherishmessenger.services.MessagingService
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Calendar
import javax.imageio.ImageIO

@RunWith(AppRunner::class)
class MessagingServiceTest {
    private lateinit var service: MessagingService
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, looked up afresh on each use so it follows the current
     * application.
     */
    private val notices get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun start() {
        TestSupport.signIn("push_me")
        // Flags other tests' screens may have left set.
        ChatActivity.chatOnline = false
        IncomingCallActivity.isBusy = false
        AudioCallIncomingActivity.isBusy = false
        service = Robolectric.buildService(MessagingService::class.java).create().get()
    }

    private fun receive(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage(mapOf(*data)))
        TestSupport.idle()
    }

    /**
     * Renders a notice as title: text, the form every assertion compares against.
     */
    private fun Notification.text() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /**
     * The time field is now minus agoMs, so the service sees a call that began agoMs ago; room-7
     * and token-push_cal come back as extras on the ring screen.
     */
    private fun call(type: String, agoMs: Long) = receive("calltype" to type, "token" to "token-push_cal",
        "username" to "push_cal", "profileUrl" to "", "roomid" to "room-7",
        "time" to (Calendar.getInstance().timeInMillis - agoMs).toString())

    /**
     * Read from the application's shadow because the service starts activities without an activity
     * of its own; each read removes the intent it returns.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun chatMessagePostsNotice() {
        receive("message" to "hello", "username" to "push_bob")
        // Chat notices use id 13, and the sender's name is kept in preferences.
        assertEquals("push_bob: hello", notices.getNotification(13).text())
        assertEquals("push_bob", PreferenceUtils.getNotificationMessagesString())
    }

    @Test
    fun chatMessageWithChatOpenOrTextOffPostsNothing() {
        TestSupport.addUser("push_me")
        TestSupport.addUser("push_bob")
        // An open chat with the sender suppresses the notice.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("username", "push_bob")).setup()
        receive("message" to "hello", "username" to "push_bob")
        assertEquals(0, notices.size())
        chat.pause().stop().destroy()

        // With the chat closed but text notices switched off, nothing is posted either.
        PreferenceUtils.setTextActive(false)
        receive("message" to "hello", "username" to "push_bob")
        assertEquals(0, notices.size())
    }

    @Test
    fun freshCallRingsOldCallIsMissed() {
        // A 5 s old video call opens the video ring screen with the caller's name, room and token.
        call("video", 5_000)
        val video = started()!!
        assertEquals(IncomingCallActivity::class.java.name, video.component!!.className)
        assertEquals("push_cal", video.getStringExtra("username"))
        assertEquals("room-7", video.getStringExtra("roomid"))
        assertEquals("token-push_cal", video.getStringExtra("token"))

        call("audio", 5_000)
        val audio = started()!!
        assertEquals(AudioCallIncomingActivity::class.java.name, audio.component!!.className)
        assertEquals("room-7", audio.getStringExtra("roomid"))

        // A 46 s old call starts no screen and posts a missed-call notice under id 12 instead.
        call("audio", 46_000)
        assertNull(started())
        assertEquals("Cherish Messenger: Missed call from push_cal", notices.getNotification(12).text())
    }

    @Test
    fun busyOrSwitchedOffGetsNothing() {
        // The busy flag is reset in finally so a failure here can't leave later calls refused.
        IncomingCallActivity.isBusy = true
        try {
            call("video", 5_000)
        } finally {
            IncomingCallActivity.isBusy = false
        }
        PreferenceUtils.setAudioActive(false)
        call("audio", 5_000)
        PreferenceUtils.setVideoActive(false)
        // A 60 s old call would be missed, yet with video off not even a missed-call notice
        // appears.
        call("video", 60_000)
        assertNull(started())
        assertEquals(0, notices.size())
    }

    @Test
    fun addToActiveRewritesMyEntry() {
        // A plain string is left at the entry so the check proves the whole node is rewritten with
        // child fields.
        TestSupport.ref("root/activeusers/push_me").setValue("stale")
        receive("addtoactive" to "true")
        val entry = TestSupport.read("root/activeusers/push_me")
        assertEquals("push_me", entry.child("username").value)
        assertEquals("token-push_me", entry.child("token").value)
        assertEquals("push_me@mail.example", entry.child("email").value)
        assertEquals("", entry.child("password").value)
        // The service leaves its foreground state after the write.
        assertEquals(true, shadowOf(service).isForegroundStopped)
    }

    @Test
    fun promotionalMessagePostsNotice() {
        // One 8×8 PNG is served for every path, including both image URLs.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system choose a free port, read back below to build the URLs.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/"
            // An older promo, not tapped: the newest notice still opens its own link.
            receive("package_name" to "com.example.older", "title" to "Old game", "message" to "Try it",
                "promotional_image" to url + "big.png", "largeIconURI" to url + "icon.png")
            receive("package_name" to "com.example.game", "title" to "New game", "message" to "Try it",
                "promotional_image" to url + "big.png", "largeIconURI" to url + "icon.png")
        } finally {
            // Stopped in finally so a failing receive doesn't leave the server bound.
            server.stop(0)
        }
        // Both promos share notice id 0, so the second replaces the first.
        val notice = notices.getNotification(0)
        assertEquals("New game: Try it", notice.text())
        // The content intent carries the newest package, so tapping the replaced notice opens the
        // newer promo.
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(true, open.getBooleanExtra("SERVER_NOTIFICATION", false))
        assertEquals("com.example.game", open.getStringExtra("packagename"))

        // Images that can't be had leave the notice without them.
        receive("package_name" to "com.example.offline", "title" to "Offline game", "message" to "Try it",
            "promotional_image" to "http://localhost:1/big.png", "largeIconURI" to "http://localhost:1/icon.png")
        assertEquals("Offline game: Try it", notices.getNotification(0).text())
    }

    @Test
    fun newTokenStoredForStoredUserOnly() {
        TestSupport.addUser("push_me")
        service.onNewToken("fresh-token")
        TestSupport.idle()
        // A stored user gets the token in tokens, in its user node and in preferences.
        assertEquals("fresh-token", TestSupport.read("root/tokens/push_me").value)
        assertEquals("fresh-token", TestSupport.read("root/users/push_me/token").value)
        assertEquals("fresh-token", PreferenceUtils.getUserToken())

        // After preferences are cleared there is no stored user, so a new token changes neither
        // the database nor the stored preference.
        PreferenceUtils.clear()
        service.onNewToken("other-token")
        TestSupport.idle()
        assertEquals("fresh-token", TestSupport.read("root/tokens/push_me").value)
        assertEquals("", PreferenceUtils.getUserToken())
    }
}
