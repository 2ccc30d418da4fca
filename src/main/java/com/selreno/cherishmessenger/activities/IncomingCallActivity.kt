/*
 * Shows an incoming call screen over the lock screen. When the launching intent has a "token"
 * extra, it marks the user as ringing in the Firebase database, adds the call to the user's video
 * chat history and plays either a bundled looping sound or a custom ringtone file. Answering asks
 * for camera and microphone permissions, then stops the sound, sets the received flag, cancels the
 * 30 second timeout and opens CallActivity with the room id. When that screen returns, this one
 * shows an interstitial ad and closes. Rejecting or timing out resets both flags.
 */
package com.selreno.cherishmessenger.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.mimezo.hxaudio.audio.HXMusic
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.afollestad.materialdialogs.MaterialDialog
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.selreno.cherishmessenger.webrtc.call.CallActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class IncomingCallActivity: AppCompatActivity(){

    companion object {
        /**
         * Set true in onCreate and back to false in onActivityResult and onDestroy. As a companion
         * field it is one value for the whole process, not one per screen.
         */
        var isBusy = false
    }

    /**
     * Assigned only when the intent has a "token" extra. undoAll and setReceivedTrue use it, and
     * they are reached only on that path.
     */
    private lateinit var usersReference: DatabaseReference

    /**
     * Bound to the looper of the thread that builds the activity, so the timeout runs on the UI
     * thread and can finish the screen.
     */
    private val callHangupHandler = Handler()

    private lateinit var myName: String
    private lateinit var callerProfileUrl: String
    private lateinit var callerName: String
    private lateinit var callerToken: String
    private lateinit var roomid: String
    /**
     * Assigned only on the custom ringtone path, and only if getRingtone succeeds, so every later
     * use checks isInitialized first.
     */
    internal lateinit var ringtone: Ringtone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        // From API 27 the window methods replace the deprecated keyguard and screen-on flags.
        // Older versions get the same effect through the combined flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Set before init, so the screen counts as busy even when there is no "token" extra and
        // nothing else is set up.
        isBusy=true

        init()
        setListeners()
        sendAnalyticsData()

    }

    private fun sendAnalyticsData() {
        // Replaces the shared analytics instance held in AppController before logging the screen
        // event.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Incoming Call Activity")

        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Video Incoming Call Activity")
    }

    private fun init() {
        PreferenceUtils.init(this)
        // The user's name is the key of their own node under both root/users and root/videochats.
        myName = PreferenceUtils.getUserName()

        if(intent.hasExtra("token")){
            log("has extra token")
            usersReference = FirebaseDatabase.getInstance().getReference("root/users/")

            // Each !! makes a missing username, profileUrl, token or roomid extra throw a
            // NullPointerException during onCreate.
            callerName = intent.extras?.getString("username")!!
            callerProfileUrl = intent.extras?.getString("profileUrl")!!
            callerToken = intent.extras?.getString("token")!!
            roomid = intent.extras?.getString("roomid")!!

            // Reset by undoAll on reject or timeout. Answering leaves it alone and sets received
            // instead.
            usersReference.child(myName).child("ringing").setValue(true)

            val calendar = Calendar.getInstance()
            // hh is the 12-hour clock and aa the AM/PM marker, so an afternoon call is stored like
            // "…, 02:05 PM" in the device's default locale.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yy, hh:mm aa")
            // push() makes a child with a new generated key, so each incoming call adds an entry
            // instead of overwriting one. The call type is stored as the enum's ordinal, so
            // reordering CallType changes how old entries read.
            FirebaseDatabase.getInstance().getReference("root/videochats/").child(myName).push()
                .setValue(Call(callerName, callerProfileUrl, simpleDateFormat.format(calendar.time), CallType.IN.ordinal))

            setUpHandler()
            setCallUi()

            // The preference picks the source: the bundled R.raw.rooster looped without gaps, or
            // the file at the saved custom path.
            if (PreferenceUtils.getDefaultRingtoneActive()) {
                HXMusic.music().load(R.raw.rooster)
                    .gapless(true)
                    .looped(true).play(this)
            } else {
                val notification = Uri.fromFile(File(PreferenceUtils.getCustomRingtonePath()))
                // If the custom ringtone cannot be loaded or played, the message is only logged
                // and the call rings silently.
                try {
                    ringtone = RingtoneManager.getRingtone(this, notification)
                    ringtone.play()
                } catch (e: Exception) {
                    e.message?.let { log(it) }
                }

            }
        }else{
                log("Doesn't have any extra token")
        }
    }

    private fun setUpHandler() {
        // 30000 ms = 30 s. callAttend removes this callback, so an answered call is not closed by
        // it. The flags are reset so that the next call's ringing is seen as a change.
        callHangupHandler.postDelayed({
            toast("Did not attended the call, clear and finish.")
            undoAll()
            finish()
        }, 30000)
    }

    private fun setCallUi() {
        val callerNameTv = findViewById<TextView>(R.id.callerNameTextView)
        callerNameTv.text = callerName
        // An empty URL means the caller has no picture, so the default image is loaded with no
        // progress bar.
        if (callerProfileUrl != "") {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            // Both callbacks hide the progress bar and return false, so Glide still puts the
            // loaded or error image into the view itself.
            GlideApp.with(this).load(callerProfileUrl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.default_user_large).listener(object : RequestListener<Drawable> {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    return false
                }

                // Returning false lets Glide show the error image, the default one; Glide refuses
                // a new load started from this callback.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    toast("loading error")
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    log("err: " + e?.message)
                    return false
                }


            }).into(findViewById<ImageView>(R.id.profileImage))
        }else{
            GlideApp.with(this).load(R.drawable.default_user_large).into(findViewById<ImageView>(R.id.profileImage))
        }
    }

    private fun setListeners() {
        val callEnd = findViewById<ImageView>(R.id.callEnd)
        val callAttend = findViewById<ImageView>(R.id.callAttend)

        // Resets the received and ringing flags before closing. Without a "token" extra nothing
        // was set, and there is no call to answer, so either button only closes the screen.
        callEnd.setOnClickListener {
            if (intent.hasExtra("token")) undoAll()
            toast("call ended")
            finish()
        }

        callAttend.setOnClickListener {

            toast("call connected")
            // Without a "token" extra there is no room to join, so answering only closes the
            // screen.
            if (intent.hasExtra("token")) permissions() else finish()
        }
    }

    private fun permissions(){
        // Both are needed for a video call, and callAttend runs only when every one is granted.
        val multiplePermissions = listOf(
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO"
        )
        Dexter.withActivity(this)
            .withPermissions(multiplePermissions)
            .withListener(object : MultiplePermissionsListener {

                // Grant continues the pending request, so the system permission dialog appears.
                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                    MaterialDialog.Builder(this@IncomingCallActivity)
                        .title("Grant permissions to complete this action.")
                        .content("Call Requires Camera and Audio Permissions.")
                        .positiveText("Grant")
                        .negativeText("Cancel")
                        .onPositive { _, _ ->
                            token.continuePermissionRequest()
                        }
                        .onNegative { dialog, _ -> dialog.dismiss() }
                        // Cancel, back or a tap outside cancels the request, so answering can ask again.
                        .dismissListener { token.cancelPermissionRequest() }
                        .show()
                }

                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // When a permission is refused, the screen keeps ringing and the timeout stays
                    // pending, so the user can tap answer again.
                    if (report.areAllPermissionsGranted()){
                        callAttend()
                    }else{
                        toast("Grant Permissions")
                    }
                }

            })
            .check()
    }

     internal fun callAttend() {

        // Both sounds are stopped because the preference decides which one is playing.
        HXMusic.pause()
        if (this::ringtone.isInitialized) ringtone.stop()
        setReceivedTrue()
        // Clears everything pending on this handler, which here is only the 30 second timeout.
        callHangupHandler.removeCallbacksAndMessages(null)
        startCall()
    }

    private fun startCall() {
        val intent=Intent(this, CallActivity::class.java)
        intent.putExtra("org.appspot.apprtc.ROOMID",roomid)
        // The onActivityResult override ignores the request code and result, so any return from
        // CallActivity ends this screen.
        startActivityForResult(intent,32)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        isBusy = false
        // isBusy is cleared before the ad, and the screen finishes straight after asking for it.
        InterstitialAdSingleton.getInstance(this).showInterstitial()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending timeout goes with the screen, so it can't reset the flags of a later call.
        callHangupHandler.removeCallbacksAndMessages(null)
        // Reads the preference again at destroy time to decide whether the bundled player needs to
        // be released.
        if (PreferenceUtils.getDefaultRingtoneActive()) {
            HXMusic.pause()
            HXMusic.stop()
            HXMusic.clear()
        }
        if(this::ringtone.isInitialized){
            if (ringtone.isPlaying) {
                ringtone.stop()
            }
        }

        // Reset here as well, since the screen can close without onActivityResult ever running.
        isBusy = false
    }

    /**
     * Left empty so back does nothing. The screen closes only through the buttons, the timeout or
     * the call's result.
     */
    override fun onBackPressed() {

    }

    private fun undoAll() {
        // The writes are queued without waiting for completion, so the callers finish the screen
        // straight after.
        usersReference.child(myName).child("received").setValue(false)
        usersReference.child(myName).child("ringing").setValue(false)
    }

    private fun setReceivedTrue() {
        // Only received changes here. The ringing flag keeps the value set in init.
        usersReference.child(myName).child("received").setValue(true)
    }

    private fun log(text:String){
        // Every message is logged at error level under this class's tag.
        Log.e("IncomingCallActivity",text)
    }

    internal fun toast(text:String){
        // Internal so other code in the module can show a short toast through this screen.
        Toast.makeText(this,text, Toast.LENGTH_SHORT).show()
    }

}
