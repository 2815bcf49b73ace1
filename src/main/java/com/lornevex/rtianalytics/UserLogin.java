package com.lornevex.rtianalytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lornevex.alert.AddAlertDialog;
import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * This install's account on the server that answered: its id, its login state and the check for
 * a newer app version. Each call starts a new request, so it may run any number of times.
 */
public class UserLogin {
    private static final String TAG = "UserLogin#";
    private static final String STATE_URL = "user_state.jsp";
    private static final String VERSION_URL = "app_version.jsp";

    private final MainActivity activity;

    public UserLogin(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * A new random id for this install.
     */
    public String getID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Asks the server for this install's login state and stores what comes back in WebApp and
     * the PROFILE table, then rebuilds the menu.
     */
    public void execute() {
        final WebApp app = WebApp.getInstance();
        new QueryDataTask(new QueryDataListener() {
            @Override
            public void onQueryComplete(String json_res) {
                try {
                    JSONObject reply = new JSONObject(json_res);
                    JSONObject info = new JSONObject(reply.getString("info"));
                    if (!info.getString("error").equals("0")) {
                        onQueryFailure(info.getString("error"));
                        return;
                    }
                    JSONObject profile = reply.getJSONObject("profile");
                    storeProfile(activity, profile, profile.getString("login"));
                    activity.invalidateOptionsMenu();
                } catch (JSONException e) {
                    onQueryFailure("Error[usr-001]: Internal Server Error. Try again Later.");
                }
            }

            @Override
            public void onQueryFailure(String message) {
                Log.d(TAG, message);
            }
        }, 2).execute(app.serverName + STATE_URL + "?uid=" + AddAlertDialog.encodeParam(app.unique_id)
                + "&email=" + AddAlertDialog.encodeParam(String.valueOf(app.email_add)));
    }

    /**
     * Asks the server for the newest version code and, when it is above this app's, offers the
     * store page. Nothing happens before a server has answered.
     */
    public void checkNewVersion() {
        String serverName = WebApp.getInstance().serverName;
        if (serverName == null) {
            return;
        }

        new QueryDataTask(new QueryDataListener() {
            @Override
            public void onQueryComplete(String json_res) {
                try {
                    JSONObject reply = new JSONObject(json_res);
                    if (reply.getLong("version_code") > activity.APP_VERSION_CODE) {
                        showUpdateDialog();
                    }
                } catch (JSONException e) {
                    onQueryFailure("Error[usr-002]: Internal Server Error. Try again Later.");
                }
            }

            @Override
            public void onQueryFailure(String message) {
                Log.d(TAG, message);
            }
        }, 2).execute(serverName + VERSION_URL);
    }

    /**
     * Puts a profile from the server, with the given login state, into WebApp and this install's
     * PROFILE row.
     */
    public static void storeProfile(Context context, JSONObject profile, String login) throws JSONException {
        WebApp app = WebApp.getInstance();
        app.full_name = profile.getString("name");
        app.email_add = profile.getString("email");
        app.member_st = profile.getString("status");
        app.loggedIn_st = login;

        DBManager dbManager = new DBManager(context);
        dbManager.open();
        dbManager.updateProfileData(app.unique_id, app.full_name, app.email_add, app.member_st, login);
        dbManager.close();
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update")
                .setMessage("A new version of RTI Analytics is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("Later", null);
        builder.create().show();
    }
}
