/*
 * Shows call records in a RecyclerView, each row with the caller name, the time, an incoming or
 * outgoing arrow and a circular profile image, and lets the user multi-select rows for deletion. A
 * long click starts a contextual action mode, and its callbacks keep the selection state in
 * multiSelect and selectedItems, which store list positions. While that mode is active, clicks
 * toggle selection; otherwise they go to adapterItemClickListener. Deleting removes each selected
 * record from the database reference by key and then from callList, and ending the mode clears the
 * selection and redraws every row.
 */
package com.selreno.cherishmessenger.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.database.DatabaseReference
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.fragments.PictureFragment
import com.selreno.cherishmessenger.models.CallType
import com.selreno.cherishmessenger.models.CallWithKey
import com.selreno.cherishmessenger.utils.Connection
import com.selreno.cherishmessenger.utils.GlideApp

/**
 * myReference is used only in the delete callback, as the parent node whose children are named by
 * each CallWithKey's key; callList is changed in place by deletion and by clear.
 */
class VideoCallAdapter(val context: Context, myReference : DatabaseReference, val callList: MutableList<CallWithKey>) : RecyclerView.Adapter<VideoCallAdapter.ViewHolder>() {

    /**
     * Must be assigned before any row is clicked outside selection mode, or the click throws
     * because the property is uninitialized.
     */
    lateinit  var adapterItemClickListener: AdapterItemClickListener
    var  multiSelect:Boolean  = false
    /**
     * Assigned only in onCreateActionMode; the click handlers read it only once multiSelect is
     * true or the mode has just been started.
     */
    lateinit var actionMode:ActionMode
    /**
     * Holds adapter positions, not keys, so it stays valid only until callList changes; it is
     * emptied whenever the action mode ends.
     */
    internal var selectedItems: ArrayList<Int> = arrayListOf()


    val actionModeCallbacks: ActionMode.Callback
     init{
         actionModeCallbacks = object :ActionMode.Callback{
            override fun onCreateActionMode(mode:ActionMode, menu: Menu):Boolean {
                actionMode=mode
                multiSelect=true
                // The selection is still empty here, so the title starts at "0 selected" until the
                // long-clicked row is added.
                actionMode.title = selectedItems.size.toString() + " selected"
                mode.menuInflater.inflate(R.menu.actions_chat, menu)
                return true
            }
            override fun onPrepareActionMode(mode:ActionMode, menu: Menu):Boolean {
                // Returning false tells the framework that the menu was not changed.
                return false
            }

            override fun onActionItemClicked(mode:ActionMode, item: MenuItem):Boolean {
                when (item.itemId) {

                    R.id.chat_menu_delete -> {
                        MaterialDialog.Builder(context)
                                .title("Delete Messages?")
                                .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                                .positiveText("Delete")
                                .negativeText("Cancel")
                                .onPositive(object : MaterialDialog.SingleButtonCallback {
                                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                        // When offline, nothing is deleted either remotely or
                                        // locally; the mode just ends, which also drops the
                                        // selection.
                                        if (Connection.isConnected(context)) {

                                            // The database deletes use the indices before any
                                            // local removal, so each index still points at the
                                            // record it was selected for.
                                            for (i in selectedItems) {
                                                myReference.child(callList[i].key).removeValue()
                                            }
                                            // Remove from the highest index down so earlier removals don't shift later ones
                                            selectedItems.sort()
                                            selectedItems.reverse()
                                            log(selectedItems.toString() )

                                            // For a selection of [3, 1], sorting and reversing
                                            // gives [3, 1]; removing index 3 first leaves index 1
                                            // in place, while removing 1 first would shift the old
                                            // index 3 down to 2.
                                            for (i in selectedItems) {
                                                log("item is $i")
                                                callList.removeAt(i)
                                            }
                                            // No notify call follows the removals; finishing
                                            // triggers onDestroyActionMode, whose
                                            // notifyDataSetChanged redraws the shortened list.
                                            mode.finish()


                                        } else {
                                            toast("Check your connection.")
                                            mode.finish()

                                        }
                                    }
                                })
                                .onNegative (object  :MaterialDialog.SingleButtonCallback{
                                    override fun onClick(materialDialog: MaterialDialog, action: DialogAction) {
                                        materialDialog.dismiss()
                                        mode.finish()
                                    }

                                })
                                .show()

                        // Returning true marks the delete item as handled even though the deletion
                        // waits for the dialog choice.
                        return true
                    }


                    else -> return false
                }
            }
            override fun onDestroyActionMode(mode:ActionMode) {
                multiSelect=false
                selectedItems.clear()
                // A full refresh resets every highlighted row to transparent, since selectedItems
                // is now empty.
                notifyDataSetChanged()
            }
        }
    }
    interface AdapterItemClickListener {
        fun onClick(position: Int)
    }



    override fun getItemCount(): Int {
        return callList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view= LayoutInflater.from(context).inflate(R.layout.video_item_layout, parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val mCall =callList[position].call
         val nameTextView = viewHolder.nameTextView
         nameTextView.text =mCall.username
        viewHolder.timeTextView.text = mCall.time
        val profileImageView = viewHolder.profileImageView
        // Any type value other than the IN ordinal shows the outgoing arrow.
        viewHolder.callTypeImageView.setImageResource(if(mCall.type == CallType.IN.ordinal)R.drawable.incoming_arrow else R.drawable.outgoing_arrow)
        // An empty profile URL loads the bundled default picture; otherwise the URL is loaded with
        // a whole-day count as its cache key, so 90000000 ms and 172799999 ms both divide to 1 and
        // share one cached image. Both branches crop the image to a circle.
        if(mCall.profileUrl == "") {
            GlideApp.with(context).load(R.drawable.default_user).transform(CircleCrop()).into(profileImageView)
        }else {
            // Signature changes once a day so the cached profile image is refreshed daily
            GlideApp.with(context).load(mCall.profileUrl).
                    signature(ObjectKey(System.currentTimeMillis() / 86400000)).transform(CircleCrop()).into(profileImageView)
        }
        // Sets the highlight and the listeners on every bind, and the listeners capture the
        // position given here.
        viewHolder.bindView(position)
    }




    /**
     * Empties the shared list and redraws it; selectedItems is not touched here.
     */
    fun clear() {
        callList.clear()
        notifyDataSetChanged()
    }
    fun log(message: String){
        Log.e("UsersAdapter", message)
    }

    fun toast(message: String){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
    fun showPictureFragment(url: String){

        val pictureFragment : PictureFragment = PictureFragment.newInstance(url)
        // Requires the adapter's context to be a FragmentActivity, because the cast fails
        // otherwise.
        pictureFragment.show(( context as FragmentActivity).supportFragmentManager, "picture_fragment")

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameTextView: TextView = itemView.findViewById(com.selreno.cherishmessenger.R.id.name)
        val timeTextView: TextView = itemView.findViewById(R.id.timeText)

        val profileImageView: ImageView = itemView.findViewById(com.selreno.cherishmessenger.R.id.profileImage)
        val callTypeImageView:ImageView = itemView.findViewById(R.id.callTypeIcon)

        fun bindView(position: Int) {

            // When a recycled view is rebound, its highlight is restored from selectedItems, not
            // from the view's earlier state.
            if (selectedItems.contains(position)) {
                itemView.setBackgroundColor(Color.LTGRAY)

            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)

            }
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    // The row's own context must be an AppCompatActivity for a support action mode
                    // to start.
                    val appCompatActivity = view.context as AppCompatActivity
                    // startSupportActionMode runs onCreateActionMode, which sets actionMode and
                    // multiSelect; selectItem does nothing while multiSelect is false, and
                    // actionMode is lateinit, so this order is required.
                    // A new action mode would end the current one and drop its selection.
                    if (!multiSelect) appCompatActivity.startSupportActionMode(actionModeCallbacks)
                    selectItem(position)
                    // The title counts selections after the toggle, so a long click on a row that
                    // is already selected deselects it.
                    actionMode.title = selectedItems.size.toString() + " selected"
                    log(" setOnLongClickListener")
                    return true
                }
            })
            itemView.setOnClickListener (object  : View.OnClickListener{
                override fun onClick(v: View) {
                    log(" on click lister")
                    if (multiSelect){
                        // it's  select mode
                        selectItem(position)
                        actionMode.title = selectedItems.size.toString() + " selected"

                    }
                    else{
                        //it's normal mode
                        adapterItemClickListener.onClick(position)
                    }
                }
            })
            // Tapping the avatar opens the picture viewer in either mode, because the image's own
            // listener takes the click instead of the row's selection toggle.
            itemView.findViewById<ImageView>(R.id.profileImage).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    showPictureFragment(callList[position].call.profileUrl)
                }

            })

        }

        /**
         * Toggles the position's membership and the row color together so the view matches
         * selectedItems; when multiSelect is false it does nothing.
         */
        fun selectItem(item: Int) {
            log("selectItem outgoing")
            log("item is $item")
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    itemView.setBackgroundColor(Color.TRANSPARENT)

                } else {
                    selectedItems.add(item)
                    itemView.setBackgroundColor(Color.LTGRAY)

                }
            }
        }
    }


}
