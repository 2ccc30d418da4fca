/*
 * Lets the signed-in user view and replace their profile picture. On creation it loads the stored
 * profile URL into a circular image, or a bundled default drawable when that URL is empty. Tapping
 * the image opens a full-size picture dialog, and the upload button starts a storage-permission
 * check. A granted permission opens an image picker, and the picked picture returns through
 * onActivityResult. It is decoded at reduced size, shrunk until its longer side is at most 400 px,
 * saved to the media store and uploaded to Firebase Storage. The download URL is then written
 * under both root/users and root/activeusers, while ad calls follow onResume, onPause and
 * onDestroy.
 */
package com.selreno.cherishmessenger.activities

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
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
import com.selreno.cherishmessenger.fragments.PictureFragment
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils

import kotlinx.android.synthetic.main.activity_set_profile.*

import java.io.ByteArrayOutputStream

class SetProfileActivity : AppCompatActivity() {
    /**
     * Request code for the image picker, matched in onActivityResult to tell a picked image apart
     * from the return from the settings screen, which uses 101.
     */
    val imageCode = 12
    /**
     * Set in onActivityResult just before resizeImage reads it; being lateinit, any read before a
     * picture is picked throws.
     */
    private lateinit var uri: Uri
    private lateinit var firebaseStorageReference: StorageReference
    private lateinit var userName: String
    /**
     * Database node for this user; upload writes the new profileUrl child here and under the
     * active-users node so both copies match.
     */
    private lateinit var currentUserReference: DatabaseReference
    private lateinit var currentUserActiveReference: DatabaseReference
    /**
     * Created in initAds during onCreate, which runs before onResume, so the lifecycle calls below
     * find it set.
     */
    lateinit var googleAds: GoogleAds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_profile)
        // initAds must come before onResume uses googleAds, and init must set the references
        // before any click can reach them.
        initAds()
        init()
        sendAnalyticsData()
        showAd()
    }

    private fun showAd() {
        // A zero delay still defers the interstitial to a later pass of the main looper, after
        // onCreate and the current message have finished.
        Handler().postDelayed({
            InterstitialAdSingleton.getInstance(this).showInterstitial()
        }, 0)
    }

    private fun initAds() {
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
        // Stores the analytics instance in AppController's shared field, then logs this screen's
        // selection event through it.
        AppController.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Set Profile Activity")
        AppController.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("Set profile activity")
    }

    private fun init() {

        // PreferenceUtils must be initialised before its getters are read; the user name read here
        // names both database paths and the storage file.
        PreferenceUtils.init(this)
        userName = PreferenceUtils.getUserName()
        val firebaseStorage = FirebaseStorage.getInstance()
        firebaseStorageReference = firebaseStorage.reference
        val firebaseDatabase = FirebaseDatabase.getInstance()
        currentUserReference = firebaseDatabase.getReference("root/users/$userName")
        currentUserActiveReference = firebaseDatabase.getReference("root/activeusers/$userName")

        // An empty stored URL means no picture has been uploaded yet, so the bundled default
        // drawable is shown instead.
        if (PreferenceUtils.getUserProfileUrl() != "") {
            GlideApp.with(this@SetProfileActivity)
                    .load(PreferenceUtils.getUserProfileUrl())
                    .transform(CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(profileImage)
        } else {
            GlideApp.with(this@SetProfileActivity).load(R.drawable.default_user_large)
                    .transform(CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(profileImage)
        }

        profileImage.setOnClickListener {
            // The URL is read at click time, so after a successful upload the dialog shows the new
            // picture.
            showPictureFragment(PreferenceUtils.getUserProfileUrl())
        }

        uploadButton.setOnClickListener {
            permissions()
        }


    }

    private fun showPictureFragment(url: String) {
        val pictureFragment = PictureFragment.newInstance(url)
        pictureFragment.show(supportFragmentManager, "picture_fragment")
    }

    private fun permissions() {

        // Only a grant opens the picker; a denial that is not permanent does nothing, and a
        // permanent one offers the app's settings screen.
        Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                val intent = Intent()
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // The chooser's result comes back to onActivityResult under imageCode.
                startActivityForResult(Intent.createChooser(intent, "Select Image"), imageCode)
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                if (response.isPermanentlyDenied) {
                    MaterialDialog.Builder(this@SetProfileActivity).title("Grant Permissions").content("For completing this action go to settings and allow app to read storage")
                            .positiveText("Go to settings")
                            .onPositive { _, _ ->
                                openSettings()
                            }
                            .negativeText("Cancel")
                            .onNegative { materialDialog, _ ->
                                materialDialog.dismiss()
                            }
                            .show()
                }
            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                // Goes straight on to the system prompt without showing any rationale first.
                token.continuePermissionRequest()
            }
        }).check()
    }

    internal fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        // Returns through onActivityResult with request code 101, where only a RESULT_OK result
        // shows a toast.
        startActivityForResult(intent, 101)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other result, such as a cancelled picker, is ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            log("activityresult")
            log(requestCode.toString())
            if (requestCode == imageCode) {
                if (data != null) {
                    uri = data.data as Uri
                    // resizeImage reads the picked picture through the uri field set on the line
                    // above.
                    resizeImage()
                } else {
                    log("Image fetching failed.")
                }
            }

            if (requestCode == 101) {
                toast("Permission granted")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun resizeImage() {
        // First pass decodes with a power-of-two sample size, e.g. a 3000x2000 picture decodes at
        // sample size 4 as 750x500.
        val mBitmap = contentResolver.decodeHalvedWhileOver(uri, 400)
        // Second pass halves that further, e.g. 750x500 once to 375x250, which is within 400.
        val bitmap = getResizedImage(mBitmap)
        log("height and width")
        log(bitmap.width.toString())
        log(bitmap.height.toString())
        // The media store gives no path when it can't save the picture.
        val imageUri = getImageUri(bitmap)
        if (imageUri != null) upload(imageUri) else toast("Upload Error")
    }

    // halve the image until its larger side is at most 400 px
    private fun getResizedImage(image: Bitmap): Bitmap {
        val width = image.width
        val height = image.height


        // size is the longer side; when both sides are equal, either gives the same value.
        val size = if (width > height) width else height

        return if (size > 400) {
            // Integer halving rounds down, e.g. 801x601 becomes 400x300, and the recursion stops
            // there because 400 is not over 400.
            val bitmap = Bitmap.createScaledBitmap(image, width / 2, height / 2, true)
            getResizedImage(bitmap)
        } else {
            image
        }
    }

    private fun getImageUri(inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // Writes the bitmap into the shared media store as a new image titled profile and returns
        // its content path as a string.
        val path = MediaStore.Images.Media.insertImage(contentResolver, inImage, "profile", null)
        return path?.let { Uri.parse(it) }
    }

    private fun upload(mUri: Uri) {
        // The bar stays visible until the Glide callbacks or the upload failure listener hide it.
        progressBar.visibility = View.VISIBLE
        // The storage name is the user name followed by ProfileImage, so every upload by this user
        // goes to the same file.
        val mReference = firebaseStorageReference.child(userName + "ProfileImage")
        mReference.putFile(mUri).addOnSuccessListener {
            // The download URL is asked for only after putFile succeeds, inside its success
            // listener.
            mReference.downloadUrl.addOnSuccessListener { uri ->
                log("url is $uri")
                currentUserReference.child("profileUrl").setValue(uri.toString())
                currentUserActiveReference.child("profileUrl").setValue(uri.toString())

                // Loading through applicationContext ties this request to the application rather
                // than to this activity's lifecycle.
                GlideApp.with(applicationContext)
                        .load(uri)
                        .transform(CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                progressBar.visibility = View.INVISIBLE
                                val uriStr = uri.toString()
                                // Preferences take the new URL only once the image has displayed,
                                // so a load failure keeps the old URL there while the database
                                // already holds the new one.
                                PreferenceUtils.setUserProfileUrl(uriStr)
                                Handler().postDelayed({
                                    toast("Profile Image Updated")
                                }, 400)
                                // Returning false lets Glide go on and set the drawable into
                                // profileImage.
                                return false
                            }

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                toast("loading error")
                                progressBar.visibility = View.INVISIBLE
                                log("err: ${e?.message}")
                                // Returning true marks the failure as handled, so Glide does not
                                // pass it on to the target.
                                return true
                            }
                        })
                        .into(profileImage)
            }
        }.addOnFailureListener { exception ->
            log("addonfailure")
            log("error ; ${exception.message}")
            toast("Upload Error : ${exception.message}")
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    internal fun log(string: String) {
        // Every message, including routine progress notes, is logged at error level under this
        // tag.
        Log.e("SetProfileActivity", string)
    }

    internal fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Decodes the picture at [uri] already halved as long as its longer side stays over [side] px, so
 * the full-size bitmap is never held. Only its size is read first.
 */
internal fun ContentResolver.decodeHalvedWhileOver(uri: Uri, side: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // With inJustDecodeBounds set, this decode fills only outWidth and outHeight and returns no
    // bitmap; the stream is opened again below because this one has been read.
    openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }
    options.inJustDecodeBounds = false
    options.inSampleSize = 1
    // Doubles the sample size while one more halving would still leave the longer side over side;
    // e.g. 3000 px with side 400: 1500 and 750 exceed 400 but 375 does not, so it ends at 4, while
    // an 800 px picture stays at 1.
    while (maxOf(options.outWidth, options.outHeight) / (options.inSampleSize * 2) > side) options.inSampleSize *= 2
    // The decoder downsamples while reading, so the longer side comes out near its original over
    // inSampleSize, which can still be up to about twice side.
    return openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }!!
}
