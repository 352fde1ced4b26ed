/*
 * Chooses at startup between skipping to MainActivity, when SessionManager already records a
 * sign-in, and showing the sign-in form. The button validates both fields locally before any
 * request is made. checkLogin posts email and password as form fields. A reply whose error flag is
 * false writes the user to SQLiteHandler and then sets the session flag before opening
 * MainActivity. Server errors, unreadable replies and network failures each end in a toast and
 * leave the form in place.
 */
package com.belderia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belderia.config.AppConfig;
import com.belderia.config.AppController;
import com.belderia.helper.SQLiteHandler;
import com.belderia.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs the driver in, stores the user and opens the home screen. A driver who is
 * already signed in goes straight to the home screen.
 */
public class LoginActivity extends Activity {
    private static final String VOLLEY_TAG = "Login";

    private EditText mEmailEditText, mPasswordEditText;
    private SQLiteHandler db;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        // Checked before setContentView, so a signed-in driver never sees the form; the return
        // skips the view lookups that would otherwise follow.
        if (session.isLoggedIn()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        mEmailEditText = (EditText) findViewById(R.id.email);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        Button mLoginButton = (Button) findViewById(R.id.btnLogin);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; spaces in a password are kept as typed.
                String email = mEmailEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString();

                // Blankness is judged after trimming: an email of only spaces gets the same
                // message, and nothing is sent.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.register_empty_field, Toast.LENGTH_LONG).show();
                } else {
                    checkLogin(email, password);
                }
            }
        });
    }

    /**
     * Parameters are final because getParams in the anonymous request reads them later, on
     * Volley's thread.
     */
    private void checkLogin(final String email, final String password) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when "error" is absent, which lands in the generic-error
                    // toast.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // uid, name and token are all read before addUser runs. If any one is
                        // missing, the JSONException fires before anything is stored or the
                        // session changes.
                        JSONObject user = jObj.getJSONObject("user");
                        // addUser appends a row; earlier rows stay until deleteUser empties the
                        // table.
                        db.addUser(user.getString("uid"), user.getString("name"), user.getString("token"));
                        // Set only after the user row is written.
                        session.setLogin(true);
                        openMain();
                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), R.string.volley_general_error, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, VOLLEY_TAG);
    }

    /**
     * finish() takes the sign-in screen off the back stack, so Back from MainActivity does not
     * return here.
     */
    private void openMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}
