/*
 * Shows the notifications stored through DBManager in a RecyclerView, newest first, and lets the
 * user mark them read and delete them one at a time or several at once. onCreate clears the app's
 * posted notifications, then initView opens the database, fills dataList_ntf and hands that same
 * list to Notification_RV_Adapter, so the activity changes the list and the adapter draws it.
 * Deleting several works through an action mode started from the options menu: its select-all box
 * and delete button work on the adapter's position-keyed selection array and lead to
 * doConfirmDelete. A local broadcast received while the screen is resumed reloads the list from
 * the database and moves each selected index down one row.
 */
package com.lornevex.notification;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.rtianalytics.DBManager;
import com.lornevex.rtianalytics.R;

import java.util.ArrayList;

public class NotificationActivity extends AppCompatActivity {
    private final static String TAG = "NotificationActivity#";
    private RecyclerView recyclerView;
    private Notification_RV_Adapter ntf_adapter;
    private TextView empty_tv, sel_cnt_tv;
    private CheckBox selectAll_cb;
    private DBManager dbManager;
    private ActionMode actionMode_ntf;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why toggle_delManyBtn checks it before
     * use.
     */
    public MenuItem delMany_item;
    /**
     * The adapter holds this same list instance, so every add, remove or edit here needs a notify
     * call on ntf_adapter before the rows show it.
     */
    private ArrayList<NotifModal> dataList_ntf = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_layout);

        // cancelAll removes every notification this app has posted, so opening this screen clears
        // the status bar entries.
        NotificationManager notificationManager = (NotificationManager) (this.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        empty_tv = findViewById(R.id.notif_empty);

        // Must run after empty_tv is found, because RefreshListView ends in toggleView, which sets
        // empty_tv's visibility.
        initView();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.d(TAG, "onNewIntent");
    }

    // Setup listview and adapter
    private void initView(){
        // The database stays open for the activity's whole life and is closed only in onDestroy.
        dbManager = new DBManager(this);
        dbManager.open();

        // The list is filled before the adapter is built, so the adapter's first layout already
        // has the rows.
        RefreshListView();

        ntf_adapter = new Notification_RV_Adapter(this, dataList_ntf);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDivider(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(ntf_adapter);
    }

    /**
     * Updates the model first, then writes its flag to the database by row id, and redraws only
     * that row; row_pos must be a valid index into dataList_ntf.
     */
    public void MarkAsRead(int row_pos) {
        dataList_ntf.get(row_pos).setReadFlag(1);
        dbManager.updateNotifData(dataList_ntf.get(row_pos).getId(), dataList_ntf.get(row_pos).getReadFlag());
        ntf_adapter.notifyItemChanged(row_pos);
    }

    /**
     * Reads the notification table, newest first, into the list.
     */
    private void RefreshListView() {
        Cursor c_ntf = dbManager.queryNotifData();

        // Walking from the last cursor row back to the first reverses the query order, so the last
        // row returned becomes index 0. If the cursor has no rows, moveToLast is false and the
        // list is left as it was.
        if (c_ntf.moveToLast()) {
            dataList_ntf.clear();
            do {
                NotifModal nm = new NotifModal();

                int id = c_ntf.getInt(c_ntf.getColumnIndex("_id"));
                String snd_date = c_ntf.getString(c_ntf.getColumnIndex("date_nt"));
                String header = c_ntf.getString(c_ntf.getColumnIndex("header_nt"));
                String story = c_ntf.getString(c_ntf.getColumnIndex("content_nt"));
                int read_flg = c_ntf.getInt(c_ntf.getColumnIndex("read_flag"));
                nm.setId(id);
                nm.setSendDate(snd_date);
                nm.setHeader(header);
                nm.setStory(story);
                nm.setReadFlag(read_flg);

                dataList_ntf.add(nm);
            } while (c_ntf.moveToPrevious());
        }
        c_ntf.close();

        // Shows or hides the empty message to match the reloaded list.
        toggleView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the local "RTI_BROADCAST_NOTIF" broadcast so the list reloads while this
        // screen is shown; registered on every resume since onPause unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver_br, new IntentFilter("RTI_BROADCAST_NOTIF"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver_br);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dbManager.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        delMany_item = menu.findItem(R.id.action_delete_many);
        // With false, the item is shown only if some notification is already read, since only read
        // rows can be selected.
        toggle_delManyBtn(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_many) {
            // Only one action mode runs at a time; pressing the item again while it is open
            // returns false and changes nothing.
            if (actionMode_ntf == null) {
                actionMode_ntf = startActionMode(mActionModeCallback);
                // The adapter reads this static flag at bind time, so the full rebind below
                // switches every row to its checkbox child.
                ntf_adapter.setMultipleCheck(true);
                ntf_adapter.notifyDataSetChanged();
            } else {
                return false;
            }
        }

        return true;
    }

    // implement the CAB callback
    public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override // Called when the action mode is created; startActionMode() was called
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
            View v = inflator.inflate(R.layout.custom_cab_layout, null);
            sel_cnt_tv = v.findViewById(R.id.textView1);
            selectAll_cb = v.findViewById(R.id.selectedCB);

            // Select-all clears the selection, then, if ticked, selects every read row by
            // position; unread rows are never added. For read flags [1, 0, 1] it selects keys 0
            // and 2 and reports 2. Unticking leaves the selection empty and reports 0.
            selectAll_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int isSelected = 0;
                    SparseBooleanArray selected = ntf_adapter.getSelectedIds();
                    selected.clear();

                    if (isChecked) {
                        for (int i = 0; i < dataList_ntf.size(); i++) {
                            if (dataList_ntf.get(i).getReadFlag() == 1) {
                                selected.put(i, true);
                                isSelected++;
                            }
                        }
                    }

                    ntf_adapter.notifyDataSetChanged();
                    setSelectedCount(isSelected);
                }
            });

            ImageButton del_all = v.findViewById(R.id.btn_delete_checked);
            del_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false means the confirmation works on the whole selection, not on a single
                    // row.
                    doConfirmDelete(false, 0);
                }
            });

            mode.setCustomView(v);

            return true;
        }

        @Override // Called when an action mode is about to be exited and destroyed
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for both a user close and actionMode_ntf.finish(), and puts rows back to
            // single-delete view before the menu item's visibility is worked out again.
            ntf_adapter.setMultipleCheck(false);
            ntf_adapter.notifyDataSetChanged();
            actionMode_ntf = null;
            toggle_delManyBtn(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }
    };

    /**
     * sel_cnt_tv and selectAll_cb are created in onCreateActionMode, so this may only be called
     * while the action mode is open.
     */
    public void setSelectedCount(int value) {
        String text = "Selected: " + value;
        sel_cnt_tv.setText(text);

        // If select-all was ticked, unticking it runs its listener once, which clears the
        // selection and reports 0 again; the box is then already unticked, so no further callback
        // follows.
        if (value == 0)
            selectAll_cb.setChecked(false);
    }

    /**
     * flag true deletes only the row at pos; flag false deletes every selected row. A multi-delete
     * with nothing selected shows a toast and no dialog; with 3 selected the dialog reads "Delete
     * 3 message[s], are you sure?".
     */
    public void doConfirmDelete(final boolean flag, final int pos) {
        String message;
        SparseBooleanArray selected = ntf_adapter.getSelectedIds();

        if(selected.size() <= 0 && !flag) {
            Toast.makeText(NotificationActivity.this,
                    "Please select at least 1 notification to delete!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!flag)
            message = selected.size() + " message[s]";
        else
            message = "message";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm Delete").setMessage("Delete " + message + ", are you sure?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (flag) {
                            NotifModal nm = dataList_ntf.get(pos);
                            // The row is deleted in the database by its id as a string, then
                            // removed from the list by position.
                            dbManager.deleteNotifData("" + nm.getId());
                            dataList_ntf.remove(pos);
                            ntf_adapter.notifyDataSetChanged();
                            toggleView();
                            toggle_delManyBtn(false);
                        } else {
                            // Passes the adapter's live selection array, which
                            // deleteManyNotification empties after removing those rows.
                            deleteManyNotification(ntf_adapter.getSelectedIds());
                            sel_cnt_tv.setText(R.string.selected_count);
                            selectAll_cb.setChecked(false);
                            // toggle_delManyBtn(false) returns whether any read row is left; if
                            // none is, nothing can be selected, so the action mode is closed.
                            if (!toggle_delManyBtn(false)) {
                                actionMode_ntf.finish();
                                actionMode_ntf = null;
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Inserts a notification into the database and at the top of the list.
     * @param this_date Notification send date.
     * @param header Notification title / header.
     * @param story Notification content.
     */
    synchronized void addDataToDBList(String this_date, String header, String story) {
        // The returned row id is stored in the model so later read updates and deletes match the
        // database row.
        long id = dbManager.insertNotifData(this_date, header, story);
        NotifModal nm = new NotifModal();
        nm.setId(id);
        nm.setSendDate(this_date);
        nm.setHeader(header);
        nm.setStory(story);
        nm.setReadFlag(0);
        nm.setSelected(0);

        // Inserting at index 0 keeps the newest-first order; no adapter notify or empty-view
        // update happens here.
        dataList_ntf.add(0, nm);
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so looping from the last key down
     * removes higher positions first and the lower positions stay valid. For keys {1, 4} with ids
     * 7 and 3, it removes index 4, then index 1, and sends "3, 7" to deleteNotifData.
     */
    public synchronized void deleteManyNotification(SparseBooleanArray selected) {
        int count = selected.size();
        StringBuilder row_index = new StringBuilder();

        for (int i = count - 1; i >= 0; i--) {
            NotifModal nm = dataList_ntf.get(selected.keyAt(i));
            row_index.append(nm.getId());
            dataList_ntf.remove(selected.keyAt(i));

            if (i - 1 >= 0)
                row_index.append(", ");

        }

        // All selected rows go to the database in a single delete call; the logged value is
        // whatever deleteNotifData returns.
        Log.d("RV_Adapter#", "del count: " + dbManager.deleteNotifData(row_index.toString()));
        selected.clear();
        ntf_adapter.notifyDataSetChanged();
        toggleView();
    }

    /**
     * Empty view is hidden when data is added or deleted from table.
     */
    private void toggleView() {
        if (!dataList_ntf.isEmpty()) {
            empty_tv.setVisibility(View.GONE);
        }
        else
            empty_tv.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the delete-many menu item when forced or when any read notification exists.
     * @param flag true to show the item without checking the list.
     */
    public boolean toggle_delManyBtn(boolean flag) {
        // With false, scans for any read row and uses the result; with true, shows the item
        // without scanning. The returned value tells the caller whether the item is now visible.
        if (!flag) {
            for (int i = 0; i < dataList_ntf.size(); i++) {
                if (dataList_ntf.get(i).getReadFlag() == 1) {
                    flag = true;
                    break;
                }
            }
        }

        if (delMany_item != null)
            delMany_item.setVisible(flag);

        return flag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Handler for new notification broadcasts; reloads the list.
     */
    private BroadcastReceiver msgReceiver_br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the keys before clearing, then puts each one back one higher, so a selection
            // at positions {0, 2} becomes {1, 3}. This keeps the checks on the same notifications
            // only if the reload adds exactly one row at index 0.
            SparseBooleanArray selected = ntf_adapter.getSelectedIds();

            if(selected.size() > 0) {
                int counter = selected.size();
                int[] keys = new int[counter];
                for (int i = 0; i < counter; i++) {
                    keys[i] = selected.keyAt(i);
                }
                selected.clear();
                for (int i = 0; i < counter; i++) { // offset selected indices
                    selected.put(keys[i] + 1, true);
                }
            }

            // Rebuilds the list from the database and then redraws all rows, since the new data
            // can change every position.
            RefreshListView();
            ntf_adapter.notifyDataSetChanged();
            Log.d("MyFirebaseMsgService#", "list size: " + dataList_ntf.size());
        }
    };

}
