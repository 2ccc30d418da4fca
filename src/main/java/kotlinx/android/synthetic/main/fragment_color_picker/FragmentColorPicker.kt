// Views of layout fragment_color_picker, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.fragment_color_picker

import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.madrapps.pikolo.HSLColorPicker
import com.selreno.cherishmessenger.R

/**
 * Each property reads the fragment's current view through `requireView()`, so it throws when no
 * view exists yet or any longer. It then finds the child by id on every access, and `!!` fails if
 * that id is absent from the layout.
 */
val Fragment.pickerBg: FrameLayout get() = requireView().findViewById(R.id.pickerBg)!!
val Fragment.colorPicker: HSLColorPicker get() = requireView().findViewById(R.id.colorPicker)!!
val Fragment.cancleButton: Button get() = requireView().findViewById(R.id.cancleButton)!!
val Fragment.selectButton: Button get() = requireView().findViewById(R.id.selectButton)!!
