// Views of layout activity_set_profile, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.activity_set_profile

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.gms.ads.AdView
import com.selreno.cherishmessenger.R

/**
 * Each property looks up its view by id on every read, with no caching. `!!` makes the read throw
 * a NullPointerException when the activity's current content has no view with that id.
 */
val Activity.adView: AdView get() = findViewById(R.id.adView)!!
val Activity.profileImage: ImageView get() = findViewById(R.id.profileImage)!!
val Activity.uploadButton: Button get() = findViewById(R.id.uploadButton)!!
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)!!
