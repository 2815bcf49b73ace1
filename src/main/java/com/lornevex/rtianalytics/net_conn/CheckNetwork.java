package com.lornevex.rtianalytics.net_conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.lornevex.rtianalytics.MainActivity;

/**
 * Follows the default network. When one becomes available the flag is set and the main screen's
 * server search starts on the main thread; when it is lost the flag is cleared.
 */
public class CheckNetwork {

    private final Context context;

    public CheckNetwork(Context context) {
        this.context = context;
    }

    public void registerDefaultNetworkCallback() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                GlobalVars.isNetworkConnected = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) context).GetValidServer();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                GlobalVars.isNetworkConnected = false;
            }
        });
    }
}
