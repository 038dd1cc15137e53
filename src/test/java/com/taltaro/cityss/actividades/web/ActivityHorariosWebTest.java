/*
 * Checks ActivityHorariosWeb, which renders a line's timetables as HTML into a WebView through
 * loadDataWithBaseURL, with one tab per line and the first line loaded at start. Tests read the
 * last HTML loaded and the server's request log, stepping the main looper where the loading is
 * timed. setUp downloads the city before each test, and the villaverde test loads a second town on
 * top.
 */
package com.taltaro.cityss.actividades.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class ActivityHorariosWebTest {

    private ActivityHorariosWeb activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
    }

    private String page() {
        WebView webView = activity.findViewById(R.id.webView);
        // Returns "" until any HTML has been loaded, so contains() checks can poll from the start.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private boolean errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only when the latest dialog's message is the general error string.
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
        // The first line's stops are asked for by variant, here "1-2".
        assertTrue(TestSupport.server().getRequests().stream().anyMatch(r -> r.contains("lines/stops?line=1-2")));
        assertFalse(errorShown());
    }

    private static long stopsAsked(String line) throws Exception {
        // Counts stops requests for every variant of a line, e.g. "1" matches
        // "lines/stops?line=1-2".
        return TestSupport.server().getRequests().stream().filter(r -> r.contains("lines/stops?line=" + line + "-")).count();
    }

    /** Runs the main looper, 10 ms of its clock at a time, until line 1's first stops are asked for (100 ms apart). */
    private static long firstStopsAsked(long before) throws Exception {
        // Wall clock is capped at 20 s and sleeps 5 ms between steps, so stopsAsked sees the
        // request; on timeout the unchanged count is returned.
        for (long end = System.currentTimeMillis() + 20000; stopsAsked("1") == before && System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        return stopsAsked("1");
    }

    @Test
    public void aTabChosenWhileTheFirstLineLoadsAsksForNoMoreOfItsStops() throws Exception {
        long before = stopsAsked("1");
        activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
        long asked = firstStopsAsked(before);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        TestSupport.waitFor(() -> page().contains("<h1>LINE 2</h1>"));
        assertEquals(asked, stopsAsked("1"));
    }

    @Test
    public void leftWhileTheStopsLoadTheTimetableStillShowsOnReturn() throws Exception {
        long before = stopsAsked("1");
        ActivityController<ActivityHorariosWeb> screen = Robolectric.buildActivity(ActivityHorariosWeb.class).setup();
        activity = screen.get();
        firstStopsAsked(before);
        // Leaving and returning after the first stops request must still end in the loaded
        // timetable.
        screen.pause().resume();
        TestSupport.waitFor(() -> page().contains("Weekdays"));
    }

    @Test
    public void aLineWithoutTimetablesShowsTheEmptyPageWhenItsTabIsChosen() throws Exception {
        TestSupport.downloadTown("villaverde"); // line C runs no vehicles, so its server has no timetables
        activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
        TestSupport.waitFor(() -> page().contains("Daily"));
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // This town has three lines, so three tabs.
        assertEquals(3, tabs.getTabCount());
        tabs.getTabAt(2).select();
        TestSupport.waitFor(() -> page().contains("LINEA C"));

        // Line C's page shows "No disponible" with black text, keeps none of the first line's
        // "Daily" content, and raises no error dialog.
        assertTrue(page().contains("No disponible") && page().contains("color: #000000"));
        assertFalse(page().contains("Daily"));
        assertFalse(errorShown());
    }

    @Test
    public void aTimetableErrorShowsTheGeneralErrorAndHidesTheProgress() throws Exception {
        TestSupport.whileTheServerFails(() -> {
            activity = Robolectric.buildActivity(ActivityHorariosWeb.class).setup().get();
            TestSupport.waitFor(this::errorShown);
        });
        // Checked after the failing block: the progress bar ends GONE once the error is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
