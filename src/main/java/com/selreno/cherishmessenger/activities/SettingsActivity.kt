/*
 * Shows and edits the user's settings: profile picture, chat background, incoming audio and video
 * switches, and a custom ringtone. Stored values come from PreferenceUtils and are written back
 * from switch clicks, from WallpaperFragment and ColorPickerFragment callbacks, and from
 * onActivityResult after picker activities return. Each background choice updates the round
 * preview image, stores a BackgroundType ordinal and tells the open WallpaperFragment which option
 * is now selected. init() calls PreferenceUtils.init, so it must run before the switch states and
 * the profile image are read; onCreate calls it first, and onResume comes after onCreate. A banner
 * ad follows resume and pause, and interstitials appear on launch and after some taps.
 */
package com.selreno.cherishmessenger.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AnalyticSingletonClass
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.GoogleAds
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.fragments.ColorPickerFragment
import com.selreno.cherishmessenger.fragments.WallpaperFragment
import com.selreno.cherishmessenger.models.BackgroundType
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils

import java.io.File

/**
 * Implements both dialog listener interfaces, so the wallpaper dialog and the colour picker report
 * choices straight back to this activity.
 */
class SettingsActivity : AppCompatActivity(), WallpaperFragment.ClickListener, ColorPickerFragment.solidColorListener {
  lateinit var googleAds: GoogleAds
  /**
   * Request codes for the gallery chooser and the app wallpaper screen. onActivityResult also
   * matches the literals 5 (ringtone picker) and 101 (app settings page).
   */
  internal val galleryImagePickCode = 420
  private val appImagePickCode = 421


  /**
   * Counts switch clicks since the last interstitial shown by showAd; it starts at 0 for each new
   * instance of the screen.
   */
  private var adCounter = 0
  /**
   * Kept so result handlers can mark the chosen option in the dialog; it is set by the wallpaper
   * card tap or by the restore step in onCreate.
   */
  private lateinit var wallpaperFragment: WallpaperFragment

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
    // The banner helper is created here so that onResume, which runs after onCreate, can start it.
    initAds()
    init()
    initListeners()
    // A recreated screen gets back the background dialog the system restored, so a picker's
    // result can still mark it.
    (supportFragmentManager.findFragmentByTag("add_photo_dialog_fragment") as WallpaperFragment?)?.let {
      wallpaperFragment = it
      it.clickListener = this
    }
    setInitialSwitchStates()
    setSwitchListeners()
    showInitialAd()
    sendAnalyticsData()
  }

  /**
   * A zero delay still posts to the main thread's queue, so the interstitial is requested after
   * onCreate has returned instead of during it.
   */
  private fun showInitialAd() {
    Handler().postDelayed({ InterstitialAdSingleton.getInstance(this@SettingsActivity).showInterstitial() }, 0)
  }

  private fun initAds() {
    googleAds = GoogleAds(this, findViewById<AdView>(R.id.adView))
  }

  override fun onResume() {
    super.onResume()
    // Reloading on every resume lets a picture changed in SetProfileActivity show up when the user
    // comes back.
    setImage()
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
    AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@SettingsActivity)
    val params = Bundle()
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Settings Activity")
    AppController.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    AnalyticSingletonClass.getInstance(this@SettingsActivity).sendScreenAnalytics("Settings activity")
  }

  private fun setImage() {
    // An empty stored URL means no profile picture was set; a URL that fails to load also falls
    // back to default_user.
    if (PreferenceUtils.getUserProfileUrl() == "") {
      GlideApp.with(this)
          .load(R.drawable.default_user)
          .transform(CircleCrop())
          .into(findViewById<ImageView>(R.id.profileImage))
    } else {
      GlideApp.with(this)
          .load(PreferenceUtils.getUserProfileUrl())
          .transform(CircleCrop())
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .error(R.drawable.default_user)
          .into(findViewById<ImageView>(R.id.profileImage))
    }
  }

  /**
   * Fills the username label, the background preview and the ringtone card from stored
   * preferences. The preview is tinted with MULTIPLY for colour types and loaded through Glide for
   * image types; any other stored ordinal leaves the preview as the layout defines it.
   */
  private fun init() {
    PreferenceUtils.init(this)
    findViewById<TextView>(R.id.userId).text = "Your Username : " + PreferenceUtils.getUserName()
    val backgroundType = PreferenceUtils.getBackgroundType()
    if (backgroundType == BackgroundType.DEFAULT.ordinal) {
      findViewById<ImageView>(R.id.wallpaperImage)
          .background.setColorFilter(PreferenceUtils.getdefaultColor(), PorterDuff.Mode.MULTIPLY)
    } else if (backgroundType == BackgroundType.SOLID.ordinal) {
      findViewById<ImageView>(R.id.wallpaperImage)
          .background.setColorFilter(PreferenceUtils.getSolidColor(), PorterDuff.Mode.MULTIPLY)
    } else if (backgroundType == BackgroundType.GALLERY.ordinal) {
      log("gallery " + PreferenceUtils.getGalleryUri())
      // A gallery choice whose stored path is empty or whose file no longer exists is stored back
      // as DEFAULT, so later reads do not retry the missing file.
      if (PreferenceUtils.getGalleryUri() != "" && File(PreferenceUtils.getGalleryUri()).exists()) {
        GlideApp.with(this)
            .load(File(PreferenceUtils.getGalleryUri()))
            .transform(CircleCrop())
            .into(findViewById<ImageView>(R.id.wallpaperImage))

        findViewById<ImageView>(R.id.wallpaperImage).setImageURI(Uri.parse(PreferenceUtils.getGalleryUri()))
      } else {
        PreferenceUtils.setBackgroundType(BackgroundType.DEFAULT.ordinal)
        findViewById<ImageView>(R.id.wallpaperImage)
            .background.setColorFilter(PreferenceUtils.getdefaultColor(), PorterDuff.Mode.MULTIPLY)
      }
    } else if (backgroundType == BackgroundType.WALLPAPER.ordinal) {
      GlideApp.with(this)
          .load(PreferenceUtils.getWallpaper())
          .transform(CircleCrop())
          .into(findViewById<ImageView>(R.id.wallpaperImage))
    }
    // The custom ringtone card is shown only while the default ringtone switch is off, matching
    // the switch listener below.
    if (PreferenceUtils.getDefaultRingtoneActive()) {
      findViewById<CardView>(R.id.customRingCard).visibility = View.GONE
    } else {
      findViewById<CardView>(R.id.customRingCard).visibility = View.VISIBLE
      // An empty stored name means no tone has been picked yet, so a prompt is shown instead.
      findViewById<TextView>(R.id.customRingtoneName).text =
          if (PreferenceUtils.getCustomRingtoneName() == "")
            "Tap to Select a ringtone"
          else PreferenceUtils.getCustomRingtoneName()
    }
  }

  private fun showAd() {
    // Post-increment compares the old value: clicks one and two raise the counter to 1 and 2, and
    // the third click sees 2, shows an ad and resets to 0. An ad therefore appears on every third
    // switch click.
    if (adCounter++ >= 2) {
      InterstitialAdSingleton.getInstance(this).showInterstitial()
      adCounter = 0
    }
  }

  private fun setInitialSwitchStates() {
    findViewById<Switch>(R.id.incomingAudioSwitch)
        .isChecked = PreferenceUtils.getAudioActive()
    findViewById<Switch>(R.id.incomingVideoSwitch)
        .isChecked = PreferenceUtils.getVideoActive()
    findViewById<Switch>(R.id.defaultRingSwitch)
        .isChecked = PreferenceUtils.getDefaultRingtoneActive()
  }

  /**
   * Click listeners, not checked-change listeners, are used, so setting isChecked from code (as
   * onActivityResult does for the ringtone switch) does not write preferences or count toward ads.
   */
  private fun setSwitchListeners() {
    findViewById<Switch>(R.id.incomingAudioSwitch)
        .setOnClickListener { v ->
          PreferenceUtils.setAudioActive((v as Switch).isChecked)
          showAd()
        }

    findViewById<Switch>(R.id.incomingVideoSwitch)
        .setOnClickListener { v ->
          PreferenceUtils.setVideoActive((v as Switch).isChecked)
          showAd()
        }

    findViewById<Switch>(R.id.defaultRingSwitch)
        .setOnClickListener { v ->
          v as Switch
          PreferenceUtils.setDefaultRingtoneActive(v.isChecked)
          showAd()
          // Turning the default ringtone on hides the custom picker card; turning it off shows it
          // again.
          if (v.isChecked) {
            findViewById<CardView>(R.id.customRingCard)
                .visibility = View.GONE
          } else {
            findViewById<CardView>(R.id.customRingCard)
                .visibility = View.VISIBLE
          }
        }
  }

  override fun defaultClicked() {
    // The image is cleared first so the tinted background underneath is what the preview shows.
    findViewById<ImageView>(R.id.wallpaperImage).setImageResource(android.R.color.transparent)
    // An app wallpaper clears the background, so it is put back before tinting.
    findViewById<ImageView>(R.id.wallpaperImage).setBackgroundResource(android.R.color.white)
    findViewById<ImageView>(R.id.wallpaperImage).background.setColorFilter(PreferenceUtils.getdefaultColor(), PorterDuff.Mode.MULTIPLY)
    PreferenceUtils.setBackgroundType(BackgroundType.DEFAULT.ordinal)
    // wallpaperFragment is assigned when the wallpaper card is tapped or its dialog is restored.
    // These callbacks come from that dialog or the picker it opens, so it is set by then.
    wallpaperFragment.selectDefault()
  }

  override fun solidColorClicked() {
    showAlertDialog()
  }

  /**
   * Multiplying a white background by the chosen colour yields exactly that colour, for example
   * white times 0xFF2196F3 gives 0xFF2196F3.
   */
  override fun colorSelected(color: Int) {
    findViewById<ImageView>(R.id.wallpaperImage).setImageResource(android.R.color.transparent)
    findViewById<ImageView>(R.id.wallpaperImage).setBackgroundResource(android.R.color.white)
    findViewById<ImageView>(R.id.wallpaperImage).background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    PreferenceUtils.setBackgroundType(BackgroundType.SOLID.ordinal)
    wallpaperFragment.selectSolid(color)
  }

  private fun showAlertDialog() {
    // The picked colour comes back through colorSelected, via the listener set on this instance.
    val alertDialog = ColorPickerFragment.newInstance()
    alertDialog.show(supportFragmentManager, "fragment_alert")
    alertDialog.colorListener = this
  }

  override fun appWallpaperClicked() {
    // The result arrives in onActivityResult under appImagePickCode and carries a drawable
    // resource id in the "image" extra.
    startActivityForResult(
        Intent(this, AppWallpapersActivity::class.java),
        appImagePickCode
    )
  }

  override fun galleryClicked() {
    toast("galleryClicked()")
    permissions()
  }

  /**
   * Requests storage read access before opening the image chooser. When access is granted, an
   * ACTION_GET_CONTENT chooser for images starts with galleryImagePickCode. A permanent denial
   * offers a dialog leading to the app's system settings. An ordinary denial does nothing, and the
   * rationale step continues the request without explaining first.
   */
  private fun permissions() {
    Dexter.withActivity(this@SettingsActivity)
        .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        .withListener(object : PermissionListener {
          @SuppressLint("IntentReset")
          override fun onPermissionGranted(response: PermissionGrantedResponse) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(
                Intent.createChooser(intent, "Select Image"),
                galleryImagePickCode
            )
          }

          override fun onPermissionDenied(response: PermissionDeniedResponse) {
            if (response.isPermanentlyDenied) {
              MaterialDialog.Builder(this@SettingsActivity)
                  .title("Grant Permissions")
                  .content("For completing this action go to settings and allow app to read storage")
                  .positiveText("Go to settings")
                  .onPositive { _, _ ->
                    openSettings()
                  }
                  .negativeText("Cancel")
                  .onNegative { dialog, _ ->
                    dialog.dismiss()
                  }
                  .show()
            }
          }

          override fun onPermissionRationaleShouldBeShown(
              permission: PermissionRequest,
              token: PermissionToken
          ) {
            token.continuePermissionRequest()
          }

        })
        .check()
  }

  /**
   * Only RESULT_OK is handled, so a cancelled picker leaves stored values and the preview
   * unchanged. The ringtone, gallery and app wallpaper codes are matched separately in one pass.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      log("Activity Result")
      log(requestCode.toString())
      if (requestCode == 5) {
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (uri != null) {
          val ringtone = RingtoneManager.getRingtone(this@SettingsActivity, uri)
          // A tone whose file path cannot be resolved is not stored as custom. Instead the default
          // ringtone is switched back on, and both the switch and the card are updated to match.
          if (getRealPathFromUriRing(uri) != null) {
            val name = ringtone.getTitle(this@SettingsActivity)
            PreferenceUtils.setCustomRingtoneName(name)
            PreferenceUtils.setCustomRingtonePath(getRealPathFromUriRing(uri)!!)
            PreferenceUtils.setDefaultRingtoneActive(false)
            findViewById<TextView>(R.id.customRingtoneName).text = name
          } else {
            PreferenceUtils.setDefaultRingtoneActive(true)
            findViewById<Switch>(R.id.defaultRingSwitch).isChecked = true
            findViewById<CardView>(R.id.customRingCard).visibility = View.GONE
          }
          // getRingtone only gives access to the title here, and stop is called before the object
          // is dropped.
          ringtone.stop()
        }
      }
      if (requestCode == galleryImagePickCode) {
        // A gallery item with no row, DATA column or path is not stored. The stored value is a file path,
        // not a content URI, and is read back through File.
        if (data != null && getRealPathFromURI(data.data) != null) {
          val contentUri = data.data
          PreferenceUtils.setGalleryUri(getRealPathFromURI(contentUri)!!)
          PreferenceUtils.setBackgroundType(BackgroundType.GALLERY.ordinal)
          GlideApp.with(this)
              .load(File(PreferenceUtils.getGalleryUri()))
              .transform(CircleCrop())
              .into(findViewById<ImageView>(R.id.wallpaperImage))
          wallpaperFragment.selectGallery()
        } else {
          log("Image fetching failed.")
        }
      } else if (requestCode == appImagePickCode && data != null) {
        // The extra's presence is checked first, so the img1 fallback in getIntExtra is not
        // reached on this path.
        if (data.hasExtra("image")) {
          val wallpaper = data.getIntExtra("image", R.drawable.img1)
          PreferenceUtils.setBackgroundType(BackgroundType.WALLPAPER.ordinal)
          PreferenceUtils.setWallpaper(wallpaper)
          // Removing the tinted background keeps the colour filter from showing behind the
          // wallpaper image.
          findViewById<ImageView>(R.id.wallpaperImage).setBackgroundResource(0)
          GlideApp.with(this@SettingsActivity)
              .load(wallpaper)
              .transform(CircleCrop())
              .into(findViewById<ImageView>(R.id.wallpaperImage))
          wallpaperFragment.setSelected()
        }
      }
      if (requestCode == 101) {
        toast("Permission granted")
      }
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Returns null when the query yields no row or no DATA column; a null cursor throws. Both path
   * helpers read the DATA column and close the cursor before returning.
   */
  private fun getRealPathFromURI(contentUri: Uri): String? {
    var path: String? = null
    val proj = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = contentResolver.query(contentUri, proj, null, null, null)
    if (cursor!!.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
      path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
    }

    cursor.close()

    return path
  }

  /**
   * Unlike the image helper, getColumnIndexOrThrow throws when the DATA column is missing instead
   * of returning null; an empty result still returns null.
   */
  private fun getRealPathFromUriRing(contentUri: Uri): String? {
    var path: String? = null
    val proj = arrayOf(MediaStore.Audio.Media.DATA)
    val cursor = contentResolver.query(contentUri, proj, null, null, null)
    if (cursor!!.moveToFirst()) {
      path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
    }

    cursor.close()

    return path
  }

  /**
   * Opens this app's system details page, identified by a package URI. The launch uses request
   * code 101, which onActivityResult checks.
   */
  internal fun openSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    startActivityForResult(intent, 101)
  }

  /**
   * Sets the tap handlers for the profile, wallpaper and ringtone cards.
   */
  private fun initListeners() {

    findViewById<CardView>(R.id.profileCard).setOnClickListener {
      startActivity(Intent(this@SettingsActivity, SetProfileActivity::class.java))
      showInterstitial()
    }

    findViewById<CardView>(R.id.wallpaperCard).setOnClickListener {
      // A new dialog is created on every tap, and the field is replaced so later picker results
      // mark the dialog currently on screen.
      wallpaperFragment = WallpaperFragment.newInstance(this@SettingsActivity)
      wallpaperFragment.show(supportFragmentManager, "add_photo_dialog_fragment")
      wallpaperFragment.clickListener = this@SettingsActivity
    }

    findViewById<CardView>(R.id.customRingCard).setOnClickListener {
      val intentRingtone = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
      intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
      intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone")
      // The picked tone comes back under request code 5 in
      // RingtoneManager.EXTRA_RINGTONE_PICKED_URI.
      startActivityForResult(intentRingtone, 5)
    }
  }

  /**
   * Uses the counter shared through AppController instead of this screen's own counter. After a
   * show it is reset to 1, so the next comparison sees 1 and passes, and the one after sees 2 and
   * shows again. After the first show, an ad therefore appears on every second profile tap.
   */
  private fun showInterstitial() {
    if (AppController.adCounter++ >= 2) {
      InterstitialAdSingleton.getInstance(this).showInterstitial()
      AppController.adCounter = 1
    }
  }

  private fun toast(message: String) {
    Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_SHORT).show()
  }

  private fun log(message: String) {
    // Every message, including routine ones, is logged at error level under the SettingsActivity
    // tag.
    Log.e("SettingsActivity", message)
  }
}
