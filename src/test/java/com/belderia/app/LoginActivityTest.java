/*
 * Checks sign-in against the test server. The seeded email and password open the home screen,
 * store the user's name locally and mark the session logged in. A wrong or empty password gives a
 * null result from signIn, shows the reason as a toast and leaves no stored user.
 */
package com.belderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belderia.helper.SQLiteHandler;
import com.belderia.helper.SessionManager;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StubServer;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void rightPasswordStoresTheUserAndOpensHome() throws Exception {
        Intent next = signIn(StubServer.EMAIL, StubServer.PASSWORD);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        HashMap<String, String> user = new SQLiteHandler(app).getUserDetails();
        // The name comes from the server's login answer, which reads it from its seeded profile.
        assertEquals("Ali Hassan", user.get("name"));
        assertTrue(new SessionManager(app).isLoggedIn());

        // Signed in, the launcher goes straight on to the home screen.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsWhyAndStaysSignedOut() throws Exception {
        assertNull(signIn(StubServer.EMAIL, "wrong-password"));
        assertEquals("Incorrect email or password.", toast());

        assertNull(signIn(StubServer.EMAIL, ""));
        // This message is the app's own string resource, not text from the server's reply.
        assertEquals(app.getString(R.string.register_empty_field), toast());
        // Neither failed attempt stored anything, so the user map is empty rather than null.
        assertTrue(new SQLiteHandler(app).getUserDetails().isEmpty());
    }
}
