// Views of layout fragment_audio, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.fragment_audio

import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selreno.cherishmessenger.R

/**
 * Each property goes through `requireView()`, which throws IllegalStateException while the
 * fragment has no view. That is before its view is created or after it is destroyed. `!!` throws
 * when the view exists but lacks the id.
 */
val Fragment.progressBar: ProgressBar get() = requireView().findViewById(R.id.progressBar)!!
val Fragment.noItemText: TextView get() = requireView().findViewById(R.id.noItemText)!!
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)!!
