/*
 * Tests ActivityEscogeParadaTabbed, the stop list with one tab per line, under Robolectric against
 * the TransitServer returned by TestSupport.server. The server's request log tells whether the
 * screen asked for a line's stops, and some tests pin the server's clock to a fixed time so
 * arrival texts are predictable; tearDown hands the clock back to system time. The tests cover tab
 * and row contents, alerts, timed refreshes and their lifecycle, the tap that opens a stop,
 * arrival texts and a change of city.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import transitserver.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityEscogeParadaTabbedTest {

    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.downloadCity();
    }

    @After
    public void tearDown() {
        // Undoes setClock calls made by tests that fix the server's time.
        server.setClock(System::currentTimeMillis);
    }

    private static String name(RecyclerView recycler, int position) {
        // getChildAt indexes attached row views, not adapter positions; they match while the list
        // shows its top, and a missing child yields null so the name can be polled.
        View row = recycler.getChildAt(position);
        return row == null ? null : ((TextView) row.findViewById(R.id.nombre_parada)).getText().toString();
    }

    private long nearbyRequests(String line) {
        return server.getRequests().stream().filter(r -> r.contains("stops/nearby?line=" + line + "&")).count();
    }

    @Test
    public void showsEachLineAsATabWithItsStopsAndArrivalsAndOpensTheTappedStop() {
        ActivityEscogeParadaTabbed activity = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        assertEquals(3, tabs.getTabCount());
        assertEquals("1", tabs.getTabAt(0).getText());
        assertEquals(0, tabs.getSelectedTabPosition());
        // Rows fill in after the response arrives, hence the wait for all four.
        TestSupport.waitFor(() -> recycler.getChildCount() == 4);
        assertEquals("West Park", name(recycler, 0));
        assertEquals("Harbour", name(recycler, 3));
        assertTrue(nearbyRequests("1") > 0);

        // line 2 passes the Hospital stop, whose alert the server reports with state 0; a row tapped
        // as the list is replaced does nothing
        tabs.getTabAt(1).select();
        recycler.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.waitFor(() -> recycler.getChildCount() == 4 && "South Terminal".equals(name(recycler, 0)));
        assertTrue(nearbyRequests("2") > 0);
        View hospital = recycler.getChildAt(3);
        assertEquals("Stop moved 50 m because of roadworks", ((TextView) hospital.findViewById(R.id.estado_parada)).getText().toString());
        // The icon is per row: shown for the stop with an alert, gone for the first row, which has
        // none.
        assertEquals(View.VISIBLE, hospital.findViewById(R.id.alert_icon).getVisibility());
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.alert_icon).getVisibility());
        long line2 = nearbyRequests("2");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> nearbyRequests("2") > line2);

        recycler.getChildAt(1).performClick();
        // The tap stores the tapped stop, id 1 named Central Square, in AppState before starting
        // ActivityProxGuagua.
        assertEquals("1", MyApplication.AppState.route.getData().id);
        assertEquals("Central Square", MyApplication.AppState.getRouteName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProxGuagua.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAnswerAfterThePauseStartsNoRefreshWhileStoppedAndTheReturnRefreshes() throws Exception {
        ActivityController<ActivityEscogeParadaTabbed> screen = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup();
        View progress = screen.get().findViewById(R.id.progress);
        // Waits for the first load to finish before the silent period starts.
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        TestSupport.whileTheServerIsSilent(() -> { // the next refresh fails only after the pause
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            screen.pause();
        });
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        screen.stop();
        long asked = nearbyRequests("1");
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 1000; // time for a request to reach the server
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(asked, nearbyRequests("1"));
        // Coming back through restart, start and resume sends a new request.
        screen.restart().start().resume();
        TestSupport.waitFor(() -> nearbyRequests("1") > asked);
    }

    @Test
    public void eachStopShowsTheMinutesToTheLinesFirstVehicleOrItsArrival() {
        server.setClock(() -> 660_000L); // vehicle 102 waits at West Park, 101 at Harbour, the ends of line 1
        ActivityEscogeParadaTabbed activity = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Statuses fill in after the rows appear, so the wait also checks the last row's status.
        TestSupport.waitFor(() -> recycler.getChildCount() == 4 && !status(recycler, 3).isEmpty());
        // Row 0 is West Park, where vehicle 102 waits, so it reads llegando; Central Square, next
        // on the line, is 5 minutes from the same vehicle.
        assertEquals("Vehículo 102: llegando", status(recycler, 0));
        assertEquals("Vehículo 102: 5 min", status(recycler, 1));
        assertEquals("Vehículo 101: llegando", status(recycler, 3));
    }

    @Test
    public void afterAnotherCityIsLoadedTheScreenShowsItsStops() throws Exception {
        RecyclerView before = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get().findViewById(R.id.recycler);
        // The first screen fully loads the default city before the town is switched.
        TestSupport.waitFor(() -> before.getChildCount() == 4);
        TestSupport.downloadTown("villaverde");
        RecyclerView recycler = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get().findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.getChildCount() > 0);
        // The new screen lists villaverde's two stops instead of the four from before.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Town Hall", name(recycler, 0));
        assertEquals("River", name(recycler, 1));
    }

    private static String status(RecyclerView recycler, int position) {
        // Reads the status line of the row at that child index.
        return ((TextView) recycler.getChildAt(position).findViewById(R.id.estado_parada)).getText().toString();
    }
}
