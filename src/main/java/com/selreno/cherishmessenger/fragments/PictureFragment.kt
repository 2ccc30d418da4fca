/*
 * A dialog without a title whose only view is an ImageView built in code. newInstance stores the
 * url in the arguments, and onViewCreated loads it with Glide at full size.
 */
package com.selreno.cherishmessenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.request.target.Target
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.utils.GlideApp

/**
 * Shows a user's picture large; an empty url shows the default large picture
 */
class PictureFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the dialog's default theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return ImageView(requireContext()).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments and a missing url both give the empty string.
        val url = arguments?.getString(ARG_URL).orEmpty()
        // The dialog wraps its content, so the empty view has no size to wait for: the picture is
        // loaded at its own size (uploaded pictures are already shrunk).
        val request = if (url.isNotEmpty()) {
            // A url that fails to load also ends on the default large picture.
            GlideApp.with(this).load(url).error(R.drawable.default_user_large)
        } else GlideApp.with(this).load(R.drawable.default_user_large)
        request.override(Target.SIZE_ORIGINAL).into(view as ImageView)
    }

    companion object {
        private const val ARG_URL = "url"

        /**
         * The url goes into the arguments so it survives the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(url: String) =
                PictureFragment().apply {
                    arguments = Bundle().apply { putString(ARG_URL, url) }
                }
    }
}
