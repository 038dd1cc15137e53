/*
 * Robolectric tests for the web screen that runs setUp's TestSupport.downloadCity and then builds
 * the main map activity. drawerItem fires a drawer menu entry and drains the main looper, and
 * openStarted builds ActivityWeb from the intent the map started, so each test must call them in
 * that order. Assertions read the HTML the WebView last got through loadDataWithBaseURL.
 */
package com.taltaro.cityss.actividades.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest {

    private IconograficoNav map;
    private ActivityWeb activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
        map = Robolectric.buildActivity(IconograficoNav.class).setup().get();
    }

    private String page() {
        WebView webView = activity.findViewById(R.id.webView);
        // Gives an empty string while nothing has been loaded, so contains checks return false
        // instead of throwing and waitFor can keep polling.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Chooses a drawer item on the main map. */
    private void drawerItem(int id) {
        ((NavigationView) map.findViewById(R.id.nav_bar_view)).getMenu().performIdentifierAction(id, 0);
        // Runs what the menu action posted to the main looper, so the started intent or dialog
        // exists before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the web screen that the map started. */
    private void openStarted() {
        // getNextStartedActivity removes the intent it returns, so each call must follow exactly
        // one action that started an activity.
        activity = Robolectric.buildActivity(ActivityWeb.class, shadowOf(map).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theNewsPageShowsTheCityTwitterUser() {
        drawerItem(R.id.nav_twitter);
        openStarted();

        assertEquals(activity.getString(R.string.actualidad), activity.getTitle());
        // the account the city data names, linked to its page
        assertTrue(page().contains("<h1><a href=\"https://x.com/pan_transit_news\">@pan_transit_news</a></h1>"));
    }

    @Test
    public void theWalkingRouteTimetablesAreLoadedFromTheServer() throws Exception {
        drawerItem(R.id.nav_escoge_tipo_horario);
        ((ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.cityselect_list)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        openStarted();
        // The page text comes in after the screen opens, so poll until it appears.
        TestSupport.waitFor(() -> page().contains("Old Town walking route"));

        assertTrue(page().contains("<h1>Rutas a pie</h1>") && page().contains("background: #E2001A"));
        assertTrue(page().contains("Salida desde Central Square") && page().contains("Every day") && page().contains(">10:30</span>"));
        // The timetable must also have been requested from the test server with lang=en.
        assertTrue(TestSupport.server().getRequests().stream().anyMatch(r -> r.contains("timetables/walking?lang=en")));
    }
}
