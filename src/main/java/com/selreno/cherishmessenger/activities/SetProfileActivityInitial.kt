/*
 * Runs the first-time profile picture step: the user either skips straight to MainActivity or
 * picks an image that is shrunk, saved to the device gallery, uploaded to Firebase Storage and
 * recorded in the Realtime Database. Control runs from the upload button through a storage
 * permission check, an image chooser, onActivityResult, resizeImage and getImageUri to upload,
 * whose Glide listener finally opens MainActivity. init must run first, because it loads the
 * preferences and sets userName and the database references that upload relies on. The chosen uri
 * is kept in a field that is written in onActivityResult just before resizeImage reads it.
 */
package com.selreno.cherishmessenger.activities

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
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
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils

import java.io.ByteArrayOutputStream

class SetProfileActivityInitial : AppCompatActivity() {
    /**
     * Request code for the image chooser; onActivityResult compares against it to tell a picked
     * image apart from the return from the settings screen, which uses 101.
     */
    private val IMAGE: Int = 12
    private lateinit var firebaseStorageReference: StorageReference
    private lateinit var uri: Uri
    private lateinit var currentUserReference: DatabaseReference
    private lateinit var currentUserActiveReference: DatabaseReference
    private lateinit var userName: String
    /**
     * init runs before showAd, so the click handlers and references are ready before the ad
     * appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_profile_initial)
        init()
        showAd()
    }

    private fun showAd() {
        // A zero-delay post defers the ad until onCreate has returned and the layout is set,
        // rather than showing it during creation.
        Handler().postDelayed(
                {
                    InterstitialAdSingleton.getInstance(this@SetProfileActivityInitial).showInterstitial()
                }, 0)
    }

    private fun init() {
        // Preferences must be initialised before the user name is read on the next line.
        PreferenceUtils.init(this)

        userName = PreferenceUtils.getUserName()
        firebaseStorageReference = FirebaseStorage.getInstance().reference
        // Both database paths are keyed by the stored user name, so the upload writes only under
        // that user's nodes.
        currentUserReference = FirebaseDatabase.getInstance().getReference("root/users/$userName")
        currentUserActiveReference = FirebaseDatabase.getInstance().getReference("root/activeusers/$userName")

        // Both skip links do the same thing: open MainActivity and finish, leaving no profile
        // picture set.
        findViewById<TextView>(R.id.skipText).setOnClickListener {
            startActivity(Intent(this@SetProfileActivityInitial, MainActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.skipText2).setOnClickListener {
            startActivity(Intent(this@SetProfileActivityInitial, MainActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.uploadButton).setOnClickListener {
            permissions()
        }
    }

    private fun permissions() {
        Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    // The chooser result comes back to onActivityResult under request code IMAGE.
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        val galleryIntent = Intent()
                        galleryIntent.setType("image/*")
                        galleryIntent.setAction(Intent.ACTION_GET_CONTENT)
                        startActivityForResult(Intent.createChooser(galleryIntent, "Select Image"), IMAGE)
                    }

                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                        // A denial that is not permanent does nothing, so the user can tap upload
                        // again and be asked again; only a permanent denial offers the settings
                        // screen.
                        if (response.isPermanentlyDenied)
                            MaterialDialog.Builder(this@SetProfileActivityInitial).title("Grant Permissions")
                                    .content("For completing this action go to settings and allow app to read storage")
                                    .positiveText("Go to settings")
                                    .onPositive({ _, _ ->
                                        openSettings()
                                    })
                                    .negativeText("Cancel")
                                    .onNegative({ dialog, _ ->
                                        dialog.dismiss()
                                    }).show()
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                        // Continues the request right away instead of explaining the permission
                        // first.
                        token.continuePermissionRequest()
                    }

                }).check()
    }

    /**
     * Opens this app's system details page; returning from it reaches onActivityResult with
     * request code 101.
     */
    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", this.packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancelled chooser, is only passed on to the
        // superclass.
        if (resultCode == RESULT_OK) {
            log("activityresult")
            log(requestCode.toString())
            if (requestCode == IMAGE) {
                //success
                if (data != null) {
                    // The picked content uri is stored in the field before resizeImage, which
                    // reads it from there.
                    uri = data.getData()
                    resizeImage()
                } else {
                    log("Image fetching failed.")
                }
            }
            if (requestCode == 101)
                toast("Permission granted")

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back works only when the screen was opened with the "fromMain" extra; otherwise it is
        // ignored, so at first setup the user must skip or upload.
        if (intent.hasExtra("fromMain"))
            super.onBackPressed()
    }

    private fun resizeImage() {
        // The decoded bitmap is then passed through getResizedImage before it is saved.
        val bitmap = contentResolver.decodeHalvedWhileOver(uri, 400)
        val image = getResizedImage(bitmap)
        log("heigth and witdeth")
        log(image.width.toString())
        log(image.height.toString())

        val imageUri = getImageUri(image)
        // The media store gives no path when it can't save the picture.
        if (imageUri != null) upload(imageUri) else toast("Upload Error")
    }

    // Halves the bitmap repeatedly until its longer side is at most 400 pixels
    private fun getResizedImage(image: Bitmap): Bitmap {
        // For example, 1200x900 becomes 600x450, then 300x225, and recursion stops because 300 is
        // at most 400; a 401x10 image becomes 200x5 after one step.
        val originalWidth = image.width
        val originalHeight = image.height
        val threshold = 400
        if ((if (originalWidth > originalHeight) originalWidth else originalHeight) > threshold) {
            // Integer division rounds odd sides down, so 401 becomes 200.
            val resizedBitmap = Bitmap.createScaledBitmap(image, originalWidth / 2, originalHeight / 2, true)
            return getResizedImage(resizedBitmap)
        }
        return image
    }

    private fun getImageUri(inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        // The image is saved to the shared gallery under the title "profile", and the string
        // returned here is the uri that upload sends.
        val path = MediaStore.Images.Media.insertImage(this.contentResolver, inImage, "profile", null)
        return path?.let { Uri.parse(it) }
    }

    private fun upload(uriUpdated: Uri) {

        // The skip links are disabled while the upload runs so the user cannot leave in the middle
        // of it; every failure path below turns them back on.
        findViewById<TextView>(R.id.skipText).isClickable = false
        findViewById<TextView>(R.id.skipText2).isClickable = false
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The object name depends only on the user name, so each new upload replaces that user's
        // previous picture.
        val path = firebaseStorageReference.child(userName + "ProfileImage")
        path.putFile(uriUpdated).addOnSuccessListener { task ->
            path.downloadUrl.addOnSuccessListener {
                log("url is $it")
                // The same download url is written to both the users node and the activeusers
                // node.
                currentUserReference.child("profileUrl").setValue(it.toString())
                currentUserActiveReference.child("profileUrl").setValue(it.toString())
                GlideApp.with(this).load(it).transform(CircleCrop()).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(object : RequestListener<Drawable> {
                            // The preference is saved, the activeusers node is rewritten and
                            // MainActivity is opened only after Glide has actually shown the
                            // image.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                                findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                                PreferenceUtils.setUserProfileUrl(it.toString())
                                toast("Profile Image Updated")
                                // This replaces the whole activeusers entry with a Profile built
                                // from stored preferences and the new url, not only its profileUrl
                                // field.
                                currentUserActiveReference.setValue(Profile(userName, PreferenceUtils.getUserToken(), PreferenceUtils.getUserEmail(), "", it.toString()))
                                // The 300 ms delay keeps the new picture and toast on screen
                                // briefly before the activity finishes.
                                Handler().postDelayed({
                                    startActivity(Intent(this@SetProfileActivityInitial, MainActivity::class.java))
                                    finish()
                                }, 300)
                                // Returning false lets Glide go on to put the drawable into the
                                // ImageView.
                                return false
                            }

                            override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                toast("loading error")
                                findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
                                log("err: " + e?.message)
                                findViewById<TextView>(R.id.skipText).isClickable = true
                                findViewById<TextView>(R.id.skipText2).isClickable = true
                                // Returning true tells Glide the failure is handled, so it is not
                                // passed on to the target.
                                return true
                            }
                        }).into(findViewById<ImageView>(R.id.profileImage))

            }

        }.addOnFailureListener {
            // This listener is attached to the upload task, so it fires only when putFile itself
            // fails.
            log("addonfailure")
            log("error ; " + it.message)
            toast("Upload Error : " + it.message)
            findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.INVISIBLE)
            findViewById<TextView>(R.id.skipText).isClickable = true
            findViewById<TextView>(R.id.skipText2).isClickable = true

        }
    }

    fun log(msg: String) {
        // Every message is logged at error level under one tag, including ordinary progress
        // messages.
        Log.e("SetProfileActivity", msg)
    }

    fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
