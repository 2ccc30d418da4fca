/*
 * Starts the local `RoomServer` and resolves the package's launcher activity from the package
 * manager. It drives that activity through Robolectric's full setup, then drains the main looper.
 * It prints the screen's class and title, then its visible view tree. The server is stopped in
 * `finally`, even when launching throws.
 */
package com.selreno.cherishmessenger

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import roomserver.RoomServer

/** Starts the app in Robolectric as Android would launch it, and prints what its first screen shows. */
@RunWith(AppRunner::class)
class StartApp {
    @Test
    fun start() {
        RoomServer.start(RoomServer.DEFAULT_PORT)
        try {
            val app = RuntimeEnvironment.getApplication()
            // `!!` fails if the manifest declares no launcher activity for this package.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
            // Runs work that the activity posted during setup, so the printed tree shows its
            // settled state.
            shadowOf(Looper.getMainLooper()).idle()
            println("Screen: ${activity.javaClass.simpleName} \"${activity.title}\"")
            show(activity.window.decorView, "")
        } finally {
            RoomServer.stop()
        }
    }

    private fun show(view: View, indent: String) {
        // A view that is INVISIBLE or GONE is skipped along with all its children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id carry `View.NO_ID` (-1), and generated ids can be non-positive.
        // Those have no resource entry name, so they print an empty id instead of making the
        // lookup throw.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        // Only TextViews and their subclasses, such as buttons and edit fields, print text and
        // hint. An EditText with empty text and a hint prints `""` followed by `(hint "...")`.
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val hint = (view as? TextView)?.hint?.let { " (hint \"$it\")" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text$hint")
        // Depth-first walk where each nesting level adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
