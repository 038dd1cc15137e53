package com.taltaro.cityss.actividades.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;


import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;



@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest {

    private ActivityWeb activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
    }

    private String page() {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theNewsPageShowsTheCityTwitterUser() {
        // as NavigationRouter opens it from the drawer's nav_twitter
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class);
        intent.putExtra("TipoWebActivity", ActivityWeb.WebType.Twitter);
        activity = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();

        assertEquals(activity.getString(R.string.actualidad), activity.getTitle());
        // the account the city data names, linked to its page
        assertTrue(page().contains("<h1><a href=\"https://x.com/pan_transit_news\">@pan_transit_news</a></h1>"));
    }

    @Test
    public void theWalkingRouteTimetablesAreLoadedFromTheServer() throws Exception {
        // as NavigationRouter.openHorariosPie opens it from the schedule-type dialog
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class);
        intent.putExtra("TipoWebActivity", ActivityWeb.WebType.HorariosPie);
        intent.putExtra("Concesion", "#" + RuntimeEnvironment.getApplication().getString(R.string.titulo_via_pie) + "#" + "#" + "E2001A");
        activity = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
        TestSupport.waitFor(() -> page().contains("Old Town walking route"));

        assertTrue(page().contains("<h1>Rutas a pie</h1>") && page().contains("background: #E2001A"));
        assertTrue(page().contains("Salida desde Central Square") && page().contains("Every day") && page().contains(">10:30</span>"));
        assertTrue(TestSupport.server().getRequests().stream().anyMatch(r -> r.contains("timetables/walking?lang=en")));
    }
}
