/*
 * A bottom sheet for choosing a chat background from four options: default, solid colour, gallery
 * image or app wallpaper. When the view is created it tints the default and solid swatches with
 * colours from PreferenceUtils, marks the stored background type and loads a circular gallery
 * icon. It then routes taps to the host's ClickListener. Taps only report the choice; the
 * selection mark is redrawn from preferences by setSelected, which every listener override and
 * select method calls.
 */
package com.selreno.cherishmessenger.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.models.BackgroundType
import com.selreno.cherishmessenger.models.WallPaperSelectedListener
import com.selreno.cherishmessenger.utils.GlideApp
import com.selreno.cherishmessenger.utils.PreferenceUtils
import kotlinx.android.synthetic.main.bottom_sheet_layout.view.*

class  WallpaperFragment() : BottomSheetDialogFragment(), WallPaperSelectedListener {
    // The host must assign this. Each tap handler checks isInitialized, so taps do nothing while
    // it is unset.
    lateinit var clickListener: ClickListener
    private var contextParent: Context? = null
    override fun defaultSelected() {setSelected()}

    override fun solidSelected() { setSelected() }

    override fun gallerySelected() { setSelected() }

    override fun appWallpaperSelected() { setSelected() }


    companion object {
        @JvmStatic
        fun newInstance(context: Context) = WallpaperFragment()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // MULTIPLY blends the saved colour into the swatch background, so the swatch shows that
        // colour.
        this.view!!.defaultImage.getBackground().setColorFilter(PreferenceUtils.getdefaultColor(), PorterDuff.Mode.MULTIPLY)

        this.view!!.findViewById<View>(R.id.solidColor).getBackground().setColorFilter(PreferenceUtils.getSolidColor(), PorterDuff.Mode.MULTIPLY)

        setSelected()
        GlideApp.with(activity!!).load(R.drawable.gallery).transform(CircleCrop()).into(this.view!!.gallery)

        setClickListener()

    }

    // Hides all four marks, then shows only the one whose BackgroundType ordinal equals the stored
    // value. A stored value that matches no case leaves every mark hidden. It needs a live view,
    // because view!! throws before onViewCreated or after the view is destroyed.
    fun setSelected() {
        view!!.defaultSelected.visibility = View.INVISIBLE
        view!!.gallerySelected.visibility = View.INVISIBLE
        view!!.solidSelected.visibility = View.INVISIBLE
        view!!.appWallpaperSelected.visibility = View.INVISIBLE


        when (PreferenceUtils.getBackgroundType()) {
            BackgroundType.DEFAULT.ordinal ->
                view!!.defaultSelected.visibility = View.VISIBLE

            BackgroundType.GALLERY.ordinal ->
                view!!.gallerySelected.visibility = View.VISIBLE

            BackgroundType.SOLID.ordinal ->
                view!!.solidSelected.visibility = View.VISIBLE

            BackgroundType.WALLPAPER.ordinal ->
                view!!.appWallpaperSelected.visibility = View.VISIBLE
        }
    }

    interface ClickListener {
        fun solidColorClicked()
        fun appWallpaperClicked()
        fun galleryClicked()
        fun defaultClicked()
    }

    private fun setClickListener() {
        view!!.defaultImage.setOnClickListener {
            if (this::clickListener.isInitialized) {
                clickListener.defaultClicked()
            }
        }

        view!!.findViewById<View>(R.id.solidColor).setOnClickListener {
            if (this::clickListener.isInitialized) {
                clickListener.solidColorClicked()
            }
        }

        // Only this option can trigger an interstitial ad, and only when a listener is set.
        view!!.appWallpaper.setOnClickListener {
            if (this::clickListener.isInitialized) {
                clickListener.appWallpaperClicked()
                showInterstitial()
            }
        }


        view!!.gallery.setOnClickListener {
            if (this::clickListener.isInitialized) {
                clickListener.galleryClicked()
            }
        }
    }

    public fun selectDefault() {
        setSelected()
    }

    public fun selectGallery() {
        setSelected()
    }

    // The colour only re-tints the swatch; it is not saved here, so the next onViewCreated tints
    // from PreferenceUtils again.
    public fun selectSolid(color: Int) {
        setSelected()
        view!!.findViewById<View>(R.id.solidColor).getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    private fun log(string: String) {
        Log.e("ContactDetailsFragment", string)

    }

    private fun showInterstitial() {
        // The post-increment compares the old value. Starting from the reset value 1, the next tap
        // checks 1 and raises the counter to 2 with no ad. The tap after that checks 2, shows the
        // ad and resets to 1. So after a reset an ad appears on every second wallpaper tap.
        if (AppController.adCounter++ >= 2) {
            InterstitialAdSingleton.getInstance(activity).showInterstitial()
            AppController.adCounter = 1
        }

    }
}
