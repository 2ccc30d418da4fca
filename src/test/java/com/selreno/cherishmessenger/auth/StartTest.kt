/*
 * Checks what starting the app does. The application object is the ad controller, and it requested
 * an interstitial at start, which the ad network answered with no fill. Launching the package's
 * launcher activity with no stored user shows the login screen and stays there. After `signIn`
 * stores a user, the same launch forwards to Main and finishes itself. `launch` resolves the
 * launcher class from the package manager each time and runs the activity through Robolectric's
 * full setup.
 */
package com.selreno.cherishmessenger.auth

import android.app.Activity
import android.widget.Button
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.activities.LoginActivity
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.ads.AppController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppRunner::class)
class StartTest {
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()
    }

    @Test
    fun startInitialisesAdsAndShowsLoginOrMain() {
        // The controller's instance is the running application object.
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance())
        // Lets the ad request's answer arrive before the log is checked.
        TestSupport.idle()
        // the first interstitial was requested at start; the ad network answers that it has none
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").any { it.msg == "interstitial_placement: No Fill" })

        val login = launch()
        assertTrue(login is LoginActivity)
        assertEquals("Login", login.title)
        assertTrue(login.findViewById<Button>(R.id.buttonLogin).isShown)
        // With no stored user the launcher stays on login and starts nothing.
        assertNull(shadowOf(login).nextStartedActivity)

        TestSupport.signIn("auth_start")
        val stored = launch()
        // With a stored user, the same launch hands over to Main.
        assertEquals(MainActivity::class.java.name, shadowOf(stored).nextStartedActivity.component!!.className)
        assertTrue(stored.isFinishing)
    }
}
