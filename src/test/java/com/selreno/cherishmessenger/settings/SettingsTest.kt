/*
 * Drives the settings screen with its background sheet and dialogs: the audio, video and
 * default-ringtone switches, ringtone picking, app wallpaper, solid colour, default and gallery
 * backgrounds, screen recreation during picking, and the interstitial ad cadence. MediaProvider is
 * registered under the media authority and answers the content URIs the pickers return with rows
 * the test writes first, so the screen can resolve a file path and title. answer feeds a result to
 * the last activity started for a result, which is how both the system pickers and the app
 * wallpaper screen return their choice; preferences are then read back through PreferenceUtils and
 * the preview and sheet markers are checked.
 */
package com.selreno.cherishmessenger.settings

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.madrapps.pikolo.HSLColorPicker
import com.selreno.cherishmessenger.AppRunner
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.TestSupport
import com.selreno.cherishmessenger.activities.AppWallpapersActivity
import com.selreno.cherishmessenger.activities.SetProfileActivity
import com.selreno.cherishmessenger.activities.SettingsActivity
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.models.BackgroundType
import com.selreno.cherishmessenger.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Media rows as a media provider gives them: the file path and title of each item; a row without a path entry has no path column. */
class MediaProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Rows are keyed by the full URI string; selection, arguments and sort order are ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): android.database.Cursor {
        val row = rows[uri.toString()]
        // A column is dropped only when a row exists, lacks it, and it is _data: with row mapOf()
        // and no projection the columns are just title, while mapOf("_data" to null) keeps _data
        // with a null value. An unknown URI keeps every requested column but gets no row.
        val columns = (projection ?: arrayOf("_data", "title")).filter { row == null || it in row || it != "_data" }
        // Values follow the kept columns' order, with null for any column the row lacks.
        return android.database.MatrixCursor(columns.toTypedArray()).apply { row?.let { addRow(columnNames.map { row[it] }) } }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0

    /**
     * Shared by every provider instance; tests write a row before the result is delivered so the
     * screen's query finds it.
     */
    companion object { val rows = HashMap<String, Map<String, String?>>() }
}

@RunWith(AppRunner::class)
class SettingsTest {
    /**
     * Kept so the screen can be recreated; activity is then reassigned so the helpers read the new
     * instance.
     */
    private lateinit var controller: ActivityController<SettingsActivity>
    private lateinit var activity: SettingsActivity

    @Before
    fun open() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        TestSupport.signIn("set_ann")
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        activity = controller.get()
        TestSupport.idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * requireView throws unless the add-photo sheet is currently shown.
     */
    private fun sheet(): View = (activity.supportFragmentManager.findFragmentByTag("add_photo_dialog_fragment") as DialogFragment).requireView()
    private fun preview() = view<ImageView>(R.id.wallpaperImage)
    /**
     * A sheet marker counts as selected only when VISIBLE.
     */
    private fun shown(id: Int) = sheet().findViewById<View>(id).visibility == View.VISIBLE

    /** Answers the last activity the settings screen started for a result. */
    private fun answer(data: Intent) {
        // Takes and removes the last started-for-result intent, so each answer needs a fresh
        // request.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        TestSupport.idle()
    }

    /** Picks [tone] in the ringtone picker the custom ringtone card opens; [path] is its file, if it has one. */
    private fun pickTone(tone: String, path: String?) {
        view<View>(R.id.customRingCard).performClick()
        // peek leaves the picker request queued for answer to take.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // Without a path no row is written, so the query for the tone returns no rows.
        if (path != null) MediaProvider.rows[tone] = mapOf("_data" to path, "title" to "Bells")
        // Media info for the picked URI lets a player opened on it prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(tone)), ShadowMediaPlayer.MediaInfo(3000, 0))
        answer(Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(tone)))
    }

    @Test
    fun switchesRingtoneAndProfileCard() {
        // One tap on each switch leaves its preference false.
        view<Switch>(R.id.incomingAudioSwitch).performClick()
        view<Switch>(R.id.incomingVideoSwitch).performClick()
        assertEquals(false, PreferenceUtils.getAudioActive())
        assertEquals(false, PreferenceUtils.getVideoActive())

        val card = view<View>(R.id.customRingCard)
        // The custom ringtone card stays hidden while the default ringtone is on.
        assertEquals(View.GONE, card.visibility)
        view<Switch>(R.id.defaultRingSwitch).performClick()
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals(false, PreferenceUtils.getDefaultRingtoneActive())

        // The provider row gives the path and the title Bells, which are stored and shown.
        pickTone("content://media/external/audio/media/7", "/sdcard/Ringtones/bells.mp3")
        assertEquals("/sdcard/Ringtones/bells.mp3", PreferenceUtils.getCustomRingtonePath())
        assertEquals("Bells", PreferenceUtils.getCustomRingtoneName())
        assertEquals("Bells", view<TextView>(R.id.customRingtoneName).text.toString())

        view<Switch>(R.id.defaultRingSwitch).performClick()
        // Turning the default back on hides the card again.
        assertEquals(View.GONE, card.visibility)
        assertEquals(true, PreferenceUtils.getDefaultRingtoneActive())

        view<View>(R.id.profileCard).performClick()
        // The profile card opens the profile screen.
        assertEquals(SetProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickedToneWithoutFileFallsBackToDefault() {
        view<Switch>(R.id.defaultRingSwitch).performClick()
        // A picked tone with no provider row yields no file, so the default ringtone is switched
        // back on and the card hidden.
        pickTone("content://media/external/audio/media/8", null)
        assertEquals(true, PreferenceUtils.getDefaultRingtoneActive())
        assertEquals(true, view<Switch>(R.id.defaultRingSwitch).isChecked)
        assertEquals(View.GONE, view<View>(R.id.customRingCard).visibility)
    }

    private fun appWallpaper(tile: Int) {
        sheet().findViewById<View>(R.id.appWallpaper).performClick()
        // peek keeps the request queued; answer later consumes it together with the wallpaper
        // screen's result.
        val wallIntent = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The wallpaper screen is built from the exact intent the sheet sent.
        val walls = Robolectric.buildActivity(AppWallpapersActivity::class.java, wallIntent).setup().get()
        walls.findViewById<View>(tile).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(walls).resultCode)
        // Passes the wallpaper screen's own result intent back to settings.
        answer(shadowOf(walls).resultIntent)
    }

    @Test
    fun backgroundChoicesAreStoredAndPreviewed() {
        view<View>(R.id.wallpaperCard).performClick()
        TestSupport.idle()
        // Before any choice the sheet marks default.
        assertEquals(true, shown(R.id.defaultSelected))

        // App wallpaper: the tile comes back and is shown round in the preview.
        appWallpaper(R.id.wall3)
        assertEquals(BackgroundType.WALLPAPER.ordinal, PreferenceUtils.getBackgroundType())
        // Tile wall3 gives drawable img3, stored as the wallpaper id.
        assertEquals(R.drawable.img3, PreferenceUtils.getWallpaper())
        assertEquals(true, shown(R.id.appWallpaperSelected))
        // The preview turns into a BitmapDrawable once the wallpaper image is loaded.
        TestSupport.waitFor { preview().drawable is BitmapDrawable }

        // Solid colour in the same visit: a touch on the picker changes its preview, Select stores it.
        sheet().findViewById<View>(R.id.solidColor).performClick()
        TestSupport.idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("fragment_alert") as DialogFragment
        val picker = dialog.requireView().findViewById<HSLColorPicker>(R.id.colorPicker)
        val before = picker.color
        val t = SystemClock.uptimeMillis()
        // Down and up at x 0, mid-height, select a colour different from the starting one.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, picker.height / 2f, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, picker.height / 2f, 0))
        val color = picker.color
        assertNotEquals(before, color)
        // The picker's background is tinted with MULTIPLY in the current colour; the filters are
        // compared by colour and mode.
        assertEquals(tint(color), dialog.requireView().findViewById<View>(R.id.pickerBg).background.colorFilter)
        dialog.requireView().findViewById<View>(R.id.selectButton).performClick()
        TestSupport.idle()
        assertEquals(color, PreferenceUtils.getSolidColor())
        assertEquals(BackgroundType.SOLID.ordinal, PreferenceUtils.getBackgroundType())
        // The settings preview shows the same tint as the picker.
        assertEquals(tint(color), preview().background.colorFilter)
        assertEquals(true, shown(R.id.solidSelected))

        // Default, again after a wallpaper.
        appWallpaper(R.id.wall5)
        assertEquals(R.drawable.img5, PreferenceUtils.getWallpaper())
        // The default tile needs no result round-trip; it stores DEFAULT and tints the preview
        // with the default colour.
        sheet().findViewById<View>(R.id.defaultImage).performClick()
        assertEquals(BackgroundType.DEFAULT.ordinal, PreferenceUtils.getBackgroundType())
        assertEquals(tint(PreferenceUtils.getdefaultColor()), preview().background.colorFilter)
        assertEquals(true, shown(R.id.defaultSelected))

        // Gallery: once reading storage is allowed, a picked image's file is stored and shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With storage reading granted, the gallery tap goes straight to the picker request
        // answered below.
        sheet().findViewById<View>(R.id.gallery).performClick()
        TestSupport.idle()
        val file = File.createTempFile("set_pic", ".png")
        // A real 40×30 PNG so the preview can decode it into a bitmap.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        val image = "content://media/external/images/media/9"
        MediaProvider.rows[image] = mapOf("_data" to file.path)
        // The picked content URI resolves through MediaProvider to the temp file's path, which is
        // what gets stored.
        answer(Intent().setData(Uri.parse(image)))
        assertEquals(file.path, PreferenceUtils.getGalleryUri())
        assertEquals(BackgroundType.GALLERY.ordinal, PreferenceUtils.getBackgroundType())
        assertEquals(true, shown(R.id.gallerySelected))
        TestSupport.waitFor { preview().drawable is BitmapDrawable }
    }

    @Test
    fun galleryItemWithoutFileOrScreenRecreatedWhilePicking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        view<View>(R.id.wallpaperCard).performClick()
        TestSupport.idle()
        // An item whose file path the provider doesn't give, as null or without the column, is not stored.
        for (row in listOf(mapOf("_data" to null), mapOf())) {
            sheet().findViewById<View>(R.id.gallery).performClick()
            TestSupport.idle()
            // Both rounds reuse one URI, its row overwritten each time.
            MediaProvider.rows["content://media/external/images/media/10"] = row
            answer(Intent().setData(Uri.parse("content://media/external/images/media/10")))
            // The background stays DEFAULT and the sheet keeps default marked.
            assertEquals(BackgroundType.DEFAULT.ordinal, PreferenceUtils.getBackgroundType())
            assertEquals(true, shown(R.id.defaultSelected))
        }

        // The screen is recreated while the picker is open: the picked image still marks the restored dialog.
        sheet().findViewById<View>(R.id.gallery).performClick()
        TestSupport.idle()
        // The picker request is taken from the old instance, since its result must reach the
        // recreated one.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // activity is reassigned so view, sheet and shown read the new screen.
        activity = controller.recreate().get()
        TestSupport.idle()
        val file = File.createTempFile("set_pic", ".png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        MediaProvider.rows["content://media/external/images/media/11"] = mapOf("_data" to file.path)
        // The result goes to the new instance with the original request intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/11")))
        TestSupport.idle()
        assertEquals(file.path, PreferenceUtils.getGalleryUri())
        // The sheet was restored with the screen and now marks gallery.
        assertEquals(true, shown(R.id.gallerySelected))
    }

    @Test
    fun interstitialCadence() {
        // Counts only show requested log lines under the InterstitialAd tag.
        fun shows() = ShadowLog.getLogsForTag("InterstitialAd").count { it.msg == "show requested" }
        assertEquals(1, shows()) // on opening
        // Two switch taps show nothing; the third shows the second ad.
        repeat(2) { view<Switch>(R.id.incomingAudioSwitch).performClick() }
        assertEquals(1, shows())
        view<Switch>(R.id.incomingAudioSwitch).performClick()
        assertEquals(2, shows()) // every third switch tap

        // adCounter is global and already moved by the switch taps; from 1, the first profile tap
        // shows nothing and the second shows, then the wallpaper card and the first app-wallpaper
        // tap show nothing and the second app-wallpaper tap shows.
        AppController.adCounter = 1
        view<View>(R.id.profileCard).performClick()
        assertEquals(2, shows())
        view<View>(R.id.profileCard).performClick()
        assertEquals(3, shows()) // every second profile or wallpaper tap
        view<View>(R.id.wallpaperCard).performClick()
        TestSupport.idle()
        sheet().findViewById<View>(R.id.appWallpaper).performClick()
        assertEquals(3, shows())
        sheet().findViewById<View>(R.id.appWallpaper).performClick()
        assertEquals(4, shows())
    }

    /**
     * Matches the MULTIPLY colour filter the screen applies to tinted backgrounds, so equality
     * checks compare colour and mode.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
}
