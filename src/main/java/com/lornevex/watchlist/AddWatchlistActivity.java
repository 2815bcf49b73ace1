/*
 * Lets the user add a stock symbol to the watchlist passed in by the launching Intent, or remove
 * the symbols checked in it. AddWatchlistAdapter shows the list, and a stock list passed to
 * processStockList feeds SearchSuggestionAdapter for autocomplete in the symbol box. Each menu
 * action builds an add or remove query, shows a progress dialog and sends the query through
 * QueryDataTask. onQueryComplete then rebuilds the shared watchlistData in place from the server's
 * JSON and refreshes the adapter, and onQueryFailure shows the error as a toast.
 */
package com.lornevex.watchlist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;
import com.lornevex.query_data.QueryStocklistData;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;
import com.lornevex.rtianalytics.data.model.StockListData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWatchlistActivity extends AppCompatActivity implements QueryDataListener {
    private static final String TAG = "WatchlistActivity###";
    /**
     * Intent extra key under which the caller puts the watchlist as a Parcelable ArrayList.
     */
    private static final String DATA_KEY = "WLDATA";
    /**
     * Page name appended to the ALERT_URL base in doUpdateWatchlist.
     */
    private final String WL_URL = "watchlist_launcher.jsp";
    private AutoCompleteTextView symbol_input_auto;
    private ArrayList<WatchlistModel> watchlistData = new ArrayList<>();
    AddWatchlistAdapter addWL_adapter;
    private ProgressDialog dialog;
    SearchSuggestionAdapter suggestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_watchlist_layout);

        Toolbar toolbar = findViewById(R.id.addWL_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Replaces the empty initial list. The adapter below gets this same list object, so later
        // in-place edits to watchlistData show up in the RecyclerView.
        watchlistData = intent.getParcelableArrayListExtra(DATA_KEY);

        RecyclerView rv = findViewById(R.id.addWatchlistRV);
        addWL_adapter = new AddWatchlistAdapter(this, watchlistData);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(addWL_adapter);

        /////////////// AUTO COMPLETE //////////////////////
        new QueryStocklistData(this);
        symbol_input_auto = findViewById(R.id.symbol_edit_suggest);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only logs. Once at least 4 characters are typed and a stock list is loaded, it
                // logs where the typed text occurs in the first stock's symbol, or -1. For
                // example, first symbol "ABCDE" and typed "BCDE" log 1.
                if (symbol_input_auto.length() >= 4 && !stkList.isEmpty()) {
                    int pos = stkList.get(0).getSymbol().indexOf(symbol_input_auto.getText().toString());
                    Log.d(TAG, "pos: " + pos);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        symbol_input_auto.addTextChangedListener(textWatcher);
        symbol_input_auto.setOnItemClickListener(onItemClickListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    // stock list
    private ArrayList<StockListData> stkList = new ArrayList<>();
    /**
     * Expects {"stock_list":{"symbols":[...],"s_name":[...]}} with names in the same order as
     * symbols, so entry x pairs symbols[x] with s_name[x]. A missing key throws before stkList is
     * cleared. If s_name is shorter, getString throws part-way, leaving stkList partly refilled
     * and no new adapter set.
     */
    public void processStockList(JSONObject json) throws JSONException {

        JSONObject jObj = json.getJSONObject("stock_list");
        JSONArray symbolArray = jObj.getJSONArray("symbols");
        JSONArray nameArray = jObj.getJSONArray("s_name");
        stkList.clear();

        for (int x = 0; x < symbolArray.length(); x++) {

            final String symbol = symbolArray.getString(x);
            final String name = nameArray.getString(x);

            StockListData stkLoc = new StockListData(symbol, name);
            stkList.add(stkLoc);
        }

        // Builds a new suggestion adapter on each call; it is given stkList itself rather than a
        // copy.
        setCustomSearchAdapter();
    }

    /**
     * Needs symbol_input_auto, which onCreate assigns. Once set, the adapter's filter narrows
     * stkList as the user types.
     */
    public void setCustomSearchAdapter() {

        int listLayout = R.layout.custom_stocklist_item;
        SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(this,
                        listLayout, stkList);
        suggestionAdapter = adapter;
        symbol_input_auto.setAdapter(adapter);
    }


    //set the user selected item to text view
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row comes from the suggestion adapter's current filtered list. Only its symbol
            // is put in the box, replacing the text that was typed.
            StockListData selStock = (StockListData)parent.getItemAtPosition(position);
            symbol_input_auto.setText(selStock.getSymbol());
        }
    };


    private void doToast(String msg) {
        Context ctx = AddWatchlistActivity.this;
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        // Places the toast at the top centre of the screen.
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The URL is ALERT_URL + WL_URL + "?uid=" + the email + additionalParam. For example,
     * "&action=add&code=ABCD" adds those two query fields. The result returns through
     * onQueryComplete or onQueryFailure on this listener, and both dismiss the dialog.
     */
    public void doUpdateWatchlist(String additionalParam) {
        dialog = ProgressDialog.show(this, "", "Updating symbol...");
        QueryDataTask queryData = new QueryDataTask(this, 1);
        queryData.execute(WebApp.getInstance().ALERT_URL
                + WL_URL + "?uid="
                + WebApp.getInstance().email_add
                + additionalParam);
    }


    ////////////// ADD SYMBOL BUTTON ///////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.add_watchlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem_id = item.getItemId();

        if (menuItem_id == R.id.wl_addSymbol) {
            Log.d(TAG, "symbol: " + symbol_input_auto.getText().toString());
            String sInput = symbol_input_auto.getText().toString();
            boolean isMatch = false;

            // Input shorter than 4 characters gets a prompt. Longer input is compared exactly
            // (case-sensitive) with every code already listed, and a match shows a toast instead
            // of sending a request.
            if(sInput.length() >= 4) {
                for(int i = 0; i < watchlistData.size(); i++) {
                    if(sInput.equals(watchlistData.get(i).getCode())) {
                        isMatch = true;
                    }
                }

                if(isMatch == false) {
                    doUpdateWatchlist("&action=add&code="+sInput);
                } else {
                    doToast(sInput + " already added");
                }

            } else {
                doToast("Please Enter your symbol");
            }
        } else if (menuItem_id == R.id.wl_delSymbol) {
            StringBuilder sbSelSymbol = new StringBuilder();
            int selCounter = 0;
            // Holds only checked rows, because the adapter deletes a key when its box is
            // unchecked.
            SparseBooleanArray selSymbolArr = addWL_adapter.getSelectedSymbolIds();

            // get the selected values
            if( selSymbolArr.size() > 0 ) {
                // Keys in the selection are row positions in the adapter's list. Codes are quoted
                // and comma-joined; checking rows 0 and 2 gives 'AAAA','CCCC'. selCounter counts
                // them, so nothing selected sends no request.
                String firstValue = "'" + addWL_adapter.getWlData().get( selSymbolArr.keyAt(0) ).getCode() + "'";
                sbSelSymbol = new StringBuilder( firstValue );
                selCounter++;

                for( int x = 1; x < selSymbolArr.size(); x++ ) {
                    String value = addWL_adapter.getWlData().get( selSymbolArr.keyAt(x) ).getCode();
                    sbSelSymbol.append(",'").append(value).append("'");
                    selCounter++;
                }
            }

            // check should update or not
            if( selCounter > 0) {
                // Sends, for example, "&action=remove&code='AAAA','CCCC'".
                doUpdateWatchlist("&action=remove&code="+sbSelSymbol);
            } else {
                doToast("Please select at least 1 symbol to delete.");
            }
        }
        return true;
    }


    /**
     * Expects {"info":...,"watchlist":[...]}. "info" is read with getString and parsed a second
     * time, and its "error" must be "0" for success. Any other error value is passed to
     * onQueryFailure as the message. A parse failure, including a missing field in one row, goes
     * to the catch and shows a fixed message, and rows already added stay in the list.
     */
    public void updateWatchlistData(String strJson) {
        String action = "";
        String errorCode = "";

        try {
            JSONObject mJson = new JSONObject(strJson);
            JSONObject info = new JSONObject(mJson.getString("info"));
            errorCode = info.getString("error");
            action = info.getString("action");

            if (errorCode.equals("0")) {
                JSONArray stockArray = mJson.getJSONArray("watchlist");

                // An empty "watchlist" array rebuilds an empty list.
                if (stockArray != null) {
                    // check if remove action
                    if(action.equals("remove")) {
                        // After a remove, the rows shift, so the old checked positions would point
                        // at different symbols; the selection is reset before the list is rebuilt.
                        addWL_adapter.removeSelection();
                        Log.d(TAG, "remove is executed");
                    }


                    // Cleared and refilled in place rather than replaced, because the adapter
                    // holds this same list object.
                    if (!watchlistData.isEmpty()) {
                        watchlistData.clear();

                    }

                    for (int i = 0; i < stockArray.length(); i++) {
                        JSONObject stockJson = stockArray.getJSONObject(i);
                        WatchlistModel stockQuote = new WatchlistModel();
                        stockQuote.setCode(stockJson.getString("code"));
                        stockQuote.setName(stockJson.getString("name"));
                        // Prices, volumes, change and frequency are read as ints, chg_pct as a
                        // double, and tVol and tVal as strings.
                        stockQuote.setLast(stockJson.getInt("last_price"));
                        stockQuote.setLastVol(stockJson.getInt("lVol"));
                        stockQuote.setChange(stockJson.getInt("change"));
                        stockQuote.setChgPct(stockJson.getDouble("chg_pct"));
                        stockQuote.setBid(stockJson.getInt("bid"));
                        stockQuote.setBidVol(stockJson.getInt("bVol"));
                        stockQuote.setOffer(stockJson.getInt("offer"));
                        stockQuote.setOfferVol(stockJson.getInt("oVol"));
                        stockQuote.setTotalVol(stockJson.getString("tVol"));
                        stockQuote.setTotalVal(stockJson.getString("tVal"));
                        stockQuote.setTotalFreq(stockJson.getInt("tFreq"));

                        watchlistData.add(stockQuote);
                    }

                    // Rebinds every row, which also redraws the checkboxes from the reset
                    // selection.
                    addWL_adapter.notifyDataSetChanged();

                }
            } else {
                onQueryFailure(errorCode);
            }
        } catch (JSONException e) {
            onQueryFailure("Error[wl-001]: Internal Server Error. Try again Later.");
        }
    }


    @Override
    public void onQueryComplete(@Nullable String strJSON) {
        if (dialog != null)
            dialog.dismiss();
        // The dialog is dismissed before parsing, and the symbol box is cleared whether or not the
        // update succeeded.
        updateWatchlistData(strJSON);
        symbol_input_auto.setText("");

    }

    @Override
    public void onQueryFailure(@Nullable String errMsg) {
        if (dialog != null)
            dialog.dismiss();
        // The message is shown to the user.
        Log.d(TAG, "uh oh");
        doToast(errMsg);
    }
}
