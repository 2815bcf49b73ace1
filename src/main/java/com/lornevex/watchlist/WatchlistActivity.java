/*
 * Shows the watchlist in a ListView through an ArrayAdapter over the watchlistData list. Every
 * onResume requests the list from the alert service with action=init and the user's email as uid.
 * A successful reply replaces the list's contents in place and the adapter is notified; a non-"0"
 * error code or an unparsable reply becomes a short toast instead. The edit menu item hands the
 * same list, as parcels, to AddWatchlistActivity. Coming back from it runs onResume again and
 * reloads the list.
 */
package com.lornevex.watchlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's watchlist, loaded from the server each time the screen is shown. The menu
 * item opens AddWatchlistActivity with the current list under WLDATA.
 */
public class WatchlistActivity extends AppCompatActivity implements QueryDataListener {
    private static final String DATA_KEY = "WLDATA";
    private final String WL_URL = "watchlist_launcher.jsp";
    /**
     * The adapter holds this very list object, so it is cleared and refilled, never reassigned. A
     * new list here would leave the adapter showing the old one.
     */
    private ArrayList<WatchlistModel> watchlistData = new ArrayList<>();
    private ArrayAdapter<WatchlistModel> wl_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchlist_layout);

        Toolbar toolbar = findViewById(R.id.wl_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ListView lv = findViewById(R.id.wl_list);
        wl_adapter = new ArrayAdapter<WatchlistModel>(this, R.layout.watchlist_row, watchlistData) {
            @NonNull
            @Override
            public View getView(int pos, @Nullable View view, @NonNull ViewGroup parent) {
                // Recycled rows are reused as they are; all four text fields are set again below,
                // so nothing from a previous item remains.
                View row = view;
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.watchlist_row, parent, false);
                }
                WatchlistModel stock = getItem(pos);
                ((TextView) row.findViewById(R.id.wl_code_tv)).setText(stock.getCode());
                ((TextView) row.findViewById(R.id.wl_name_tv)).setText(stock.getName());
                ((TextView) row.findViewById(R.id.wl_last_tv)).setText(String.valueOf(stock.getLast()));
                ((TextView) row.findViewById(R.id.wl_change_tv)).setText(String.valueOf(stock.getChange()));
                return row;
            }
        };
        lv.setAdapter(wl_adapter);
    }

    /**
     * The request goes to WebApp's ALERT_URL rather than serverName, so it does not depend on
     * which server answered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on coming back from AddWatchlistActivity.
        new QueryDataTask(this, 1).execute(WebApp.getInstance().ALERT_URL
                + WL_URL + "?uid="
                + WebApp.getInstance().email_add
                + "&action=init");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.watchlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wl_edit) {
            Intent intent = new Intent(this, AddWatchlistActivity.class);
            // WatchlistModel is Parcelable, which putParcelableArrayListExtra requires.
            intent.putParcelableArrayListExtra(DATA_KEY, watchlistData);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onQueryComplete(@Nullable String strJSON) {
        try {
            JSONObject mJson = new JSONObject(strJSON);
            JSONObject info = new JSONObject(mJson.getString("info"));
            String errorCode = info.getString("error");

            if (errorCode.equals("0")) {
                JSONArray stockArray = mJson.getJSONArray("watchlist");
                // Clearing happens only once the watchlist array is found, so a reply without it
                // keeps the old rows. A parse error part way through the loop leaves a partly
                // filled list that the adapter has not been told about.
                watchlistData.clear();

                // Only code, name, last price and change are read; every other model field stays
                // null or 0.
                for (int i = 0; i < stockArray.length(); i++) {
                    JSONObject stockJson = stockArray.getJSONObject(i);
                    WatchlistModel stockQuote = new WatchlistModel();
                    stockQuote.setCode(stockJson.getString("code"));
                    stockQuote.setName(stockJson.getString("name"));
                    // Only what this list shows; AddWatchlistActivity reads the code and name.
                    stockQuote.setLast(stockJson.getInt("last_price"));
                    stockQuote.setChange(stockJson.getInt("change"));

                    watchlistData.add(stockQuote);
                }

                // A single notify after the loop, so the list redraws once per reply.
                wl_adapter.notifyDataSetChanged();
            } else {
                // The non-zero error code itself is what gets toasted.
                onQueryFailure(errorCode);
            }
        } catch (JSONException e) {
            onQueryFailure("Error[wl-001]: Internal Server Error. Try again Later.");
        }
    }

    @Override
    public void onQueryFailure(@Nullable String errMsg) {
        // errMsg is either the server's error code or the fixed wl-001 text.
        Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
    }
}
