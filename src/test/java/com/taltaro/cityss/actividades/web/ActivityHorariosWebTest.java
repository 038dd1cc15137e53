package com.taltaro.cityss.actividades.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import api.ServerConfig;
import model.Concesion;

@RunWith(RobolectricTestRunner.class)
public class ActivityHorariosWebTest {

    private ActivityHorariosWeb activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
    }

    private String page() {
        WebView webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private boolean errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && activity.getString(R.string.general_error).equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showsTheFirstLineTimetablesWithHoursAndStopsInItsColour() throws Exception {
        activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
        TestSupport.waitFor(() -> page().contains("Weekdays"));

        String page = page();
        assertTrue(page.contains("<h1>LINE 1</h1>") && page.contains("background: #D32F2F"));
        assertTrue(page.contains("Salida desde West Park") && page.contains(">06:00</span>"));
        assertTrue(page.contains("<b>PC</b> Central Square"));
        assertTrue(TestSupport.server().getRequests().stream().anyMatch(r -> r.contains("lines/stops?line=1-2")));
        assertFalse(errorShown());
    }

    @Test
    public void aLineWithoutTimetablesShowsNotAvailableWhenItsTabIsChosen() {
        CityData.LineInfo none = new CityData.LineInfo();
        none.id = "9";
        none.name = "LINE 9";
        none.comment = "9";
        none.color = "#FFDD00";
        CityData.lines.put(none.id, none);
        try {
            activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
            TestSupport.waitFor(() -> page().contains("Weekdays"));
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            assertEquals(4, tabs.getTabCount());
            tabs.getTabAt(3).select();
            TestSupport.waitFor(() -> page().contains("LINE 9"));
        } finally {
            CityData.lines.remove("9");
        }
        assertTrue(page().contains("No disponible") && page().contains("color: #000000"));
        assertFalse(page().contains("Weekdays"));
        assertFalse(errorShown());
    }

    @Test
    public void aTimetableErrorShowsTheGeneralErrorAndHidesTheProgress() throws Exception {
        System.setProperty(ServerConfig.SERVER_PROPERTY, TestSupport.server().getBaseUrl() + "missing/");
        ServerConfig.reset();
        try {
            activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
            TestSupport.waitFor(this::errorShown);
        } finally {
            System.setProperty(ServerConfig.SERVER_PROPERTY, TestSupport.server().getBaseUrl());
            ServerConfig.reset();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void anUnreadableTimetableListRendersTheEmptyPage() {
        Concesion concesion = new Concesion();
        concesion.name = "LINE 1";
        concesion.comment = "1";
        concesion.code = "D32F2F";
        String page = new HorariosHtml().render(null, new HashMap(), concesion, host());
        assertTrue(page.contains("No disponible") && page.contains("background: #D32F2F"));
    }

    private FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }
}
