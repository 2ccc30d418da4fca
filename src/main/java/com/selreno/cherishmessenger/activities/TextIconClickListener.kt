package com.selreno.cherishmessenger.activities

import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.utils.Connection

/**
 * Before opening chat, checks whether the other user has blocked this one under
 * blocked/<them>/<me>.
 */
class TextIconClickListener(val activity: ProfileActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        if (Connection.isConnected(activity)) {
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            // TextIconBlockListener removes itself after its first result, so each tap does a
            // single read.
            val l: ValueEventListener = TextIconBlockListener(this)
            activity.blockReference.child(activity.currUserName).child(activity.myName)
                .addValueEventListener(l)
        } else {
            activity.toast("No Internet Connectivity")
        }
    }
}
