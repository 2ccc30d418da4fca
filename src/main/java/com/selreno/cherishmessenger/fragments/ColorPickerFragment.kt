/*
 * Shows a color picker dialog seeded with the stored solid color. Each pick tints the background
 * preview and is held in colorTemp. Select passes the held color to colorListener and then saves
 * it, while Cancel closes without saving. colorListener is lateinit, so the caller must assign it
 * before Select is tapped.
 */
package com.selreno.cherishmessenger.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.utils.PreferenceUtils
import kotlinx.android.synthetic.main.fragment_color_picker.*

class ColorPickerFragment : DialogFragment() {

    lateinit var colorListener: solidColorListener
    // The pending choice. It stays white until initColorPicker loads the stored color, and it
    // keeps the stored color if the user never picks.
    private var colorTemp = Color.WHITE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return activity!!.layoutInflater.inflate(R.layout.fragment_color_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        initColorPicker()
        initListeners()
    }

    private fun initColorPicker() {
        colorTemp = PreferenceUtils.getSolidColor()
        colorPicker.color = PreferenceUtils.getSolidColor()
        // MULTIPLY multiplies the background drawable's pixels by the color, tinting the preview
        // to match the current choice.
        pickerBg.background.setColorFilter(PreferenceUtils.getSolidColor(), PorterDuff.Mode.MULTIPLY)
        colorPicker.setColorSelectionListener(object : SimpleColorSelectionListener() {
            override fun onColorSelected(color: Int) {
                pickerBg.background.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
                colorTemp = color
            }
        })
    }

    private fun initListeners() {
        cancleButton.setOnClickListener {
            dismiss()
        }
        selectButton.setOnClickListener {
            // The listener hears the color before it is written to preferences.
            colorListener.colorSelected(colorTemp)
            PreferenceUtils.setSolidColor(colorTemp)
            dismiss()
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() =
                ColorPickerFragment().apply {

                }
    }

    // Implemented by the caller to receive the confirmed color as a packed color int.
    interface solidColorListener {
        fun colorSelected(color: Int)
    }
}
