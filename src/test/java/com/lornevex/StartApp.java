/*
 * Runs MainActivity under Robolectric against a local backend stub and prints what the main screen
 * ended up showing. The stub starts first, on the port read from the app's alert URL. Every
 * registered network callback is then fired by hand to simulate a network coming up, which starts
 * the server search. The test waits for the WebView to load a page or error data, and for a login
 * state. It prints the page, the visible menu titles, the badge count and the login state. In
 * every case it stops the stub and drains the main looper.
 */
package com.lornevex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.lornevex.rtianalytics.MainActivity;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.WebApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import stubs.backend.BackendServer;

/**
 * Starts the app as Android would, with Robolectric as its host, against the backend stand-in on
 * the port that the app's settings name: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String alertUrl = WebApp.getInstance().ALERT_URL;
        // Takes the digits between the host's colon and the next slash, so an alert URL on port
        // 8080 yields 8080. A URL with no explicit port is left unchanged, and parseInt throws.
        int port = Integer.parseInt(alertUrl.replaceAll("^http://[^:]+:(\\d+)/.*$", "$1"));
        BackendServer backend = BackendServer.start(port, "stubs/backend/backend-data.txt");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
            // Calling onAvailable runs CheckNetwork's callback, which sets the connected flag and
            // posts GetValidServer to the main looper.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            WebView webView = main.findViewById(R.id.webView);
            // Either a loaded URL or loaded data ends this wait; loaded data alone means the error
            // page was shown because no server answered.
            TestBackend.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null
                    || shadowOf(webView).getLastLoadData() != null);
            // Without an answering server the login state may never be set, so the error page also
            // ends this wait.
            TestBackend.waitFor(() -> WebApp.getInstance().loggedIn_st != null
                    || shadowOf(webView).getLastLoadData() != null);

            System.out.println("RTI Analytics main screen");
            System.out.println("  web page: " + (shadowOf(webView).getLastLoadedUrl() != null
                    ? shadowOf(webView).getLastLoadedUrl() : "error page (no server answered)"));
            Menu menu = ((Toolbar) main.findViewById(R.id.actionBar_main)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
                }
            }
            System.out.println("  menu: " + items);
            // The badge is the layer with id ic_group_count inside the notification item's layered
            // icon.
            Drawable badge = ((LayerDrawable) menu.findItem(R.id.numbered_notif).getIcon())
                    .findDrawableByLayerId(R.id.ic_group_count);
            StringBuilder count = new StringBuilder();
            // Bounds must be set before drawing, since CountDrawable sizes and places its circle
            // from them.
            badge.setBounds(0, 0, 48, 48);
            // This canvas records only drawText, so count gets the badge text and stays empty when
            // the badge is hidden for "0".
            badge.draw(new Canvas() {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    count.append(text);
                }
            });
            System.out.println("  badge: " + (count.length() == 0 ? "none" : count) + " unread");
            System.out.println("  signed in: " + WebApp.getInstance().loggedIn_st);
        } finally {
            backend.stop();
            // Idling the main looper runs the tasks the activity had posted, so none are left
            // pending once the stub is stopped.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
