/*
 * Shows a chat thread in a RecyclerView and lets the user pick messages and delete them. Each
 * message's stored type chooses an incoming or outgoing row layout. A long press on a row starts
 * an ActionMode; while that mode is active, taps toggle row positions in a shared selection list
 * and the title shows the count. Confirming delete removes each selected message from the database
 * under the other user's node, then from the local list. Ending the mode clears the selection and
 * redraws every row.
 */
package com.selreno.cherishmessenger.chatmodule

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.database.DatabaseReference
import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.models.MessageModel
import com.selreno.cherishmessenger.utils.Connection

/**
 * Messages live under myReference's child named otherName and are keyed by each MessageModel's
 * key, which is where deletes are sent.
 */
class ChatAdapter(val context: Context, val myReference: DatabaseReference, private val otherName: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The host must assign this before the first long press, because onCreateActionMode and
     * onDestroyActionMode call it without a check.
     */
    lateinit var actionBarListener: ActionBarListener
    /**
     * Assigned only in onCreateActionMode, so reading it before any action mode has started
     * throws.
     */
    lateinit var actionMode: ActionMode
    /**
     * True from onCreateActionMode until onDestroyActionMode, and it gates every selection toggle.
     */
    private var multiSelect = false
    /**
     * Holds adapter positions, not message keys, so the entries are valid only while
     * listOfMessages keeps the same order.
     */
    private val selectedItems = ArrayList<Int>()
    private val TAG = "ChatAdapter"

    /**
     * Public and mutable, so code that replaces or edits it directly must also notify the adapter.
     */
    var listOfMessages: MutableList<MessageModel> = ArrayList()

    private fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemHolder: RecyclerView.ViewHolder
        // Any type other than the IN ordinal, including unknown values, gets the outgoing layout.
        if (viewType == ViewType.IN.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.incoming_message_layout, parent, false)
            itemHolder = IncomingViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.outgoing_message_layout, parent, false)
            itemHolder = OutgoingViewHolder(view)
        }

        return itemHolder
    }

    override fun getItemCount(): Int = listOfMessages.size

    /**
     * Rows whose type is neither IN nor OUT keep whatever text their recycled view last showed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == ViewType.IN.ordinal) {
            (holder as IncomingViewHolder).bindView(listOfMessages[position].message.message, position)
        } else if (viewType == ViewType.OUT.ordinal) {
            (holder as OutgoingViewHolder).bindView(listOfMessages[position].message.message, position)
        }
    }

    /**
     * The stored message type must equal a ViewType ordinal for the layout choice to work.
     */
    override fun getItemViewType(position: Int): Int = listOfMessages[position].message.type

    /**
     * After the add, size minus one is the new last index, e.g. two existing messages put the new
     * one at index 2.
     */
    fun addMessage(message: MessageModel) {
        listOfMessages.add(message)
        notifyItemInserted(listOfMessages.size - 1)
    }

    inner class OutgoingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(message: String, position: Int) {
            itemView.findViewById<TextView>(R.id.messageout).text = message

            // Holders are recycled, so each bind sets the highlight again from selectedItems
            // rather than relying on the view's old state.
            if (selectedItems.contains(position)) {
                itemView.findViewById<TextView>(R.id.messageout).setBackgroundColor(Color.LTGRAY)
            } else {
                itemView.findViewById<TextView>(R.id.messageout).setBackgroundResource(R.drawable.outgoing_message_background)
            }

            // The listener captures the position from this bind, so it goes stale if rows shift
            // without a rebind.
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // A new action mode would end the current one and drop its selection.
                    if (!multiSelect) (v!!.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    // startSupportActionMode runs onCreateActionMode before it returns, so
                    // multiSelect is already true here and the first press selects the row.
                    selectItem(position)
                    actionMode.title = "${selectedItems.size} selected"
                    log("outgoing setOnLongClickListener")
                    return true
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    log("outgoing on click lister")
                    // Outside multi-select mode, plain taps do nothing.
                    if (multiSelect) {
                        selectItem(position)
                        actionMode.title = "${selectedItems.size} selected"
                    }
                }
            })
        }

        /**
         * Passing an Int to remove drops that value, not the entry at that index, so toggling the
         * same position twice leaves the list unchanged.
         */
        fun selectItem(item: Int) {
            log("selectItem outgoing")
            log("item is $item")
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    itemView.findViewById<TextView>(R.id.messageout).setBackgroundColor(Color.WHITE)
                } else {

                    selectedItems.add(item)
                    itemView.findViewById<TextView>(R.id.messageout).setBackgroundColor(Color.LTGRAY)
                }
            }
        }

    }

    /**
     * Works like OutgoingViewHolder but uses the incoming text view and background.
     */
    inner class IncomingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindView(message: String, position: Int) {
            itemView.findViewById<TextView>(R.id.messagein).text = message

            if (selectedItems.contains(position)) {
                itemView.findViewById<TextView>(R.id.messagein).setBackgroundColor(Color.LTGRAY)
            } else {
                itemView.findViewById<TextView>(R.id.messagein).setBackgroundResource(R.drawable.incoming_message_background)
            }

            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // A new action mode would end the current one and drop its selection.
                    if (!multiSelect) (v!!.context as AppCompatActivity).startSupportActionMode(actionModeCallbacks)
                    selectItem(position)
                    actionMode.title = "${selectedItems.size} selected"
                    return true
                }
            })

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (multiSelect) {
                        selectItem(position)
                        actionMode.title = "${selectedItems.size} selected"
                    }
                }
            })
        }

        /**
         * Does nothing unless an action mode is active.
         */
        fun selectItem(item: Int) {
            if (multiSelect) {
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                    itemView.findViewById<TextView>(R.id.messagein).setBackgroundColor(Color.WHITE)
                } else {
                    selectedItems.add(item)
                    itemView.findViewById<TextView>(R.id.messagein).setBackgroundColor(Color.LTGRAY)
                }
            }
        }
    }

    fun getOtherName() = otherName

    /**
     * One callback object is shared by every holder, so all rows feed the same selection.
     */
    val actionModeCallbacks = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The mode is kept so holders can update its title on each toggle.
            actionMode = mode
            multiSelect = true
            actionMode.title = "${selectedItems.size} selected"
            mode.menuInflater.inflate(R.menu.actions_chat, menu)
            actionBarListener.isActive()
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Only the delete item is handled here; returning false for any other item lets it
            // pass through unhandled.
            return when (item.itemId == R.id.chat_menu_delete) {
                true -> {
                    MaterialDialog.Builder(context)
                            .title("Delete Messages?")
                            .content("The messages with be deleted permanently.\nThis action cannot be undone.")
                            .positiveText("Delete")
                            .negativeText("Cancel")
                            .onPositive(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    // When there is no connection, nothing is deleted from either
                                    // the database or the list.
                                    if (Connection.isConnected(context)) {
                                        // Database keys are read before any local removal, because
                                        // removeAt shifts indices and would point later positions
                                        // at the wrong messages.
                                        for (item in selectedItems) {
                                            myReference.child(otherName).child(listOfMessages[item].key).removeValue()
                                        }
                                        // Remove from the highest index down so the remaining indices stay valid
                                        selectedItems.sort()
                                        selectedItems.reverse()
                                        log(selectedItems.toString())
                                        // For example, a selection of [1, 4, 2] becomes [4, 2, 1],
                                        // so removing index 4 first leaves messages 1 and 2 where
                                        // they were.
                                        for (item in selectedItems) {
                                            log("item is $item")
                                            listOfMessages.removeAt(item)
                                        }
                                        // Finishing calls onDestroyActionMode, whose
                                        // notifyDataSetChanged is what makes the removed rows
                                        // disappear from the screen.
                                        mode.finish()
                                    } else {
                                        // The mode still ends here, so the selection is thrown
                                        // away and the user must select the messages again.
                                        toast("Check your connection.")
                                        mode.finish()
                                    }
                                }
                            })
                            .onNegative(object : MaterialDialog.SingleButtonCallback {
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    dialog.dismiss()
                                    mode.finish()
                                }
                            })
                            .show()

                    true
                }
                false -> false
            }
        }

        // This runs on cancel, on delete, and on the system back action, so it resets the state
        // the same way in every case.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionBarListener.isDeactive()
            multiSelect = false
            selectedItems.clear()
            notifyDataSetChanged()
        }

        // Returning false tells the framework the menu did not change when the mode is refreshed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    }

    /**
     * Lets the host react when the selection action bar appears (isActive) and when it closes
     * (isDeactive).
     */
    interface ActionBarListener {
        fun isActive()
        fun isDeactive()
    }

    /**
     * Every message is written at error level under the adapter's tag.
     */
    private fun log(string: String) = Log.e(TAG, string)
}
