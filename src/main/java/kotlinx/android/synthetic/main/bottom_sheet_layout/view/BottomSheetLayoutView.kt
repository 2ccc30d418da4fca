// Views of layout bottom_sheet_layout found from its root view, by hand in place of the Kotlin
// Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.bottom_sheet_layout.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selreno.cherishmessenger.R

/**
 * Each property searches the receiver view and its descendants by id on every read. It is meant to
 * be called on the inflated root of the sheet's layout, and `!!` throws when the id is absent
 * below that root. `defaultImage` is typed only as a plain View.
 */
val View.defaultImage: View get() = findViewById(R.id.defaultImage)!!
val View.gallery: ImageView get() = findViewById(R.id.gallery)!!
val View.appWallpaper: ImageView get() = findViewById(R.id.appWallpaper)!!
val View.defaultSelected: TextView get() = findViewById(R.id.defaultSelected)!!
val View.solidSelected: TextView get() = findViewById(R.id.solidSelected)!!
val View.gallerySelected: TextView get() = findViewById(R.id.gallerySelected)!!
val View.appWallpaperSelected: TextView get() = findViewById(R.id.appWallpaperSelected)!!
