/*
 * Tests of another user's profile screen: blocking and unblocking, refusing chat and calls when
 * that user has blocked the viewer, asking for call permissions again after the explanation is
 * cancelled, and refusals while offline. open starts ProfileActivity with the user's name, a
 * token, an email and an empty profileUrl, then idles so block state read from the database is
 * shown. Checks that wait on the database poll with waitFor.
 */
package com.selreno.cherishmessenger.social

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.view.View
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.addUser
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.TestSupport.signIn
import com.selreno.cherishmessenger.TestSupport.waitFor
import com.selreno.cherishmessenger.activities.AudioCallOutgoingActivity
import com.selreno.cherishmessenger.activities.CallOutgoingActivity
import com.selreno.cherishmessenger.activities.ProfileActivity
import com.selreno.cherishmessenger.chatmodule.ChatActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class ProfileTest {
    private fun open(name: String): ProfileActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
                .putExtra("username", name).putExtra("token", "token-$name")
                .putExtra("email", "$name@mail.example").putExtra("profileUrl", "")
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Found from the window's decor view rather than the activity content.
     */
    private fun blockButton(profile: ProfileActivity) = profile.window.decorView.findViewById<Button>(R.id.blockButton)

    @Test
    fun blockAndUnblockFromMenu() {
        addUser("pat_social")
        signIn("me_prof")
        val profile = open("pat_social")
        val block = blockButton(profile)
        assertEquals("Block", block.text.toString())

        // Blocking stores the user's own name under blocked/<viewer>/<user>. A new screen also
        // shows "Unblock", so the state is read back from the database.
        block.performClick()
        idle()
        assertEquals("Unblock", block.text.toString())
        assertEquals("pat_social", read("root/blocked/me_prof/pat_social").value)
        assertEquals("Unblock", blockButton(open("pat_social")).text.toString())

        // The same button undoes it: the node is removed and the label goes back to "Block".
        block.performClick()
        idle()
        assertEquals("Block", block.text.toString())
        assertFalse(read("root/blocked/me_prof/pat_social").exists())
    }

    @Test
    fun chatAndCallsRefusedOnlyWhenBlockedByThatUser() {
        addUser("kim_social")
        signIn("me_prof2")
        // Camera and microphone are granted up front, so only the block state can stop the calls.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The block is set in both directions. Only the entry kim_social owns causes refusals:
        // once it is removed, the viewer's own block on kim_social still allows chat and both
        // calls.
        ref("root/blocked/kim_social/me_prof2").setValue("me_prof2")
        ref("root/blocked/me_prof2/kim_social").setValue("kim_social")
        idle()
        val profile = open("kim_social")
        val icons = listOf(R.id.textIcon, R.id.videoIcon, R.id.audioCallIcon)
        for (icon in icons) {
            // Clears the last toast so each icon's message is checked on its own.
            ShadowToast.reset()
            profile.findViewById<View>(icon).performClick()
            // The block check finishes later, so the test polls until a toast appears.
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("You have been blocked by this user.", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(profile).nextStartedActivity)
        }

        ref("root/blocked/kim_social/me_prof2").removeValue()
        val screens = listOf(ChatActivity::class.java, CallOutgoingActivity::class.java, AudioCallOutgoingActivity::class.java)
        for ((icon, screen) in icons.zip(screens)) {
            profile.findViewById<View>(icon).performClick()
            var opened: Intent? = null
            // nextStartedActivity removes the intent it returns, so it is saved inside the poll.
            waitFor { shadowOf(profile).nextStartedActivity?.also { opened = it } != null }
            assertEquals(screen.name, opened!!.component!!.className)
            assertEquals("kim_social", opened!!.getStringExtra("username"))
        }
    }

    @Test
    fun callsCanBeAskedForAgainAfterPermissionExplanationIsCancelled() {
        addUser("ida_social")
        signIn("me_prof4")
        val profile = open("ida_social")
        for (icon in listOf(R.id.videoIcon, R.id.audioCallIcon)) {
            ShadowToast.reset()
            TestSupport.cancelPermissionRationale(profile, icon)
            assertEquals("Grant Permissions From Settings.", ShadowToast.getTextOfLatestToast())
        }
        // After both explanations are cancelled, granting the permissions still lets the video
        // call start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        profile.findViewById<View>(R.id.videoIcon).performClick()
        waitFor { shadowOf(profile).nextStartedActivity?.component?.className == CallOutgoingActivity::class.java.name }
    }

    @Test
    fun offlineBlockAndChatRefused() {
        signIn("me_prof3")
        val profile = open("lou_social")
        // With no active network both buttons toast "No Internet Connectivity", nothing is written
        // to blocked and no screen is started.
        shadowOf(profile.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (button in listOf(blockButton(profile), profile.findViewById<View>(R.id.textIcon))) {
            ShadowToast.reset()
            button.performClick()
            idle()
            assertEquals("No Internet Connectivity", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(read("root/blocked/me_prof3/lou_social").exists())
        assertNull(shadowOf(profile).nextStartedActivity)
    }
}
