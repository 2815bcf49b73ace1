/*
 * Shows a registration web page inside a WebView, under a toolbar whose navigation button closes
 * the screen. onCreate sets the layout and toolbar, then initWebView configures the WebView,
 * installs a client that only logs how each navigation is handled, and loads a fixed page. The
 * back key first steps back through the WebView's history and closes the activity only when there
 * is no page left to go back to.
 */
package com.lornevex.rtianalytics.ui.login;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.rtianalytics.R;

public class RegisterActivity extends AppCompatActivity {



    /**
     * Stays null until initWebView runs from onCreate, so onKeyDown depends on onCreate having
     * finished first.
     */
    private WebView register_wv = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        Toolbar toolbar = findViewById(R.id.reg_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //initiate webview
        initWebView();
    }


    //========== web get URL =============//
    private void initWebView() {

        register_wv = findViewById(R.id.register_wview);

        WebSettings reg_settings = register_wv.getSettings();
        reg_settings.setAppCacheEnabled(false);
        // JavaScript and DOM storage are turned on so the page's scripts and local storage work;
        // pop-up windows are turned off so links stay in this one view.
        reg_settings.setJavaScriptEnabled(true);
        reg_settings.setDomStorageEnabled(true);
        reg_settings.setJavaScriptCanOpenWindowsAutomatically(false);
        reg_settings.setSupportMultipleWindows(false);
        reg_settings.setBuiltInZoomControls(true);


        register_wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // The base WebViewClient decides: false lets this WebView load the request, true
                // means the WebView does not load it itself. This override only adds a log line
                // for each case.
                boolean isSuccess = super.shouldOverrideUrlLoading(view, request);

                if(isSuccess){
                    Log.d("LoginActivity#", "open web browser");
                }else{
                    Log.d("LoginActivity#", "use webview");
                }


                return isSuccess;
            }

        });


        register_wv.loadUrl("https://accounts.example/analytic/register.html");

    }//================== END WEBVIEW =======================//



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the key press is handled. Returning true consumes the back key, so the default back
        // handling does not also finish the activity; other keys go to super.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode){
                case KeyEvent.KEYCODE_BACK:
                    if(register_wv.canGoBack()) {
                        register_wv.goBack();
                    }else{
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
