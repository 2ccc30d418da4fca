/*
 * Tests the profile picture flow on the first-time screen and on the change-picture screen.
 * Robolectric has no media store, so `MediaStoreProvider` is registered under MediaStore's
 * authority, with each inserted image backed by a cache file. `pick` taps upload, checks the
 * picker intent and returns a solid PNG of the chosen size as the gallery result. `uploaded` waits
 * until the active entry holds a new file URL with an upload token, checks that the user record
 * holds the same URL, and reads back the stored image's size. In every case the stored image is a
 * quarter of the picked one in width and height.
 */
package com.selreno.cherishmessenger.auth

import android.Manifest
import android.app.Activity
import android.content.*
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.*
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.TestSupport.read
import com.selreno.cherishmessenger.activities.*
import com.selreno.cherishmessenger.models.Profile
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.*
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(AppRunner::class)
class PictureTest {
    /** The device's media store, which Robolectric lacks: each inserted image is kept in a file. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Numbers inserted items 1, 2 and onward, and also names their backing files.
         */
        private var count = 0L
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Each insert gets its own URI, with the id appended and a matching file `media<n>` in
            // the cache directory.
            val item = ContentUris.withAppendedId(uri, ++count)
            val file = File(context!!.cacheDir, "media$count")
            // The shadow resolver routes opening that URI for writing or reading to the file, so
            // an image written through the store can be read back.
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(item) { FileInputStream(file) }
            return item
        }
        /**
         * Update and delete always report one affected row. Query returns null and the type is
         * always "image/jpeg".
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/jpeg"
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registered before each test, so the app's media store calls reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // Granted up front, so the upload does not stop for a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Taps upload and picks a [width]x[height] PNG in the gallery. */
    private fun pick(activity: Activity, width: Int, height: Int) {
        activity.findViewById<Button>(R.id.uploadButton).performClick()
        TestSupport.idle()
        val picker = shadowOf(activity).nextStartedActivity
        // The started intent is a chooser wrapping the actual ACTION_GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val png = File(app.cacheDir, "picked.png")
        // A new TYPE_INT_RGB image is all black; only its size matters here.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png)
        // Returns the file URI as the chosen item, as a gallery would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    /** The uploaded picture's size and URL (the file's, with its upload's token), once both user records hold a new URL. */
    private fun uploaded(name: String, before: String? = null): Pair<String, String> {
        // Where the stored upload lands, such as `storage/auth_piaProfileImage` under the files
        // directory.
        val file = File(app.filesDir, "storage/${name}ProfileImage")
        var url = ""
        TestSupport.waitFor {
            url = read("root/activeusers/$name/profileUrl").getValue(String::class.java) ?: ""
            // Waits for a URL of the form `file:...?token=...` that differs from `before`. This
            // way a second upload is not mistaken for the first.
            url.startsWith(Uri.fromFile(file).toString() + "?token=") && url != before
        }
        assertEquals(url, read("root/users/$name/profileUrl").getValue(String::class.java))
        val image = ImageIO.read(file)
        return "${image.width}x${image.height}" to url
    }

    @Test
    fun firstPictureIsShrunkUploadedStoredThenMain() {
        TestSupport.addUser("auth_pia")
        TestSupport.signIn("auth_pia")
        val activity = Robolectric.buildActivity(SetProfileActivityInitial::class.java).setup().get()
        pick(activity, 1000, 600)

        val (size, url) = uploaded("auth_pia")
        // 1000x600 comes back as 250x150, a quarter on each side.
        assertEquals("250x150", size)
        TestSupport.waitFor { PreferenceUtils.getUserProfileUrl() == url }
        assertEquals("Profile Image Updated", ShadowToast.getTextOfLatestToast())
        // Advances the clock by 300 ms, so delayed work such as the start of Main runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The active entry carries the new URL and an empty password.
        assertEquals(Profile("auth_pia", "token-auth_pia", "auth_pia@mail.example", "", url),
            read("root/activeusers/auth_pia").getValue(Profile::class.java))
    }

    @Test
    fun firstPictureCanBeSkipped() {
        // Both skip links lead to Main; each gets a fresh activity.
        for (skip in listOf(R.id.skipText, R.id.skipText2)) {
            val activity = Robolectric.buildActivity(SetProfileActivityInitial::class.java).setup().get()
            activity.findViewById<TextView>(skip).performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun changedPictureIsShrunkUploadedAndStored() {
        TestSupport.addUser("auth_pic", url = "file:///old.png")
        TestSupport.signIn("auth_pic", "file:///old.png")
        val activity = Robolectric.buildActivity(SetProfileActivity::class.java).setup().get()
        pick(activity, 300, 900)

        val (size, url) = uploaded("auth_pic")
        // 300x900 comes back as 75x225, so the shrink keeps portrait proportions.
        assertEquals("75x225", size)
        TestSupport.waitFor { PreferenceUtils.getUserProfileUrl() == url }
        // Advances the clock by 400 ms, so the toast and delayed work have run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("Profile Image Updated", ShadowToast.getTextOfLatestToast())

        // A second change gets a new URL, so the second image is loaded and shown, not the cached first.
        val image = activity.findViewById<ImageView>(R.id.profileImage)
        // Keeps the first shown bitmap to compare by identity after the second upload.
        val first = (image.drawable as BitmapDrawable).bitmap
        pick(activity, 900, 300)
        // Passing the first URL makes the wait hold out for the second upload's URL.
        val (size2, url2) = uploaded("auth_pic", url)
        // 900x300 comes back as 225x75.
        assertEquals("225x75", size2)
        TestSupport.waitFor { PreferenceUtils.getUserProfileUrl() == url2 }
        // The shown bitmap must be a different object, so the new picture was loaded.
        assertNotSame(first, (image.drawable as BitmapDrawable).bitmap)
    }
}
