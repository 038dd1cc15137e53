/*
 * Robolectric tests of LocationHelper's platform path. With GPS enabled and both location
 * permissions granted, connectOnStart subscribes, hands a simulated fix to the listener and keeps
 * it as the last known location. Without the permissions, it does not connect.
 */
package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void thePlatformPathGivesCallersTheLastLocationAndItsUpdates() {
        // Granted before connecting, because the second test shows connectOnStart leaves the
        // helper disconnected without these permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationHelper helper = LocationHelper.getInstance(); // set up by MyApplication: no Play services here
        List<Location> heard = new ArrayList<>();
        // listener is a field of the shared instance, so it is set to null at the end and later
        // tests do not add to this list.
        helper.listener = heard::add;

        helper.connectOnStart(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(helper.isConnected());
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(8.98);
        position.setLongitude(-79.52);
        locations.simulateLocation(position);
        // The simulated fix reaches listeners through the main looper, so the looper must be idled
        // before the assertions.
        ShadowLooper.idleMainLooper();

        assertEquals(1, heard.size());
        // The same fix becomes the last known location; 8.98 is compared with a 1e-9 tolerance.
        assertEquals(8.98, helper.getLastKnownLocation().getLatitude(), 1e-9);
        helper.listener = null;
    }

    @Test
    public void withoutTheLocationPermissionThePlatformPathAsksForNoUpdates() {
        // No permissions are granted in this test, so this case has only the enabled GPS provider.
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationHelper helper = LocationHelper.getInstance();
        helper.connectOnStart(Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(helper.isConnected());
    }
}
