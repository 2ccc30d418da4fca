/*
 * Drives the login form and checks its effects. `login` fills the two fields, taps the button,
 * runs queued main-looper work and returns the inline error text, or "" when the error view is
 * hidden. An empty result means no inline error, and the test then checks what a success leaves
 * behind: the Main activity started, preferences stored, and the token and active entry written in
 * the database. The second test walks each refusal in turn and confirms that nothing was stored or
 * started.
 */
package com.selreno.cherishmessenger.auth

import android.net.ConnectivityManager
import android.view.View
import android.widget.*
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.activities.LoginActivity
import com.selreno.cherishmessenger.activities.MainActivity
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class LoginTest {
    /**
     * Built anew for each test, because JUnit creates a fresh instance per test method.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun login(name: String, password: String): String {
        activity.findViewById<EditText>(R.id.usernameTextView).setText(name)
        activity.findViewById<EditText>(R.id.passwordTextView).setText(password)
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        // One idle is enough here, because the database answers are delivered on the main looper.
        TestSupport.idle()
        val error = activity.findViewById<TextView>(R.id.errorText)
        return if (error.visibility == View.VISIBLE) error.text.toString() else ""
    }

    @Test
    fun loginStoresProfileAndTokenAddsActiveEntryAndOpensMain() {
        TestSupport.addUser("auth_lee", "secret1", url = "file:///pics/lee.png")
        assertEquals("", login("auth_lee", "secret1"))

        // The next activity the login screen started, which is consumed by this read.
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Main receives `fromLogin = true`.
        assertTrue(main.getBooleanExtra("fromLogin", false))
        assertEquals("auth_lee", PreferenceUtils.getUserName())
        assertEquals("file:///pics/lee.png", PreferenceUtils.getUserProfileUrl())
        val token = PreferenceUtils.getUserToken()
        // The token is read from preferences, and the same value must then appear under both
        // `root/tokens` and the user record.
        assertTrue(token.isNotEmpty())
        assertEquals(token, read("root/tokens/auth_lee").getValue(String::class.java))
        assertEquals(token, read("root/users/auth_lee/token").getValue(String::class.java))
        // The active entry repeats the profile with an empty password; the email is the one
        // `addUser` made by default.
        assertEquals(Profile("auth_lee", token, "auth_lee@mail.example", "", "file:///pics/lee.png"),
            read("root/activeusers/auth_lee").getValue(Profile::class.java))
    }

    @Test
    fun loginRefusesBadFieldsUnknownUserWrongPasswordAndNoConnection() {
        TestSupport.addUser("auth_kim", "secret1")
        // A space, a dot and an emoji are each refused as a user name.
        assertEquals("Username not valid", login("auth kim", "secret1"))
        assertEquals("Username not valid", login("auth.kim", "secret1"))
        assertEquals("Username not valid", login("auth_kim\uD83D\uDE00", "secret1")) // emoji are filtered out
        // A 5-character password is refused before any lookup.
        assertEquals("Password not valid", login("auth_kim", "12345"))
        // An unknown user gives the same message both inline and as a toast.
        assertEquals("Account doesn't exist with username auth_nobody, try sign up first", login("auth_nobody", "secret1"))
        assertEquals("Account doesn't exist with username auth_nobody, try sign up first", ShadowToast.getTextOfLatestToast())
        // A wrong password shows the same text as a malformed one.
        assertEquals("Password not valid", login("auth_kim", "secret2"))
        // No failed attempt stored a user name or created an active entry.
        assertEquals("", PreferenceUtils.getUserName())
        assertTrue(!read("root/activeusers/auth_kim").exists())

        // Without an active network the app reports it and starts nothing. `nextStartedActivity`
        // is null over this whole test.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("No Internet Connection", login("auth_kim", "secret1"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
