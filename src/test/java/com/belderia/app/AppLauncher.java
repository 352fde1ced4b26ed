package com.belderia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the host: opens the launcher activity against server.url;
 * given -Demail and -Dpassword it types them and taps sign in as a user would, then follows the
 * activity that opens. Saves target/screen.png of the screen shown and prints which activity it is.
 * Run: mvn -B test -Dtest=AppLauncher -Demail=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity shown = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String email = System.getProperty("email");
        String password = System.getProperty("password");
        if (email != null && password != null && !shown.isFinishing()) {
            ((EditText) shown.findViewById(R.id.email)).setText(email);
            ((EditText) shown.findViewById(R.id.password)).setText(password);
            shown.findViewById(R.id.btnLogin).performClick();
        }
        runFor(5000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            runFor(5000);
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + shown.getClass().getSimpleName() + " (target/screen.png)");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the app's threads and the main looper run for a while, moving the clock along. */
    private static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
