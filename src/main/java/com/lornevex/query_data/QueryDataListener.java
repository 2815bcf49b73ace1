/*
 * Callback for a query: the response text on success, or an error message on failure.
 */
package com.lornevex.query_data;

public interface QueryDataListener {
	public void onQueryComplete(String json_res);
	public void onQueryFailure(String message);
}
