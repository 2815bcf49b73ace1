/*
 * Callback asking to start dragging the given RecyclerView view holder.
 */
package com.lornevex.watchlist;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
