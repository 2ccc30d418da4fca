/*
 * Places an outgoing video call by writing a call marker, a UTC timestamp and a fresh room id
 * under the caller's own node in Firebase Realtime Database, then watches the callee's "ringing"
 * and then "received" flags. Setup runs in a fixed order: the database reference is created before
 * the intent extras are read, and only then is the call written and the watching started. Once
 * ringing is seen, the 30-second ring timeout is swapped for a 40-second answer timeout.
 * Acceptance opens CallActivity with the room id, and its result closes this screen. Timeouts, the
 * end button and onDestroy all clear the caller's call nodes.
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
import com.selreno.cherishmessenger.webrtc.call.CallActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID

class CallOutgoingActivity : AppCompatActivity() {
    lateinit var currUserName: String
    lateinit var currUserToken: String
    lateinit var currUserProfileUrl: String
    lateinit var usersReference: DatabaseReference
    lateinit var callReceivedValueEventListener: ValueEventListener
    lateinit var callRingingValueEventListener: ValueEventListener
    /**
     * Stays empty until addCall fills it with a random UUID; the same value is written to Firebase
     * and passed to CallActivity.
     */
    private var roomid = ""
    lateinit var myName: String
    /**
     * The no-argument Handler uses the looper of the creating thread, so both timeouts run on the
     * main thread, where finish() can be called directly.
     */
    private val stopReceivedHandler = Handler()
    private val stopRingingHandler = Handler()
    /**
     * Set only by the 40-second answer timeout, which has already removed the caller's nodes, so
     * onDestroy skips removing them again; the ring timeout leaves it false.
     */
    var stoppedByDelayedHandler = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_call_outgoing)


        // Must run before init(), because addCall() inside init() writes through usersReference.
        initFirebase()
        init()

        setClickListeners()
        sendAnalyticsData()
    }

    private fun sendAnalyticsData() {

        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Call OutGoing Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        AnalyticSingletonClass.getInstance(this)
            .sendScreenAnalytics("Video Call Outgoing Activity")


    }




    private fun init() {
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        // All three extras are required; a missing key makes the !! throw a NullPointerException
        // during onCreate.
        currUserName = intent.extras!!.getString("username")!!
        currUserToken = intent.extras!!.getString("token")!!
        currUserProfileUrl = intent.extras!!.getString("userprofile")!!

        setContent()
        addCall()

    }

    private fun initReceivedHandler() {
        // Armed only after ringing is seen: if the callee has not accepted within 40 seconds, stop
        // watching "received", clear the caller's call nodes and close.
        stopReceivedHandler.postDelayed({

            usersReference.child(currUserName).child("received").removeEventListener(callReceivedValueEventListener)
            usersReference.child(myName).child("calls").removeValue()
            usersReference.child(myName).child("roomid").removeValue()
            usersReference.child(myName).child("time").removeValue()

            stoppedByDelayedHandler = true
            finish()
        }, 40000L)
    }

    private fun initRingingHandler() {
        // Armed when the call is placed: if the callee's device has not flagged ringing within 30
        // seconds, the call is abandoned.
        stopRingingHandler.postDelayed({
            usersReference.child(currUserName).child("ringing").removeEventListener(callRingingValueEventListener)
            usersReference.child(myName).child("calls").removeValue()
            usersReference.child(myName).child("roomid").removeValue()
            usersReference.child(myName).child("time").removeValue()

            finish()
        }, 30000L)
    }

    private fun listenToReceive() {


        // addValueEventListener reports the current value straight away, so the first callback is
        // skipped and only a later change can count as acceptance.
        var first = true
        callReceivedValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (!first) {
                    log("listenToReceive() : first")
                    // Only a Boolean true matches; a string "true" or a null (deleted node) is
                    // ignored.
                    if (dataSnapshot.value == true) {

                        usersReference.child(currUserName).child("received").removeEventListener(this)
                        log("listenToReceive() : dataSnapshot.value == true)")
                        usersReference.child(myName).child("calls").removeValue()
                        // Resets the callee's flags so the next call starts with them absent
                        // rather than still true.
                        usersReference.child(currUserName).child("received").removeValue()
                        usersReference.child(currUserName).child("ringing").removeValue()

                        // Cancels the answer timeout; otherwise it would finish this screen and
                        // clear nodes 40 seconds after ringing, mid-call.
                        stopReceivedHandler.removeCallbacksAndMessages(null)
                        val intent = Intent(this@CallOutgoingActivity, CallActivity::class.java)
                        intent.putExtra("org.appspot.apprtc.ROOMID", roomid)

                        // Request code 21 matches the check in onActivityResult.
                        startActivityForResult(intent, 21)


                    }
                } else {
                    log("listenToReceive() : !first")
                    first = !first
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }
        }
        // Watches the callee's node; the callee's side is expected to set these flags.
        usersReference.child(currUserName).child("received")
                .addValueEventListener(callReceivedValueEventListener)
    }

    private fun listenToRinging() {
        // Same skip-the-initial-snapshot rule as in listenToReceive.
        var firstRinging = true
        callRingingValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (!firstRinging) {
                    log("listenToRinging() : !first")
                    if (dataSnapshot.value == true) {
                        // One-shot listener: removed on the first true, so later ring updates
                        // don't rearm the answer timeout.
                        usersReference.child(currUserName).child("ringing").removeEventListener(this)

                        val callStatus = findViewById<TextView>(R.id.callStatus)
                        callStatus.text = "Ringing..."
                        // Worst case, a call waits up to 30 seconds for ringing, then up to 40
                        // more for an answer.
                        stopRingingHandler.removeCallbacksAndMessages(null)

                        initReceivedHandler()
                        listenToReceive()
                    }
                } else {
                    log("listenToRinging() : first")
                    firstRinging = !firstRinging
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }
        }
        usersReference.child(currUserName).child("ringing")
                .addValueEventListener(callRingingValueEventListener)

    }

    private fun initFirebase() {
        usersReference = FirebaseDatabase.getInstance().getReference("root/users/")
    }

    private fun addCall() {
        log("In add call")
        // The listener is registered before the call nodes are written. Its first callback carries
        // whatever value "ringing" already holds, and that value is skipped.
        initRingingHandler()
        listenToRinging()
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val timeInMillis = cal.timeInMillis
        // The callee's token becomes a child key under "calls", holding the literal string "token"
        // as its value.
        usersReference.child(myName).child("calls").child(currUserToken)
                .setValue("token")

        // Stored as a string of epoch milliseconds; UTC has no effect here, since timeInMillis
        // does not depend on time zone.
        usersReference.child(myName).child("time").setValue(timeInMillis.toString())
        roomid = getRoomId()
        usersReference.child(myName).child("roomid").setValue(roomid)

        val date = Calendar.getInstance()
        // Uses the device's default locale and time zone with a 12-hour clock and an AM/PM marker,
        // unlike the UTC value stored above.
        val formatter = SimpleDateFormat("dd/MM/yy, hh:mm aa")
        val date_time = formatter.format(date.time)
        // push() generates a unique child key, so each outgoing call adds a new history entry
        // instead of overwriting one.
        FirebaseDatabase.getInstance().getReference("root/videochats/").child(myName).push()
                .setValue(Call(currUserName, currUserProfileUrl, date_time, CallType.OUT.ordinal))

    }

    private fun setContent() {
        log(PreferenceUtils.getUserToken())
        log(PreferenceUtils.getUserName())
        val callerNameTextView: TextView = findViewById(R.id.callerNameTextView)
        callerNameTextView.text = currUserName

        // An empty URL falls back to the bundled default avatar.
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
        val callEnd: ImageView = findViewById(R.id.callEnd)
        callEnd.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped only after the answer timeout, which already removed these nodes.
        if (!stoppedByDelayedHandler) {

            usersReference.child(myName).child("calls").removeValue()
            usersReference.child(myName).child("roomid").removeValue()
            usersReference.child(myName).child("time").removeValue()
        }
        // Pending timeouts and listeners go with the screen, so they can't clear a later call's
        // nodes or open the call screen from here.
        stopRingingHandler.removeCallbacksAndMessages(null)
        stopReceivedHandler.removeCallbacksAndMessages(null)
        usersReference.child(currUserName).child("ringing").removeEventListener(callRingingValueEventListener)
        // The received listener exists only if ringing was observed; the isInitialized check
        // avoids an UninitializedPropertyAccessException when the call never rang.
        if (::callReceivedValueEventListener.isInitialized)
            usersReference.child(currUserName).child("received").removeEventListener(callReceivedValueEventListener)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 21) {
            log("In activity result ")
        }
        // Runs for any request code, then closes this screen, so returning from the call always
        // ends the outgoing flow.
        InterstitialAdSingleton.getInstance(this).showInterstitial()

        finish()

    }


    private fun log(message: String) {
        // Logged at error level under a fixed tag.
        Log.e("CallOutgoingActivity", message)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the message as a toast and also logs it at error level.
     */
    private fun logNtoast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        Log.e("CallOutgoingActivity", message)
    }

    companion object {
        var isBusy = false
    }

    private fun getRoomId(): String {
        // A new random UUID per call, so each call gets its own room.
        return UUID.randomUUID().toString()
    }

    /**
     * With an empty override, only the end button, a timeout or the call result can close this
     * screen.
     */
    override fun onBackPressed() {
        // Back navigation is disabled while the call is being placed
    }
}
