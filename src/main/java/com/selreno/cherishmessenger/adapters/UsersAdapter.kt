/*
 * Binds a mutable list of ProfileWrapper rows into a RecyclerView, where each row is either a
 * profile entry or an alphabet header letter, chosen by the wrapper's view type ordinal.
 * onCreateViewHolder records the parent context, which image loading, the activity launch, the
 * picture dialog and the ad helper all use later. Tapping a profile row opens ProfileActivity with
 * the profile fields as extras and may show an interstitial. Tapping its picture opens a
 * PictureFragment. clear and setUsers change the list in place and then refresh the whole view.
 */
package com.selreno.cherishmessenger.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.signature.ObjectKey
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.ads.AppController
import com.selreno.cherishmessenger.ads.InterstitialAdSingleton
import com.selreno.cherishmessenger.activities.ProfileActivity
import com.selreno.cherishmessenger.fragments.PictureFragment
import com.selreno.cherishmessenger.models.ProfileType
import com.selreno.cherishmessenger.models.ProfileWrapper
import com.selreno.cherishmessenger.utils.GlideApp

class UsersAdapter(
     val users: MutableList<ProfileWrapper>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, so it is only usable once at least one holder has been created.
     * showPictureFragment also casts it to FragmentActivity.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        // Only the PROFILE ordinal gets a user row, and every other view type falls back to the
        // header layout.
        return if (viewType == ProfileType.PROFILE.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.user_item_layout,parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.alphabet_header_layout,parent, false)
            HeaderViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int = users[position].viewType.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currUser = users[position]
        if (getItemViewType(position) == ProfileType.PROFILE.ordinal) {
            val vh = holder as ViewHolder
            vh.bindView(position, currUser)
        } else if (getItemViewType(position) == ProfileType.HEADER.ordinal) {
            val vh = holder as HeaderViewHolder
            // Headers show the wrapper's single char upper-cased, for example 'a' becomes "A".
            vh.alphabetTextView.text = currUser.char.toString().toUpperCase()
        }
    }

    internal fun showPictureFragment(url: String) {
        val imageFrag = PictureFragment.newInstance(url)
        imageFrag.show((context as FragmentActivity).supportFragmentManager, "picture_fragment")
    }

    // shows an interstitial on every second call
    internal fun showInterstitial() {
        // The postfix increment compares the old value. With the counter at 1, the first call only
        // raises it to 2. The next call sees 2 >= 2, shows the ad and resets the counter to 1, so
        // the cycle repeats.
        if (AppController.adCounter++ >= 2) {
            InterstitialAdSingleton.getInstance(context).showInterstitial()
            AppController.adCounter = 1
        }
    }

    /**
     * helper to clear entire data set
     */
    fun clear() {
        users.clear()
        notifyDataSetChanged()
    }

    /**
     * helper to add all items to the data set
     */
    fun setUsers(newUsers: List<ProfileWrapper>) {
        // Replaces the contents of the same list object rather than swapping the reference, so the
        // caller's list sees the change too.
        users.clear()
        users.addAll(newUsers)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = users.size

    private fun log(message: String) {
        Log.e(this::class.java.simpleName, message)
    }



    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(position: Int, currUser: ProfileWrapper) {


            // Profile rows must carry a non-null profile, or this line throws before any image is
            // loaded.
            itemView.findViewById<TextView>(R.id.name).text = currUser.profile!!.username

            // An empty URL loads the bundled default avatar instead of a remote image. Both
            // branches crop the image to a circle.
            if (currUser.profile?.profileUrl == "") {
                GlideApp.with(context)
                    .load(R.drawable.default_user)
                    .transform(CircleCrop())
                    .into(itemView.findViewById<ImageView>(R.id.profileImage))
            } else {

                // signature changes once a day so the cached picture is refreshed daily
                GlideApp.with(context)
                    .load(currUser.profile?.profileUrl)
                    .signature(ObjectKey(System.currentTimeMillis() / 86400000))
                    .transform(CircleCrop())
                    .into(itemView.findViewById<ImageView>(R.id.profileImage))
            }


            // The listener is rebound on every bind, so it always refers to the latest position
            // handed to bindView.
            itemView.setOnClickListener {
                val intent = Intent(context, ProfileActivity::class.java)
                val profile = users[position].profile!!
                intent.apply {
                    putExtra("username", profile.username)
                    putExtra("token", profile.token)
                    putExtra("email", profile.email)
                    putExtra("profileUrl", profile.profileUrl)
                }
                context.startActivity(intent)

                showInterstitial()

            }

            itemView.findViewById<ImageView>(R.id.profileImage).setOnClickListener {

                showPictureFragment(currUser.profile!!.profileUrl)
            }


        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once when the holder is created, so binding only has to set the text.
         */
        val alphabetTextView: TextView = itemView.findViewById(R.id.alphabetText)

    }
}
