/*
 * Adds a fixed bottom gap under every RecyclerView item.
 */
package com.selreno.cherishmessenger.chatmodule

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves height pixels below each chat message
 */
class VerticalSpaceItemDecoration(private val height: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only bottom is set, so the last item gets the gap too and the first has none above it.
        outRect.bottom = height
    }
}
