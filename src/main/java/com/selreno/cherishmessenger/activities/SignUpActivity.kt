/*
 * A sign-up screen that checks the username, email and password fields in a fixed order, then
 * reads the Realtime Database node root/users/<username> to make sure the name is free. If it is,
 * it saves the credentials and media flags through PreferenceUtils, gets a Firebase instance-ID
 * token, writes Profile records under both root/users and root/activeusers, and opens
 * SetProfileActivityInitial. onCreate sets up the preferences and database references before any
 * click can lead to signUpFirebase. GoogleAds is started, stopped and destroyed alongside the
 * activity lifecycle.
 */
package com.selreno.cherishmessenger.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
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
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.Connection
import com.selreno.cherishmessenger.utils.PreferenceUtils

class SignUpActivity : AppCompatActivity() {

    private lateinit var firebaseDatabase: FirebaseDatabase
    /**
     * Children are keyed by username, so an existing child means the name is already taken.
     */
    private lateinit var usersReference: DatabaseReference
    /**
     * Receives a second copy of the profile, with the password field left empty.
     */
    private lateinit var activeUsersReference: DatabaseReference
    /**
     * Assigned in initAds during onCreate, so it is always set by the time onResume, onPause and
     * onDestroy use it.
     */
    lateinit var googleAds: GoogleAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        init()
        setListeners()
        initAds()
        sendAnalyticsData()
        showAd()
    }


    private fun showAd() {
        // A zero delay still posts to the main looper, so the interstitial is requested after
        // onCreate returns rather than during it.
        Handler().postDelayed(Runnable {
            InterstitialAdSingleton.getInstance(this).showInterstitial()
        }, 0)

    }

    private fun init() {
        // Must run before any PreferenceUtils setter or getter, and signUpFirebase uses several of
        // them.
        PreferenceUtils.init(this)
        setFilter()
        firebaseDatabase = FirebaseDatabase.getInstance()
        usersReference = firebaseDatabase.getReference("root/users/")
        activeUsersReference = firebaseDatabase.getReference("root/activeusers/")
    }

    // Rejects surrogate and symbol characters (e.g. emoji) in the username
    private fun setFilter() {
        // Returning "" throws away the whole inserted chunk if even one character is a surrogate
        // or other-symbol. Returning null accepts the input unchanged. For example, pasting "ab"
        // followed by an emoji inserts nothing at all.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                val type = Character.getType(source[i])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    return@InputFilter ""
                }
            }
            null
        }
        // Assigns a new array, so any filters set on this field in the layout are replaced by this
        // single one.
        findViewById<EditText>(R.id.usernameTextView).filters = arrayOf(filter)
    }

    private fun initAds() {
        googleAds = GoogleAds(this, findViewById(R.id.adView))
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
        // Overwrites the shared AppController field each time this screen is created.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SignUp Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
        AnalyticSingletonClass.getInstance(this)
            .sendScreenAnalytics("SignUp activity")

    }

    private fun setListeners() {
        findViewById<AppCompatButton>(R.id.buttonSignUp).setOnClickListener {
            hideKeyboard()
            signUp()
        }
        findViewById<TextView>(R.id.signInText).setOnClickListener {
            startActivity(Intent(this@SignUpActivity, LoginActivity::class.java))
        }
    }

    private fun signUp() {
        // The spinner is shown and any old error hidden first. Every failing branch below reverses
        // both, while the success branch keeps the spinner until the database callback hides it.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorText).visibility = View.INVISIBLE
        // Checks run in the order connection, username, email, password, and only the first
        // failure is shown. For example, an empty username together with a bad email shows only
        // the username message.
        if (Connection.isConnected(this)) {
            if (isUsernameValid()) {
                if (isEmailValid()) {
                    if (isPasswordValid()) {
                        signUpFirebase()
                    } else {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.errorText).text = "Password not valid"
                    }
                } else {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.errorText).text = "Email not valid"
                }
            } else {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.errorText).text =
                    "Username cannot be empty or contain '.', $, [, ], /, #, and spaces"
            }
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorText).text = "No Internet Connection"
        }
    }

    private fun signUpFirebase() {
        val username = findViewById<EditText>(R.id.usernameTextView).text.toString().trim()
        // The listener removes itself in whichever callback fires first, so this works as a
        // one-time read of the username node.
        usersReference.child(username).addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                usersReference.child(username).removeEventListener(this)
                toast(databaseError.message)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                usersReference.child(username).removeEventListener(this)
                if (snapshot.exists()) {// Username already exists
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    toast("Username already exists")
                    return
                }
                val password = findViewById<EditText>(R.id.passwordTextView).text.toString()
                val email = findViewById<EditText>(R.id.emailTextView).text.toString()
                // These values are saved before the token request, so they stay stored even if
                // both the token fetch and the fallback fail.
                PreferenceUtils.setUserPassword(password)
                PreferenceUtils.setUserName(username)
                PreferenceUtils.setUserEmail(email)
                // Hidden here, before the token request, so the spinner is already gone on every
                // later outcome.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                PreferenceUtils.setAudioActive(true)
                PreferenceUtils.setVideoActive(true)
                PreferenceUtils.setTextActive(true)
                // The token comes back asynchronously. On success, both nodes are written, the
                // next screen opens, and finish removes this screen from the back stack.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(instanceIdResult: InstanceIdResult) {
                            val newUser = Profile(
                                username.trim(),
                                instanceIdResult.token,
                                email.trim(),
                                password,
                                ""
                            )
                            // The write result is not waited for; navigation follows straight
                            // away.
                            usersReference.child(username).setValue(newUser)
                            PreferenceUtils.setUserToken(instanceIdResult.token)
                            activeUsersReference.child(username)
                                .setValue(Profile(username, instanceIdResult.token, email, "", ""))
                            startActivity(Intent(this@SignUpActivity, SetProfileActivityInitial::class.java))
                            finish()
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            // Fall back to a previously stored token
                            if (PreferenceUtils.getUserToken() != "") {
                                val newUser = Profile(
                                    username.trim(),
                                    PreferenceUtils.getUserToken(),
                                    email.trim(),
                                    password,
                                    ""
                                )
                                usersReference.child(username).setValue(newUser)
                                activeUsersReference.child(username)
                                    .setValue(Profile(username, PreferenceUtils.getUserToken(), email, "", ""))
                                startActivity(Intent(this@SignUpActivity, SetProfileActivityInitial::class.java))
                                finish()
                            } else {
                                // The user stays on this screen with the fields unchanged and can
                                // tap the button again.
                                snack("something went wrong, try again")
                            }
                        }
                    })
            }
        })
    }

    private fun isEmailValid(): Boolean {
        val email = findViewById<EditText>(R.id.emailTextView).text.toString()
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email)
            .matches()
    }

    private fun isUsernameValid(): Boolean {
        val username = findViewById<EditText>(R.id.usernameTextView).text.toString()
        // The username becomes a Realtime Database child key, and those keys cannot contain '.',
        // '$', '#', '[', ']' or '/'. Spaces are rejected as well.
        return username.isNotEmpty() && !username.contains(" ") && !username.contains(".") && !username.contains("$") &&
                !username.contains("[") && !username.contains("]") && !username.contains("#") && !username.contains(
                    "/"
                )
    }

    private fun isPasswordValid(): Boolean {
        val password = findViewById<EditText>(R.id.passwordTextView).text.toString()
        // Requires at least six characters. For example, "abcde" (5) fails and "abcdef" (6)
        // passes.
        return password.isNotEmpty() && password.length > 5
    }


    fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            (this.currentFocus ?: View(
                this
            )).windowToken, 0
        )
    }

    fun snack(message: String) {
        // The button's root view is used as the Snackbar anchor, so the message appears over the
        // whole layout.
        Snackbar.make(findViewById<AppCompatButton>(R.id.buttonSignUp).rootView, message, Snackbar.LENGTH_SHORT).show()
    }

    fun log(message: String) {
        // Logs at error level no matter what the message is.
        Log.e("SignUpActivity", message)
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
