/*
 * Draws each NotifModal in the activity's shared list as a row and keeps the multi-delete
 * selection as a SparseBooleanArray keyed by row position. Read rows show the story in normal
 * weight and a view switcher that displays child 0 outside multi-delete mode and child 1 inside
 * it; unread rows are bold and the switcher is hidden. Clicks on the remove button, checkbox and
 * row call back into NotificationActivity by casting the context, so the adapter works only when
 * given that activity.
 */
package com.lornevex.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.rtianalytics.R;

import java.util.ArrayList;

public class Notification_RV_Adapter extends RecyclerView.Adapter<Notification_RV_Adapter.NotifViewHolder> {
    private final static String TAG = "RV_Adapter#";
    /**
     * Static, so the mode is shared by every instance of this adapter; it is set only through
     * setMultipleCheck.
     */
    private static boolean isMultipleDelete;
    private ArrayList<NotifModal> notifList;
    private Context ctx;
    /**
     * Keys are list positions, not database ids, so they point at other rows once the list shifts
     * unless the caller moves them.
     */
    private SparseBooleanArray mSelectedItemsIds;

    class NotifViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row_layout;
        TextView date_tv, topic_tv, detail_tv;
        ViewSwitcher switcher;
        ImageView removeBtn;
        CheckBox delete_cb;

        // each row view in notification
        NotifViewHolder(View view) {
            super(view);
            row_layout = view.findViewById(R.id.msg_view);
            date_tv = view.findViewById(R.id.notif_date);
            topic_tv = view.findViewById(R.id.notif_topic);
            detail_tv = view.findViewById(R.id.notif_msg);
            switcher = view.findViewById(R.id.del_switcher);
            removeBtn = view.findViewById(R.id.remove_btn);
            delete_cb = view.findViewById(R.id.checkbox_btn);
        }

    }

    Notification_RV_Adapter(Context ctx, ArrayList<NotifModal> data) {
        this.ctx = ctx;
        this.notifList = data;
        // for multiple selection check
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public NotifViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notif_row_view, parent, false);
        return new NotifViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotifViewHolder holder, final int row_pos) {
        NotifModal nm = notifList.get(row_pos);
        if (nm.getReadFlag() == 1) {
            // Holders are recycled, so the typeface and switcher visibility are set on both
            // branches to undo a previous row's state.
            holder.detail_tv.setTypeface(null, Typeface.NORMAL);
            holder.switcher.setVisibility(View.VISIBLE);
        }
        else {
            holder.detail_tv.setTypeface(holder.detail_tv.getTypeface(), Typeface.BOLD);
            holder.switcher.setVisibility(View.GONE);
        }
        holder.date_tv.setText(nm.getSendDate());
        holder.topic_tv.setText(nm.getHeader());
        holder.detail_tv.setText(nm.getStory());
        // get returns false for a position that was never selected.
        holder.delete_cb.setChecked(mSelectedItemsIds.get(row_pos));

        if(!isMultipleDelete)
            holder.switcher.setDisplayedChild(0);
        else
            holder.switcher.setDisplayedChild(1);


        // The listeners capture row_pos at bind time; every list change here is followed by
        // notifyDataSetChanged, which rebinds and refreshes them.
        holder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NotificationActivity) ctx).doConfirmDelete(true, row_pos);
            }
        });

        holder.delete_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unticking deletes the key rather than storing false, so the array's size equals
                // the number of ticked rows and is reported as the count.
                toggleCheckBox(row_pos, !mSelectedItemsIds.get(row_pos));
                ((NotificationActivity) ctx).setSelectedCount(mSelectedItemsIds.size());
            }
        });

        // Clicking a row marks it read, which makes at least one read row, so the delete-many item
        // is shown without a scan.
        holder.row_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NotificationActivity) ctx).MarkAsRead(row_pos);
                ((NotificationActivity) ctx).toggle_delManyBtn(true);
            }
        });

    }

    @Override
    public int getItemCount() {
        return notifList.size();
    }

    // clear all selections
    void removeSelection() {
        // Replaces the array, so any reference taken earlier from getSelectedIds still points at
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void toggleCheckBox(int position, boolean value) {
        // set or clear the selection for this row
        if (value)
            mSelectedItemsIds.put(position, true);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy; the activity clears and fills it directly.
     */
    SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    void setMultipleCheck(boolean flg) {
        isMultipleDelete = flg;
    }

}
