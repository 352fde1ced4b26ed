/*
 * Tests ChangePasswordFragment inside MainActivity after a real sign-in against the test server.
 * change fills the three password fields, clears earlier toasts and taps the button, so each check
 * sees only what that tap produced. The tests cover a change that signs the driver out even after
 * leaving the screen, a rejected current password, and local checks that stop a short or
 * mismatched password before any request.
 */
package com.belderia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belderia.helper.SQLiteHandler;
import com.belderia.helper.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class ChangePasswordFragmentTest extends AppTestBase {

    private MainActivity openChangePassword() throws InterruptedException {
        MainActivity main = openMain();
        pick(main, R.id.action_change_password, ChangePasswordFragment.class);
        return main;
    }

    private static void change(MainActivity main, String current, String password, String check) {
        ((EditText) main.findViewById(R.id.current_password)).setText(current);
        ((EditText) main.findViewById(R.id.new_password)).setText(password);
        ((EditText) main.findViewById(R.id.new_password_check)).setText(check);
        // Reset just before the tap so toast() reflects this attempt alone.
        ShadowToast.reset();
        main.findViewById(R.id.change_button).performClick();
    }

    @Test
    public void rightOldPasswordChangesItAndSignsOut() throws Exception {
        MainActivity main = openChangePassword();
        change(main, StubServer.PASSWORD, "newpass1", "newpass1");
        // The driver leaves the screen before the answer arrives.
        pickAtOnce(main, R.id.action_home);
        // The success reply still starts LoginActivity, even though the fragment is no longer on
        // screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new SessionManager(app).isLoggedIn());
        // Signing out empties the stored user as well as clearing the session flag.
        assertTrue(new SQLiteHandler(app).getUserDetails().isEmpty());

        // signIn returns null when no activity starts, so the old password must now be refused.
        assertNull(signIn(StubServer.EMAIL, StubServer.PASSWORD));
        assertEquals(MainActivity.class.getName(), signIn(StubServer.EMAIL, "newpass1").getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordShowsTheServersErrorAndStaysSignedIn() throws Exception {
        change(openChangePassword(), "not-my-password", "newpass1", "newpass1");
        waitFor(() -> toast() != null);
        assertEquals("Current password is incorrect.", toast());
        assertTrue(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void shortOrUnconfirmedPasswordSendsNothing() throws Exception {
        MainActivity main = openChangePassword();
        change(main, StubServer.PASSWORD, "abc", "abc");
        // The length check runs locally, so its message is there right after the tap with no
        // waiting.
        assertEquals(main.getString(R.string.err_msg_password_min), toast());

        change(main, StubServer.PASSWORD, "newpass1", "newpass2");
        // A real pause plus a looper pass give any request time to come back. No toast and no
        // started activity show that the mismatch sent nothing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new SessionManager(app).isLoggedIn());
    }
}
