/*
 * Tracks the device's movement: a location listener registered in onCreate receives fixes, adds
 * each step's distance to a running total, reverse-geocodes the fix into place names and posts the
 * route id, coordinates and place names to the server through the app-wide Volley queue. Distance,
 * coordinates, last fix and place names live in static fields, so the static getters can be read
 * without binding, and each fix's values stay visible to the getters until the next fix replaces
 * them. onDestroy zeroes the distance, forgets the last fix and unregisters the listener, while
 * coordinates and place names keep their last values.
 */
package com.belderia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belderia.config.AppConfig;
import com.belderia.config.AppController;
import com.belderia.helper.SQLiteHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OdometerService extends Service {
    /**
     * Running total in metres, starting at 0 and set back to 0 in onDestroy; getDistanceInKM
     * divides it by 1000, so 2350 m reads as 2.35.
     */
    private static double distanceInMeters = 0.0;
    /**
     * Coordinates of the latest fix as strings from Double.toString; null until the first fix, and
     * not cleared by onDestroy.
     */
    private static String mlatitude;
    private static String mlongitude;
    /**
     * Static, so the static getters share it; onDestroy sets it back to null. When it is null, the
     * next fix becomes its own previous point.
     */
    private static Location lastLocation = null;
    /**
     * Place names of the latest geocoded fix; they become "" when the geocoder finds no address,
     * and a lookup that throws leaves the previous fix's names in place.
     */
    private static String mLocality = "";
    private static String mSubLocality = "";
    private static String mState = "";
    private static final String TAG = OdometerService.class.getSimpleName();
    private static final String COORDINATE_TAG = "TRACK";

    /**
     * Read from the local database on the first fix of this instance and sent with every
     * coordinate after it, since nothing sets it back to null.
     */
    private String mRouteId;
    private SQLiteHandler db;

    /**
     * A single binder per instance, handed to every client by onBind.
     */
    private final IBinder binder = new OdometerBinder();
    private Geocoder geocoder;

    private LocationManager locManager = null;
    private LocationListener listener;

    //return binder
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Lets a client in this package that binds in the same process get the running service object
     * itself.
     */
    public class OdometerBinder extends Binder {
        OdometerService getOdometer() {
            return OdometerService.this;
        }
    }

    /**
     * Builds the geocoder and the listener, then registers the listener only if a location
     * permission is held; all per-fix work happens in the listener, so nothing is recorded before
     * the first fix arrives.
     */
    @Override
    public void onCreate() {
        geocoder = new Geocoder(this, Locale.getDefault());
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Created lazily, so the route id is whatever the database holds when the first
                // fix arrives, not when the service was created.
                if (mRouteId == null) {
                    db = new SQLiteHandler(getApplicationContext());
                    mRouteId = String.valueOf(db.getRoute());
                }

                // On the first fix distanceTo compares the location with itself and adds 0; fixes
                // 12 m and then 8 m apart after that bring the total to 20.
                if (lastLocation == null)
                    lastLocation = location;

                distanceInMeters = distanceInMeters + location.distanceTo(lastLocation);
                // Must run before registerCoordinate, because it writes the coordinate and
                // place-name fields that the request reads.
                getAddress(location.getLatitude(), location.getLongitude());

                // Stored after the addition so the next fix measures from this one.
                lastLocation = location;

                //send the coordinate to the server
                registerCoordinate();
            }

            @Override
            public void onProviderDisabled(String provider) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        };

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // GPS provider with fine permission, else the network provider that coarse permission
            // allows; at most every 5000 ms, with a minimum distance of 0. Every fix fires the
            // listener even when standing still. If neither permission is granted, no updates
            // arrive and the distance stays 0.
            String provider = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locManager.requestLocationUpdates(provider, 5000, 0, listener);
        }

    }

    /**
     * Reads the shared total, so callers see the live value without binding; 0 before the first
     * fix and after onDestroy.
     */
    public static double getDistanceInKM() {
        return distanceInMeters/1000;
    }

    public static String getLatitude() {
        return mlatitude;
    }
    public static String getLongitude() {
        return mlongitude;
    }

    /**
     * Writes the coordinate strings before the lookup, so they stay current even when the geocoder
     * throws and the exception is swallowed. Asks for at most one address and reads the place
     * names from it.
     */
    private void getAddress(double lat, double lng) {

        mlatitude = Double.toString(lat);
        mlongitude = Double.toString(lng);

        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);

            // No match clears all three names so an earlier fix's names are not sent with this
            // one.
            if (addresses == null || addresses.size() == 0) {
                mLocality = "";
                mSubLocality = "";
                mState = "";
            } else {
                // Locality and sub-locality fall back to "" when the address lacks them.
                mLocality = (addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : "");
                mSubLocality = (addresses.get(0).getSubLocality() != null ? addresses.get(0).getSubLocality() : "");
                mState = addresses.get(0).getAdminArea();

            }
        } catch (IOException ignored) {
        } catch (IllegalArgumentException ignored) {

        }

    }

    public static String getLocality() {
        return mLocality;
    }
    public static String getSubLocality() {
        return mSubLocality;
    }
    public static String getState() {
        return mState;
    }

    /**
     * Logs the query as a URL with the distance in km, then queues a POST carrying the route id,
     * coordinates and place names. The reply is only logged when its error field is 1; parse and
     * network failures are dropped.
     */
    private void registerCoordinate() {

        Log.d("Coordinate URI", String.format(AppConfig.URL_STORE_COORDINATE + "?route_id=%1$s&latitude=%2$s&longitude=%3$s&distance=%4$s&locality=%5$s&sub_locality=%6$s",
                mRouteId,
                mlatitude,
                mlongitude,
                Double.toString(distanceInMeters/1000),
                mLocality,
                mSubLocality));

        // Post route id, coordinates and locality to server
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_STORE_COORDINATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    // Failure is flagged with an integer here; any value other than 1 counts as
                    // success.
                    boolean error = jObj.getInt("error") == 1;
                    if (error) {
                        Log.d(TAG, "Register Coordinates Response: Error Recording Route");
                    }

                } catch (JSONException e) {
                    //Failed to parse JSON

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            // Volley calls this when it builds the body, so it reads the static fields at send
            // time, which may already hold a later fix.
            @Override
            protected Map<String, String> getParams() {

                // Posting params to store in server
                // Volley form-encodes the body, so the values go in as they are.
                Map<String, String> params = new HashMap<>();
                params.put("route_id", mRouteId);
                params.put("latitude",mlatitude );
                params.put("longitude",mlongitude );
                params.put("locality", mLocality);
                params.put("sub_locality", mSubLocality);


                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, COORDINATE_TAG);
    }


    /**
     * Removes updates only while a permission is still held, the same check under which onCreate
     * registered the listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so the next start of the service counts from zero, from its own first fix.
        distanceInMeters = 0;
        lastLocation = null;
        if (locManager != null) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager.removeUpdates(listener);
            }
        }
    }

}
