/*
 * Takes an email and password and sends them, with this install's id, as query parameters to the
 * login page of WebApp's current server. The activity is its own QueryDataListener and handles the
 * JSON reply. When the error in the reply's info is not "0", the error is shown as a toast and the
 * screen stays open. Otherwise the profile is saved with login state "yes", and the screen
 * finishes with RESULT_OK, echoing the target_activity extra. The back arrow finishes without
 * setting a result, so the caller sees RESULT_CANCELED.
 */
package com.lornevex.rtianalytics.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.alert.AddAlertDialog;
import com.lornevex.query_data.QueryDataListener;
import com.lornevex.query_data.QueryDataTask;
import com.lornevex.rtianalytics.R;
import com.lornevex.rtianalytics.UserLogin;
import com.lornevex.rtianalytics.WebApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with email and password on the server that answered. On success the profile
 * is stored and the screen returns the activity it was opened for (extra "target_activity") as
 * "result_data".
 */
public class LoginActivity extends AppCompatActivity implements QueryDataListener {
    private static final String LOGIN_URL = "user_login.jsp";
    private static final String LOGIN_ACTIVITY = "target_activity";
    private static final String LOGIN_RESULT = "result_data";

    private EditText email_et, password_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        email_et = findViewById(R.id.login_email);
        password_et = findViewById(R.id.login_password);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });
        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    private void doLogin() {
        // The email is trimmed but the password is sent as typed, so spaces in it count.
        String email = email_et.getText().toString().trim();
        String password = password_et.getText().toString();

        // Either field left empty stops here, before any request is made.
        if (email.isEmpty() || password.isEmpty()) {
            displayToast("Please enter your email and password");
            return;
        }

        // Each value goes through encodeParam before it is placed in the URL. The server name is
        // read at tap time, so the request goes to whatever server WebApp holds then.
        new QueryDataTask(this, 2).execute(WebApp.getInstance().serverName + LOGIN_URL
                + "?uid=" + AddAlertDialog.encodeParam(WebApp.getInstance().unique_id)
                + "&email=" + AddAlertDialog.encodeParam(email)
                + "&pass=" + AddAlertDialog.encodeParam(password));
    }

    private void displayToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onQueryComplete(String json_res) {
        try {
            JSONObject reply = new JSONObject(json_res);
            // info is read as text and parsed a second time to get its error field.
            JSONObject info = new JSONObject(reply.getString("info"));
            String error = info.getString("error");
            // The server's error text is itself the toast message.
            if (!error.equals("0")) {
                displayToast(error);
                return;
            }

            // This updates the shared WebApp fields as well as this install's PROFILE row.
            UserLogin.storeProfile(this, reply.getJSONObject("profile"), "yes");

            Intent result = new Intent();
            // The target_activity extra is passed back unchanged; if the starter gave none,
            // result_data is null.
            result.putExtra(LOGIN_RESULT, getIntent().getStringExtra(LOGIN_ACTIVITY));
            setResult(Activity.RESULT_OK, result);
            finish();
        } catch (JSONException e) {
            // A reply that is not JSON, or lacks info, error or a profile field, ends here with a
            // fixed message.
            onQueryFailure("Error[lgn-001]: Internal Server Error. Try again Later.");
        }
    }

    @Override
    public void onQueryFailure(String message) {
        displayToast(message);
    }
}
