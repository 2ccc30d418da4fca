/*
 * Tests of the main screen after sign-in: its three tabs, the token it publishes, removal of stale
 * call nodes under the user, the settings and profile icons, logout, and opening a link sent with
 * a server notification. Started activities are read in order from the Robolectric shadow's queue.
 */
package com.selreno.cherishmessenger.social

import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport.addUser
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.TestSupport.signIn
import com.selreno.cherishmessenger.activities.LoginActivity
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.activities.SetProfileActivity
import com.selreno.cherishmessenger.activities.SettingsActivity
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class MainTest {
    /**
     * Call nodes under the user's entry that Main is expected to remove when it starts.
     */
    private val calls = listOf("calls", "roomid", "received", "ringing", "time")

    @Test
    fun mainRegistersShowsTabsOpensScreensAndLogsOut() {
        addUser("max_social")
        for (node in calls) ref("root/users/max_social/$node").setValue("stale")
        signIn("max_social")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Users", "Video Calls", "Audio Calls"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The stored token must differ from "token-max_social" and match the one published under
        // activeusers.
        val token = PreferenceUtils.getUserToken()
        assertNotEquals("token-max_social", token)
        assertEquals(token, read("root/activeusers/max_social/token").value)
        for (node in calls) assertFalse(node, read("root/users/max_social/$node").exists())

        // nextStartedActivity pops the oldest started intent, so each click is checked right after
        // it.
        val started = shadowOf(main)
        main.findViewById<View>(R.id.settingsIcon).performClick()
        assertEquals(SettingsActivity::class.java.name, started.nextStartedActivity.component!!.className)
        main.findViewById<View>(R.id.toolbarProfileImage).performClick()
        assertEquals(SetProfileActivity::class.java.name, started.nextStartedActivity.component!!.className)

        // Logout starts login, finishes Main and leaves the name and token as empty strings.
        main.findViewById<View>(R.id.logoutIcon).performClick()
        assertEquals(LoginActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertEquals("", PreferenceUtils.getUserName())
        assertEquals("", PreferenceUtils.getUserToken())
    }

    @Test
    fun serverNotificationOpensItsLink() {
        signIn("nia_social")
        // The link travels in the "packagename" extra; with SERVER_NOTIFICATION set, Main is
        // expected to open it with ACTION_VIEW.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra("SERVER_NOTIFICATION", true).putExtra("packagename", "https://news.example/offer")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://news.example/offer"), opened.data)

        // A link that no installed app opens leaves Main running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // putExtra changes the same intent, so only the link differs from the first run.
        val unopened = Robolectric.buildActivity(MainActivity::class.java, intent.putExtra("packagename", "market://details?id=x")).setup().get()
        assertNull(shadowOf(unopened).nextStartedActivity)
        assertFalse(unopened.isFinishing)
    }
}
