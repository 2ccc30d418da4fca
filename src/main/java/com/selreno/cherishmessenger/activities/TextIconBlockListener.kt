/*
 * Handles the one-time read of whether the profile's user has blocked the current user before chat
 * opens. It works through the click listener's activity for the spinner, names, token and database
 * reference, and detaches itself on the first callback so the read is not repeated when the node
 * later changes. An existing node means blocked and gives a toast; no node launches ChatActivity
 * with the other user's token, name and picture URL.
 */
package com.selreno.cherishmessenger.activities

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.chatmodule.ChatActivity

class TextIconBlockListener(private val clickListener: TextIconClickListener): ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        clickListener.activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        // Removing from the same child path it was added to is what stops later changes from
        // reopening chat.
        clickListener.activity.blockReference.child(clickListener.activity.currUserName).child(clickListener.activity.myName).removeEventListener(this)
        if (snapshot.exists())  {
            clickListener.activity.log("startAudioCall : snapshot.exists")
            clickListener.activity.toast("You have been blocked by this user.")
        } else {
            clickListener.activity.log("snapshot doesn't exist")
            val intent = Intent(clickListener.activity, ChatActivity::class.java)
            intent.putExtra("token", clickListener.activity.currUserToken)
            intent.putExtra("username", clickListener.activity.currUserName)
            intent.putExtra("userprofile", clickListener.activity.currUserProfileUrl)
            clickListener.activity.startActivity(intent)

        }
    }

    /**
     * On cancel the spinner is hidden and the listener detached; neither chat nor the toast appears.
     */
    override fun onCancelled(error: DatabaseError) {
        clickListener.activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        clickListener.activity.blockReference.child(clickListener.activity.currUserName).child(clickListener.activity.myName).removeEventListener(this)
    }
}
