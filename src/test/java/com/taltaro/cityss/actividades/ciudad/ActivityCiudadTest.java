/*
 * Drives the city picker screen under Robolectric against the local transit server from
 * TestSupport. With a location fix, the screen asks the server for cities near it, fills its list
 * and, on a tap, downloads that city and moves on to the welcome screen. A city preset in
 * ActivityCiudad.ciudadGlobal falls back to the list when the list lacks it. Without permission or
 * location, the screen asks for the permission first and then for the location settings. The
 * static ciudadGlobal and IconograficoNav.pendingCityId are shared by every test, so they are
 * reset around each one.
 */
package com.taltaro.cityss.actividades.ciudad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;
import com.taltaro.cityss.actividades.welcome.ActivityWelcome;

import app.location.LocationHelper;
import transitserver.TransitServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityCiudadTest {

    private TransitServer server;
    private ShadowLocationManager locations;

    /**
     * Runs both before and after each test, so static fields set by one test can never reach the
     * next; it also takes a fresh handle on the server and on the location manager's shadow.
     */
    @Before
    @After
    public void reset() throws Exception {
        server = TestSupport.server();
        ActivityCiudad.ciudadGlobal = null;
        IconograficoNav.pendingCityId = null;
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The one-slot array carries the intent out of the lambda, which may only capture effectively
     * final locals. getNextStartedActivity consumes the intent it returns, so the poll keeps the
     * first non-null one.
     */
    private static Intent nextScreen(ActivityCiudad ciudad) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(ciudad).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void listsTheCitiesNearThePositionTogglesAndATapDownloadsTheCityThenWelcomes() throws Exception {
        grantLocation();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ActivityCiudad> screen = Robolectric.buildActivity(ActivityCiudad.class).setup();
        ActivityCiudad ciudad = screen.get();
        LocationHelper.getInstance().connectOnStart(ciudad); // as the splash does
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(8.99);
        position.setLongitude(-79.53);
        // The fix goes out only after the helper is connected, so it is the position the screen
        // queries with: 8.99, -79.53 appear verbatim in the request checked below.
        locations.simulateLocation(position);

        ListView list = ciudad.findViewById(R.id.smListaCiudades);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertTrue(server.getRequests().contains("GET /cities?lat=8.99&lon=-79.53"));
        assertEquals("Panama", list.getAdapter().getItem(0)); // the current language (en)

        // the toggle flips, stores the state and fetches again at once
        Button toggle = ciudad.findViewById(R.id.toggleService);
        assertEquals(ciudad.getString(R.string.conectar), toggle.getText().toString());
        // The request count before the click is the index the toggle's fresh request must take.
        int before = server.getRequests().size();
        Object shown = list.getAdapter();
        toggle.performClick();
        assertEquals(ciudad.getString(R.string.desconectar), toggle.getText().toString());
        MyApplication.AppState.storage.clear(); // reads back what was saved
        assertTrue(MyApplication.AppState.storage.isLoggedIn());
        // at once: the request goes out on Volley's threads while the main looper stands still
        for (long end = System.currentTimeMillis() + 10000; server.getRequests().size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(server.getRequests().get(before).startsWith("GET /cities?"));
        // The adapter is replaced rather than updated, so the screen's refresh shows up as a
        // change of identity.
        TestSupport.waitFor(() -> list.getAdapter() != shown);

        // leaving and coming back while the city downloads asks for no list meanwhile
        shadowOf(list).performItemClick(0);
        // Counts the list requests made before leaving, so the pause and resume during the
        // download can be shown to add none.
        long lists = server.getRequests().stream().filter(r -> r.startsWith("GET /cities?")).count();
        screen.pause().resume();
        assertEquals(ActivityWelcome.class.getName(), nextScreen(ciudad).getComponent().getClassName());
        assertEquals(lists, server.getRequests().stream().filter(r -> r.startsWith("GET /cities?")).count());
        assertEquals("pan", CityData.cityId);
        assertTrue(MyApplication.hasCitySelected(ciudad));
    }

    @Test
    public void aPresetCityThatTheListLacksLeavesTheListToPickFrom() {
        ActivityCiudad.ciudadGlobal = "lis";
        ActivityCiudad ciudad = Robolectric.buildActivity(ActivityCiudad.class).setup().get();
        ListView list = ciudad.findViewById(R.id.smListaCiudades);
        // The list stays hidden while the preset city is looked for, and becomes visible only once
        // the fetched list lacks it.
        assertEquals(View.INVISIBLE, list.getVisibility());
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(ciudad.getString(R.string.smseleccion_ciudad), ((TextView) ciudad.findViewById(R.id.demoLay)).getText().toString());
        // The preset is cleared after the lookup fails, so a later visit does not look for it
        // again.
        assertNull(ActivityCiudad.ciudadGlobal);
    }

    @Test
    public void asksForThePermissionThenToTurnLocationOn() {
        ActivityCiudad ciudad = Robolectric.buildActivity(ActivityCiudad.class,
                new Intent().putExtra("EXTRA_VENGO_DE_SPLASH", true)).setup().get();
        // The splash extra makes the screen request the fine location permission as soon as it is
        // created.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(ciudad).getLastRequestedPermission().requestedPermissions[0]);

        grantLocation();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The permission result is delivered by hand with both providers off, which leads the
        // screen to its dialog asking for location to be turned on.
        ciudad.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ciudad).getNextStartedActivity().getAction());
    }
}
