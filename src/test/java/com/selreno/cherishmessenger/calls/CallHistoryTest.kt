/*
 * Tests the video and audio call history tabs through the same steps, each tab hosted alone in a
 * plain AppCompatActivity. `history` seeds three calls, one from a user who never existed, and
 * checks the list and its behaviour. The list runs newest first. A tap on a known user starts the
 * outgoing call screen with that user's name and token. A tap on a missing user starts nothing. A
 * long press enters selection, and deleting the selection removes it from the list and the
 * database. `row` lays the list out at a fixed size so its rows exist before they are clicked or
 * read.
 */
package com.selreno.cherishmessenger.calls

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.idle
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.TestSupport.ref
import com.selreno.cherishmessenger.activities.AudioCallOutgoingActivity
import com.selreno.cherishmessenger.activities.CallOutgoingActivity
import com.selreno.cherishmessenger.fragments.AudioFragment
import com.selreno.cherishmessenger.fragments.VideoFragment
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The video and audio call history: newest first, a tap calls back, long press selects, delete removes. */
@RunWith(AppRunner::class)
class CallHistoryTest {
    @Test
    fun videoHistory() = history(VideoFragment(), "videochats", CallOutgoingActivity::class.java, "calls_sal")

    @Test
    fun audioHistory() = history(AudioFragment(), "audiochats", AudioCallOutgoingActivity::class.java, "calls_tod")

    @Test
    fun refreshedTabLeavesNoListenerBehindOnceMainIsGone() {
        TestSupport.signIn("calls_ref")
        // Runs once for the video node and once for the audio node.
        for ((node, tab) in listOf("videochats" to ::VideoFragment, "audiochats" to ::AudioFragment)) {
            ref("root/$node/calls_ref").push().setValue(Call("calls_ref_a", "", "01/02/25, 10:00 AM", CallType.IN.ordinal))
            val fragment = tab()
            val main = host(fragment)
            // Refreshes once, then destroys the host, so any listener added by the refresh would
            // outlive the screen.
            TestSupport.pullToRefresh(fragment.requireView().findViewById(R.id.swipeContainer))
            main.pause().stop().destroy()
            // A call pushed after the host is gone.
            ref("root/$node/calls_ref").push().setValue(Call("calls_ref_b", "", "01/02/25, 11:00 AM", CallType.IN.ordinal))
            idle()
            val again = tab()
            host(again)
            // A fresh tab shows each call once, newest first.
            assertEquals(listOf("calls_ref_b", "calls_ref_a"), names(again))
        }
    }

    private fun history(fragment: Fragment, node: String, outgoing: Class<*>, me: String) {
        // `_old` exists before the calls are pushed, `_new` is added afterwards, and `_gone` is
        // never added.
        TestSupport.addUser("${me}_old")
        TestSupport.signIn(me)
        // Oldest first, as pushed; the "gone" user no longer exists.
        for ((name, type) in listOf("${me}_old" to CallType.OUT, "${me}_gone" to CallType.IN, "${me}_new" to CallType.IN))
            // All three calls share one timestamp, so the order comes from push keys. Those keys
            // sort in the order the calls were pushed.
            ref("root/$node/$me").push().setValue(Call(name, "", "01/02/25, 10:00 AM", type.ordinal))
        TestSupport.addUser("${me}_new")
        val activity = host(fragment).get()
        // Shown in reverse push order, so row 0 is `_new`, row 1 is `_gone` and row 2 is `_old`.
        assertEquals(listOf("${me}_new", "${me}_gone", "${me}_old"), names(fragment))

        row(fragment, 2).performClick()
        idle()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(outgoing.name, call.component!!.className)
        // Row 2 is `_old`. The call screen gets its name, the token `addUser` stored, and an empty
        // picture URL.
        assertEquals(listOf("${me}_old", "token-${me}_old", ""), listOf("username", "token", "userprofile").map { call.getStringExtra(it) })
        // Row 1 is `_gone`, whose user record does not exist, so no call starts.
        row(fragment, 1).performClick()
        // Nor does a later change of the called user's token place a call.
        ref("root/users/${me}_old/token").setValue("token-2")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById<View>(R.id.progressBar).visibility)

        // Long press selects; in selection a tap toggles instead of calling.
        row(fragment, 0).performLongClick()
        row(fragment, 1).performClick()
        row(fragment, 2).performClick()
        row(fragment, 2).performClick()
        assertEquals("2 selected", activity.findViewById<TextView>(androidx.appcompat.R.id.action_bar_title).text.toString())
        // Delete asks for confirmation, which the positive button gives.
        activity.findViewById<View>(R.id.chat_menu_delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        // Only the unselected `_old` call remains in the database and in the list, and no call was
        // started along the way.
        assertEquals(listOf("${me}_old"), read("root/$node/$me").children.map { it.getValue(Call::class.java)!!.username })
        assertEquals(listOf("${me}_old"), names(fragment))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** A screen that shows [fragment], as Main's tab does. */
    private fun host(fragment: Fragment) = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also {
        // `commitNow` attaches the fragment at once, so its view exists when this returns.
        it.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
    }

    private fun Fragment.recycler() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

    private fun row(f: Fragment, i: Int): View {
        val rv = f.recycler()
        // Measures and lays out at a fixed 1080x1920. Without a layout the list has no view
        // holders, and the `!!` below throws; all three seeded rows fit on this screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * One name per adapter item, read from the laid-out rows in adapter order.
     */
    private fun names(f: Fragment) = (0 until f.recycler().adapter!!.itemCount).map { row(f, it).findViewById<TextView>(R.id.name).text.toString() }
}
