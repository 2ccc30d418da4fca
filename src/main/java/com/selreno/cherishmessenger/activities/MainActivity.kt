/*
 * Hosts the app's main screen: a tabbed pager of fragments under a toolbar with profile, search,
 * settings and logout icons, plus a banner ad and Firebase setup. onCreate calls checkAppSource.
 * If the package lookup there succeeds, it runs init, initToken, initAds, sendAnalyticsData and
 * setCertificate in that order. init must come first because it loads myName from preferences, and
 * cleanAccount reads that name later, once the asynchronous token callback calls initFirebase. The
 * isSourceValid flag gates the profile image refresh and the ad lifecycle calls in onResume,
 * onPause and onDestroy, while search text typed in the toolbar goes to whichever
 * SearchTextChangeListener was registered through setTextChangeLis.
 */
package com.selreno.cherishmessenger.activities

import android.app.SearchManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.adapters.SampleFragmentPagerAdapter
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.GoogleAds
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils
import com.selreno.cherishmessenger.webrtc.web_rtc.Certification
import kotlinx.android.synthetic.main.activity_main.*
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/*
* Main activity that manages fragment inside viewPager and
* shows some configuration icons on top like logout, search, settings
 */
class MainActivity : AppCompatActivity() {
    /**
     * Points at root/users/ and is assigned only in initFirebase, after the token arrives; because
     * it is lateinit, any access before that callback throws.
     */
    private lateinit var usersRef: DatabaseReference
    /**
     * Points at root/activeusers/, where addMeToActives writes one Profile per user name; it is
     * assigned at the same time as usersRef.
     */
    private lateinit var activeUsersRef: DatabaseReference
    /**
     * Copied from preferences once in init; cleanAccount uses it as the child key under usersRef,
     * so it keeps the startup value even if the stored name changes later.
     */
    private lateinit var myName: String
    /**
     * Created in initAds only when isSourceValid is true; onResume, onPause and onDestroy check
     * the same flag before touching it.
     */
    lateinit var googleAds: GoogleAds
    /**
     * Set through setTextChangeLis; onTextChanged checks isInitialized, so text typed before any
     * registration is dropped.
     */
    lateinit var textChangeListener: SearchTextChangeListener
    /**
     * Starts true and checkAppSource sets it true again; when it is false, every ad and profile
     * step in the lifecycle methods is skipped.
     */
    private var isSourceValid = true
    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Runs on every onCreate, so this device stays subscribed to messages sent to the "all"
        // topic.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
        log("onCreate")
        // All setup happens inside this call, before the notification extras below are examined.
        checkAppSource()
        // When launched from a server notification, the "packagename" extra is parsed as a URI and
        // opened with ACTION_VIEW. A link that no installed app can open is only logged.
        if (intent.getBooleanExtra("SERVER_NOTIFICATION", false)) {
            try {
                startActivity(Intent(
                        Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("packagename"))))
            } catch (anfe: ActivityNotFoundException) {
                log("No app can open " + intent.getStringExtra("packagename"))
            }
        }
    }

    /**
     * Looks up this app's own ApplicationInfo. If the lookup succeeds, the whole startup sequence
     * runs. If it throws NameNotFoundException, only the stack trace is printed and none of init,
     * token, ads, analytics or certificate setup takes place.
     */
    private fun checkAppSource() {
        val pm: PackageManager = packageManager
        try {
            pm.getApplicationInfo(packageName, 0)
            log("check app sources")
            Log.e(TAG, "App installed from app store")
            isSourceValid = true
            // init must run before initToken, because the token callback reaches cleanAccount,
            // which reads the myName set here.
            init()
            initToken()
            initAds()
            sendAnalyticsData()
            // Each exception from the certificate setup is logged under its own message and
            // swallowed, so a certificate failure does not stop the activity from starting.
            try {
                setCertificate()
            } catch (e: CertificateException) {
                Log.e(TAG, "Certification exception")
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "NoSuchAlgorithmException")
                e.printStackTrace()
            } catch (e: KeyStoreException) {
                Log.e(TAG, "KeyStoreException")
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                Log.e(TAG, "KeyManagementException")
                e.printStackTrace()
            } catch (e: IOException) {
                Log.e(TAG, "IOException")
                e.printStackTrace()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds and shows a two-button dialog: Download opens the store listing for this package, and
     * Cancel only dismisses it.
     */
    private fun showInvalidSourceDialog() {
        val uninstallDialog = MaterialDialog.Builder(this)
                .title("Invalid App Source")
                .content("Please note that you have downloaded this app from an invalid source, please uninstall this version and " +
                        "reinstall it from Google Play Store.\nHave fun!")
                .positiveText("Download")
                .positiveColor(Color.parseColor("#07A9F9"))
                .negativeText("Cancel")
                .negativeColor(Color.parseColor("#CE0011"))
                .onPositive { dialog, which ->
                    //go to downloading page
                    try {
                        // Tries the market: scheme first; if no app handles it, the
                        // ActivityNotFoundException branch opens the https store page instead.
                        startActivity(Intent(
                                Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                        //if play store is not there then open user in browser version
                    }
                }
                .onNegative { dialog, which ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Shows an interstitial only when the launching intent carries a fromLogin extra; the
     * zero-delay post defers the call until the current main-thread message has finished.
     */
    private fun showAd() {
        if (intent.hasExtra("fromLogin")) {
            Handler().postDelayed({
                InterstitialAdSingleton.getInstance(this).showInterstitial()
            }, 0)
        }
    }

    /**
     * Binds the ad helper to the adView from the inflated layout, so setContentView must have run
     * before this.
     */
    private fun initAds() {
       if (isSourceValid){
           googleAds = GoogleAds(this, findViewById(R.id.adView))
       }
    }

    /**
     * Reloads the toolbar image from the stored URL on every resume, so returning from another
     * screen picks up any newer URL; it then starts ad calls, which onPause stops again.
     */
    override fun onResume() {
        super.onResume()
        if (isSourceValid){
            setProfile()
            googleAds.startAdsCall()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isSourceValid){
            googleAds.stopAdsCall()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isSourceValid){
            googleAds.destroyAds()
        }
    }

    /**
     * Stores the analytics instance in AppController's shared field before using it, then logs a
     * SELECT_CONTENT event named "Main Activity" and a separate screen view through
     * AnalyticSingletonClass.
     */
    private fun sendAnalyticsData() {
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Main Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Main activity")
    }

    @Throws(CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class, KeyManagementException::class, IOException::class)
    private fun setCertificate() {
        log("setCertificate")
        Certification.setCertificates(this)
    }


    /**
     * PreferenceUtils.init must run before any getter, since myName and the token log below both
     * read from it; the rest of the method wires the toolbar icons and the pager.
     */
    private fun init() {
        //initializing some values here
        PreferenceUtils.init(this)
        myName = PreferenceUtils.getUserName()
        log("in init")
        log(PreferenceUtils.getUserToken())

        toolbarProfileImage.setOnClickListener {
            //open profile of user on clicking this profile image
            val intent = Intent(this@MainActivity, SetProfileActivity::class.java)
            intent.putExtra("fromMain", true)
            startActivity(intent)
        }
        // Logging out blanks the stored profile fields, credentials and token, turns the audio,
        // video and text flags off and clears every notification. It then opens LoginActivity and
        // finishes this activity, so Back does not return here.
        logoutIcon.setOnClickListener {
            //clear some of preferences to logout user, cancel notifications and finish the current activity
            PreferenceUtils.setUserProfileUrl("")
            PreferenceUtils.setUserName("")
            PreferenceUtils.setUserEmail("")
            PreferenceUtils.setUserPassword("")
            PreferenceUtils.setUserToken("")
            PreferenceUtils.setAudioActive(false)
            PreferenceUtils.setVideoActive(false)
            PreferenceUtils.setTextActive(false)
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()

            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
            finish()
        }
        settingsIcon.setOnClickListener {
            //start setting activity
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
        //initialising search manager
        var searchManager: SearchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Opening search hides the four top icons, and cancelling restores them and clears the
        // query.
        searchIcon.setOnClickListener {
            //show search bar and hide top icons
            searchVisible(true)
            topIconsVisible(false)
        }
        cancelSearchIcon.setOnClickListener {
            //on press of this search will be closed
            topIconsVisible(true)
            searchVisible(false)
        }
        //setting fragment adapter to viewPager
        viewPager.adapter = SampleFragmentPagerAdapter(supportFragmentManager)
        // The tabs take their count and titles from the adapter assigned just above, so the
        // adapter must be set first.
        tabLayout.setupWithViewPager(viewPager)
    }

    /*method will show or hide the search bar*/
    private fun searchVisible(visible: Boolean) {
        // When shown, the field requests focus before the keyboard is asked to appear, because
        // showSoftInput acts on the focused view. When hidden, the text is cleared before the
        // field goes away.
        if (visible) {
            searchText.visibility = View.VISIBLE
            searchText.isFocusable = true
            searchText.requestFocus()
            setSearchTextListener()
            var imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT)
            cancelSearchIcon.visibility = View.VISIBLE
        } else {
            // Clearing fires the text watchers with an empty string, so a registered listener also
            // sees the search reset.
            searchText.text.clear()
            searchText.visibility = View.GONE
            cancelSearchIcon.visibility = View.GONE
        }
    }

    /*method will change visibility of icons on top*/
    private fun topIconsVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden icons give up their toolbar space.
        if (visible) {
            searchIcon.visibility = View.VISIBLE
            settingsIcon.visibility = View.VISIBLE
            logoutIcon.visibility = View.VISIBLE
            toolbarProfileImage.visibility = View.VISIBLE
        } else {
            searchIcon.visibility = View.GONE
            settingsIcon.visibility = View.GONE
            logoutIcon.visibility = View.GONE
            toolbarProfileImage.visibility = View.GONE
        }
    }

    private fun setSearchTextListener() {
        // it will listen to user typings and pass them to interface implementer
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Forwards the full current text, not just the changed span: typing "b" after "a"
            // sends "ab".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (this@MainActivity::textChangeListener.isInitialized)
                    textChangeListener.onTextChange(s.toString())
            }
        })
    }

    /**
     * Writes a Profile keyed by the stored user name under activeusers, replacing any earlier
     * entry for that name. The fourth constructor argument is passed as an empty string.
     */
    private fun addMeToActives() {
        log("addMetoActivies : ")
        //add me to active list
        activeUsersRef.child(PreferenceUtils.getUserName()).setValue(Profile(PreferenceUtils.getUserName(),
                PreferenceUtils.getUserToken(), PreferenceUtils.getUserEmail(),
                "", PreferenceUtils.getUserProfileUrl()))
    }

    /**
     * Registers the single receiver of search text; a later call replaces the earlier one.
     */
    fun setTextChangeLis(textChanger: SearchTextChangeListener) {
        textChangeListener = textChanger
    }

    // it will listen each update of search done by user(by typing search query)
    interface SearchTextChangeListener {
        fun onTextChange(text: String)
    }

    /**
     * An empty stored URL shows the default drawable directly. Otherwise the URL is loaded with
     * full disk caching and falls back to the same drawable on error, and both paths are
     * circle-cropped.
     */
    private fun setProfile() {
        //setting user profile image
        if (PreferenceUtils.getUserProfileUrl() == "") {
            GlideApp.with(this).load(R.drawable.default_user).transform(CircleCrop()).into(toolbarProfileImage)
        } else {
            GlideApp.with(this).load(PreferenceUtils.getUserProfileUrl()).transform(CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_user).into(toolbarProfileImage)
        }
    }

    /**
     * Fetches the instance ID asynchronously. The token is saved and Firebase initialized only on
     * success, so on failure usersRef and activeUsersRef stay unassigned and the user is not added
     * to the active list.
     */
    private fun initToken() {
        //get firebase token for identifying user uniquely
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(result: InstanceIdResult?) {
                log("get token")
                // The token is saved before initFirebase because addMeToActives reads it back from
                // preferences into the Profile.
                PreferenceUtils.setUserToken(result!!.token)
                //getting token and saving to preference
                initFirebase()
                log(result.token)
            }
        }).addOnFailureListener {
            log("token failure")
        }
    }

    /**
     * Both references must be assigned before cleanAccount and addMeToActives use them; stale call
     * data is removed before the user is written to the active list.
     */
    private fun initFirebase() {
        //initialize firebase
        val db = FirebaseDatabase.getInstance()
        usersRef = db.getReference("root/users/")
        activeUsersRef = db.getReference("root/activeusers/")
        cleanAccount()
        addMeToActives()
    }

    /**
     * Each of the five children under usersRef/myName is removed with a separate write, not one
     * combined update.
     */
    private fun cleanAccount() {
        //clean my calls before making or receiving calls
        usersRef.child(myName).child("calls").removeValue() //removing calls
        usersRef.child(myName).child("roomid").removeValue() //removing roomid
        usersRef.child(myName).child("received").removeValue() //removing received
        usersRef.child(myName).child("ringing").removeValue() //removing ringing
        usersRef.child(myName).child("time").removeValue() //removing calltime
    }

    /**
     * Logs every message at error level under a fixed tag.
     */
    private fun log(message: String) {
        Log.e("MainActivity", message)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The post-increment compares the old value. Starting from 0, calls see 0, 1 and 2, so the
     * third call shows the ad. After the reset to 1, calls alternate between 1 (no ad, counter
     * becomes 2) and 2 (ad shown, counter reset), so every second call shows one.
     */
    private fun showInterstitial() {
        if (AppController.adCounter++ >= 2) {
            //making it 1 when showing interstitial because it will increment on the next call to 2
            InterstitialAdSingleton.getInstance(this).showInterstitial()
            AppController.adCounter = 1
        }
    }


}
