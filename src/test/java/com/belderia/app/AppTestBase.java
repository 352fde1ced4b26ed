package com.belderia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belderia.config.AppConfig;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Starts a fresh stand-in server on the port of server.url for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(URI.create(AppConfig.URL_BELDERIA).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, with real sleeps for Volley's threads, until the condition holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the credentials into LoginActivity and taps sign in; returns the activity it starts. */
    protected Intent signIn(String email, String password) throws InterruptedException {
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || toast() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected MainActivity openMain() throws InterruptedException {
        signIn(StubServer.EMAIL, StubServer.PASSWORD);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks the menu item and waits until its fragment is shown. */
    protected static void pick(MainActivity main, int menuItem, Class<?> fragment) throws InterruptedException {
        shadowOf(main).clickMenuItem(menuItem);
        waitFor(() -> fragment.isInstance(main.getFragmentManager().findFragmentById(R.id.content_frame)));
    }

    /** Picks the menu item and shows its fragment at once, before any response can arrive. */
    protected static void pickAtOnce(MainActivity main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        main.getFragmentManager().executePendingTransactions();
    }
}
