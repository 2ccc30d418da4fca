// Views of layout activity_login, by hand in place of the Kotlin Android Extensions' generated accessors.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.selreno.cherishmessenger.R

/**
 * Like the other accessors here, each read looks the view up afresh and throws
 * NullPointerException if the current layout lacks the id.
 */
val Activity.adView: AdView get() = findViewById(R.id.adView)!!
/**
 * The two credential fields are EditText views, so their text is an Editable.
 */
val Activity.usernameTextView: EditText get() = findViewById(R.id.usernameTextView)!!
val Activity.passwordTextView: EditText get() = findViewById(R.id.passwordTextView)!!
val Activity.buttonLogin: Button get() = findViewById(R.id.buttonLogin)!!
val Activity.signUpText: TextView get() = findViewById(R.id.signUpText)!!
val Activity.forgotCredentialsTextView: TextView get() = findViewById(R.id.forgotCredentialsTextView)!!
/**
 * Repeated reads return the same view object while the layout stays set.
 */
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)!!
val Activity.errorText: TextView get() = findViewById(R.id.errorText)!!
