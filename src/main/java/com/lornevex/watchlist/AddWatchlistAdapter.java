/*
 * Binds watchlist rows, each with a code, a name and a delete checkbox, and tracks which row
 * positions are checked. The checked state lives in a SparseBooleanArray keyed by position.
 * AddWatchlistActivity reads it to build a remove request and calls removeSelection once the
 * server confirms. The list is the activity's own object, so its in-place updates plus
 * notifyDataSetChanged decide what is shown.
 */
package com.lornevex.watchlist;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.rtianalytics.R;

import java.util.ArrayList;

public class AddWatchlistAdapter extends RecyclerView.Adapter<AddWatchlistAdapter.StockViewHolder> {

    private Context ctx;
    /**
     * Stores only checked positions, as true; unchecking deletes the key, so size() equals the
     * number of checked rows.
     */
    private SparseBooleanArray mSelectedSymbolIds;
    private ArrayList<WatchlistModel> wlData;


    AddWatchlistAdapter(Context ctx, ArrayList<WatchlistModel> wlData) {
        this.ctx = ctx;
        this.wlData = wlData;
        mSelectedSymbolIds = new SparseBooleanArray();
    }


    @NonNull
    @Override
    public AddWatchlistAdapter.StockViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.add_wl_item_layout, viewGroup, false);
        return new AddWatchlistAdapter.StockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddWatchlistAdapter.StockViewHolder holder, final int row_pos) {
        WatchlistModel stockItem = wlData.get(row_pos);
        holder.stk_code_vh.setText(stockItem.getCode());
        holder.stk_name_vh.setText(stockItem.getName());

        // get returns false for keys that are absent, so a recycled view never keeps another row's
        // check.
        holder.delWL_cb_vh.setChecked(mSelectedSymbolIds.get(row_pos));
        holder.delWL_cb_vh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // row_pos is captured at bind time. The new state is the opposite of what the map
                // holds, not what the widget shows, which keeps the map the source of truth.
                toggleCheckBox(row_pos, !mSelectedSymbolIds.get(row_pos));
            }
        });
    }


    private void toggleCheckBox(int pos, boolean isChecked) {
        Log.d("WatchlistActivity######", "pos: " + pos + " is checked: " + isChecked);

        if(isChecked) {
            mSelectedSymbolIds.put(pos, true);
        } else {
            mSelectedSymbolIds.delete(pos);
        }
    }


    @Override
    public int getItemCount() {
        return wlData.size();
    }



    public ArrayList<WatchlistModel> getWlData() {
        return wlData;
    }

    SparseBooleanArray getSelectedSymbolIds() {
        return mSelectedSymbolIds;
    }

    /**
     * Replaces the array rather than clearing it, so a reference fetched earlier from
     * getSelectedSymbolIds keeps the old selection.
     */
    void removeSelection() {
        mSelectedSymbolIds = new SparseBooleanArray();
    }

    static class StockViewHolder extends RecyclerView.ViewHolder {

        TextView stk_code_vh;
        TextView stk_name_vh;
        CheckBox delWL_cb_vh;

        StockViewHolder(@NonNull View itemView) {
            super(itemView);
            delWL_cb_vh = itemView.findViewById(R.id.del_wl_cb);
            stk_code_vh = itemView.findViewById(R.id.edit_code_tv);
            stk_name_vh = itemView.findViewById(R.id.edit_name_tv);
        }
    }

}
