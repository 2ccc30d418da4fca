/*
 * Shows six wallpaper images and returns the one tapped to the calling activity as a drawable
 * resource id under the "image" extra with RESULT_OK, then closes. onCreate builds the banner ad
 * helper, logs a screen view to Firebase Analytics and to the app's analytics singleton, and wires
 * the six click handlers. The ad helper is started in onResume, stopped in onPause and destroyed
 * in onDestroy.
 */
package com.selreno.cherishmessenger.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.GoogleAds

class AppWallpapersActivity : AppCompatActivity() {

    /**
     * Set in initAds during onCreate; the lifecycle methods below read it, so they would throw if
     * it were never assigned.
     */
    lateinit var googleAds: GoogleAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_wallpapers)

        // Must run before onResume, which calls startAdsCall on the helper this creates.
        initAds()
        sendAnalyticsData()
        initListener()
    }

    private fun initAds() {
        googleAds = GoogleAds(this, findViewById<AdView>(R.id.adView))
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
        // Replaces the instance held in AppController each time this activity is created.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val params = Bundle()
        params.putString("item_name", "Wallpaper Activity")
        AppController.mFirebaseAnalytics.logEvent("select_content", params)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Wallpapers activity")
    }

    /**
     * Each handler differs only in the drawable id it returns. If the user leaves with Back
     * instead, no result is set and the caller receives RESULT_CANCELED.
     */
    private fun initListener() {
        findViewById<ImageView>(R.id.wall1).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img1)
            // The result is set before finish so that it is delivered to the caller.
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<ImageView>(R.id.wall2).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img2)
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<ImageView>(R.id.wall3).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img3)
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<ImageView>(R.id.wall4).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img4)
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<ImageView>(R.id.wall5).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img5)
            setResult(RESULT_OK, intent)
            finish()
        }

        findViewById<ImageView>(R.id.wall6).setOnClickListener {
            val intent = Intent()
            intent.putExtra("image", R.drawable.img6)
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
