// Views of layout activity_chat, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.activity_chat

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.selreno.cherishmessenger.R

/**
 * Each access runs findViewById again, with nothing cached; the !! throws NullPointerException
 * when the activity's content has no view with this id, as before setContentView.
 */
val Activity.mainView: LinearLayout get() = findViewById(R.id.mainView)!!
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)!!
val Activity.chatBox: EditText get() = findViewById(R.id.chatBox)!!
val Activity.sendIcon: ImageView get() = findViewById(R.id.sendIcon)!!
