/*
 * Covers MainActivity's start-up and the screens it reaches. These include finding the first
 * reachable server in WebApp.server, loading its launcher page in the WebView, a generated error
 * page when no server or network is found, the toolbar menu and its unread-notification badge, and
 * push-topic subscription. They also include the notification-settings prompt, login and register,
 * and the version check. WebApp is a singleton whose fields (server, serverName, loggedIn_st,
 * email_add, unique_id) carry state between the activity, the helpers and the tests, so tests set
 * or read them directly. setUp starts the local backend and keeps a copy of the rewritten server
 * list, because several tests overwrite entries with unreachable addresses and then compare loaded
 * URLs with the originals.
 */
package com.lornevex.rtianalytics;

import static com.lornevex.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lornevex.TestBackend;
import com.lornevex.alert.AlertActivity;
import com.lornevex.notification.NotificationActivity;
import com.lornevex.rtianalytics.ui.login.LoginActivity;
import com.lornevex.rtianalytics.ui.login.RegisterActivity;
import com.lornevex.watchlist.WatchlistActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BackendServer backend;
    private WebApp app;
    private String[] liveServers;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = WebApp.getInstance();
        // Cloned after TestBackend.start, so the copy holds the live ports and is not changed when
        // a test overwrites app.server entries.
        liveServers = app.server.clone();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts the main screen as Android does and delivers the system's network callback. */
    private MainActivity startMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // Reports an available network to every callback the activity registered, so the activity
        // sees a connection when a test needs one.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        return main;
    }

    private MainActivity startMainOnServer() {
        MainActivity main = startMain(null);
        // loggedIn_st becomes "no" once the launcher has loaded and the session check has
        // answered, which ends the server search.
        waitFor(() -> "no".equals(app.loggedIn_st));
        return main;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String errorPage(WebView webView) {
        // The error page is loaded as base64-encoded data, so it is decoded before the texts are
        // matched.
        String data = shadowOf(webView).getLastLoadData().data;
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static Menu menu(Activity activity) {
        // Idling first lets pending menu work, such as an invalidateOptionsMenu, finish before the
        // toolbar's menu is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.actionBar_main)).getMenu();
    }

    private static Cursor profile(Context context) {
        DBManager db = new DBManager(context);
        db.open();
        Cursor cursor = db.queryUser();
        // In these tests, column 0 of the profile row holds the unique id, column 1 the user's
        // name and column 4 the login state "yes" or "no".
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void firstStartStoresAnIdAndALaterStartReloadsIt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = app.unique_id;
        assertNotNull(id);
        // The first start creates an id and stores it in the profile row as well as in WebApp.
        assertEquals(id, profile(app).getString(0));

        app.unique_id = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        // Once the field is cleared, a second start reads the stored id back instead of making a
        // new one.
        assertEquals(id, app.unique_id);
    }

    @Test
    public void serverSearchSkipsADeadServerThenLoadsTheLauncherAndChecksTheSession() {
        // Nothing listens on port 1, so the connection fails and the search moves on to the second
        // server.
        app.server[0] = "http://127.0.0.1:1/rti1/";
        MainActivity main = startMainOnServer();

        assertEquals(liveServers[1] + "index_launcher.jsp", shadowOf(webView(main)).getLastLoadedUrl());
        // serverName becomes the server that answered; later page links are built from it.
        assertEquals(liveServers[1], app.serverName);
        // After the session check, column 3 of the profile row holds "W".
        assertEquals("W", profile(main).getString(3));
    }

    @Test
    public void noServerShowsTheErrorPageAndRetryStartsFromTheFirst() throws InterruptedException {
        app.server[0] = "http://127.0.0.1:1/rti1/";
        // With both entries unreachable, the search ends on the error page.
        app.server[1] = "http://127.0.0.1:1/rti2/";
        MainActivity main = startMain(null);
        WebView webView = webView(main);
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        assertTrue(errorPage(webView).contains("No internet connection."));

        // Only the first entry is made live again, so loading its launcher shows that a retry
        // starts from the first entry.
        app.server[0] = liveServers[0];
        // The WebView calls the page's bridge on a thread of its own.
        Thread bridge = new Thread(((MainActivity.WebViewJavaScriptInterface)
                shadowOf(webView).getJavascriptInterface("app"))::onRetry);
        bridge.start();
        bridge.join();
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(liveServers[0] + "index_launcher.jsp", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void noNetworkShowsTheErrorPage() {
        MainActivity main = startMain(null);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // After the callbacks hear that the network was lost, calling GetValidServer directly
            // shows the no-network page.
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        main.GetValidServer();
        assertTrue(errorPage(webView(main)).contains("No Mobile Data / Wifi Detected"));
    }

    @Test
    public void pagesToggleTheFabHandOnAppLinksAndShowTheErrorPage() {
        MainActivity main = startMainOnServer();
        WebView webView = webView(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View fab = main.findViewById(R.id.fab);
        View progress = main.findViewById(R.id.progressBar1);

        client.onPageStarted(webView, liveServers[0] + "tview/index_tview_launcher.jsp", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar shows while a page loads and hides when it finishes. The fab shows
        // after the tview launcher page and hides again after the main launcher page.
        client.onPageFinished(webView, liveServers[0] + "tview/index_tview_launcher.jsp");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
        client.onPageFinished(webView, liveServers[0] + "index_launcher.jsp");
        assertEquals(View.GONE, fab.getVisibility());

        // A link with a scheme other than http is handed to another app as an ACTION_VIEW intent
        // with the link as its data, and true stops the WebView loading it. A server page returns
        // false, so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "gojek://pay?id=1"));
        assertEquals(Uri.parse("gojek://pay?id=1"), shadowOf(main).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(webView, liveServers[0] + "news.jsp"));
        // With no app for such a link, it is dropped.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "gojek://pay?id=2"));
        shadowOf(main.getApplication()).checkActivities(false);

        // A failed image leaves the page; a failed page shows the error page.
        client.onReceivedError(webView, request(liveServers[0] + "logo.png", false), hostError());
        client.onPageFinished(webView, liveServers[0] + "news.jsp");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastLoadData());
        // A main-frame host-lookup error, followed by the page finishing, loads the error page
        // with the unreached-host text.
        client.onReceivedError(webView, request(liveServers[0] + "news.jsp", true), hostError());
        client.onPageFinished(webView, liveServers[0] + "news.jsp");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(errorPage(webView).contains("Unreached Host/Server."));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame carry test data; the other methods return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError hostError() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host"; }
        };
    }

    @Test
    public void fabDragsInsideItsParentAndATapReloadsTheLauncher() {
        MainActivity main = startMainOnServer();
        View fab = main.findViewById(R.id.fab);
        // Made visible by hand because the launcher page that startMainOnServer loads hides the
        // fab.
        fab.setVisibility(View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView webView = webView(main);

        long t = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The drag goes far past the top-left corner of the parent. After the up event the fab
        // sits inside the parent, and its left margin and x agree within half a pixel.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -5000, -5000, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -5000, -5000, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int leftMargin = ((android.view.ViewGroup.MarginLayoutParams) fab.getLayoutParams()).leftMargin;
        assertEquals(leftMargin, fab.getX(), 0.5f);

        // Loading a blank page first means the launcher URL can only come back from the tap.
        webView.loadUrl("about:blank");
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A move of 5 by 2 pixels between down and up is still taken as a tap, which reloads the
        // launcher on the first live server.
        fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 55, 52, 0));
        assertEquals(liveServers[0] + "index_launcher.jsp", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pushTopicIsSubscribedOncePerVersion() {
        // The previous topic is stored and subscribed to, as if an older install had done it.
        app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .edit().putString("notif_topic", "rti_analytics3").apply();
        FirebaseMessaging.getInstance().subscribeToTopic("rti_analytics3");

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Start-up unsubscribes from the stored topic, subscribes to rti_analytics4 and saves that
        // name under "notif_topic".
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("rti_analytics4"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("rti_analytics3"));
        assertEquals("rti_analytics4", app.getSharedPreferences(app.getString(R.string.pref_key),
                Context.MODE_PRIVATE).getString("notif_topic", null));
        assertTrue(logged("Subscribed to rti_analytics4"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // On the next start the saved name matches, so the activity logs instead of subscribing
        // again.
        assertTrue(logged("topic already subscribed: rti_analytics4"));
    }

    private static boolean logged(String message) {
        // The activity logs under the tag "MainActivity#"; a message counts only on an exact
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity#")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> badgeText(Activity activity) {
        // The badge is the ic_group_count layer of the notification item's LayerDrawable icon, and
        // that layer draws the count as text.
        LayerDrawable icon = (LayerDrawable) menu(activity).findItem(R.id.numbered_notif).getIcon();
        List<String> drawn = new ArrayList<>();
        // The layer gets bounds so that it draws. The Canvas subclass records each drawText call
        // instead of rendering it.
        icon.findDrawableByLayerId(R.id.ic_group_count).setBounds(0, 0, 48, 48);
        icon.findDrawableByLayerId(R.id.ic_group_count).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void badgeShowsTheUnreadCountAndRefreshesOnBroadcast() {
        DBManager db = new DBManager(app);
        db.open();
        // One read row and one unread row give a badge of "1", so only unread rows are counted.
        long read = db.insertNotifData("2024-05-02", "Read", "read one");
        db.updateNotifData(read, 1);
        db.insertNotifData("2024-05-03", "Unread", "unread one");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("1"), badgeText(main));

        db.insertNotifData("2024-05-04", "Unread", "unread two");
        // sendBroadcast delivers later; badgeText idles the main looper through menu(), so the
        // receiver has run and recounted, giving "2".
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("RTI_BROADCAST_MAIN"));
        assertEquals(List.of("2"), badgeText(main));
    }

    @Test
    public void menuItemsOpenTheirScreensPagesAndDialogs() {
        // Before a server has answered there is no page to open.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, an intent that nothing resolves would throw; the null result
        // shows no activity was started at all before a server was found.
        shadowOf(early.getApplication()).checkActivities(true);
        early.onOptionsItemSelected(menu(early).findItem(R.id.action_payhow));
        assertNull(shadowOf(early).getNextStartedActivity());
        shadowOf(early.getApplication()).checkActivities(false);

        MainActivity main = startMainOnServer();
        Menu menu = menu(main);
        String[][] pages = {{"action_payhow", "pay_method_all.html"}, {"action_term", "rti_ana_termCond.html"},
                {"action_privacy", "rti_ana_privacy.html"}, {"action_disclaimer", "rti_disclaimer.html"}};
        for (String[] page : pages) {
            // Ids are looked up by resource name at runtime so the table can list names; each page
            // URL is built from the server that answered.
            int id = main.getResources().getIdentifier(page[0], "id", main.getPackageName());
            main.onOptionsItemSelected(menu.findItem(id));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(liveServers[0] + page[1], intent.getDataString());
        }
        main.onOptionsItemSelected(menu.findItem(R.id.action_custService));
        // Customer service opens a fixed external address rather than a page on the server.
        assertEquals("https://helpdesk.example/", shadowOf(main).getNextStartedActivity().getDataString());

        main.onOptionsItemSelected(menu.findItem(R.id.numbered_notif));
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        // Refresh reloads the current page with a javascript: URL instead of loading the launcher
        // again.
        assertEquals("javascript:location.href=location.href;", shadowOf(webView(main)).getLastLoadedUrl());

        main.onOptionsItemSelected(menu.findItem(R.id.action_about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("RTI Analytics"));
    }

    @Test
    public void logoutIsShownOnlyWhenLoggedInAndStoresTheLoggedOutState() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The logout item is hidden until loggedIn_st is "yes" and the menu is rebuilt.
        assertFalse(menu(main).findItem(R.id.action_logout).isVisible());

        app.loggedIn_st = "yes";
        main.invalidateOptionsMenu();
        assertTrue(menu(main).findItem(R.id.action_logout).isVisible());

        main.onOptionsItemSelected(menu(main).findItem(R.id.action_logout));
        assertEquals("no", app.loggedIn_st);
        Cursor row = profile(main);
        assertEquals("W", row.getString(3));
        // Logging out writes "no" to both WebApp and profile column 4, and keeps "W" in column 3.
        assertEquals("no", row.getString(4));
        assertFalse(menu(main).findItem(R.id.action_logout).isVisible());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationPromptOpensTheRightSettingsPage() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With app notifications off, the positive button of the start-up prompt opens the app's
        // notification settings for this package.
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(main.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(nm).setNotificationsEnabled(true);
        // Notifications are allowed for the app but the channel is at IMPORTANCE_NONE, so the
        // prompt leads to that channel's settings page instead.
        nm.createNotificationChannel(new NotificationChannel(MainActivity.CHANNEL_ID, "Inbox",
                NotificationManager.IMPORTANCE_NONE));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(MainActivity.CHANNEL_ID, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void deepLinkIsLogged() {
        startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://investor3.example/stock/BBCA")));
        // The data URI of the starting intent is logged with the prefix "appData_uri: ".
        assertTrue(ShadowLog.getLogsForTag("MainActivity#").stream().anyMatch(item ->
                item.msg.startsWith("appData_uri: https://investor3.example/") && item.msg.contains("BBCA")));
    }

    @Test
    public void alertAndWatchlistAskForLoginThenOpenTheTarget() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_alert));
        // While not logged in, the alert item opens LoginActivity and names the target screen in
        // "target_activity".
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("alert_act", login.getStringExtra("target_activity"));

        // A RESULT_OK result that carries "alert_act" as result_data makes MainActivity open
        // AlertActivity.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("result_data", "alert_act"));
        assertEquals(AlertActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        app.loggedIn_st = "yes";
        // Once loggedIn_st is "yes", the watchlist item opens WatchlistActivity directly, with no
        // login step.
        main.onOptionsItemSelected(menu(main).findItem(R.id.action_watchlist));
        assertEquals(WatchlistActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private LoginActivity login(String email, String password) {
        // The target "watchlist_act" is echoed back as result_data when login succeeds.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("target_activity", "watchlist_act")).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    @Test
    public void loginStoresTheProfileAndReturnsTheTarget() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // serverName is set by hand instead of running the server search, so the login request has
        // a server address.
        app.serverName = liveServers[0];
        LoginActivity login = login("demo@example.com", "secret123");
        // A successful login finishes the login screen, so waitFor polls isFinishing.
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("watchlist_act", shadowOf(login).getResultIntent().getStringExtra("result_data"));
        assertEquals("demo@example.com", app.email_add);
        assertEquals("yes", app.loggedIn_st);
        Cursor row = profile(login);
        assertEquals("Demo User", row.getString(1));
        // The profile row now holds the name returned by the server and the logged-in state "yes".
        assertEquals("yes", row.getString(4));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswords() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app.serverName = liveServers[0];
        LoginActivity login = login("demo@example.com", "");
        // An empty password is refused with a toast; no login finishes and no result is set.
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());

        login = login("demo@example.com", "wrong");
        // A second variable is needed because login is reassigned, so the lambda below cannot
        // capture it.
        LoginActivity refused = login;
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        // The refused login leaves loggedIn_st unset.
        assertNull(app.loggedIn_st);
    }

    @Test
    public void registerOpensFromLoginAndBackStepsThroughItsPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_btn).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        WebView webView = register.findViewById(R.id.register_wview);
        assertEquals("https://accounts.example/analytic/register.html", shadowOf(webView).getLastLoadedUrl());
        // While the WebView can go back, the back key moves back in its history and the screen
        // stays open; once it cannot, the key finishes the screen.
        shadowOf(webView).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        register.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(register.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        register.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(register.isFinishing());
    }

    @Test
    public void newerVersionOffersTheStorePage() throws Exception {
        File data = File.createTempFile("backend", ".txt");
        // A copy of the backend data with a higher version number is written to a temporary file,
        // and the backend restarts on it.
        Files.writeString(data.toPath(), Files.readString(Paths.get("stubs/backend/backend-data.txt"))
                .replace("version|4", "version|5"));
        backend.stop();
        // The list is reloaded from resources because TestBackend.start only rewrites the ":8765/"
        // part, which the earlier start had already replaced.
        app.server = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.server);
        backend = TestBackend.start(data.getPath());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No update dialog comes up at start-up, since no server has been found yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.serverName = app.server[0];
        // With serverName set, a pause and resume cycle runs the version check, and the newer
        // server version brings up a dialog.
        MainActivity main = controller.pause().resume().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button opens the store page for the app's package.
        assertEquals("market://details?id=com.lornevex.rtianalytics",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
