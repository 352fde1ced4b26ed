/*
 * Shows and edits the signed-in user's profile. onCreateView binds the form fields, opens the
 * local database and session, and immediately fetches the profile with the token stored in the
 * local user record, filling the form from the reply. The update button trims and checks the form,
 * copies the values into fields, and updateProfile posts them with the same token. Both profile
 * requests go through the app-wide Volley queue and treat a reply whose error flag is true as an
 * expired session: Logout clears the local login and data, then LoginActivity is started in a
 * fresh task. changePassword posts an old and new password on a queue of its own.
 */
package com.belderia.app;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belderia.config.AppConfig;
import com.belderia.config.AppController;
import com.belderia.helper.SQLiteHandler;
import com.belderia.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfileFragment extends Fragment {

    /**
     * Used for log lines; VOLLEY_TAG is attached to both profile requests in the shared queue.
     */
    private static final String TAG = ProfileFragment.class.getSimpleName();
    private static final String VOLLEY_TAG = "Profile";

    private SessionManager session;
    private SQLiteHandler db;

    private ProgressDialog pDialog;
    private TextView mErrMsgTextView;
    private EditText mNameEditTxt;
    private EditText mAgeEditTxt;
    private EditText mContactEditTxt;
    private EditText mAddressEditTxt;
    private EditText mICEditTxt;
    private EditText mCarBrandEditTxt;
    private EditText mCarModelEditTxt;
    private EditText mCarYearEditTxt;
    private EditText mCarColourEditTxt;
    private EditText mBankEditTxt;
    private EditText mBankAccNoEditTxt;
    private EditText mBankAccNameEditTxt;
    private EditText mLicenseTypeEditTxt;
    private EditText mLicenseExpirationDateEditTxt;

    //login credentials
    private String mToken;

    //Registration credentials
    private String mName;
    /**
     * Form values as trimmed at the last button press; updateProfile's getParams reads them when
     * Volley builds the request body.
     */
    private String mAge;
    private String mContact;
    private String mAddress;
    private String mIC;
    private String mCarBrand;
    private String mCarModel;
    private String mCarYear;
    private String mCarColour;
    private String mBank;
    private String mBankAccNo;
    private String mBankAccName;
    private String mLicenseType;
    private String mLicenseExpirationDate;

    private Button mUpdateButton;

    public ProfileFragment() {
        // Required empty public constructor

    }


    /**
     * Casts the inflated root to LinearLayout, so the layout's root element must be one. The
     * profile fetch starts on every view creation, before the button listener is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating the layout for this fragment
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_profile, container, false);

        mErrMsgTextView = (TextView) rootView.findViewById(R.id.errMsg);
        mNameEditTxt = (EditText) rootView.findViewById(R.id.name);
        mAgeEditTxt= (EditText) rootView.findViewById(R.id.age);
        mContactEditTxt= (EditText) rootView.findViewById(R.id.contact);
        mAddressEditTxt= (EditText) rootView.findViewById(R.id.address);
        mICEditTxt= (EditText) rootView.findViewById(R.id.ic);
        mCarBrandEditTxt= (EditText) rootView.findViewById(R.id.car_brand);
        mCarModelEditTxt= (EditText) rootView.findViewById(R.id.car_model);
        mCarYearEditTxt= (EditText) rootView.findViewById(R.id.car_year);
        mCarColourEditTxt= (EditText) rootView.findViewById(R.id.car_colour);
        mBankEditTxt= (EditText) rootView.findViewById(R.id.bank);
        mBankAccNoEditTxt= (EditText) rootView.findViewById(R.id.bank_acc_no);
        mBankAccNameEditTxt= (EditText) rootView.findViewById(R.id.bank_acc_name);

        mUpdateButton = (Button) rootView.findViewById(R.id.update_button);

        // SQLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());

        // session manager
        session = new SessionManager(getActivity().getApplicationContext());

        // Needs db and session set first: getProfile reads the token from db, and its
        // session-expiry path calls Logout, which uses both.
        getProfile();


        mUpdateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are trimmed, so a field holding only spaces counts as empty in the check
                // below.
                mName = mNameEditTxt.getText().toString().trim();
                mAge = mAgeEditTxt.getText().toString().trim();
                mContact = mContactEditTxt.getText().toString().trim();
                mAddress = mAddressEditTxt.getText().toString().trim();
                mIC = mICEditTxt.getText().toString().trim();
                mCarBrand = mCarBrandEditTxt.getText().toString().trim();
                mCarModel = mCarModelEditTxt.getText().toString().trim();
                mCarYear = mCarYearEditTxt.getText().toString().trim();
                mCarColour = mCarColourEditTxt.getText().toString().trim();
                mBank = mBankEditTxt.getText().toString().trim();
                mBankAccName = mBankAccNameEditTxt.getText().toString().trim();
                mBankAccNo = mBankAccNoEditTxt.getText().toString().trim();

                boolean mValidate = true;

                // Address is not part of this check, so it may be sent empty; any other blank
                // field shows one toast and stops the update. With name "Ana" and an empty bank
                // field, nothing is sent.
                if (mName.isEmpty() ||
                        mAge.isEmpty() ||
                        mContact.isEmpty() ||
                        mIC.isEmpty() ||
                        mCarBrand.isEmpty() ||
                        mCarModel.isEmpty() ||
                        mCarYear.isEmpty() ||
                        mCarColour.isEmpty() ||
                        mBank.isEmpty() ||
                        mBankAccName.isEmpty() ||
                        mBankAccNo.isEmpty())
                {
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.register_empty_field, Toast.LENGTH_LONG).show();
                    mValidate = false;
                }

                if (mValidate) {
                    updateProfile();
                }
            }
        });

        return rootView;
    }

    /**
     * Reads the token from the local user record into mToken, where updateProfile's request also
     * reads it. With no network it shows the message in place and sends nothing; otherwise it
     * hides the message and posts the token.
     */
    private void getProfile(){
        mToken = db.getUserDetails().get("token");

        if (!checkNetworkConnection()) {
            mErrMsgTextView.setVisibility(View.VISIBLE);
            mErrMsgTextView.setText("No network connection.");
        } else {
            mErrMsgTextView.setVisibility(View.GONE);

            // The callbacks may run after the fragment has left its activity, so they keep the
            // application context.
            final Context context = getActivity().getApplicationContext();

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    AppConfig.URL_GET_PROFILE, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jObj = new JSONObject(response);
                        // The error flag is a boolean here; true is handled as an expired session
                        // rather than as a general failure.
                        boolean error = jObj.getBoolean("error");
                        if (!error) {

                            // The token's value is not kept, but a missing key throws and ends in
                            // the unknown-error toast; the same holds for every user field below,
                            // and fields set before the missing one keep their new text.
                            jObj.getString("token");
                            JSONObject user = jObj.getJSONObject("user");

                            // set profile data on EditText
                            mNameEditTxt.setText(user.getString("name"));
                            mAgeEditTxt.setText(user.getString("age"));
                            mContactEditTxt.setText(user.getString("contact"));
                            mAddressEditTxt.setText(user.getString("address"));
                            mICEditTxt.setText(user.getString("ic"));
                            mCarBrandEditTxt.setText(user.getString("car_brand"));
                            mCarModelEditTxt.setText(user.getString("car_model"));
                            mCarYearEditTxt.setText(user.getString("car_year"));
                            mCarColourEditTxt.setText(user.getString("car_colour"));
                            mBankEditTxt.setText(user.getString("bank"));
                            mBankAccNameEditTxt.setText(user.getString("bank_acc_name"));
                            mBankAccNoEditTxt.setText(user.getString("bank_acc_no"));

                            // session expire
                        } else {
                            // The message is read and discarded; a missing msg key skips the
                            // logout and shows the unknown-error toast instead.
                            jObj.getString("msg");
                            Toast.makeText(context, R.string.session_expire, Toast.LENGTH_LONG).show();

                            // clear user data
                            Logout();

                            // go back to login page
                            Intent intent = new Intent(context, LoginActivity.class);
                            // NEW_TASK is required to start an activity from the application
                            // context, and CLEAR_TASK removes the existing task so Back cannot
                            // return to this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);


                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures and HTTP error statuses only show a toast; the form keeps
                    // whatever it held.
                    Toast.makeText(context, R.string.volley_general_error, Toast.LENGTH_LONG).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", mToken);
                    return params;
                }

            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, VOLLEY_TAG);

        }

    }

    /**
     * Same network check and reply handling as getProfile, but posts every form value from the
     * fields the button set; on success the server's msg text is shown as it arrives.
     */
    private void updateProfile() {

        if (!checkNetworkConnection()) {
            mErrMsgTextView.setVisibility(View.VISIBLE);
            mErrMsgTextView.setText("No network connection.");
        } else {
            mErrMsgTextView.setVisibility(View.GONE);

            final Context context = getActivity().getApplicationContext();

            Log.d(TAG, AppConfig.URL_SET_PROFILE);

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    AppConfig.URL_SET_PROFILE, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean("error");
                        if (!error) {


                            String msg = jObj.getString("msg");
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();


                            // session expire
                        } else {
                            // As in getProfile, a missing msg key ends in the unknown-error toast
                            // instead of the logout.
                            jObj.getString("msg");
                            Toast.makeText(context, R.string.session_expire, Toast.LENGTH_LONG).show();

                            // clear user data
                            Logout();

                            // go back to login page
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);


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
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // mToken was set when onCreateView called getProfile, before the button had a
                    // listener, so it is in place for any update.
                    params.put("token", mToken);
                    params.put("name", mName);
                    params.put("age", mAge);
                    params.put("contact", mContact);
                    params.put("address", mAddress);
                    params.put("ic", mIC);
                    params.put("car_brand", mCarBrand);
                    params.put("car_model", mCarModel);
                    params.put("car_year", mCarYear);
                    params.put("car_colour", mCarColour);
                    params.put("bank", mBank);
                    params.put("bank_acc_name", mBankAccName);
                    params.put("bank_acc_no", mBankAccNo);

                    return params;
                }

            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, VOLLEY_TAG);

        }

    }

    /**
     * Marks the session logged out, then deletes the local user and profile records; starting the
     * login screen is left to the caller.
     */
    private void Logout() {

        session.setLogin(false);
        db.deleteUser();
        db.deleteProfile();


    }

    /**
     * True only when a connectivity service exists and its active network is connected or
     * connecting; no active network returns false.
     */
    private boolean checkNetworkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (!(info == null))
                if (info.isConnectedOrConnecting())
                    return true;
        }
        return false;
    }

    /**
     * Builds a new Volley queue from the application context for this single request instead of
     * the shared one. On success it reads and discards msg and opens the login screen in a fresh
     * task; on an error reply it shows the server's error_msg, a different key from the msg used
     * by the profile requests.
     */
    private void changePassword(final String token, final String old_password, final String new_password) {
        RequestQueue queue = Volley.newRequestQueue(getActivity().getApplicationContext());

        Log.d(TAG, AppConfig.URL_CHANGE_PASSWORD);


        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CHANGE_PASSWORD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    if (!error) {

                        jObj.getString("msg");

                        // go back to login page
                        Intent intent = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);


                    } else {
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();


                    }
                } catch (JSONException e) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.volley_general_error, Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                // These keys are written without underscores, unlike the keys of the profile
                // requests.
                params.put("oldpassword", old_password);
                params.put("newpassword", new_password);
                return params;
            }

        };

        // Adding request to request queue
        queue.add(strReq);

    }

}
