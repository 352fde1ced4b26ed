/*
 * Lets the signed-in user change the password. The button handler checks that all three fields
 * hold at least six characters and that the new password matches its repeat. It then sends the
 * current and new passwords as form parameters in a POST whose URL carries the stored token. On
 * success the local session flag is cleared, the stored user and profile data are removed, and
 * LoginActivity starts in a fresh task; a server error message, an unparsable reply or a network
 * failure shows a toast instead.
 */
package com.belderia.app;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ChangePasswordFragment extends Fragment {
    /**
     * Tag under which the request is added to the shared queue.
     */
    private final static String VOLLEY_TAG = "Change Password";
    private final static String TAG = ChangePasswordFragment.class.getSimpleName();

    private Button mChangeButton;
    private EditText mCurrentPasswordEditText, mNewPasswordEditText, mNewPasswordCheckEditText;
    private TextInputLayout inputLayoutCurrentPassword;
    private ProgressDialog pDialog;
    private SQLiteHandler db;
    private SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_change_password, container, false);
        mCurrentPasswordEditText = (EditText) layout.findViewById(R.id.current_password);
        mNewPasswordEditText = (EditText) layout.findViewById(R.id.new_password);
        mNewPasswordCheckEditText = (EditText) layout.findViewById(R.id.new_password_check);
        mChangeButton = (Button) layout.findViewById(R.id.change_button);
        db = new SQLiteHandler(getActivity().getApplicationContext());
        session = new SessionManager(getActivity().getApplicationContext());

        mChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // length() counts the characters currently in each field.
                int mCurrPassSize = mCurrentPasswordEditText.length();
                int mNewPassSize = mNewPasswordEditText.length();
                int mNewPassCheckSize = mNewPasswordCheckEditText.length();

                String mCurrPass = mCurrentPasswordEditText.getText().toString();
                String mNewPass = mNewPasswordEditText.getText().toString();
                String mNewPassCheck = mNewPasswordCheckEditText.getText().toString();
                boolean mValidate = true;

                // Lengths 8, 5 and 8, for example, show the minimum-length toast and send no
                // request.
                if (mCurrPassSize < 6 || mNewPassSize < 6 || mNewPassCheckSize < 6) {
                    mValidate = false;
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.err_msg_password_min, Toast.LENGTH_LONG)
                        .show();
                }
                // A mismatch also blocks the request, but without any message of its own.
                if (!mNewPass.equals(mNewPassCheck)) {
                    mValidate = false;
                }
                if (mValidate) {
                    // The token is read from local storage at click time, not when the view is
                    // created.
                    HashMap<String, String> user = db.getUserDetails();
                    String token = user.get("token");
                    changePassword(token, mCurrPass, mNewPass);
                }
            }
        });
        return layout;
    }

    private void changePassword(String token, final String old_password, final String new_password) {
        // The callbacks may run after the fragment has left its activity, so they keep the
        // application context.
        final Context context = getActivity().getApplicationContext();
        // Appends "?token=" and the token to the change-password URL; the passwords go in the
        // body, not the URL.
        String uri = String.format(AppConfig.URL_CHANGE_PASSWORD + "?token=%1$s", token);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                uri, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // A reply that is not a JSON object throws here and shows the generic
                    // unknown_error toast.
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // The value is discarded, but getString throws if "msg" is missing, which
                        // skips the logout and shows the unknown_error toast.
                        jObj.getString("msg");

                        // Local session data is cleared before the login screen starts.
                        Logout();

                        Intent intent = new Intent(context, LoginActivity.class);
                        // NEW_TASK is required to start an activity from the application context,
                        // and CLEAR_TASK removes the existing activities, so Back cannot return to
                        // this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);

                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(context,
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.volley_general_error, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("oldpassword", old_password);
                params.put("newpassword", new_password);

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, VOLLEY_TAG);
    }

    /**
     * Clears the login flag, then deletes the stored user and profile records that the token and
     * details were read from.
     */
    private void Logout(){
        session.setLogin(false);
        db.deleteUser();
        db.deleteProfile();
    }
}
