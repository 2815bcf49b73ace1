/*
 * Fetches the stock list as soon as it is constructed and routes a successful JSON reply to the
 * context, which must be an AddWatchlistActivity for the list to be delivered. The constructor
 * starts a QueryDataTask with flag 2 (line-based read) against WebApp's ALERT_URL; the task then
 * calls onQueryComplete or onQueryFailure.
 */
package com.lornevex.query_data;

import android.content.Context;
import android.util.Log;

import com.lornevex.rtianalytics.WebApp;
import com.lornevex.watchlist.AddWatchlistActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryStocklistData implements QueryDataListener {
	private static final String URL="stocklist_launcher.jsp";
   	private static final String TAG="WatchlistActivity####";
	private Context wl_context;
	
   	public QueryStocklistData(Context context){
   		wl_context=context;
   		new QueryDataTask(this,2).execute(WebApp.getInstance().ALERT_URL+URL); //json==2
   	}
   	
	public void onQueryComplete(String json_response){
		try{
			JSONObject rtrn_jobj = new JSONObject(json_response);
			// The info field holds JSON encoded as a string, so it is parsed a second time to read
			// error and action.
			JSONObject insideObj = new JSONObject(rtrn_jobj.getString("info"));
    		String error=insideObj.getString("error"), action= insideObj.getString("action");
    		
   			if(error.equals("0")){ //check error-code first
   				if(action.equals("list"))
   					((AddWatchlistActivity)wl_context).processStockList(rtrn_jobj);
   			} else if(error.startsWith("Warning"))
    			new JSONObject(rtrn_jobj.getString("stock_detail")); //only parsed; a malformed detail is reported as a failure
		}catch (JSONException e){
			onQueryFailure("Error[aad-003]: Internal Server Error. Try again Later.");
		}
	}

	public void onQueryFailure(String message) {
		Log.d(TAG,message);
	}
}
