/*
 * Callbacks for moving a list item or dismissing one by position.
 */
package com.lornevex.watchlist;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
