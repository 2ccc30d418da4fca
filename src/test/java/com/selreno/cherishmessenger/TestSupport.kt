/*
 * Drives the app's main looper and its database from tests. The looper runs paused, so queued work
 * runs only when `idle` is called. `waitFor` repeats `idle` until a condition holds, for results
 * that arrive from background threads. `read`, `addUser` and `signIn` seed or inspect the same
 * database tree and stored preferences the app itself uses. The values written by `addUser` and
 * `signIn` match each other: the token is `token-<name>`, the password is `secret1` and the email
 * is `<name>@mail.example`. `cancelPermissionRationale` plays out Dexter's permission flow by
 * hand, because Robolectric never runs the activities an app starts.
 */
package com.selreno.cherishmessenger

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.karumi.dexter.DexterActivity
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Helpers the tests share. The database stand-in keeps one tree per test sandbox: each test takes its own user names. */
object TestSupport {
    /**
     * Runs every task queued on the main looper up to the current clock, without advancing time.
     * Delayed tasks need `idleFor` instead.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for work that crosses background threads. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // The deadline in milliseconds, so the default of 10 seconds gives 10000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Idling comes before the check, so `done` sees callbacks that background threads
            // posted since the last pass.
            idle()
            if (done()) return
            // The deadline is checked only after `done` fails, so a result that arrives right at
            // the deadline still counts. Otherwise this throws IllegalStateException "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives background threads time to post their results.
            Thread.sleep(20)
        }
    }

    /** Pulls [swipe] to refresh, as a user's pull would, and lets the reload arrive. */
    fun pullToRefresh(swipe: SwipeRefreshLayout) {
        startRefresh(swipe)
        idle()
    }

    fun startRefresh(swipe: SwipeRefreshLayout) {
        // Reads the layout's private listener by reflection and calls `onRefresh` directly. This
        // skips the spinner and `isRefreshing`. It throws if the private field is absent, and
        // fails on the cast if no listener was set.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Taps [button], which asks for camera and microphone, and cancels the explanation Dexter has shown first. */
    fun cancelPermissionRationale(screen: Activity, button: Int) {
        screen.findViewById<View>(button).performClick()
        // Makes the CAMERA request report that a rationale is due, so the explanation dialog
        // appears instead of the system prompt.
        shadowOf(screen.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Robolectric only records started activities, so the DexterActivity intent the click
        // produced is taken and run through setup by hand.
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
    }

    /**
     * Paths are relative to the default database instance's root, for example "root/users/ann".
     */
    fun ref(path: String) = FirebaseDatabase.getInstance().getReference(path)

    /** The value at [path] as the app would read it once. */
    fun read(path: String): DataSnapshot {
        // `onCancelled` leaves `result` null. So does a value that has not arrived after one
        // `idle`. Either way the `!!` below throws.
        var result: DataSnapshot? = null
        ref(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) { result = data }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return result!!
    }

    /** A registered user, as sign up leaves it. */
    fun addUser(name: String, password: String = "secret1", email: String = "$name@mail.example", url: String = "") {
        ref("root/users/$name").setValue(Profile(name, "token-$name", email, password, url))
        // The token is also kept under `root/tokens`, the same token as in the user record.
        ref("root/tokens/$name").setValue("token-$name")
        // Flushes the writes, so the app sees the user on its next read.
        idle()
    }

    /** This device's stored user, as log in leaves it. */
    fun signIn(name: String, url: String = "") {
        // `init` is called with the application before any setter.
        PreferenceUtils.init(RuntimeEnvironment.getApplication())
        // Only stored preferences are written here, no database record. A test that needs the user
        // to exist as well calls `addUser` with the same name.
        PreferenceUtils.setUserName(name)
        PreferenceUtils.setUserEmail("$name@mail.example")
        PreferenceUtils.setUserPassword("secret1")
        PreferenceUtils.setUserProfileUrl(url)
        PreferenceUtils.setUserToken("token-$name")
    }
}
