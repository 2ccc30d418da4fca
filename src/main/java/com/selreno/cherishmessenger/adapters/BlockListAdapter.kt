/*
 * Lists blocked friends by name in a RecyclerView, using the shared user row layout and binding
 * only each entry's name.
 */
package com.selreno.cherishmessenger.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selreno.cherishmessenger.R
import com.selreno.cherishmessenger.models.BlockedFriend

/**
 * The list is taken as a read-only List and never changed here, so whoever changes the underlying
 * data must notify the adapter.
 */
class BlockListAdapter(val blockedFriendsList: List<BlockedFriend>) : RecyclerView.Adapter<BlockListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.user_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // No click or long-press handling is attached, so rows are display-only.
        viewHolder.nameTextView.text = blockedFriendsList[position].name
    }

    override fun getItemCount(): Int {
        return blockedFriendsList.size
    }

    private fun log(message: String) {
        Log.e("UsersAdapter", message)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById(com.selreno.cherishmessenger.R.id.name)
    }
}
