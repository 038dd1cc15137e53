/*
 * Checks ActivitySplash's start-up. On a first run with location permitted it connects
 * LocationHelper, downloads the built-in city (city, experiences and line traces) and opens the
 * welcome screen. A second run finds the data stored, opens IconograficoNav with the
 * came-from-splash flag and sends no request. When the server fails, a download question lets the
 * user retry or go on with what is present. The helpers poll because navigation and dialogs arrive
 * asynchronously.
 */
package com.taltaro.cityss.actividades.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;
import com.taltaro.cityss.actividades.welcome.ActivityWelcome;

import app.location.LocationHelper;
import transitserver.TransitServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private static Intent nextScreen(ActivitySplash splash) {
        // A one-slot array carries the result out of the lambda, which cannot assign a local.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The question after a failed download (the download's progress is an AlertDialog too). */
    private static AlertDialog question(ActivitySplash splash, AlertDialog before) {
        // Matches on the check-data title, which leaves out the progress AlertDialog, and skips
        // the dialog passed as before, so a repeated question is caught as a new one.
        String title = splash.getString(R.string.alert_prgbar_check_data_title);
        AlertDialog[] latest = new AlertDialog[1];
        TestSupport.waitFor(() -> (latest[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && latest[0] != before
                && title.equals(String.valueOf(shadowOf(latest[0]).getTitle())));
        return latest[0];
    }

    @Test
    public void connectsLocationDownloadsTheBuiltInCityAndOpensWelcomeThenStoredDataSkipsTheDownload() throws Exception {
        TransitServer server = TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Request count before the first start; only requests after it are checked.
        int before = server.getRequests().size();

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(LocationHelper.getInstance().isConnected());
        assertEquals(ActivityWelcome.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        List<String> requests = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /city?")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /experiences?")));
        // Exactly three trace requests belong to this download.
        assertEquals(3, requests.stream().filter(r -> r.startsWith("GET /lines/trace?")).count());
        assertTrue(MyApplication.hasCitySelected(splash));
        assertEquals("pan", CityData.cityId);

        // the next start finds the data stored: the map, no download
        before = server.getRequests().size();
        splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = nextScreen(splash);
        assertEquals(IconograficoNav.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_VENGO_DE_SPLASH", false));
        assertEquals(before, server.getRequests().size());
    }

    @Test
    public void aFailedDownloadAsksToDownloadAgainOrGoOnWithTheDataPresent() throws Exception {
        TransitServer server = TestSupport.server();
        // Every request fails inside this block, so the download cannot finish.
        TestSupport.whileTheServerFails(() -> {
            ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
            AlertDialog first = question(splash, null);
            // The first question's negative button, labelled no, downloads again: more requests go
            // out and the same question comes back.
            assertEquals(splash.getString(R.string.no), first.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            int before = server.getRequests().size();
            first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            AlertDialog second = question(splash, first);
            assertTrue(server.getRequests().size() > before);
            assertEquals(splash.getString(R.string.yes), second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // Yes on the second question goes on with the data present; with no city stored this
            // leads to the city chooser.
            second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(ActivityCiudad.class.getName(), nextScreen(splash).getComponent().getClassName()); // no city stored
        });
    }
}
