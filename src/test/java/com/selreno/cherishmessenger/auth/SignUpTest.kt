/*
 * Drives the sign-up form. `signUp` fills name, email and password, taps the button, runs queued
 * main-looper work and returns the inline error text, or "" when the error view is hidden. The
 * first test checks what a successful sign-up writes: the full user record, the active entry,
 * stored preferences, and the move to the first picture screen. The second test goes through each
 * field refusal, a taken name and a missing connection. It confirms that the taken user's record
 * is left untouched and that nothing is written or started.
 */
package com.selreno.cherishmessenger.auth

import android.net.ConnectivityManager
import android.view.View
import android.widget.*
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.activities.SetProfileActivityInitial
import com.selreno.cherishmessenger.activities.SignUpActivity
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class SignUpTest {
    private val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()

    private fun signUp(name: String, email: String, password: String): String {
        activity.findViewById<EditText>(R.id.usernameTextView).setText(name)
        activity.findViewById<EditText>(R.id.emailTextView).setText(email)
        activity.findViewById<EditText>(R.id.passwordTextView).setText(password)
        activity.findViewById<Button>(R.id.buttonSignUp).performClick()
        TestSupport.idle()
        val error = activity.findViewById<TextView>(R.id.errorText)
        return if (error.visibility == View.VISIBLE) error.text.toString() else ""
    }

    @Test
    fun signUpCreatesUserAndActiveEntryThenAsksForPicture() {
        // An empty string means the error view stayed hidden.
        assertEquals("", signUp("auth_sam", "sam@mail.example", "secret1"))

        assertEquals(SetProfileActivityInitial::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The sign-up screen finishes itself after starting the picture screen.
        assertTrue(activity.isFinishing)
        val token = PreferenceUtils.getUserToken()
        assertTrue(token.isNotEmpty())
        val profile = Profile("auth_sam", token, "sam@mail.example", "secret1", "")
        // The user record keeps the password as typed, along with the token from preferences.
        assertEquals(profile, read("root/users/auth_sam").getValue(Profile::class.java))
        // The shared active entry carries no password.
        assertEquals(profile.copy(password = ""), read("root/activeusers/auth_sam").getValue(Profile::class.java))
        assertEquals("auth_sam", PreferenceUtils.getUserName())
    }

    @Test
    fun signUpRefusesBadFieldsTakenNameAndNoConnection() {
        // The shared message for every refused user name.
        val badName = "Username cannot be empty or contain '.', $, [, ], /, #, and spaces"
        assertEquals(badName, signUp("", "a@mail.example", "secret1"))
        // A "#" is refused, and so is a name that becomes empty once emoji are filtered out.
        assertEquals(badName, signUp("auth_a#b", "a@mail.example", "secret1"))
        assertEquals(badName, signUp("\uD83D\uDE00", "a@mail.example", "secret1")) // emoji are filtered out
        // An email without "@" is refused, and so is a 5-character password.
        assertEquals("Email not valid", signUp("auth_ann", "ann.mail.example", "secret1"))
        assertEquals("Password not valid", signUp("auth_ann", "a@mail.example", "12345"))

        TestSupport.addUser("auth_taken", "other11")
        // A taken name shows no inline error; the refusal comes only as a toast.
        assertEquals("", signUp("auth_taken", "t@mail.example", "secret1"))
        assertEquals("Username already exists", ShadowToast.getTextOfLatestToast())
        // The existing account still has its own password, so it was not overwritten.
        assertEquals("other11", read("root/users/auth_taken/password").getValue(String::class.java))

        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Without a network the form reports it, and neither starts an activity nor writes the
        // user.
        assertEquals("No Internet Connection", signUp("auth_ann", "a@mail.example", "secret1"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!read("root/users/auth_ann").exists())
    }
}
