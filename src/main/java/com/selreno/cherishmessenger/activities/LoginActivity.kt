/*
 * Runs the login screen: a saved username sends the user straight to MainActivity, and otherwise
 * the layout, ads, analytics and click handlers are set up. Tapping login checks the connection
 * and the local username and password rules, then reads root/users/<username> once and compares
 * the typed password with the stored one. On a match, profile fields go into PreferenceUtils, an
 * instance ID token is fetched and written under tokens, users and activeusers, and MainActivity
 * opens with the fromLogin extra. The ad lifecycle follows the activity's resume, pause and
 * destroy callbacks.
 */
package com.selreno.cherishmessenger.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.GoogleAds
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.Connection
import com.selreno.cherishmessenger.utils.PreferenceUtils
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    private lateinit var firebaseDatabase: FirebaseDatabase
    // The three references are assigned in init(), which onCreate runs before any click handler
    // can reach firebaseLogin().
    lateinit var usersReference: DatabaseReference
    lateinit var activeUsersReference: DatabaseReference
    lateinit var tokensReference: DatabaseReference
    // Created in initAds(); onResume, onPause and onDestroy all rely on it being set during
    // onCreate.
    lateinit var googleAds: GoogleAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preferences must be initialised before getUserName() reads from them.
        PreferenceUtils.init(this)
        if (PreferenceUtils.getUserName() != "") {//means already logged in
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // finish() does not return from onCreate, so the layout, ads and listeners below are
            // still set up; this also keeps googleAds assigned for onDestroy.
            finish()
        }
        setContentView(R.layout.activity_login)
        title = "Login"

        initAds()
        init()
        setClickListeners()
        sendAnalyticsData()
    }

    private fun initAds() {
        // adView comes from the layout, so this must run after setContentView.
        googleAds = GoogleAds(this, adView)
    }

    override fun onResume() {
        super.onResume()
        googleAds.startAdsCall()
    }

    override fun onPause() {
        super.onPause()
        googleAds.stopAdsCall()
    }

    override fun onDestroy() {
        super.onDestroy()
        googleAds.destroyAds()
    }

    private fun sendAnalyticsData() {
        // The instance is stored on AppController first because the next lines log through that
        // shared field.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login Activity")
        AppController.mFirebaseAnalytics.logEvent("select_content", bundle)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Login activity")
    }

    private fun init() {
        PreferenceUtils.init(this)


        firebaseDatabase = FirebaseDatabase.getInstance()
        setFilter()

        // Each user record is a child keyed by its username, as firebaseLogin() and the token
        // writes expect.
        usersReference = firebaseDatabase.getReference("root/users/")
        activeUsersReference = firebaseDatabase.getReference("root/activeusers/")
        tokensReference = firebaseDatabase.getReference("root/tokens/")
    }

    private fun setFilter() {

        // Rejects input containing surrogate or other-symbol characters (e.g. emoji)
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                // An emoji arrives as a surrogate pair, so each of its chars reports SURROGATE.
                val type = Character.getType(source[i])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    // Returning "" drops the whole inserted chunk, so pasting "ab😀" inserts
                    // nothing at all, not just "ab".
                    return@InputFilter ""
                }
            }
            // Null tells the framework to accept the input unchanged.
            null
        }

        // Assigning a new array replaces any filters set in the layout, such as a length limit.
        usernameTextView.filters = arrayOf(filter)


    }

    private fun setClickListeners() {

        signUpText.setOnClickListener {
            // SignUp and ForgotCredentials open on top without finishing this screen, so Back
            // returns here.
            startActivity(Intent(this@LoginActivity, SignUpActivity::class.java))
        }

        buttonLogin.setOnClickListener {
            hideKeyboard()
            login()
        }

        forgotCredentialsTextView.setOnClickListener {
            startActivity(Intent(this@LoginActivity, ForgotCredentialsActivity::class.java))
        }
    }

    private fun login() {
        // The spinner is shown up front and each failing branch hides it again; checks run in
        // order connection, username, password, and only the first failure's message is shown.
        progressBar.visibility = View.VISIBLE
        errorText.visibility = View.INVISIBLE
        if (Connection.isConnected(this)) {
            if (isUsernameValid()) {
                if (isPasswordValid()) {
                    firebaseLogin()
                } else {
                    progressBar.visibility = View.INVISIBLE
                    errorText.visibility = View.VISIBLE
                    errorText.text = "Password not valid"
                }
            } else {
                progressBar.visibility = View.INVISIBLE
                errorText.visibility = View.VISIBLE
                errorText.text = "Username not valid"
            }
        } else {
            progressBar.visibility = View.INVISIBLE
            errorText.visibility = View.VISIBLE
            errorText.text = "No Internet Connection"
        }
    }

    private fun firebaseLogin() {

        // Trimming does not change a name that passed isUsernameValid(), because spaces are
        // already rejected there.
        val username = usernameTextView.text.toString().trim()
        usersReference.child(username).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                // The listener is removed on its first callback, making this a one-time read; left
                // attached, the token write under this same user would fire onDataChange again and
                // repeat the whole login.
                usersReference.child(username).removeEventListener(this)
                progressBar.visibility = View.INVISIBLE
                if (data.exists()) {
                    val profile = data.getValue(Profile::class.java)
                    // The typed password is compared exactly with the stored one, with no trimming
                    // or case folding.
                    if (profile != null && passwordTextView.text.toString() == profile.password) {

                        // These preferences are saved before the token fetch, so a saved username
                        // exists even if the fetch fails, and the next onCreate skips straight to
                        // MainActivity.
                        PreferenceUtils.setUserPassword(profile.password)
                        PreferenceUtils.setUserName(profile.username)
                        PreferenceUtils.setUserEmail(profile.email)
                        PreferenceUtils.setUserProfileUrl(profile.profileUrl)
                        PreferenceUtils.setAudioActive(true)
                        PreferenceUtils.setVideoActive(true)
                        PreferenceUtils.setTextActive(true)
                        // The instance ID is fetched asynchronously, so its success or failure
                        // listener decides what happens next.
                        FirebaseInstanceId.getInstance().instanceId
                            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                                override fun onSuccess(result: InstanceIdResult?) {
                                    val token = result!!.getToken()
                                    PreferenceUtils.setUserToken(token)

                                    // The token is written to tokens/<username> and
                                    // users/<username>/token without waiting, and MainActivity
                                    // opens only after the activeusers write below succeeds.
                                    tokensReference.child(username).setValue(result.getToken())
                                    usersReference.child(username).child("token").setValue(result.getToken())
                                    // The active-user entry is keyed by the stored
                                    // profile.username, not the typed one, and carries the freshly
                                    // fetched token.
                                    activeUsersReference.child(profile.username)
                                        .setValue(
                                            Profile
                                                (
                                                profile.username,
                                                token,
                                                profile.email,
                                                "",
                                                profile.profileUrl
                                            )
                                        )
                                        .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(unused: Void?) {
                                                val intent = Intent(
                                                    this@LoginActivity,
                                                    MainActivity::class.java
                                                )
                                                // fromLogin tells MainActivity that it was opened by
                                                // a fresh login and not by the saved-username
                                                // shortcut.
                                                intent.putExtra("fromLogin", true)
                                                startActivity(intent)
                                                finish()
                                            }
                                        })
                                }
                            })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(exception: Exception) {
                                    //check prefs if we can use old token
                                    if (PreferenceUtils.getUserToken() != "") {
                                        val intent = Intent(
                                            this@LoginActivity,
                                            MainActivity::class.java
                                        )
                                        intent.putExtra("fromLogin", true)
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        errorText.visibility = View.VISIBLE
                                        errorText.text = "Something went wrong, try again"
                                    }
                                }
                            })

                    } else {
                        // A wrong password is reported both as a snackbar and in errorText.
                        snack("Password not valid")
                        errorText.visibility = View.VISIBLE
                        errorText.text = "Password not valid"
                    }
                } else {
                    // An empty snapshot means there is no record under that username key.
                    toast("Account doesn't exist with username $username, try sign up first")
                    errorText.visibility = View.VISIBLE
                    errorText.text =
                        "Account doesn't exist with username $username, try sign up first"
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // A cancelled read also detaches the listener and hides the spinner, then shows
                // the database error message.
                usersReference.child(username).removeEventListener(this)
                progressBar.visibility = View.INVISIBLE
                toast(error.message)
            }
        })

    }

    // Rejects empty names and any containing a space or one of . $ [ ] # /, characters that
    // Realtime Database keys cannot hold; for example "ann.b" fails and "ann_b" passes.
    private fun isUsernameValid(): Boolean {
        val name: String = usernameTextView.text.toString()
        if (name.isEmpty() || name.contains(" ") || name.contains(".") || name.contains("$") || name.contains(
                "["
            )
            || name.contains("]") || name.contains("#") || name.contains("/")
        )
            return false

        return true
    }

    private fun isPasswordValid(): Boolean {
        val password: String = passwordTextView.text.toString()
        // A password needs at least six characters: "abcde" fails, "abcdef" passes.
        if (password.isEmpty() || password.length <= 5)
            return false

        return true
    }

    // Called before login() so the keyboard is closed before the spinner or error text appears.
    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = this.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun snack(message: String) {
        // The snackbar is attached to the button's root view, so it shows at the bottom of the
        // whole window.
        val snackbar = Snackbar
            .make(
                buttonLogin.rootView, message,
                Snackbar.LENGTH_LONG
            )
        snackbar.show()
    }

    private fun log(message: String) {
        Log.e("LoginActivity", message)
    }

    internal fun toast(message: String) {
        // A short toast is used for the unknown-username and database-error messages.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
