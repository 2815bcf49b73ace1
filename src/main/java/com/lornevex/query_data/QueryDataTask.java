/*
 * Sends an HTTP POST to a URL on a background thread and hands the response body, or an error
 * message, to a QueryDataListener on the UI thread. doInBackground chooses one of two read paths
 * by stream_flag: 1 expects a writeUTF-encoded string, and any other value reads the body as text
 * lines. Exceptions are caught there and recorded in msg, which onPostExecute passes to
 * onQueryFailure whenever the result is null.
 */
package com.lornevex.query_data;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class QueryDataTask extends AsyncTask<String, Void, String> {
	private final QueryDataListener qData_listener;
	private int stream_flag=1;
	private String msg="Query Failed";
	
	public QueryDataTask(QueryDataListener qData_listener, int stream_flag) {
		this.qData_listener = qData_listener;
		this.stream_flag=stream_flag;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		String jsonString = null;
		if (params == null) return null;
		String url = params[0];
		
		try {
			if(stream_flag==1){
				InputStream inStream = getHttpConnection(url);
				DataInputStream dInStream = new DataInputStream(inStream);
				try {
					// readUTF expects a two-byte length prefix followed by modified UTF-8, so on
					// this path the server must encode its body the way DataOutputStream.writeUTF
					// does.
					jsonString = dInStream.readUTF();
				} finally {
					dInStream.close();
				}
			}else
				jsonString = streamToJson(getHttpConnection2(url));
		} catch(IOException e) {
			// IOException, which includes connection failures and timeouts, is reported as no
			// network; any other exception is logged and reported as a server error.
			msg="Error[qdt-002]: No Network Connection";
		} catch(Exception e) {
			Log.e("WatchlistActivity####", "exception: ", e);
			msg="Error[qdt-001]: Internal Server Error. Please Try again later";
		}
		
		return jsonString;
	}
	
	private InputStream getHttpConnection(String urlStr) throws Exception {
		InputStream inStream = null;
		URL url = new URL(urlStr);
		URLConnection urlConnection = url.openConnection();
		// This is a JVM-wide property, so it turns off HTTP connection reuse for every later
		// connection in the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		
		try{
			HttpURLConnection httpConn = (HttpURLConnection)urlConnection;
			// 20000 ms = 20 s to establish the connection; no read timeout is set.
			httpConn.setConnectTimeout(20000);
			httpConn.setRequestMethod("POST");
			httpConn.connect();
	
			// On any status other than 200 the method returns null rather than throwing.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inStream = httpConn.getInputStream();
			}
		} catch(Exception ex){
			throw ex;
		}	
		return inStream;
	}
	
	private InputStream getHttpConnection2(String urlStr) throws Exception {
		InputStream inStream = null;
		URL url = new URL(urlStr);
		
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();
			if (urlConnection.getResponseCode() == 200) {
				inStream = new BufferedInputStream(urlConnection.getInputStream());
			}
		} catch(Exception ex){
			throw ex;
		}
		
		return inStream;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (qData_listener != null) {
			if (result != null) {
				qData_listener.onQueryComplete(result);
			} else qData_listener.onQueryFailure(msg);
		}
	}

	private String streamToJson(InputStream inputStream) throws IOException{	     	 
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		StringBuilder sBuilder = new StringBuilder();
		String line = null;

		try {
			while ((line = bufferedReader.readLine()) != null){
        		// Every line, including the last, gets a trailing newline, so \r\n endings become
        		// \n and the result always ends with \n.
        		sBuilder.append(line).append("\n");
			}
		} catch (IOException e) {throw e;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {throw e;}
		}      
		return sBuilder.toString();
 	}

}
