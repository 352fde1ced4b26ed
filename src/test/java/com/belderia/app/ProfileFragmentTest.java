/*
 * Exercises the profile screen reached from MainActivity's menu. It covers the twelve fields
 * filled from the server, an update with its blank-field check, the session ending when the server
 * rejects the token, and the no-network message. FIELDS lists view ids in the same order as
 * StubServer.PROFILE_FIELDS, so index i pairs a view with its server key. openProfile clears
 * earlier toasts before switching, so later toast() checks see only the profile's own.
 */
package com.belderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.belderia.helper.SQLiteHandler;
import com.belderia.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class ProfileFragmentTest extends AppTestBase {
    /**
     * Order must match PROFILE_FIELDS; both hold twelve entries.
     */
    private static final int[] FIELDS = {R.id.name, R.id.age, R.id.contact, R.id.address, R.id.ic, R.id.car_brand,
            R.id.car_model, R.id.car_year, R.id.car_colour, R.id.bank, R.id.bank_acc_name, R.id.bank_acc_no};

    private static EditText field(MainActivity main, int id) {
        return (EditText) main.findViewById(id);
    }

    private MainActivity openProfile(MainActivity main) throws InterruptedException {
        // Clears toasts left by earlier screens before opening the profile.
        ShadowToast.reset();
        pick(main, R.id.action_profile, ProfileFragment.class);
        return main;
    }

    private void assertSignedOutToLogin() throws InterruptedException {
        // Sign-out happens after a server answer, so this waits for a queued start. It peeks
        // without consuming, so the start can still be read below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.session_expire), toast());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Both the session flag and the local user are cleared.
        assertFalse(new SessionManager(app).isLoggedIn());
        assertTrue(new SQLiteHandler(app).getUserDetails().isEmpty());
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads. Each started RequestQueue runs its own
        // dispatchers, so a new queue per request would raise this number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void profileShowsTheDriversFieldsAndStoresAnUpdate() throws Exception {
        MainActivity main = openMain();
        // Taken before the profile opens, so dispatcher threads started by the profile's requests
        // would show up in the final comparison.
        long threads = volleyThreads();
        openProfile(main);
        waitFor(() -> field(main, R.id.name).length() > 0);
        for (int i = 0; i < FIELDS.length; i++) {
            String key = StubServer.PROFILE_FIELDS[i];
            // The server key is the assertion message, so a failure names the field.
            assertEquals(key, server.profile.get(key), field(main, FIELDS[i]).getText().toString());
        }

        field(main, R.id.car_colour).setText("Red");
        // A single space counts as empty. The message is checked right after the click, with no
        // wait.
        field(main, R.id.bank).setText(" ");
        main.findViewById(R.id.update_button).performClick();
        assertEquals(app.getString(R.string.register_empty_field), toast());

        ShadowToast.reset();
        field(main, R.id.bank).setText("River Bank");
        main.findViewById(R.id.update_button).performClick();
        waitFor(() -> toast() != null);
        assertEquals("Profile updated.", toast());
        assertEquals("Red", server.profile.get("car_colour"));
        assertEquals("River Bank", server.profile.get("bank"));
        // The server sets every field on update and uses "" for any field not sent. The unchanged
        // name surviving shows the app sent all twelve fields, not just the edited ones.
        assertEquals("Ali Hassan", server.profile.get("name"));
        // The requests share the app's queue and start no threads of their own.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
        MainActivity main = openProfile(openMain());
        waitFor(() -> field(main, R.id.name).length() > 0);
        // Signing in elsewhere gives the driver a new token.
        new SessionManager(app).setLogin(false);
        // The server keeps only the latest token, so the one issued to the first sign-in is no
        // longer known.
        signIn(StubServer.EMAIL, StubServer.PASSWORD);
        ShadowToast.reset();
        main.findViewById(R.id.update_button).performClick();
        assertSignedOutToLogin();

        // Restores a token the server rejects, so the reopened profile's request fails while the
        // driver is already moving on.
        new SQLiteHandler(app).addUser("1", "Ali Hassan", "stale-token");
        new SessionManager(app).setLogin(true);
        // The driver leaves the screen before the answer arrives.
        ShadowToast.reset();
        pickAtOnce(main, R.id.action_profile);
        pickAtOnce(main, R.id.action_change_password);
        assertSignedOutToLogin();
    }

    @Test
    public void noNetworkSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow ConnectivityManager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = openProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
        TextView errMsg = (TextView) main.findViewById(R.id.errMsg);
        assertEquals(View.VISIBLE, errMsg.getVisibility());
        // The screen shows its own text here and shows no toast.
        assertEquals("No network connection.", errMsg.getText().toString());
    }
}
