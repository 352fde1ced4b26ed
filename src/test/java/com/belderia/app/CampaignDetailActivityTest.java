/*
 * Runs CampaignDetailActivity under Robolectric against the test server that AppTestBase starts,
 * signing in before each test. OdometerService's static distance and last location are reset by
 * reflection first, so values left by an earlier test cannot carry over. The fix helper feeds
 * locations through the shadow LocationManager and moves the main looper's clock six seconds after
 * each one. The tests cover a full route with distance, place and uploads, a coarse-only grant,
 * and the two ways the start button records nothing.
 */
package com.belderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.belderia.helper.SQLiteHandler;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

public class CampaignDetailActivityTest extends AppTestBase {

    @Before
    public void resetOdometer() throws Exception {
        ReflectionHelpers.setStaticField(OdometerService.class, "distanceInMeters", 0.0);
        ReflectionHelpers.setStaticField(OdometerService.class, "lastLocation", null);
        // A stored token is needed because the start button puts it in the request URL.
        signIn(StubServer.EMAIL, StubServer.PASSWORD);
    }

    /**
     * Returns the controller, already through setup and with start tapped, so a test can destroy
     * the activity later.
     */
    private ActivityController<CampaignDetailActivity> tapStart(int campaignId) {
        Intent intent = new Intent(app, CampaignDetailActivity.class).putExtra("campaignId", campaignId);
        ActivityController<CampaignDetailActivity> detail = Robolectric.buildActivity(CampaignDetailActivity.class, intent).setup();
        detail.get().findViewById(R.id.start_button).performClick();
        return detail;
    }

    /**
     * Fixes differ only in latitude; longitude stays at 101.5183, which the upload assertions
     * check.
     */
    private static void fix(LocationManager lm, double latitude) {
        fix(lm, LocationManager.GPS_PROVIDER, latitude);
    }

    private static void fix(LocationManager lm, String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(101.5183);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void startedRouteRecordsTheDrivenPointsAndShowsDistanceAndPlace() throws Exception {
        // Only fine location is granted, which satisfies the activity's either-permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<OdometerService> service = Robolectric.buildService(OdometerService.class).create();
        // Robolectric does not start a service on bindService; this hands the activity the binder
        // of the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OdometerService.class), service.get().onBind(null));
        Address place = new Address(Locale.getDefault());
        place.setLocality("Shah Alam");
        place.setAdminArea("Selangor");
        // The service's geocoder is reached by reflection and set to answer reverse lookups with
        // this one address.
        Geocoder geocoder = ReflectionHelpers.getField(service.get(), "geocoder");
        shadowOf(geocoder).setFromLocation(List.of(place));

        ActivityController<CampaignDetailActivity> detail = tapStart(1);
        // bindService is called only once the start reply arrives on Volley's threads, so this
        // wait covers the network round trip.
        waitFor(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        int routeId = new SQLiteHandler(app).getRoute();
        // The test server is expected to answer campaign 1 with route id 1.
        assertEquals(1, routeId);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The two latitudes are 0.0011 degrees apart, about 122 m along a meridian, which the
        // screen later shows rounded to 0.12 km.
        fix(lm, 3.0738);
        fix(lm, 3.0749);
        // Each uploaded point reaches the server as a map of its posted form fields, kept per
        // route id.
        waitFor(() -> server.routes.get(routeId).size() == 2);
        Map<String, String> last = server.routes.get(routeId).get(1);
        assertEquals("3.0749", last.get("latitude"));
        assertEquals("101.5183", last.get("longitude"));
        assertEquals("Shah Alam", last.get("locality"));

        String shown = ((TextView) detail.get().findViewById(R.id.distance)).getText().toString();
        // watchMileage gives two decimals of kilometres, then the locality and admin area from the
        // preset address.
        assertEquals("0.12 km\nShah Alam, Selangor", shown);

        detail.destroy();
        // Destroying the activity must release exactly the one connection it bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.destroy();
        // The distance is static, so this checks that destroying the service resets it.
        assertEquals(0.0, OdometerService.getDistanceInKM(), 0.0);

        // The next route starts from its own first fix, not from the last one of this route.
        Robolectric.buildService(OdometerService.class).create();
        fix(lm, 3.0738);
        // With a single fix there is nothing to measure from, so the distance stays at zero.
        assertEquals(0.0, OdometerService.getDistanceInKM(), 0.0);
    }

    @Test
    public void approximateLocationAloneStillRecordsTheRoute() throws Exception {
        // Coarse permission alone, with a network-provider fix, must still give the service a
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(OdometerService.class).create();
        fix((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), LocationManager.NETWORK_PROVIDER, 3.0827);
        // Compared as a string, so the formatting counts too: 3.0827 must come back unchanged.
        assertEquals("3.0827", OdometerService.getLatitude());
    }

    @Test
    public void aFullCampaignOrNoLocationPermissionStartsNothing() throws Exception {
        // No permission is granted yet, so the tap only requests it and sends nothing.
        Activity detail = tapStart(1).get();
        assertNotNull(shadowOf(detail).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Campaign 2 is one the test server reports as full, and its error_msg becomes the toast.
        tapStart(2);
        waitFor(() -> toast() != null);
        assertEquals("No slot left in this campaign.", toast());
        // An error reply neither binds the service nor stores a route, so getRoute falls back to
        // 0.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(0, new SQLiteHandler(app).getRoute());
    }
}
