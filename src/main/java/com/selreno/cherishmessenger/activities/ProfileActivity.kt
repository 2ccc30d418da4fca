/*
 * Shows another user's profile, taken from the launching intent's extras, and lets the current
 * user block or unblock them or start a chat, audio call or video call. Block state lives in the
 * realtime database under root/blocked/<blocker>/<blocked>. The menu's block button reads and
 * writes the current user's own entry, while the chat and call actions first read the reverse
 * entry and refuse if the other user has blocked this one. The click and permission listener
 * classes read this activity's fields and call its startAudioCall, startVideoCall, toast and log
 * methods. Banner ads follow the resume, pause and destroy cycle.
 */
package com.selreno.cherishmessenger.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.GoogleAds
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.fragments.PictureFragment
import com.selreno.cherishmessenger.utils.Connection
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils

class ProfileActivity : AppCompatActivity() {
    /**
     * Extras for the viewed user, set in init() and read by the listener classes, so they are only
     * usable once onCreate has run.
     */
    lateinit var currUserToken: String
    lateinit var currUserEmail: String
    lateinit var currUserName: String
    lateinit var currUserProfileUrl: String
    /**
     * The current user's name from PreferenceUtils, used as the first key when writing this user's
     * block entries and as the second when reading the other user's.
     */
    lateinit var myName: String
    /**
     * Found only in onCreateOptionsMenu, so code that relabels it depends on the menu having been
     * created.
     */
    lateinit var blockButton: Button
    /**
     * Points at root/blocked/; every block read and write in this screen and its listeners goes to
     * a child of it.
     */
    lateinit var blockReference: DatabaseReference
    /**
     * Result of the last block read or successful write; blockClicked uses it to choose between
     * removing and setting the entry.
     */
    var userBlocked = false
    lateinit var googleAds : GoogleAds


    /**
     * Order matters: googleAds must exist before onResume runs, and blockReference must be set
     * before onCreateOptionsMenu calls checkBlock().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        initAds()
        initFirebase()
        init()
        initListeners()
        sendAnalyticsData()
        showAd()
    }

    /**
     * Each extra is force-unwrapped, so a launch without username, token, email or profileUrl
     * throws here. PreferenceUtils is initialised before its first read.
     */
    private fun init() {
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        currUserName = intent.extras!!.getString("username")!!
        currUserToken = intent.extras!!.getString("token")!!
        currUserEmail = intent.extras!!.getString("email")!!
        currUserProfileUrl = intent.extras!!.getString("profileUrl")!!
        setProfile()
    }

    private fun showAd() {
        // A zero delay still posts the interstitial as a later main-thread message, so it is shown
        // only after onCreate has returned.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                InterstitialAdSingleton.getInstance(this@ProfileActivity).showInterstitial()
            }
        }, 0)
    }



    private fun initAds() {
        googleAds = GoogleAds(this, findViewById<AdView>(R.id.adView))
    }

    override fun onResume() {
        super.onResume()
        // Starts the banner on each resume; onPause stops it and onDestroy releases it.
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

    /**
     * Logs a select-content event naming this screen, storing the Firebase instance on
     * AppController, and also reports the screen through AnalyticSingletonClass.
     */
    private fun sendAnalyticsData() {
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Profile activity")

    }

    private fun setProfile() {
        findViewById<TextView>(R.id.profileName).setText(currUserName)
        // An empty URL falls back to the bundled large default avatar; either way the image is
        // cropped to a circle.
        if (currUserProfileUrl != "") {
            GlideApp.with(this).load(currUserProfileUrl).transform(CircleCrop())
                .into(findViewById<ImageView>(R.id.profileImage))
        } else GlideApp.with(this).load(R.drawable.default_user_large)
            .transform(CircleCrop())
            .into(findViewById<ImageView>(R.id.profileImage))

        // The tap passes the URL as it is, empty or not, to the picture dialog.
        findViewById<ImageView>(R.id.profileImage).setOnClickListener {
            showPictureFragment(currUserProfileUrl)
        }
    }


    private fun showPictureFragment(url: String) {
        val pictureFragment = PictureFragment
            .newInstance(url)
        // Shown as a dialog fragment under the tag picture_fragment.
        pictureFragment.show(supportFragmentManager, "picture_fragment")
    }



    private fun initFirebase() {
        blockReference = FirebaseDatabase.getInstance().getReference("root/blocked/")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        log("onCreateOptionsMenu")
        menuInflater.inflate(R.menu.profile_menu, menu)
        val item = menu.findItem(R.id.miActionButton)
        // The menu item must carry an action view containing blockButton, otherwise this throws.
        blockButton = item.actionView!!.findViewById<Button>(R.id.blockButton)
        blockButton.setOnClickListener {
            log("block clicked ")
            blockClicked()
        }
        // The block check labels blockButton, so it runs once the button exists.
        checkBlock()
        return super.onCreateOptionsMenu(menu)
    }

    private fun checkBlock() {
        // Reads the current user's own entry for the viewed user, blocked/<own name>/<username
        // extra>, to set the button label.
        val otherUser = intent.extras!!.getString("username")!!

        val listener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapShot: DataSnapshot) {
                // Detaching on the first callback makes this a single read: the first onDataChange
                // carries the current value, and later changes no longer relabel the button.
                blockReference.child(PreferenceUtils.getUserName()).child(otherUser)
                    .removeEventListener(this)
                // Any value at the node counts as blocked; blockClicked stores the blocked name
                // there, but only existence is checked.
                if (dataSnapShot.exists()) {
                    log("snapshot exists, blocked")
                    userBlocked = true
                    blockButton.text = "Unblock"
                } else {
                    log("snapshot doesn't exist, Not Blocked")
                    userBlocked = false
                    blockButton.text = "Block"
                }
            }

            // On cancel nothing changes: userBlocked stays false and the button keeps its inflated
            // label.
            override fun onCancelled(error: DatabaseError) {

            }
        }
        blockReference.child(PreferenceUtils.getUserName()).child(otherUser)
            .addValueEventListener(listener)

    }

    /**
     * Each listener keeps a reference to this activity and calls back into its public members.
     */
    private fun initListeners() {
        findViewById<ImageView>(R.id.videoIcon).setOnClickListener(VideoCallClickListener(this))
        findViewById<ImageView>(R.id.textIcon).setOnClickListener(TextIconClickListener(this))
        findViewById<ImageView>(R.id.audioCallIcon).setOnClickListener(AudioCallClickListener(this))

    }



    private fun blockClicked() {
        // Offline taps only show a toast and leave the database untouched.
        if (Connection.isConnected(this)) {
            // While the write is pending the video icon is made unclickable and the spinner shown;
            // the spinner is hidden on any completion.
            findViewById<ImageView>(R.id.videoIcon).isClickable = false
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // userBlocked picks the action: true removes blocked/<myName>/<currUserName>, false
            // writes currUserName there.
            if (userBlocked) {
                blockReference.child(myName).child(currUserName).removeValue(object : DatabaseReference.CompletionListener {
                    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        // On error the callback returns before re-enabling the video icon or
                        // changing userBlocked and the label, so only a successful write flips the
                        // state.
                        if (error != null) return
                        findViewById<ImageView>(R.id.videoIcon).isClickable = true
                        userBlocked = false
                        blockButton.text = "Block"
                    }
                })
            } else {
                blockReference.child(myName).child(currUserName).setValue(currUserName, object : DatabaseReference.CompletionListener {
                    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                        if (error != null) return
                        findViewById<ImageView>(R.id.videoIcon).isClickable = true
                        userBlocked = true
                        blockButton.text = "Unblock"
                    }
                })

            }

        } else {
            toast("No Internet Connectivity")
        }
    }

    /**
     * Reads the reverse entry, blocked/<viewed user>/<own name>, once. If it exists the other user
     * has blocked this one and a toast replaces the call; otherwise AudioCallOutgoingActivity
     * opens with the token, name and picture URL under the keys token, username and userprofile.
     */
    fun startAudioCall() {
        if (Connection.isConnected(this)) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            val listener: ValueEventListener = object : ValueEventListener {
                override fun onDataChange(dataSnapShot: DataSnapshot) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    // Removing the listener on the first callback keeps a later change at this
                    // node from opening another call screen.
                    blockReference.child(currUserName).child(myName).removeEventListener(this)
                    if (dataSnapShot.exists()) {
                        log("startAudioCall : snapshot.exists")
                        toast("You have been blocked by this user.")
                    } else {
                        log("snapshot doesn't exist")
                        val intent = Intent(this@ProfileActivity, AudioCallOutgoingActivity::class.java)
                        intent.putExtra("token", currUserToken)
                        intent.putExtra("username", currUserName)
                        intent.putExtra("userprofile", currUserProfileUrl)
                        startActivity(intent)
                    }
                }

                // On cancel only the spinner and listener are cleaned up; no call starts and no
                // message appears.
                override fun onCancelled(error: DatabaseError) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    blockReference.child(currUserName).child(myName).removeEventListener(this)
                }


            }
            blockReference.child(currUserName).child(myName)
                .addValueEventListener(listener)
        }
        else {
            toast("No Internet Connectivity")
        }
    }

    /**
     * Same single read and outcomes as startAudioCall, except that a clear entry opens
     * CallOutgoingActivity.
     */
    fun startVideoCall() {
        if (Connection.isConnected(this)) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            val listener: ValueEventListener = object : ValueEventListener {
                override fun onDataChange(dataSnapShot: DataSnapshot) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    blockReference.child(currUserName).child(myName).removeEventListener(this)
                    if (dataSnapShot.exists()) {
                        log("startAudioCall : snapshot.exists")
                        toast("You have been blocked by this user.")
                    } else {
                        log("snapshot doesn't exist")
                        val intent = Intent(this@ProfileActivity, CallOutgoingActivity::class.java)
                        intent.putExtra("token", currUserToken)
                        intent.putExtra("username", currUserName)
                        intent.putExtra("userprofile", currUserProfileUrl)
                        startActivity(intent)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    blockReference.child(currUserName).child(myName).removeEventListener(this)
                }


            }
            blockReference.child(currUserName).child(myName)
                .addValueEventListener(listener)
        }
        else {
            toast("No Internet Connectivity")
        }
    }



    


    /**
     * Writes at error level under the tag ProfileActivity; the listener classes log through it
     * too.
     */
    fun log(msg: String) {
        Log.e("ProfileActivity", msg)
    }

    /**
     * Short toast, also used by the permission and chat listeners.
     */
    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }


}
