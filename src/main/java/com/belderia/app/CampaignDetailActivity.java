/*
 * Starts a route for one campaign from its start button and then shows live odometer readings
 * until the screen is destroyed. The tap asks for location permission when neither fine nor coarse
 * is held. Otherwise it posts a start-route request with the stored user's token. A reply whose
 * error flag is false stores the route id through SQLiteHandler and then binds OdometerService.
 * Polling of the service's static getters begins only from onServiceConnected, and onDestroy stops
 * it and unbinds.
 */
package com.belderia.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belderia.config.AppConfig;
import com.belderia.config.AppController;
import com.belderia.helper.SQLiteHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign's screen: starts a route for it, then binds OdometerService and shows the distance
 * driven and the place, refreshed each second.
 */
public class CampaignDetailActivity extends Activity {
    private static final String VOLLEY_TAG = "Start Route";
    /**
     * Request code attached to the permission request made from the start button.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Read from the launching intent's "campaignId" extra, 0 when the extra is absent, and sent as
     * the campaign_id form field.
     */
    private int mCampaignId;
    private SQLiteHandler db;
    private TextView mDistanceTextView;
    /**
     * Set when the service binds and cleared on disconnect or destroy; watchMileage stops
     * rescheduling itself once this is null.
     */
    private OdometerService odometer;
    /**
     * True only when bindService reported success, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private boolean bound = false;
    /**
     * Created while the activity is constructed on the main thread, so watchMileage runs there and
     * may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Polls instead of being called back: each run reads the static getters and reposts itself, so
     * the loop lasts exactly as long as odometer is non-null. For example, a distance of 0.1234 km
     * prints as "0.12 km" with locality and state on the next line.
     */
    private final Runnable watchMileage = new Runnable() {
        @Override
        public void run() {
            if (odometer != null) {
                mDistanceTextView.setText(String.format("%1$.2f km\n%2$s, %3$s",
                        OdometerService.getDistanceInKM(), OdometerService.getLocality(), OdometerService.getState()));
                // The repost sits inside the null check, so a disconnect ends the loop after the
                // current tick.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            odometer = ((OdometerService.OdometerBinder) binder).getOdometer();
            // Polling starts here rather than after bindService, because until this callback
            // odometer is null and the first run would stop at once.
            handler.post(watchMileage);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The next watchMileage run sees null and does not reschedule.
            odometer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_detail);
        mCampaignId = getIntent().getIntExtra("campaignId", 0);
        db = new SQLiteHandler(getApplicationContext());
        mDistanceTextView = (TextView) findViewById(R.id.distance);

        Button mStartButton = (Button) findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location counts as granted when either permission is held. Only when both are
                // missing is the driver asked, and that tap starts no route.
                if (ActivityCompat.checkSelfPermission(CampaignDetailActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(CampaignDetailActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(CampaignDetailActivity.this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
                } else {
                    // With no stored user the map has no "token" key, and null is passed on.
                    startRoute(db.getUserDetails().get("token"));
                }
            }
        });
    }

    /**
     * The token goes in the URL and the campaign id as a form field. The route id that the server
     * hands back is stored for OdometerService before it is bound.
     */
    private void startRoute(String token) {
        // The token is the only query parameter; for example, token abc gives URL_START_ROUTE
        // followed by "?token=abc".
        String uri = String.format(AppConfig.URL_START_ROUTE + "?token=%1$s", token);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                uri, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing flag or a reply that is not JSON throws JSONException and ends in
                    // the generic message.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // Saved before binding, so the new route id is already in the local store
                        // when the service is created.
                        db.addRoute(jObj.getInt("route_id"));
                        // bindService returns whether the bind was started; onDestroy checks that
                        // result.
                        bound = bindService(new Intent(CampaignDetailActivity.this, OdometerService.class),
                                connection, Context.BIND_AUTO_CREATE);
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
                // Volley sends network failures and non-2xx replies here instead of to onResponse.
                Toast.makeText(getApplicationContext(), R.string.volley_general_error, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaign_id", String.valueOf(mCampaignId));
                return params;
            }

        };

        // The request runs on Volley's threads, and both listeners are called back on the main
        // thread.
        AppController.getInstance().addToRequestQueue(strReq, VOLLEY_TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending refresh first keeps it from updating views of a destroyed activity.
        handler.removeCallbacks(watchMileage);
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the guard.
        if (bound) {
            unbindService(connection);
            bound = false;
            // onServiceDisconnected is not called for an explicit unbind, so odometer is cleared
            // here instead.
            odometer = null;
        }
    }
}
