/*
 * Boots the app under Robolectric against the test server and a fixed GPS fix, and follows it
 * screen by screen. It builds each activity from the intent the previous one started, saves a PNG
 * of its window, and keeps going while each new activity starts another within 20 s of the app's
 * clock.
 */
package com.taltaro.cityss;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.taltaro.cityss.actividades.splash.ActivitySplash;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The run command (README, "Start the program"): the stand-in server, a position, the app booted
 * from ActivitySplash; each activity it starts is opened in turn, named and drawn to target/NAME.png.
 * Not part of `mvn test` (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        TestSupport.server();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(8.9824);
        position.setLongitude(-79.5199);
        // The fix gets a current time; it is only simulated once each activity is set up.
        position.setTime(System.currentTimeMillis());

        Intent next = new Intent(app, ActivitySplash.class);
        while (next != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Simulated after setup, so that listeners registered while the activity started
            // receive the fix.
            locations.simulateLocation(position);
            String name = activity.getClass().getSimpleName();
            System.out.println("activity " + activity.getClass().getName());
            shot(activity, name);
            next = null;
            for (int i = 0; i < 400 && next == null; i++) { // up to 20 s of the app's clock
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                // A real 5 ms pause on each step lets network threads answer; 400 steps of 50 ms
                // give the 20 s of clock.
                Thread.sleep(5);
                // null when nothing was started, so the outer loop ends after the first activity
                // that starts no other.
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        // One second of clock first, so that layout and pending drawing settle before capture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view; the qualifiers fix the screen at 360x640 dp at xhdpi (2x),
        // which is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + name + ".png");
    }
}
