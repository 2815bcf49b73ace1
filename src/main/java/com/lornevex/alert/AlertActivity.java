/*
 * Shows the price alerts of the user whose email is held by WebApp, in one list with two tabs,
 * active and triggered, loaded from the alert server. Each load, removal and toggle in this class
 * goes through queryMyAlert, which shows a progress dialog and starts a QueryDataTask with an
 * action parameter. The JSON reply reaches onQueryComplete, which calls parseJsonObject to refill
 * the two record lists and pick the tab, then builds or reuses the AlertAdapter. The static
 * alertViewMode is shared by the receiver, the tab buttons and the parser to choose the displayed
 * list, and the static rec_count and MAX_RECORD limit how many alerts may be added. A local
 * broadcast, received only between onResume and onPause, reloads the list and switches to the
 * triggered tab.
 */
package com.lornevex.alert;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends AppCompatActivity implements QueryDataListener {

    private static final String TAG = "AlertActivity#";
    /**
     * Page path appended to WebApp's ALERT_URL; queryMyAlert adds uid and the action parameters
     * after the '?'.
     */
    private final String URL = "alertList2.jsp?";
    /**
     * Upper bound for adding alerts, checked against rec_count; static and not final because
     * onQueryComplete replaces it with the number after '~' in an OK status, e.g. 'OK~25' makes it
     * 25.
     */
    private static int MAX_RECORD = 20;

    private AlertAdapter dataAdapter;
    private ProgressDialog dialog;
    private ListView list_view;
    private Button act_btn, trg_btn;
    /**
     * Rows in the tab last loaded, shared by all instances since it is static; set by
     * onQueryComplete and compared with MAX_RECORD before the add dialog opens.
     */
    private static int rec_count;
    /**
     * Selected tab: 0 means active and any other value is treated as triggered by
     * toggleAlertViewBtn, while parseJsonObject only picks a list for 0 or 1. Static, so a value
     * from an earlier instance carries over unless the launching intent has an 'alert' extra.
     */
    public static int alertViewMode;
    /**
     * Filled by parseJsonObject, which may return this list itself rather than a copy as the list
     * to display.
     */
    private ArrayList<AlertRecord> active_list;
    private ArrayList<AlertRecord> triggered_list;

    /**
     * Reloads the alert list in triggered view mode when an alert broadcast arrives.
     */
    private BroadcastReceiver msgReceiver_alert = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG," broadcast alert received");
            // Selecting the triggered tab first sets alertViewMode to 1, so parseJsonObject
            // prefers triggered_list when the reload's reply arrives.
            toggleAlertViewBtn(1);
            queryMyAlert("&action=init", 99);
        }
    };
    
    /**
     * The lists are created once per instance and afterwards cleared and refilled in place rather
     * than replaced.
     */
    public AlertActivity(){
        active_list = new ArrayList<AlertRecord>();
        triggered_list= new ArrayList<AlertRecord>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_layout);

        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reading the extra, clearing notifications and removing the preference happen only when
        // the notification service is available.
        if(notificationManager!=null) {
            if (getIntent().hasExtra("alert")) {
                alertViewMode = getIntent().getIntExtra("alert", 0);
            }
            // Clears all of this app's notifications and drops the stored 'notification_msg'
            // preference.
            notificationManager.cancelAll();
            SharedPreferences sP = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
            sP.edit().remove("notification_msg").apply();
        }

        Toolbar toolbar = findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertActivity.this.finish();
            }
        });

        list_view   = findViewById(R.id.alertMe_list);
        act_btn     = findViewById(R.id.actAlert_btn);
        trg_btn     = findViewById(R.id.trgAlert_btn);

        act_btn.setOnClickListener(actAlertBtnListener);
        trg_btn.setOnClickListener(trgAlertBtnListener);

        // ListView Item Click Listener
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Row taps do nothing here.
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int itemPos, long l) {
            }
        });

        // Retrieve data from server
        queryMyAlert("&action=init", 99);

    }

    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registering the broadcast receiver to receive notification; registered on every resume
        // since onPause unregisters it.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(msgReceiver_alert, new IntentFilter("RTI_BROADCAST_ALERT"));
    }

    @Override
    protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver_alert);
    }

    /**
     * Starts an asynchronous load: the query is appended after uid, e.g. '&action=init' gives
     * ALERT_URL + 'alertList2.jsp?uid=' + email + '&action=init'. Mode 0 forces the active tab;
     * any other mode, such as the 99 every caller here passes, leaves alertViewMode as it is.
     */
    public void queryMyAlert(String query, int mode) {
        if(mode == 0) AlertActivity.alertViewMode = mode;
        // The dialog is replaced on every query and dismissed in onQueryComplete or
        // onQueryFailure; one still shown by an earlier query is dismissed first.
        if(dialog != null) dialog.dismiss();
        dialog = ProgressDialog.show(AlertActivity.this,"","Loading Alert List...");

        // The activity passes itself as the listener for the reply.
        new QueryDataTask(AlertActivity.this,1)
                .execute(WebApp.getInstance().ALERT_URL+URL+"uid="+ WebApp.getInstance().email_add+query);

    }

    public void displayToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Sends a toggle action for the rows the adapter reports as checked; a result of two single
     * quotes counts as nothing selected.
     */
    private final View.OnClickListener onOffBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (dataAdapter != null) {
                String row_selected = dataAdapter.getCheckedRows();
                if (!row_selected.equals("''")) {
                    queryMyAlert("&action=toggle&row_checked="+row_selected,99);
                } else displayToast("Warning: Please select Symbol[s] to Disable/Enable Alert");
            } else displayToast("Warning: Your List is Empty. Please Add first");
        }
    };

    private final View.OnClickListener addStockBtnListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Uses the row count of the last load; a count equal to MAX_RECORD, e.g. 20 of 20,
            // refuses the add.
            if(rec_count < MAX_RECORD) {
                AddAlertDialog addDialog = new AddAlertDialog(AlertActivity.this, "add");
                // Copies the dialog window's attributes, sets width and height to MATCH_PARENT and
                // applies them after show().
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(Objects.requireNonNull(addDialog.getWindow()).getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                addDialog.show();
                addDialog.getWindow().setAttributes(lp);
            } else
                displayToast("Err: Add Failed. You have exceeded the max. size of " + MAX_RECORD);

        }
    };

    private final View.OnClickListener editStockBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
        }
    };

    /**
     * Removes the checked rows on the server and reloads; an empty string from getCheckedRows
     * counts as nothing selected.
     */
    private final View.OnClickListener rmvStockBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (dataAdapter != null) {
                String row_selected = dataAdapter.getCheckedRows();
                if (!row_selected.equals("")) {
                    queryMyAlert("&action=remove&row_checked="+row_selected, 99);
                } else displayToast("Please select Symbol[s] to delete");
            } else displayToast("Your List is Empty. Please Create first");
        }
    };

    /**
     * Swaps active_list into the adapter locally without querying the server; rec_count is not
     * updated, so it still holds the count from the last load.
     */
    private final View.OnClickListener actAlertBtnListener = new View.OnClickListener(){
        public void onClick(View v) {
            if(dataAdapter != null) {
                dataAdapter.setNewArrayList(active_list);
                dataAdapter.notifyDataSetChanged();
                toggleAlertViewBtn(0);
            }
        }
    };

    /**
     * Same as the active button but for triggered_list and mode 1; does nothing before the first
     * adapter exists.
     */
    private final View.OnClickListener trgAlertBtnListener = new View.OnClickListener(){
        public void onClick(View v) {
            if(dataAdapter != null) {
                dataAdapter.setNewArrayList(triggered_list);
                dataAdapter.notifyDataSetChanged();
                toggleAlertViewBtn(1);
            }
        }
    };

    /**
     * Stores the mode in the static field and colours the selected button blue with white text and
     * the other grey; 0 selects the active button, any other value the triggered one.
     */
    void toggleAlertViewBtn(int mode) {
        AlertActivity.alertViewMode = mode;
        Log.d(TAG,"view_mode: " + mode);
        if(AlertActivity.alertViewMode == 0) {
            act_btn.setTextColor(Color.parseColor("#FFFFFF"));
            act_btn.setBackgroundColor(Color.parseColor("#587BD5"));
            trg_btn.setTextColor(Color.parseColor("#959DB1"));
            trg_btn.setBackgroundColor(Color.parseColor("#E9E9E9"));
        } else {
            trg_btn.setTextColor(Color.parseColor("#FFFFFF"));
            trg_btn.setBackgroundColor(Color.parseColor("#587BD5"));
            act_btn.setTextColor(Color.parseColor("#959DB1"));
            act_btn.setBackgroundColor(Color.parseColor("#E9E9E9"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.alert_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Items without a submenu are handled here and report true even when the id matches no case;
     * items with a submenu go to the superclass. Any exception while handling, such as a missing
     * dialog window in requireNonNull, yields false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;

        try {
            if(!item.hasSubMenu()) {

                switch (item.getItemId()) {

                    case R.id.createAlert:
                        // Same count guard and full-screen sizing as addStockBtnListener.
                        if(rec_count < MAX_RECORD) {
                            AddAlertDialog addDialog = new AddAlertDialog(this,"add");
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(Objects.requireNonNull(addDialog.getWindow()).getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            addDialog.show();
                            addDialog.getWindow().setAttributes(lp);
                        } else
                            displayToast("Err: Add Failed. You have exceeded the max. size of " + MAX_RECORD);
                        break;

                    case R.id.refresh:
                        queryMyAlert("&action=init", 99);
                        break;

                    // The up button closes the screen, as the toolbar's navigation listener does.
                    case android.R.id.home:
                        finish();
                        break;

                    default:
                        break;
                }

                retValue = true;
            } else retValue = super.onOptionsItemSelected(item);
        } catch(Exception e) { retValue = false; }

        return retValue;
    }

    /**
     * Opens AddAlertDialog in edit mode prefilled with the given alert's values; no query is sent
     * here.
     */
    public void doEditAlert(String code, int last, int editTo, int position, String notes) {
        AddAlertDialog editDialog = new AddAlertDialog(this, "edit");
        editDialog.setCodeLast(code, last, editTo, position, notes);
        editDialog.show();
    }

    /**
     * Asks for confirmation, then removes the single row by its position in quotes: position 3
     * sends '&action=remove&row_checked='3''. Cancel just closes the dialog.
     */
    public void doConfirmDelete(String symbol, int position) {
        final int pos = position;
        AlertDialog.Builder delDialog = new AlertDialog.Builder(this);
        delDialog.setTitle("Confirm Delete")
                .setMessage("Delete " + symbol + ", are you sure?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        queryMyAlert("&action=remove&row_checked='" + pos + "'",99);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

        // Create and show confirm Dialog
        AlertDialog alert = delDialog.create();
        alert.show();

    }

    /**
     * Parses the server reply, refills active_list and triggered_list, and returns the list for
     * the current tab, or a new empty list. The 'info' member is read as a string and parsed again
     * as its own JSON object; an error code other than '0' goes to onQueryFailure and both lists
     * keep their previous rows.
     */
    public ArrayList<AlertRecord> parseJsonObject(String JSON) {

        ArrayList<AlertRecord> myList = new ArrayList<AlertRecord>();
        AlertRecord rec;

        try {

            JSONObject parentDataObj = new JSONObject(JSON);
            JSONObject infoObj = new JSONObject(parentDataObj.getString("info"));
            String error = infoObj.getString("error");

            if(error.equals("0")){

                active_list.clear();
                triggered_list.clear();
                // The lists are cleared only after the error check passes; a JSONException inside
                // the loop leaves the rows parsed before it.
                JSONArray jsonArray = parentDataObj.getJSONArray("myalert");

                if(jsonArray != null)
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject rowObj = jsonArray.getJSONObject(i);
                        // Each row becomes one record; then upper status 1 with lower 0 goes to
                        // active_list, 1 with 1 to triggered_list, and a row with neither status 0
                        // nor 1, e.g. 2 and 2, goes into neither list.
                        rec = new AlertRecord();
                        rec.setName(rowObj.getString("name"));
                        rec.setSymbol(rowObj.getString("code"));
                        rec.setLast(rowObj.getInt("last_price"));
                        rec.setUpper(rowObj.getInt("upper_limit"));
                        rec.setLower(rowObj.getInt("lower_limit"));
                        rec.setUpperChg(rowObj.getInt("upper_change"));
                        rec.setLowerChg(rowObj.getInt("lower_change"));
                        rec.setUpperPct(rowObj.getInt("upper_percent"));
                        rec.setLowerPct(rowObj.getInt("lower_percent"));
                        rec.setUpperStatus(rowObj.getInt("upper_status"));
                        rec.setLowerStatus(rowObj.getInt("lower_status"));
                        rec.setAlertDate(rowObj.getString("a_date"));
                        rec.setNotes(rowObj.getString("memo_notes"));
                        rec.setIndicatorColor(rowObj.getString("last_indicator"));
                        rec.setRegId(rowObj.getString("reqId"));
                        rec.setActFlag(rowObj.getInt("act_flag"));
                        rec.setRecPos(rowObj.getInt("rowId"));
                        rec.setMsg(rowObj.getString("msg"));

                        // direct it to the list: active while either limit is still untriggered
                        if(rec.getUpperStatus() == 0 || rec.getLowerStatus() == 0) active_list.add(rec);
                        else if(rec.getUpperStatus() == 1 || rec.getLowerStatus() == 1) triggered_list.add(rec);
                    }

                // With both lists empty the mode resets to 0; mode 0 with active rows returns
                // active_list itself, mode 1 with triggered rows returns triggered_list itself.
                // Mode 0 with only triggered rows returns the empty list, and onQueryComplete then
                // falls back to the other tab.
                if(active_list.isEmpty() && triggered_list.isEmpty()) alertViewMode = 0;
                else if(alertViewMode == 0 && !active_list.isEmpty()) myList = active_list;
                else if (alertViewMode == 1 && !triggered_list.isEmpty()) myList = triggered_list;

                // Recolours the buttons for whatever mode parsing left in place.
                toggleAlertViewBtn(alertViewMode);

            } else onQueryFailure(error);

        } catch (JSONException e) {
            // Malformed JSON or a missing key ends here, and the method returns the empty list.
            onQueryFailure("Error[alt-003]: Internal Server Error. Try again Later.");
        }

        return myList;

    }

    /**
     * A non-empty list whose first symbol is not 'EMPTY' is shown through a new adapter, unless
     * the first record's msg begins with 'ERR', which only shows a toast and leaves the list and
     * rec_count as they were.
     */
    @Override
    public void onQueryComplete(String result) {

        if(dialog != null) dialog.dismiss();
        ArrayList<AlertRecord> myList = parseJsonObject(result);

        if(!myList.isEmpty() && !myList.get(0).getSymbol().equals("EMPTY")) {
            Log.d(TAG,"data size: " + myList.size());

            String status = myList.get(0).getMsg();

            if(status.startsWith("ERR")) displayToast(status);
            else {
                // Only a status starting with 'OK' that contains '~' changes MAX_RECORD.
                if(status.startsWith("OK") && status.contains("~")) {
                    String max_record;
                    try {
                        // Takes the text after the first "~"; "OK~25" yields "25". A plain "OK"
                        // keeps the limit.
                        max_record = status.substring(status.indexOf("~") + 1).trim();
                        MAX_RECORD = Integer.parseInt(max_record);
                    } catch(IndexOutOfBoundsException e) {displayToast("Error: Alert - IOBE");}
                }

                // Counts only the displayed tab, not both lists; e.g. 3 active and 5 triggered
                // alerts on the active tab give 3.
                rec_count = myList.size();
                // A fresh adapter replaces the previous one on every non-empty load.
                dataAdapter = new AlertAdapter(this, myList, list_view);
                list_view.setAdapter(dataAdapter);
            }

        } else {
            Log.d(TAG,"data empty");

            // When the chosen tab had no rows, shows whichever list alone has rows, reusing the
            // existing adapter where there is one.
            if(triggered_list.isEmpty() && !active_list.isEmpty()) {
                if(dataAdapter != null) {
                    dataAdapter.setNewArrayList(active_list);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    dataAdapter = new AlertAdapter(this, active_list, list_view);
                    list_view.setAdapter(dataAdapter);
                }
                toggleAlertViewBtn(0);
            } else if(active_list.isEmpty() && !triggered_list.isEmpty()) {
                if(dataAdapter != null) {
                    dataAdapter.setNewArrayList(triggered_list);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    dataAdapter = new AlertAdapter(this, triggered_list, list_view);
                    list_view.setAdapter(dataAdapter);
                }
                toggleAlertViewBtn(1);
            } else {
                // In any other case, e.g. both lists empty, the ListView loses its adapter and
                // shows the view with id android.R.id.empty.
                list_view.setAdapter(null);
                list_view.setEmptyView(findViewById(android.R.id.empty));
            }
            
            // Counts the rows of the tab now shown, as the branch above does.
            rec_count = list_view.getAdapter() != null ? list_view.getAdapter().getCount() : 0;
        }

    }

    /**
     * Dismisses the progress dialog and shows the message; parseJsonObject also calls it for a
     * non-zero error code or bad JSON, so it can run while onQueryComplete is still working.
     */
    @Override
    public void onQueryFailure(String message) {
        if(dialog != null) dialog.dismiss();
        Toast.makeText(this,message, Toast.LENGTH_LONG).show();
    }


}
