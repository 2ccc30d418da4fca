/*
 * Shows call records with name, time, an in/out arrow and a circular profile picture, and lets the
 * user select rows and delete them. A long press starts an action mode whose callback sets
 * actionMode and multiSelect. While that mode is active, taps toggle positions in selectedItems;
 * otherwise taps go to adapterItemClickListener. Deleting removes each selected call's child under
 * myReference, then the same positions from callList, and ending the mode clears the selection and
 * redraws every row.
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
 * callList is held by reference, not copied, so removals and clear() here change the caller's list
 * too.
 */
class AudioCallAdapter(
    val context: Context,
    myReference: DatabaseReference,
    val callList: MutableList<CallWithKey>
) : RecyclerView.Adapter<AudioCallAdapter.ViewHolder>() {
    /**
     * Must be assigned before any row is tapped outside selection mode, or the lateinit access
     * throws.
     */
    lateinit var adapterItemClickListener: AdapterItemClickListener

    /**
     * Adapter positions, not call keys, of the rows picked during the current action mode; kept in
     * tap order until a delete.
     */
    internal val selectedItems = ArrayList<Int>()
    internal var multiSelect: Boolean = false
    /**
     * Set only in onCreateActionMode; the row listeners read it, relying on a long press having
     * started the mode first.
     */
    lateinit var actionMode: ActionMode

    val actionModeCallbacks: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            multiSelect = true
            actionMode.title = "${selectedItems.size} selected"
            mode.menuInflater.inflate(R.menu.actions_chat, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.chat_menu_delete -> {
                    MaterialDialog.Builder(context)
                            .title("Delete Messages?")
                            .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                            .positiveText("Delete")
                            .negativeText("Cancel")
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                                    // When offline nothing is deleted, and finishing the mode
                                    // still drops the whole selection.
                                    if (Connection.isConnected(context)) {
                                        // Remote deletes go first, while selectedItems still
                                        // indexes the unchanged callList; removing local items
                                        // first would shift positions and delete the wrong keys.
                                        for (i in selectedItems) {
                                            myReference.child(callList[i].key).removeValue()
                                        }
                                        // remove from the highest position down so earlier removals don't shift later ones
                                        selectedItems.sort()
                                        // Example: taps on rows 4, 1, 2 give [4, 1, 2], sorted [1,
                                        // 2, 4], reversed [4, 2, 1]; removing 4 leaves rows 2 and
                                        // 1 where they were.
                                        selectedItems.reverse()
                                        log("$selectedItems")
                                        for (i in selectedItems) {
                                            log("item is $i")
                                            callList.removeAt(i)
                                        }
                                        // Finishing the mode runs onDestroyActionMode, whose
                                        // notifyDataSetChanged is what makes the removals appear
                                        // on screen.
                                        mode.finish()
                                    } else {
                                        toast("Check your connection.")
                                        mode.finish()
                                    }
                                }
                            }).onNegative(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(materialDialog: MaterialDialog, action: DialogAction) {
                                    materialDialog.dismiss()
                                    mode.finish()
                                }
                            }).show()
                    return true
                }
                else -> return false
            }

        }

        // Runs however the mode ends, through the dialog buttons or by the user closing it, so
        // selection state is reset here in every case.
        override fun onDestroyActionMode(mode: ActionMode) {
            multiSelect = false
            selectedItems.clear()
            notifyDataSetChanged()
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.video_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = callList[position]
        viewHolder.nameTextView.text = item.call.username
        viewHolder.timeTextView.text = item.call.time
        val profileImageView = viewHolder.profileImageView
        // type is stored as an int and compared to CallType.IN.ordinal; any other value, not only
        // an outgoing type, shows the outgoing arrow.
        viewHolder.callTypeImageView.setImageResource(if (item.call.type == CallType.IN.ordinal) R.drawable.incoming_arrow else R.drawable.outgoing_arrow)

        // An empty profileUrl means no picture, so the bundled default avatar is drawn instead.
        if (item.call.profileUrl == "") {
            GlideApp.with(context)
                .load(R.drawable.default_user)
                    .transform(CircleCrop())
                    .into(profileImageView)
        } else {
            // The signature is the day count since the epoch (milliseconds divided by 86,400,000),
            // so Glide reuses its cached image all day and fetches it again once the UTC day
            // changes; for example, 172,800,000 ms gives day 2.
            GlideApp.with(context)
                .load(item.call.profileUrl)
                    .signature(ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000)))
                    .transform(CircleCrop())
                    .into(profileImageView)
        }

        viewHolder.bindView(position)
    }

    internal fun showPictureFragment(url: String) {
        val pictureDialog = PictureFragment.newInstance(url)

        // The cast requires the adapter's context to be a FragmentActivity; any other context
        // throws ClassCastException.
        pictureDialog.show((context as FragmentActivity).supportFragmentManager, "picture_fragment")
    }

    internal fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(com.selreno.cherishmessenger.R.id.name)
        val timeTextView: TextView = itemView.findViewById(R.id.timeText)
        val profileImageView: ImageView = itemView.findViewById(com.selreno.cherishmessenger.R.id.profileImage)
        val callTypeImageView: ImageView = itemView.findViewById(R.id.callTypeIcon)

        /**
         * The listeners capture i, the position at bind time, and use it both as the selection
         * entry and as the callList index.
         */
        fun bindView(i: Int) {
            if (selectedItems.contains(i))
                itemView.setBackgroundColor(Color.LTGRAY)
            else
                itemView.setBackgroundColor(Color.TRANSPARENT)

            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // A new action mode would end the current one and drop its selection.
                    if (!multiSelect) (v.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    selectItem(i)
                    actionMode.title = "${selectedItems.size} selected"
                    log(" setOnLongClickListener")
                    return true
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    log(" on click lister")
                    if (multiSelect) {
                        selectItem(i)
                        actionMode.title = "${selectedItems.size} selected"
                    }
                    else{
                        adapterItemClickListener.onClick(i)
                    }
                }
            })
            // The avatar has its own click listener, so tapping it opens the picture even in
            // selection mode instead of toggling the row.
            itemView.findViewById<ImageView>(R.id.profileImage).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showPictureFragment(callList[i].call.profileUrl)
                }
            })
        }

        /**
         * Toggles item in selectedItems and sets this row's highlight to match, doing nothing
         * unless multiSelect is on; remove(item) removes the value, not the element at that index.
         */
        internal fun selectItem(item: Int) {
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

    fun clear() {
        callList.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return callList.size
    }

    internal fun log(message: String) {
        Log.e("UsersAdapter", message)
    }

    interface AdapterItemClickListener {
        fun onClick(position: Int)
    }
}
