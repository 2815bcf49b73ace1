package com.lornevex.rtianalytics;

import android.app.Application;

/**
 * The application. It holds the signed-in profile shared by every screen and the backend
 * settings, read from the resources: the server list (tried in order, each ending with "/") and
 * the alert and watchlist service.
 */
public class WebApp extends Application {

    private static WebApp instance;

    public String unique_id;
    public String full_name;
    public String email_add;
    public String member_st;
    public String loggedIn_st;
    public String serverName;
    public String[] server;
    public String ALERT_URL;

    public static WebApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        server = getResources().getStringArray(R.array.server);
        ALERT_URL = getString(R.string.alert_url);
    }
}
