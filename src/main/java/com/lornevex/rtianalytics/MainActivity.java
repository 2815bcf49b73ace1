package com.lornevex.rtianalytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lornevex.alert.AlertActivity;
import com.lornevex.notification.CountDrawable;
import com.lornevex.notification.NotificationActivity;
import com.lornevex.query_data.QueryDataListener;
import com.lornevex.rtianalytics.net_conn.CheckNetwork;
import com.lornevex.rtianalytics.net_conn.GlobalVars;
import com.lornevex.rtianalytics.ui.login.LoginActivity;
import com.lornevex.watchlist.WatchlistActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements QueryDataListener {

    public static final String CHANNEL_ID = "channel_inbox";

    public static FloatingActionButton fabButton;
    private DBManager dbManager;
    /**
     * Static, so the last count survives when the activity is recreated and is shared by all
     * instances.
     */
    private static String notif_counter  = "0";

    UserLogin userLogin;

    public long APP_VERSION_CODE = 0;
    public String TOPIC_NTF = "rti_analytics";
    private SharedPreferences sharedPref;

    protected String mainUrl = "";

    final String htmlContentNetworkError = "<p style='text-align:center;'>Network Error : <br /> No internet connection.</p>";
    final String htmlContentNetworkError2 = "<p style='text-align:center;'>Network Error : <br /> No Mobile Data / Wifi Detected</p>";
    final String networkServerUnreached = "<p style='text-align:center;'>Network Error : <br /> Unreached Host/Server.</p>";

    private static final String LOGIN_RESULT = "result_data";
    private static final int LOGIN_REQUEST = 1;
    private static final String LOGIN_ACTIVITY = "target_activity";
    private static final String TAG = "MainActivity#";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        Toolbar toolbar = findViewById(R.id.actionBar_main);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        fabButton = findViewById(R.id.fab);
        fabButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Dragging moves the button inside its parent's bounds, minus its own margins. A
                // short press still counts as a click.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // These store the offset between the finger and the view's corner, so the view
                    // keeps the spot where it was grabbed instead of jumping under the finger.
                    dX = view.getX() - downRawX;
                    dY = view.getY() - downRawY;

                    return true; // Consumed

                }
                else if (action == MotionEvent.ACTION_MOVE) {
                    int viewWidth = view.getWidth();
                    int viewHeight = view.getHeight();

                    View viewParent = (View)view.getParent();
                    int parentWidth = viewParent.getWidth();
                    int parentHeight = viewParent.getHeight();

                    float newX = event.getRawX() + dX;
                    newX = Math.max(layoutParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                    // For example, with a 1080 px parent, a 168 px button and a 48 px right
                    // margin, x stops at 864.
                    newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                    float newY = event.getRawY() + dY;
                    newY = Math.max(layoutParams.topMargin, newY); // Don't allow the FAB past the top of the parent
                    newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent

                    // Zero duration places the view at once on each move event.
                    view.animate()
                            .x(newX)
                            .y(newY)
                            .setDuration(0)
                            .start();
                    return true; // Consumed
                }
                else if (action == MotionEvent.ACTION_UP) {
                    float upRawX = event.getRawX();
                    float upRawY = event.getRawY();

                    float upDX = upRawX - downRawX;
                    float upDY = upRawY - downRawY;

                    // A press counts as a tap only if it moved less than 10 px on both axes. Drags
                    // return true without performClick, so the click listener fires only for taps.
                    if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) { // A click
                        return view.performClick();
                    }
                    else { // A drag
                        return true; // Consumed
                    }
                }
                else {
                    return true;
                }
            }
        });

        // The database stays open for the activity's lifetime and is closed in onDestroy.
        initDB();

        // On N and later this method only registers the CheckNetwork callback and does not call
        // GetValidServer itself. Below N, the network state is read once here and the server
        // search starts immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CheckNetwork network = new CheckNetwork(this);
            network.registerDefaultNetworkCallback();
        }
        else {
            GlobalVars.isNetworkConnected = isNetworkAvailable();
            GetValidServer();
        }

        // Must follow the server check started above. That check's onPostExecute runs on the main
        // thread only after onCreate returns, so analytics_wv is already set when it loads a URL.
        initWebView();

        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Before P only the int versionCode exists. From P on, the long form is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                APP_VERSION_CODE = pInfo.versionCode;
            }
            else {
                APP_VERSION_CODE = pInfo.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, Objects.requireNonNull(e.getMessage()) );
        }

        // The topic carries the version code. For example, version code 42 gives
        // "rti_analytics42". If the package lookup fails, the code stays 0 and the topic is
        // "rti_analytics0".
        TOPIC_NTF = TOPIC_NTF + APP_VERSION_CODE;
        Log.d(TAG, "topic ntf: " + TOPIC_NTF );

        sharedPref = getSharedPreferences( getString(R.string.pref_key), Context.MODE_PRIVATE);
        String topic_from_pref = sharedPref.getString( "notif_topic", "no_topic");

        // The app subscribes again only when the stored topic differs from this version's topic.
        // The old topic is then dropped, so after an upgrade each install follows only its current
        // version's topic. On the first run the stored value is "no_topic", and that literal is
        // passed to unsubscribe.
        if( !topic_from_pref.equals("no_topic") && topic_from_pref.equals(TOPIC_NTF)) {
            Log.d(TAG, "topic already subscribed: " + topic_from_pref);
        }
        else {
            Log.d(TAG, "topic from pref: " + topic_from_pref );

            // The new topic is saved before the subscribe result is known. A failed subscribe is
            // therefore not retried on the next start.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("notif_topic", TOPIC_NTF );
            editor.apply();

            FirebaseMessaging.getInstance().subscribeToTopic( TOPIC_NTF )
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = getString(R.string.msg_subscribed, TOPIC_NTF);
                            if (!task.isSuccessful()) {
                                msg = getString(R.string.msg_subscribe_failed, TOPIC_NTF);
                            }

                            Log.d(TAG, msg);
                        }
                    });

            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic_from_pref);
        }

        userLogin = new UserLogin(this);

        // On the first run there is no user row, so a new id is taken from UserLogin and stored.
        // Later runs reload the profile from the database. This needs dbManager, so it must come
        // after initDB.
        Cursor cursor = dbManager.queryUser();
        if (cursor.moveToFirst()) {
            WebApp.getInstance().unique_id = cursor.getString(cursor.getColumnIndex("_unique"));

            if( cursor.getColumnIndex("_email") != 1 ) {
                WebApp.getInstance().full_name = cursor.getString(cursor.getColumnIndex("_user"));
                WebApp.getInstance().email_add = cursor.getString(cursor.getColumnIndex("_email"));
                WebApp.getInstance().member_st = cursor.getString(cursor.getColumnIndex("_status"));
                WebApp.getInstance().loggedIn_st = cursor.getString(cursor.getColumnIndex("_content"));
            }
        }
        else {
            WebApp.getInstance().unique_id = userLogin.getID();
            dbManager.insertProfileData( WebApp.getInstance().unique_id );
        }
        cursor.close();

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        // The deep link built here is only written to the log.
        if( Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null) {
            String recipeId = appLinkData.getEncodedPath();
            String shortLink = "https://investor3.example";
            Uri deepLink = Uri.parse(shortLink)
                    .buildUpon()
                    .appendPath(recipeId)
                    .build();

            Log.d(TAG, "appData_uri: " + deepLink );
        }

    }

    private void initDB() {
        dbManager = new DBManager(this);
        dbManager.open();
    }

    private WebView analytics_wv = null;
    private void initWebView(){
        Log.d(TAG, "initWebView");

        analytics_wv = findViewById(R.id.webView);
        WebSettings webSettings = analytics_wv.getSettings();

        webSettings.setAppCacheEnabled( true );
        webSettings.setJavaScriptEnabled( true );
        webSettings.setJavaScriptCanOpenWindowsAutomatically( false);
        webSettings.setDomStorageEnabled( true );
        webSettings.setSupportMultipleWindows( false );
        webSettings.setBuiltInZoomControls( true );


        analytics_wv.setWebViewClient( new WebViewClient() {
            final ProgressBar progressBar = findViewById( R.id.progressBar1);
            boolean isShowErrorWebPage = false ;

            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading( view, request );
            }

            // Only URLs containing the custom scheme checked below are handed to another app.
            // Everything else stays in the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = super.shouldOverrideUrlLoading( view, url );

                if( url.contains("gojek://") ) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData( Uri.parse(url) );
                    try {
                        startActivity( intent);
                    } catch( ActivityNotFoundException e ) {
                        Log.d(TAG, "no app for " + url);
                    }

                    override = true;
                }

                return override;
            }

            // Every error of the page itself (not of a sub-resource such as an image) sets the
            // flag. The error page is then shown when the failed load finishes.
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if( error.getErrorCode() == ERROR_HOST_LOOKUP ) {
                    Log.d(TAG, "initWebView: Unreached Server");
                }
                else if( error.getErrorCode() == ERROR_TIMEOUT ) {
                    Log.d(TAG, "initWebView: Connection Timeout");
                }

                if( request.isForMainFrame() ) {
                    isShowErrorWebPage = true;
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "initWebView: onPageStarted");

                progressBar.setVisibility( View.VISIBLE );
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d(TAG, "initWebView: onPageFinished");
                progressBar.setVisibility( View.GONE );

                // The button is shown only on launcher pages. The check is skipped until a server
                // has been chosen.
                if( mainUrl.length() > 0 ) {
                    String mainPage = mainUrl + "tview/index_tview_launcher.jsp";
                    if( !url.equals( mainPage) && !url.contains( "tview/index_tview_launcher.jsp")) {
                        fabButton.setVisibility( View.GONE );
                    }
                    else {
                        fabButton.setVisibility( View.VISIBLE );
                    }
                }

                if( isShowErrorWebPage ) {
                    Log.d(TAG, "initWebView: isShowErrorWebPage");
                    // The flag is cleared before the error page loads, so that page's own
                    // onPageFinished does not show it again.
                    isShowErrorWebPage = false;

                    // A zero delay still posts the call, so the error page loads after this
                    // callback has returned and not from inside it.
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            ShowErrorWebView( analytics_wv, networkServerUnreached );
                        }
                    }, 0);
                }
            }
        });

    }

    private BroadcastReceiver msgReceiver_br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doQueryDataCount();
        }
    };

    /**
     * If the counter row is found, the menu is invalidated, which leads to onPrepareOptionsMenu
     * redrawing the badge with the new value.
     */
    private void doQueryDataCount() {
        Cursor cursor = dbManager.queryNTFRecCount();
        if( cursor.moveToFirst() ) {
            notif_counter = cursor.getString( cursor.getColumnIndex("counter") );
            invalidateOptionsMenu();
        }
        cursor.close();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The badge refreshes from broadcasts only between onStart and onStop. The query on the
        // next line picks up anything missed while the activity was stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver( msgReceiver_br, new IntentFilter("RTI_BROADCAST_MAIN") );
        doQueryDataCount();
        checkNotificationEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if( userLogin != null) {
            userLogin.checkNewVersion();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver( msgReceiver_br );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbManager.close();
    }

    @Override
    public void onQueryComplete(String result_msg) {
    }

    @Override
    public void onQueryFailure(String err_msg) {
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        Log.d(TAG, "onActivityResult");


        // LoginActivity returns the activity name it was opened for, and that activity is opened
        // once login succeeds.
        if( (request_code == LOGIN_REQUEST) && (result_code == Activity.RESULT_OK) ) {
            String target_activity = data.getStringExtra( LOGIN_RESULT );
            if( target_activity != null ) {
                openSelectedActivity( target_activity );
            }
        }

        super.onActivityResult(request_code, result_code, data);
    }

    private void showLoginForm(String target_activity) {
        Intent intent_login = new Intent( MainActivity.this, LoginActivity.class );
        intent_login.setFlags( intent_login.getFlags() );
        intent_login.putExtra( LOGIN_ACTIVITY, target_activity );

        startActivityForResult( intent_login, LOGIN_REQUEST );
    }

    protected void openSelectedActivity(String selected_act) {
        Intent intent_act;

        // Any value other than "alert_act" opens the watchlist.
        if( selected_act.equals( "alert_act" ) ) {
            intent_act = new Intent( MainActivity.this, AlertActivity.class );
        }
        else {
            intent_act = new Intent( MainActivity.this, WatchlistActivity.class );
        }

        startActivity( intent_act);
    }

    @SuppressLint("InlineApi")
    private void checkNotificationEnabled() {
        final String status = this.isNotificationEnabled( CHANNEL_ID, getApplicationContext() );

        // The prompt appears on every onStart while notifications stay off.
        if(status.startsWith("OFF")) {

            try {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                mBuilder.setCancelable(false);
                mBuilder.setMessage("Get the latest headlines/information\nand Stock Alert.\n\nAllow Notifications?");
                mBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // A blocked channel opens that channel's settings page. App-wide blocking
                        // opens the app's notification settings.
                        if( status.endsWith("CHANNEL") ) {
                            goToNotificationSettings( CHANNEL_ID, getApplicationContext() );
                        }
                        else {
                            goToNotificationSettings( null, getApplicationContext() );
                        }
                    }
                });
                mBuilder.setNegativeButton("Cancel", null );
                mBuilder.show();
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns "ON", "OFF" or "OFF_CHANNEL". Callers test only the "OFF" prefix and the "CHANNEL"
     * suffix. On O and later, a channel that does not exist counts as ON. If no
     * NotificationManager is available, the result is "OFF".
     */
    public String isNotificationEnabled( String channel_id, Context context) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);

            if( manager.areNotificationsEnabled()) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if ( mNotificationManager != null ) {

                    NotificationChannel mChannel = mNotificationManager.getNotificationChannel( channel_id );
                    if ( mChannel != null && mChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return "OFF_CHANNEL";
                    }
                    else {
                        return "ON";
                    }
                }
            }
            else {
                return "OFF";
            }
        }
        else {

            NotificationManagerCompat manager = NotificationManagerCompat.from( context );

            if( manager.areNotificationsEnabled() ) {
                return "ON";
            }
            else {
                return "OFF";
            }
        }

        return "OFF";
    }
    
    /**
     * The O and P branches differ only in FLAG_ACTIVITY_NEW_TASK. Below O, the package and uid are
     * passed as plain extras.
     */
    private void goToNotificationSettings( String channel_id, Context context ) {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if( channel_id != null ) {
                intent.setAction( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS );
                intent.putExtra( Settings.EXTRA_CHANNEL_ID, channel_id );
            }
            else {
                intent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
            }

            intent.putExtra( Settings.EXTRA_APP_PACKAGE, context.getPackageName() );
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if( channel_id != null ) {
                intent.setAction( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS );
                intent.putExtra( Settings.EXTRA_CHANNEL_ID, channel_id );
            }
            else {
                intent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
            }

            intent.putExtra( Settings.EXTRA_APP_PACKAGE, context.getPackageName()  );
        }
        else {
            intent.setAction( Settings.ACTION_APP_NOTIFICATION_SETTINGS );
            intent.putExtra( "app_package", context.getPackageName() );
            intent.putExtra( "app_uid", context.getApplicationInfo().uid );
        }

        startActivity( intent );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.main_action_menu, menu );

        // Logout is hidden unless the stored login state holds a value other than "no".
        if( WebApp.getInstance().loggedIn_st == null || WebApp.getInstance().loggedIn_st.equals("no") ) {
            MenuItem action_logout = menu.findItem(R.id.action_logout);
            action_logout.setVisible( false );
        }

        return true;
    }

    private static MenuItem menuItem;
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.
    private float downRawX, downRawY;
    private float dX, dY;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if( item.getItemId() == R.id.numbered_notif ) {

            Intent intent = new Intent( MainActivity.this, NotificationActivity.class );
            startActivity( intent );
        }
        else if( item.getItemId() == R.id.action_alert || item.getItemId() == R.id.action_watchlist ) {
            String target_activity = item.getItemId() == R.id.action_alert ? "alert_act" : "watchlist_act";
            String loggedIn_st = WebApp.getInstance().loggedIn_st;
            if( loggedIn_st != null && !loggedIn_st.equals("no") ) {
                openSelectedActivity( target_activity );
            }
            else {
                showLoginForm( target_activity );
            }
        }
        else if( item.getItemId() == R.id.action_refresh ) {
            if( analytics_wv != null ) {
                Log.d(TAG, "reload");
                analytics_wv.loadUrl("javascript:location.href=location.href;");
            }
            else {
                initWebView();
                Log.d(TAG, "start again from initWebView");
            }
        }
        else if( item.getItemId() == R.id.action_payhow ) {
            // These pages are built by appending a file name to mainUrl, so every server entry
            // must end with "/". Before a server has answered, mainUrl is empty and no page opens.
            Intent intent_payhow = new Intent( Intent.ACTION_VIEW, Uri.parse( mainUrl + "pay_method_all.html"));
            if( mainUrl.length() > 0 ) startActivity( intent_payhow );
        }
        else if( item.getItemId() == R.id.action_term ) {
            Intent intent_term = new Intent( Intent.ACTION_VIEW, Uri.parse( mainUrl + "rti_ana_termCond.html"));
            if( mainUrl.length() > 0 ) startActivity( intent_term );
        }
        else if( item.getItemId() == R.id.action_privacy ) {
            Intent intent_term = new Intent( Intent.ACTION_VIEW, Uri.parse( mainUrl + "rti_ana_privacy.html"));
            if( mainUrl.length() > 0 ) startActivity( intent_term );
        }
        else if( item.getItemId() == R.id.action_disclaimer ) {
           Intent intent_term = new Intent( Intent.ACTION_VIEW, Uri.parse( mainUrl + "rti_disclaimer.html"));
           if( mainUrl.length() > 0 ) startActivity( intent_term );
        }
        else if( item.getItemId() == R.id.action_custService ) {
            Intent intent_cust = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://helpdesk.example/" ));
            startActivity( intent_cust );
        }
        else if( item.getItemId() == R.id.action_about ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("RTI Analytics\n\nVersion: 3.1\nLast update: 19 October 2020\n\nCopyright 2020 Example Company. All rights reserved.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        }
        else if( item.getItemId() == R.id.action_logout ) {

            // The stored profile and the in-memory flag are both updated. The menu rebuild then
            // hides the logout item.
            dbManager.updateProfileData( WebApp.getInstance().unique_id, WebApp.getInstance().full_name, WebApp.getInstance().email_add, "W", "no");

            WebApp.getInstance().loggedIn_st = "no";
            invalidateOptionsMenu();

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Logout").setMessage("You have been logged out. Login needed to view your Alert.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        setCount( this, menu, notif_counter );
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An existing CountDrawable is reused. The icon is mutated before the layer is replaced, so
     * other users of the same drawable resource are not changed.
     */
    public void setCount(Context context, Menu menu, String count) {
        MenuItem menuItem = menu.findItem( R.id.numbered_notif );
        LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

        Drawable drawable = icon.findDrawableByLayerId(R.id.ic_group_count);
        CountDrawable badge;

        if( drawable instanceof CountDrawable ) {
            badge = (CountDrawable) drawable;
        }
        else {
            badge = new CountDrawable(context);
        }

        badge.setCount( count );
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_group_count, badge);
    }

    private void ShowErrorWebView( WebView webview, String htmlContent)  {
        final ProgressBar progressBar = findViewById( R.id.progressBar1);
        progressBar.setVisibility( View.GONE );

        String retryButton = "<p style='text-align:center;'><button onclick='onRetry(this);'> RETRY </button></p>" ;

        String content = "<html> "+
                "  <head> "+
                "    <style> "+
                "      .container { height: 100%; width: 100%; display: flex; " +
                "                   position: fixed;  align-items: center;  justify-content: center; } "+
                "    </style> "+
                "  </head> "+
                "  <body> "+
                "    <div class='container'> "+
                "      <div>" + htmlContent + retryButton + "</div> "+
                "    </div> "+
                "    <script type='text/javascript'> "+
                "     function onRetry(elem) { \t"+
                "       app.onRetry()} "+
                "    </script> "+
                " </body></html>" ;

        // The name "app" must match the app.onRetry() call in the page script above.
        webview.addJavascriptInterface( new MainActivity.WebViewJavaScriptInterface(this), "app");
        // The HTML is passed as Base64 so that characters such as '#' and '%' are not read as URL
        // syntax by loadData.
        String base64 = Base64.encodeToString( content.getBytes( StandardCharsets.UTF_8 ), Base64.DEFAULT);
        webview.loadData( base64, "text/html", "base64");
    }

    public void GoToMainUrl(View view) {
        analytics_wv.loadUrl( mainUrl + "index_launcher.jsp" );
    }

    public class WebViewJavaScriptInterface {

        private Context context;

        WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        /*
         * Called from the RETRY button of the error page.
         */
        @JavascriptInterface
        public void onRetry() {
            // Called on the WebView's bridge thread, so the retry runs on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Connecting ..." , Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "onRetry()" );

                    // A retry always starts again from the first server.
                    url_index = 0;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        GlobalVars.isNetworkConnected = isNetworkAvailable();
                    }

                    GetValidServer();
                }
            });
        }
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if( conMgr != null ) {
            NetworkInfo  info = conMgr.getActiveNetworkInfo();
            if ( info != null ) {
                return info.isConnected();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Probes one server URL off the main thread. Only an HTTP 200 status counts as reachable. Any
     * other status or an IOException counts as unreachable.
     */
    private static class CheckServerSync extends AsyncTask<Void, Void, Boolean> {

        private final URL url;

        private CheckServerSync(URL url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                Log.d(TAG, "GetValidServer: check http url connection");

                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

                // Set timeouts to 5 seconds
                urlConn.setConnectTimeout(5000);
                urlConn.setReadTimeout(5000);
                urlConn.connect();

                boolean isOk = (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK);
                urlConn.disconnect();
                return isOk;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private int url_index = 0;
    /**
     * The server list is read once, when the activity object is created.
     */
    final String[] server_URLs = WebApp.getInstance().server;

    @SuppressLint("StaticFieldLeak")
	public void GetValidServer() {

        if( GlobalVars.isNetworkConnected ) {
            try {
                // Servers are tried in array order, starting from url_index. The first one that
                // answers HTTP 200 becomes mainUrl, and each failure moves one step on. After the
                // last entry fails, the error page is shown. Only onRetry sets url_index back to
                // 0.
                URL url = new URL(server_URLs[url_index]);

                new CheckServerSync( url ) {
                    protected void onPostExecute(Boolean exists) {

                        if (exists) {
                            mainUrl = server_URLs[url_index];

                            analytics_wv.loadUrl(mainUrl + "index_launcher.jsp");
                            WebApp.getInstance().serverName = mainUrl;

                            // Runs only after mainUrl and WebApp's serverName hold the server that
                            // answered.
                            userLogin.execute();
                        } else {
                            url_index++;

                            if( url_index < server_URLs.length ) {
                                mainUrl = server_URLs[url_index];

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    GlobalVars.isNetworkConnected = isNetworkAvailable();
                                }

                                GetValidServer();
                            }
                            else {
                                WebView webView = findViewById( R.id.webView);
                                ShowErrorWebView( webView, htmlContentNetworkError );
                            }
                        }
                    }
                }.execute();
            } catch( Exception e) {}
        }
        else {
            WebView webView = findViewById( R.id.webView);
            ShowErrorWebView( webView, htmlContentNetworkError2 );
        }
    }


    private static class ReloadTask extends AsyncTask<String, Void, String> {

        public ReloadTask() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            menuItem.collapseActionView();
            menuItem.setActionView(null);
        }
    }
}
