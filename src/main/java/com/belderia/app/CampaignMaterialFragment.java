/*
 * Shows a vertical list of campaigns fetched from the server. onCreateView inflates the layout and
 * shows or hides the offline notice based on the connection at that moment. It then reads the
 * stored token and queues a POST for the campaign list, with the token in the query string. On
 * success the response's "data" array is copied field by field into five parallel lists, which
 * become arrays for NewCaptionedImagesAdapter; tapping a card opens CampaignDetailActivity with
 * the id at that position. A server error message, malformed JSON or a network failure each ends
 * in a toast and a log entry.
 */
package com.belderia.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignMaterialFragment extends Fragment {
    private final static String TAG = CampaignMaterialFragment.class.getSimpleName();

    private SQLiteHandler db;
    private String mToken;
    //Campaign List
    private List<String> campaign_id = new ArrayList<String>();
    /**
     * Together with campaign_id above, these lists run in parallel: index i of each holds one
     * field of the i-th entry in the response's data array, so they are cleared and filled
     * together.
     */
    private List<String> campaign_name = new ArrayList<String>();
    private List<String> campaign_slot = new ArrayList<String>();
    private List<String> campaign_img = new ArrayList<String>();
    private List<String> campaign_status = new ArrayList<String>();
    /**
     * Offline notice, shown or hidden once per view creation by checkNetworkConnection.
     */
    private TextView mTxtErrMsg;

    /**
     * Builds the fragment with the given user id stored in its arguments under "userId"; Android
     * keeps arguments when it recreates a fragment.
     */
    public static CampaignMaterialFragment newInstance(String userId) {
        CampaignMaterialFragment myFragment = new CampaignMaterialFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_campaign_material, container, false);
        final RecyclerView campaignRecycler = (RecyclerView) layout.findViewById(R.id.campaign_recycler);
        mTxtErrMsg = (TextView) layout.findViewById(R.id.errMsg);
        // Must run after mTxtErrMsg is found, since it sets that view's visibility; the check
        // happens only here, so the notice does not follow later changes in connectivity.
        checkNetworkConnection();

        db = new SQLiteHandler(getActivity());
        mToken = db.getUserDetails().get("token");
        // The callbacks may run after the fragment has left its activity, so they keep the
        // application context.
        final Context context = getActivity().getApplicationContext();

        // Appends "?token=" and the token to the list URL; for a token "abc" the request goes to
        // URL_GET_CAMPAIGN_LIST followed by "?token=abc".
        String uri = String.format(AppConfig.URL_GET_CAMPAIGN_LIST + "?token=%1$s", mToken);
        // A POST with a null JSON body, so the token in the URL is the only data sent.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, uri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getBoolean throws JSONException when "error" is missing, which lands
                            // in the catch below.
                            boolean error = response.getBoolean("error");
                            if(!error){
                                JSONArray json = response.getJSONArray("data");
                                // A recreated view runs this again on the same fragment.
                                campaign_id.clear();
                                campaign_name.clear();
                                campaign_slot.clear();
                                campaign_img.clear();
                                campaign_status.clear();

                                // getString throws if any entry lacks one of the five keys, which
                                // ends the loop early; no adapter is set in that case, and the
                                // lists keep the entries read so far.
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject e = json.getJSONObject(i);
                                    campaign_id.add(e.getString("id"));
                                    campaign_name.add(e.getString("campaign"));
                                    campaign_slot.add(e.getString("slot"));
                                    // Plain string concatenation: no separator is added between
                                    // the base URL and image_path.
                                    campaign_img.add(AppConfig.URL_BELDERIA + e.getString("image_path"));
                                    campaign_status.add(e.getString("status"));
                                }

                                // The arrays are snapshots, so clearing the lists for a later
                                // response does not change what this adapter or its click listener
                                // sees.
                                String[] campaignId = campaign_id.toArray(new String[campaign_id.size()]);
                                String[] campaignNames = campaign_name.toArray(new String[campaign_name.size()]);
                                String[] campaignSlot = campaign_slot.toArray(new String[campaign_slot.size()]);
                                String[] campaignImages = campaign_img.toArray(new String[campaign_img.size()]);
                                String[] campaignStatus = campaign_status.toArray(new String[campaign_status.size()]);

                                // The adapter is not given the ids; they stay in campaignId here,
                                // and the click listener maps a position back to its id.
                                NewCaptionedImagesAdapter adapter = new NewCaptionedImagesAdapter(campaignNames, campaignSlot, campaignImages,campaignStatus);
                                campaignRecycler.setAdapter(adapter);
                                // Gives a single vertical column of cards.
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                campaignRecycler.setLayoutManager(layoutManager);
                                adapter.setListener(new NewCaptionedImagesAdapter.Listener() {
                                    @Override
                                    public void onClick(int position) {
                                        Intent intent = new Intent(getActivity(), CampaignDetailActivity.class);
                                        // parseInt turns an id such as "42" into the int extra 42;
                                        // a non-numeric id throws NumberFormatException.
                                        intent.putExtra("campaignId", Integer.parseInt(campaignId[position]));
                                        getActivity().startActivity(intent);
                                    }
                                });
                            } else {
                                // A missing "error_msg" throws into the JSON catch below.
                                String errorMsg = response.getString("error_msg");
                                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                                Log.e("Error.Response", errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Falls back to a fixed text when the exception has no message.
                            String json_error = e.getMessage() == null?"Fail to retrieve campaign list.":e.getMessage();
                            Toast.makeText(
                                    context,
                                    "Json error: " + json_error,
                                    Toast.LENGTH_LONG).show();
                            Log.e(TAG, json_error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Same fallback as the JSON case when the Volley error carries no message.
                        String volley_error = volleyError.getMessage() == null?"Fail to retrieve campaign list.":volleyError.getMessage();
                        Log.d(TAG, volley_error);
                        Toast.makeText(context, volley_error, Toast.LENGTH_LONG).show();
                    }
                }
        );

        // Starts with a 5000 ms timeout and uses Volley's default retry count and backoff
        // multiplier; with the library defaults of one retry and multiplier 1, the retry waits
        // 10000 ms.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(getRequest, TAG);

        // The request runs asynchronously, so this view is returned before any response and the
        // list starts empty.
        return layout;
    }

    /**
     * Shows the notice when there is no active network or it is neither connected nor connecting;
     * if no ConnectivityManager is returned, the notice keeps the visibility set in the layout.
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
