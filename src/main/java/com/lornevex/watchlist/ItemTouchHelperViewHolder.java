/*
 * Callbacks for a row view becoming selected or being cleared.
 */
package com.lornevex.watchlist;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
