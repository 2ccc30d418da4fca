/*
 * Places an outgoing audio call over Firebase Realtime Database and waits for the callee to
 * answer. It writes the caller's call nodes under root/users, adds a log entry under
 * root/audiochats, then watches the callee's audioringing flag and later its audioreceived flag.
 * Each wait has its own timeout. When the callee receives the call, it opens AudioCallActivity
 * with a fresh room id, and any return from that screen shows an interstitial and closes this one.
 * The handlers, the two listeners and usersReference are shared between these steps, and onDestroy
 * undoes them whichever way the screen ends.
 */
package com.selreno.cherishmessenger.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.selreno.cherishmessenger.webrtc.call.AudioCallActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

class AudioCallOutgoingActivity : AppCompatActivity() {

    /**
     * Handler() with no arguments binds to the looper of the thread that builds the activity, so
     * the timeout runnables run on the UI thread and can call finish() directly.
     */
    private val stopReceivedHandler = Handler()
    private val stopRingingHandler = Handler()
    private var roomid = ""
    lateinit var myName: String
    lateinit var currUserName: String
    lateinit var currUserProfileUrl: String
    lateinit var currUserToken: String
    lateinit var usersReference: DatabaseReference
    lateinit var callReceivedValueEventListener: ValueEventListener
    lateinit var callRingingValueEventListener: ValueEventListener
    /**
     * Set only by the received timeout, which has already deleted the caller's nodes, so that
     * onDestroy does not delete them a second time.
     */
    var stoppedByDelayedHandler = false

    companion object {
        var isBusy = false;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_call_outgoing)
        // initFirebase must run before init, because init calls addCall, which uses usersReference
        // right away.
        initFirebase()
        init()
        setClickListeners()
        sendAnalyticsData()
    }

    private fun sendAnalyticsData() {
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Audio Call OutGoing Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Audio Call Outgoing Activity")

    }

    private fun init() {
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        // The !! calls require the intent to carry username, token and userprofile; a missing
        // extra throws here. An empty userprofile is allowed and selects the default image in
        // setContent.
        currUserName = intent.extras!!.getString("username")!!
        currUserToken = intent.extras!!.getString("token")!!
        currUserProfileUrl = intent.extras!!.getString("userprofile")!!
        setContent()
        addCall()
    }

    private fun initReceivedHandler() {
        // Scheduled only once the callee is ringing, so the full wait can reach about 30 s for
        // ringing plus 40 s for pickup, roughly 70 s.
        stopReceivedHandler.postDelayed(object : Runnable {
            override fun run() {
                logNtoast("stopReceivedHandler.postDelayed")
                usersReference.child(currUserName).child("audioreceived")
                        .removeEventListener(callReceivedValueEventListener)
                // These are the same three nodes that addCall wrote, so the callee no longer sees
                // a pending call.
                usersReference.child(myName).child("audiocalls").removeValue()
                usersReference.child(myName).child("roomid").removeValue()
                usersReference.child(myName).child("time").removeValue()
                stoppedByDelayedHandler = true
                finish()
            }
        }, 40000)
    }

    private fun initRingingHandler() {
        // Runs 30 s after addCall unless listenToRinging cancels it first. It does not set
        // stoppedByDelayedHandler, so onDestroy issues the same removals again.
        stopRingingHandler.postDelayed(object : Runnable {
            override fun run() {
                usersReference.child(currUserName).child("audioringing")
                        .removeEventListener(callRingingValueEventListener)
                usersReference.child(myName).child("audiocalls").removeValue()
                usersReference.child(myName).child("roomid").removeValue()
                usersReference.child(myName).child("time").removeValue()
                finish()
            }
        }, 30000)
    }

    private fun listenToReceive() {
        // The first callback only delivers the current value, so it is skipped
        var first = true

        callReceivedValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                log("onDataChange() : first")
                if (!first) {
                    log("listenToReceive() : first")
                    // The equality check holds only for a Boolean true stored in the database; a
                    // string or number value does not start the call.
                    if (dataSnapshot.value == true) {
                        usersReference.child(currUserName).child("audioreceived")
                                .removeEventListener(this)
                        log("listenToReceive() : dataSnapshot.value == true)")
                        usersReference.child(myName).child("audiocalls").removeValue()
                        // Clears the callee's flags so that a later call to the same user does not
                        // find them already set.
                        usersReference.child(currUserName).child("audioreceived").removeValue()
                        usersReference.child(currUserName).child("audioringing").removeValue()
                        // Cancels the 40 s timeout; otherwise it would delete the nodes and finish
                        // this screen while the call screen is open.
                        stopReceivedHandler.removeCallbacksAndMessages(null)
                        val intent = Intent(
                                this@AudioCallOutgoingActivity,
                                AudioCallActivity::class.java
                        )
                        intent.putExtra("org.appspot.apprtc.ROOMID", roomid)
                        intent.putExtra("username", currUserName)
                        intent.putExtra("PROFILEIMAGE", currUserProfileUrl)
                        // The request code 21 is what onActivityResult checks, but that method
                        // finishes this screen for any result.
                        startActivityForResult(intent, 21)
                    }
                } else {
                    log("listenToReceive() : !first")
                    // Flips to false after the initial snapshot. For example, a true left over
                    // from an earlier call is ignored, and only a later change to true starts the
                    // call.
                    first = !first
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
        usersReference.child(currUserName).child("audioreceived")
                .addValueEventListener(callReceivedValueEventListener)
    }

    private fun listenToRinging() {
        // The first callback only delivers the current value, so it is skipped
        var firstRinging = true
        callRingingValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (!firstRinging) {
                    log("listenToRinging() : !first")
                    if (dataSnapshot.value == true) {
                        usersReference.child(currUserName).child("audioringing")
                                .removeEventListener(this)
                        // The status text changes only here, once the callee's device reports that
                        // it is ringing.
                        val status = findViewById<TextView>(R.id.callStatus)
                        status.text = "Ringing..."
                        stopRingingHandler.removeCallbacksAndMessages(null)
                        // The received timeout starts only now, and the received listener is
                        // attached only now, so callReceivedValueEventListener is still
                        // uninitialized until ringing is seen.
                        initReceivedHandler()
                        listenToReceive()
                    }
                } else {
                    log("listenToRinging() : first")
                    firstRinging = !firstRinging
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }

        usersReference.child(currUserName).child("audioringing")
                .addValueEventListener(callRingingValueEventListener)

    }

    private fun initFirebase() {
        //Get a reference to the users node
        usersReference = FirebaseDatabase.getInstance().getReference("root/users/")
    }

    private fun addCall() {
        log("in addCall")
        // The timeout and the listener are set up before the nodes are written, so a ringing flag
        // the callee sets in response is not missed.
        initRingingHandler()
        listenToRinging()
        val currTimeGMT = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val timeInMillis = currTimeGMT.timeInMillis
        // The callee's token becomes the child key under audiocalls, with the literal "token" as
        // its value.
        usersReference.child(myName).child("audiocalls").child(currUserToken)
                .setValue("token")
        // timeInMillis counts from the epoch whatever the calendar's zone, so it is stored as an
        // epoch-millisecond string.
        usersReference.child(myName).child("time").setValue(timeInMillis.toString())
        roomid = getRoomId()
        usersReference.child(myName).child("roomid").setValue(roomid)
        val cal = Calendar.getInstance()
        // Uses a 12-hour clock with an AM/PM marker in the device's default zone, unlike the
        // UTC-based time node above.
        val sdf = SimpleDateFormat("dd/MM/yy, hh:mm aa")
        // push() creates a new unique child, so every outgoing call adds its own history entry;
        // the call type is stored as the ordinal of CallType.OUT.
        FirebaseDatabase.getInstance().getReference("root/audiochats/").child(myName).push()
                .setValue(Call(currUserName, currUserProfileUrl, sdf.format(cal.time), CallType.OUT.ordinal))
    }

    private fun setContent() {
        log(PreferenceUtils.getUserToken())
        log(PreferenceUtils.getUserName())
        val nameTextView = findViewById<TextView>(R.id.callerNameTextView)
        nameTextView.text = currUserName
        if (currUserProfileUrl != "") {
            GlideApp.with(this)
                    .load(currUserProfileUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<ImageView>(R.id.profileImage))
        } else {
            GlideApp.with(this)
                    .load(R.drawable.default_user_large)
                    .into(findViewById<ImageView>(R.id.profileImage))
        }
    }

    private fun setClickListeners() {
        val callEnd = findViewById<ImageView>(R.id.callEnd)
        // finish() leads to onDestroy, which clears the nodes and cancels the timeouts and
        // listeners.
        callEnd.setOnClickListener { finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // False here means the screen ended by the end button, the ringing timeout or a return
        // from the call screen.
        if (!stoppedByDelayedHandler) {
            usersReference.child(myName).child("audiocalls").removeValue()
            usersReference.child(myName).child("roomid").removeValue()
            usersReference.child(myName).child("time").removeValue()
        }
        // Pending timeouts and listeners go with the screen, so they can't clear a later call's
        // nodes or open the call screen from here.
        stopRingingHandler.removeCallbacksAndMessages(null)
        stopReceivedHandler.removeCallbacksAndMessages(null)
        // No initialization check is needed, because listenToRinging always assigns this listener
        // during onCreate.
        usersReference.child(currUserName).child("audioringing").removeEventListener(callRingingValueEventListener)
        // The received listener exists only if ringing was seen, so it is removed only when it was
        // assigned.
        if (::callReceivedValueEventListener.isInitialized)
            usersReference.child(currUserName).child("audioreceived").removeEventListener(callReceivedValueEventListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 21) {
            log("In activity result ")
        }
        // Runs for every request code and result, so an ad follows each return from the call
        // screen before this screen closes.
        InterstitialAdSingleton.getInstance(this@AudioCallOutgoingActivity).showInterstitial()
        finish()
    }

    /**
     * Back is ignored, so the screen ends only through the end button, a timeout or a return from
     * the call screen.
     */
    override fun onBackPressed() {

    }

    private fun log(s: String) {
        Log.e("CallOutgoingActivity", s)
    }

    private fun toast(s: String) {
        Toast.makeText(this@AudioCallOutgoingActivity, s, Toast.LENGTH_SHORT).show()
    }

    private fun logNtoast(s: String) {
        toast(s)
        Log.e("AudioCallOutgoing", s)
    }

    /**
     * A random UUID gives each call its own room; it is stored under roomid and passed to the call
     * screen.
     */
    private fun getRoomId(): String {
        return UUID.randomUUID().toString()
    }
}
