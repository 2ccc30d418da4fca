/*
 * Tapping the chat icon while online shows the spinner and reads blocked/<other user>/<own name>;
 * TextIconBlockListener then decides whether chat opens.
 */
package com.selreno.cherishmessenger.activities

import android.view.View
import android.widget.ProgressBar
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.utils.Connection

class TextIconClickListener(val activity: ProfileActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        if (Connection.isConnected(activity)) {
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            activity.blockReference.child(activity.currUserName).child(activity.myName)
                .addValueEventListener(TextIconBlockListener(this))
        } else {
            activity.toast("No Internet Connectivity")
        }
    }
}
