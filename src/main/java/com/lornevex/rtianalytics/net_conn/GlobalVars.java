package com.lornevex.rtianalytics.net_conn;

/**
 * Network state shared by the app; CheckNetwork keeps it current on Android N and later.
 */
public class GlobalVars {
    public static boolean isNetworkConnected = false;
}
