/*
 * Shows an incoming audio call over the lock screen, rings, and either hands the call to
 * AudioCallActivity or gives up after a timeout. onCreate wakes the screen, sets the shared isBusy
 * flag and calls init. When the intent carries a "token" extra, init reads the caller extras, sets
 * audioringing under root/users/<myName>, pushes a Call record under root/audiochats/<myName>,
 * arms a 30 s timeout, fills the views and starts a ringtone. Answering goes through a Dexter
 * permission check to callAttend, which stops the ringing, sets audioreceived, cancels the timeout
 * and starts AudioCallActivity for a result; any result finishes this screen.
 */
package com.selreno.cherishmessenger.activities

import android.Manifest
import android.graphics.drawable.Drawable
import android.content.Intent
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
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.mimezo.hxaudio.audio.HXMusic
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Call
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.selreno.cherishmessenger.webrtc.call.AudioCallActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class AudioCallIncomingActivity : AppCompatActivity() {
    /**
     * Created while the activity is constructed on the main thread, so the posted timeout runs on
     * the main looper.
     */
    private val callHangupHandler : Handler = Handler()
    /**
     * Assigned only in the custom-ringtone branch, and only if that succeeds, hence the
     * isInitialized checks before stopping it.
     */
    private lateinit var ringtone: Ringtone
    /**
     * These caller fields are assigned only when the "token" extra is present; reading them
     * otherwise throws, which is why the click listeners check for the extra.
     */
    private lateinit var callerName : String
    private lateinit var callerProfileUrl : String
    private lateinit var callerToken : String
    private lateinit var roomid : String
    private lateinit var myName : String
    companion object {
        /**
         * Process-wide flag: true while this screen is up, cleared again in onActivityResult and
         * onDestroy.
         */
        var isBusy = false
    }
    /**
     * Set only in the token branch of init; undoAll and setReceivedTrue depend on it.
     */
    private lateinit var usersReference: DatabaseReference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_call_incoming)
        // API 27+ has activity methods for lock-screen display and waking; older versions need the
        // window flags, and only that branch also sets FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Set before init, so even a launch without a token counts as busy until onDestroy.
        isBusy = true
        init()
        setListeners()

        sendAnalyticsData()
    }

    private fun sendAnalyticsData() {
        // Overwrites the shared AppController analytics field on every launch.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Audio Incoming Call Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Audio Incoming Call Activity")
    }

    private fun init() {
        // Must run before any PreferenceUtils read below.
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        if(intent.hasExtra("token")){
            log("has extra token")
            usersReference = FirebaseDatabase.getInstance().getReference("root/users/")
            callerName = intent.extras.getString("username")
            callerProfileUrl = intent.extras.getString("profileUrl")
            callerToken = intent.extras.getString("token")
            roomid = intent.extras.getString("roomid")
            // Raised here and lowered by undoAll on timeout or decline; answering leaves it raised
            // and sets audioreceived instead.
            usersReference.child(myName).child("audioringing").setValue(true)
            val calendar = Calendar.getInstance()
            // 12-hour clock with an AM/PM marker, so 14:05 is written as "02:05 PM" after the
            // two-digit day, month and year; the marker text follows the default locale.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yy, hh:mm aa")
            // push() makes a new unique key, so each incoming call adds an entry instead of
            // replacing the last; the call type is stored as its ordinal.
            FirebaseDatabase.getInstance().getReference("root/audiochats/").child(myName).push()
                .setValue(Call(callerName, callerProfileUrl, simpleDateFormat.format(calendar.time), CallType.IN.ordinal))
            // The timeout is armed before the UI and sound, so it runs even if those fail.
            setUpHandler()
            setCallUi()
            // The preference picks the bundled raw sound, looped, over a custom file whose path
            // comes from preferences.
            if(PreferenceUtils.getDefaultRingtoneActive()){
                log("pref active")
                HXMusic.music().load(R.raw.rooster).gapless(true).looped(true).play(this)
            }
            else{
                val notification = Uri.fromFile(File(PreferenceUtils.getCustomRingtonePath()))
                // Any failure is only logged, so the call still shows silently and ringtone may
                // stay uninitialized.
                try {
                    ringtone = RingtoneManager.getRingtone(this, notification)
                    ringtone.play()
                } catch (e: Exception) {
                    e.message?.let {
                        log(it)
                    }
                }
            }
        }
        else{
            log("Doesn't have any extra token")
        }
    }
    /**
     * After 30,000 ms (30 s) without an answer, the activity resets the flags, so that the next
     * call's ringing is seen as a change, and finishes itself.
     */
    private fun setUpHandler() {
        callHangupHandler.postDelayed({
            toast("Did not attended the call, clear and finish.")
            undoAll()
            finish()
        }, 30_000)
    }
    private fun setCallUi(){
        val callerNameTextView = findViewById<TextView>(R.id.callerNameTextView)
        callerNameTextView.text = callerName
        // An empty URL means no picture: the default avatar is loaded directly without the
        // progress bar.
        if(callerProfileUrl != ""){
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            // The progress bar is hidden by either callback, whether the load succeeds or fails.
            GlideApp.with(this).load(callerProfileUrl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.default_user_large).listener(object : RequestListener<Drawable>{
                // Returning false lets Glide show the error image, the default avatar; Glide
                // refuses a new load started from this callback.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    toast("loading error")
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.INVISIBLE
                    log("err: " + e?.message)
                    return false
                }

                // Returning false lets Glide put the drawable into the ImageView itself.
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.INVISIBLE
                    return false
                }
            })
                    .into(findViewById<ImageView>(R.id.profileImage))
        }
        else{
            GlideApp.with(this)
                    .load(R.drawable.default_user_large)
                    .into(findViewById<ImageView>(R.id.profileImage))
        }
    }
    // Without a "token" extra nothing was set, and there is no call to answer, so either button
    // only closes the screen.
    private fun setListeners(){
        // Declining clears both flags, but only when there was a token and so a usersReference.
        findViewById<ImageView>(R.id.callEnd).setOnClickListener{
            if (intent.hasExtra("token")) undoAll()
            toast("call ended")
            finish()
        }
        findViewById<ImageView>(R.id.callAttend).setOnClickListener{
            toast("call connected")
            // Answering without a token just closes, since there is no room id to join.
            if (intent.hasExtra("token")) permissions() else finish()
        }
    }

    /**
     * Both permissions must be granted; if any is refused the screen keeps ringing and the timeout
     * keeps running.
     */
    private fun permissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) {
                            callAttend()
                        } else {
                            toast("Grant Permissions From Settings.")
                        }
                    }

                    // Dexter calls this when the user has refused before, and waits on the token.
                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Grant resumes the system prompt through the token. Cancel, back or a tap
                        // outside cancels the request, so answering can ask again.
                        MaterialDialog.Builder(this@AudioCallIncomingActivity)
                                .title("Grant permissions to complete this action.")
                                .content("Call Requires Camera and Audio Permissions.")
                                .positiveText("Grant")
                                .negativeText("Cancel")
                                .onPositive { _, _ ->
                                    token.continuePermissionRequest()
                                }
                                .onNegative { dialog, _ ->
                                    dialog.dismiss()
                                }
                                .dismissListener { token.cancelPermissionRequest() }
                                .show()
                    }
                })
                .check()
    }

    /**
     * Order matters: sound stops, audioreceived is set, then the timeout is cancelled so it can't
     * clear the flags or finish this screen mid-call, and only then does the call start.
     */
    internal fun callAttend(){
        // Called whichever ringtone branch was used.
        HXMusic.pause()
        if (::ringtone.isInitialized) ringtone.stop()
        setReceivedTrue()
        callHangupHandler.removeCallbacksAndMessages(null)
        startCall()
    }
    private fun startCall(){
        val intent = Intent(this, AudioCallActivity::class.java)
        // The caller's room id is passed on so AudioCallActivity joins the same room.
        intent.putExtra("org.appspot.apprtc.ROOMID", roomid)
        intent.putExtra("username", callerName)
        intent.putExtra("PROFILEIMAGE", callerProfileUrl)
        // This screen stays underneath and finishes when the call activity returns.
        startActivityForResult(intent, 32)
    }

    /**
     * Request and result codes are ignored: any return shows an ad and closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        InterstitialAdSingleton.getInstance(this).showInterstitial()
        isBusy = false
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending timeout goes with the screen, so it can't reset the flags of a later call.
        callHangupHandler.removeCallbacksAndMessages(null)
        // The preference is read again here to decide which player to release.
        if(PreferenceUtils.getDefaultRingtoneActive()){
            HXMusic.pause()
            HXMusic.stop()
            HXMusic.clear()
        }
        if(::ringtone.isInitialized){
            // Stopped only if still playing, since callAttend may already have stopped it.
            if(ringtone.isPlaying) ringtone.stop()
        }
        // Cleared for every exit, including launches without a token.
        isBusy = false
    }

    override fun onBackPressed() {
        //leave empty to prevent back button press
    }

    /**
     * Sets both flags to false even if audioreceived was never set true.
     */
    private fun undoAll(){
        usersReference.child(myName).child("audioreceived").setValue(false)
        usersReference.child(myName).child("audioringing").setValue(false)
    }
    private fun setReceivedTrue(){
        usersReference.child(myName).child("audioreceived").setValue(true)
    }
    private fun log(message: String){
        // Every message is logged at error level under one tag.
        Log.e("AudioIncomingActivity", message)
    }
    internal fun toast(message : String){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
