/*
 * Home screen showing a welcome greeting and a two-column grid of campaigns. onCreateView shows or
 * hides the offline notice based on the connection at that moment, then sets up the grid. It
 * queues a POST for the campaign list with the stored token in the URL. The response fills five
 * parallel lists, which become arrays for NewCaptionedImagesAdapter, and a tap opens
 * CampaignDetailActivity for the campaign id at that position. onStart, which runs after
 * onCreateView and again each time the fragment starts, rereads the stored name and writes the
 * greeting. Server, JSON or network errors end in a toast.
 */
package com.belderia.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belderia.config.AppConfig;
import com.belderia.config.AppController;
import com.belderia.helper.SQLiteHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    private final static String TAG = MainFragment.class.getSimpleName();

    private SQLiteHandler db;
    /**
     * Both come from the locally stored user details: mToken in onCreateView and mName in onStart.
     */
    private String mName, mToken;
    //Campaign List
    private List<String> campaign_id = new ArrayList<String>();
    /**
     * Together with campaign_id above, these lists run in parallel: index i of each holds one
     * field of the i-th campaign in the response, so they are cleared and filled together.
     */
    private List<String> campaign_name = new ArrayList<String>();
    private List<String> campaign_slot = new ArrayList<String>();
    private List<String> campaign_img = new ArrayList<String>();
    private List<String> campaign_status = new ArrayList<String>();
    private TextView mTxtErrMsg;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_main, container, false);
        final RecyclerView campaignRecycler = (RecyclerView) layout.findViewById(R.id.campaign_recycler);
        mTxtErrMsg = (TextView) layout.findViewById(R.id.errMsg);

        // Must follow the lookup of mTxtErrMsg, which it shows or hides; connectivity is checked
        // only once per view.
        checkNetworkConnection();

        db = new SQLiteHandler(getActivity());
        mToken = db.getUserDetails().get("token");

        // Two columns, so 5 campaigns fill three rows, with a single card in the last one.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        campaignRecycler.setLayoutManager(layoutManager);

        // The callbacks may run after the fragment has left its activity, so they keep the
        // application context.
        final Context context = getActivity().getApplicationContext();
        // Appends "?token=" and the token; a token "abc" gives URL_GET_CAMPAIGN_LIST followed by
        // "?token=abc".
        String uri = String.format(AppConfig.URL_GET_CAMPAIGN_LIST + "?token=%1$s", mToken);
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST,
                uri,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "error" key throws into the JSON catch below.
                            boolean error = response.getBoolean("error");
                            if(!error){
                                JSONArray json = response.getJSONArray("data");
                                // A recreated view runs this again on the same fragment.
                                campaign_id.clear();
                                campaign_name.clear();
                                campaign_slot.clear();
                                campaign_img.clear();
                                campaign_status.clear();

                                // getString throws on an entry that lacks any of the five keys;
                                // then no adapter is set, and the lists keep the entries read
                                // before it.
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject e = json.getJSONObject(i);
                                    campaign_id.add(e.getString("id"));
                                    campaign_name.add(e.getString("campaign"));
                                    campaign_slot.add(e.getString("slot"));
                                    // Plain concatenation with no separator added between the base
                                    // URL and image_path.
                                    campaign_img.add(AppConfig.URL_BELDERIA + e.getString("image_path"));
                                    campaign_status.add(e.getString("status"));
                                }

                                // Declared final because the anonymous click listener reads it; as
                                // a snapshot, it is unaffected when the lists are cleared for a
                                // later response.
                                final String[] campaignId = campaign_id.toArray(new String[campaign_id.size()]);
                                String[] campaignNames = campaign_name.toArray(new String[campaign_name.size()]);
                                String[] campaignSlot = campaign_slot.toArray(new String[campaign_slot.size()]);
                                String[] campaignImages = campaign_img.toArray(new String[campaign_img.size()]);
                                String[] campaignStatus = campaign_status.toArray(new String[campaign_status.size()]);

                                NewCaptionedImagesAdapter adapter = new NewCaptionedImagesAdapter(
                                    campaignNames, campaignSlot, campaignImages, campaignStatus);
                                // The adapter does not hold ids; this listener maps a tapped
                                // position back to campaignId.
                                adapter.setListener(new NewCaptionedImagesAdapter.Listener(){
                                    public void onClick(int position){
                                        Intent intent = new Intent(getActivity(), CampaignDetailActivity.class);
                                        // An id such as "7" becomes the int extra 7; a non-numeric
                                        // id throws NumberFormatException.
                                        intent.putExtra("campaignId", Integer.parseInt(campaignId[position]));
                                        getActivity().startActivity(intent);
                                    }
                                });
                                campaignRecycler.setAdapter(adapter);
                            } else {
                                // A missing "error_msg" also throws into the catch below.
                                String error_msg = response.getString("error_msg");
                                Toast.makeText(
                                    context,
                                    error_msg,
                                    Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                                // Falls back to a fixed text when the exception carries no
                                // message.
                                String json_error = e.getMessage() == null?"Fail to retrieve campaign list.":e.getMessage();
                                Toast.makeText(
                                        context,
                                        "Json error: " + json_error,
                                        Toast.LENGTH_LONG).show();
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Same fallback when the Volley error has no message.
                        String volley_error = volleyError.getMessage() == null?
                            "Fail to retrieve campaign list.":volleyError.getMessage();
                        Toast.makeText(context, volley_error, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // 5000 ms initial timeout with Volley's default retry count and backoff multiplier; with
        // the defaults of one retry and multiplier 1, the retry waits 10000 ms.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(getRequest, TAG);
        // The request is asynchronous, so the grid is empty until a successful response arrives.
        return layout;
    }

    /**
     * Runs every time the fragment starts, so the greeting is refreshed, for example after
     * returning from another activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        View view = getView();

        // Replaces the handler created in onCreateView.
        db = new SQLiteHandler(getActivity());
        HashMap<String, String> user = db.getUserDetails();
        mName = user.get("name");

        //Set Welcome Text
        if(view != null) {
            // getView() is null until onCreateView has returned a view; the guard skips the
            // greeting in that case.
            TextView mWelcomeTextView = (TextView) view.findViewById(R.id.welcome_text);
            // A stored name "Ana" gives "Hello Ana, " followed by the welcome string; a name
            // missing from the map gives "Hello null, ".
            mWelcomeTextView.setText("Hello " + mName + ", " + getResources().getString(R.string.welcome_text));
        }
    }

    /**
     * Shows the notice when there is no active network or it is not connected or connecting; with
     * no ConnectivityManager, the layout's own visibility stays.
     */
    private void checkNetworkConnection() {
        ConnectivityManager cm =
            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                mTxtErrMsg.setVisibility(View.GONE);
            } else {
                mTxtErrMsg.setVisibility(View.VISIBLE);
            }
        }
    }
}
