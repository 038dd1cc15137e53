/*
 * Tests ActivityProxGuagua, the next-buses list for one stop, under Robolectric against the
 * TestSupport transit server. A screen is always reached the way a user reaches it: toStop opens
 * the stop list, picks a line's tab, finds the stop's row and taps it, and the intent that tap
 * starts builds the screen, so its extras and AppState.route are set by the real code. Refreshes
 * are detected by counting arrival requests for stop 1 in the server's log, and tearDown resets a
 * clock that a test fixed. The tests cover arrival rows and padding, timed and lifecycle
 * refreshes, the favourite star across a restart, the row menu and the line screen it opens, the
 * no-bus placeholder, connection errors and minute colours.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;


import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaFinal;
import com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;


import model.StopEntry;
import transitserver.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityProxGuaguaTest {

    private TransitServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.downloadCity();
    }

    @After
    public void tearDown() {
        server.setClock(System::currentTimeMillis);
    }

    /** Opens a stop's next buses as a user does: the stops screen, the tab of one of its lines, its row. */
    public static ActivityProxGuagua open(int tab, String stop) {
        // Built from the intent the stop list's tap started, so it works for a stop on any line's
        // tab.
        return Robolectric.buildActivity(ActivityProxGuagua.class, toStop(tab, stop)).setup().get();
    }

    private static Intent toStop(int tab, String stop) {
        ActivityEscogeParadaTabbed stops = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get();
        ((TabLayout) stops.findViewById(R.id.tabs)).getTabAt(tab).select();
        RecyclerView recycler = stops.findViewById(R.id.recycler);
        // A one-element array lets the lambda record the found row, since captured locals must be
        // effectively final.
        View[] row = new View[1];
        TestSupport.waitFor(() -> {
            // The adapter may not be set yet on early polls, so it is checked on every pass; the
            // loop ends as soon as a row matches.
            for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount() && row[0] == null; i++) {
                recycler.scrollToPosition(i); // the list opens on the stop nearest the device
                // Idling after each scroll lets the RecyclerView lay out and bind position i, so
                // findViewHolderForAdapterPosition can return its holder.
                ShadowLooper.idleMainLooper();
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
                if (holder != null && stop.equals(text(holder.itemView, R.id.nombre_parada))) row[0] = holder.itemView;
            }
            return row[0] != null;
        });
        row[0].performClick();
        // The intent the tap started, or null if it started nothing.
        return shadowOf(stops).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static long arrivalRequests(TransitServer server) {
        // Only arrival queries for stop 1 with both line and vehicle given as NULO are counted.
        return server.getRequests().stream().filter(r -> r.contains("stops/arrivals?stop=1&line=NULO&vehicle=NULO")).count();
    }

    @Test
    public void listsTheNextBusesAtTheStopEveryTenSeconds() {
        long before = arrivalRequests(server);
        ActivityProxGuagua activity = open(0, "Central Square");
        ListView list = activity.findViewById(R.id.list);
        // Waits for a request made after opening and for the first row to carry a bus id.
        TestSupport.waitFor(() -> arrivalRequests(server) > before
                && !text(list.getAdapter().getView(0, null, list), R.id.bus_id_substring).isEmpty());
        assertEquals("Central Square", ((TextView) activity.findViewById(R.id.route_name)).getText().toString());
        // The list has 15 rows here: four buses, then blank padding.
        assertEquals(15, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(text(row, R.id.bus_id_substring).matches("[12]"));
            // Each bus row shows its line, 1 or 2, and a vehicle number such as 101 or 202.
            assertTrue(text(row, R.id.bus_detail).matches("[12]0[12]"));
        }
        // the rows past the four buses are the blank padding rows
        assertEquals("", text(list.getAdapter().getView(4, null, list), R.id.bus_id_substring));
        // Padding rows also hide the line bar.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(14, null, list).findViewById(R.id.line_bar).getVisibility());

        long first = arrivalRequests(server);
        // A further request after the first shows that the list keeps refreshing.
        TestSupport.waitFor(() -> arrivalRequests(server) > first);
    }

    @Test
    public void leftWhileItsRequestIsPendingTheListRefreshesOnReturn() throws Exception {
        ActivityController<ActivityProxGuagua> screen = Robolectric.buildActivity(ActivityProxGuagua.class, toStop(0, "Central Square"));
        TestSupport.whileTheServerIsSilent(() -> {
            // With the server silent the first request stays pending and the progress bar shows;
            // the screen is paused while it waits.
            View progress = screen.setup().get().findViewById(R.id.progressBar);
            TestSupport.waitFor(() -> progress.getVisibility() == View.VISIBLE);
            screen.pause();
        });
        long before = arrivalRequests(server);
        // Resuming must send a new request.
        screen.resume();
        TestSupport.waitFor(() -> arrivalRequests(server) > before);
    }

    @Test
    public void theStarKeepsTheStopAsAFavouriteAfterARestart() {
        ActivityProxGuagua activity = open(0, "Market");
        ImageView star = activity.findViewById(R.id.favorite_btn);
        star.performClick();
        // The star's drawable resource shows the state: ic_star when the stop is a favourite,
        // ic_star_outline when not.
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        activity.finish();

        // Dropping AppState and calling init again reloads favourites from storage, so hasStop
        // checks what was saved; Market is stop 2.
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
        assertTrue(MyApplication.AppState.favorites.hasStop("2"));
        activity = open(0, "Market");
        star = activity.findViewById(R.id.favorite_btn);
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());

        // A second tap removes the favourite, and the removal also survives a re-init.
        star.performClick();
        assertEquals(R.drawable.ic_star_outline, shadowOf(star.getDrawable()).getCreatedFromResId());
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
        assertFalse(MyApplication.AppState.favorites.hasStop("2"));
    }

    @Test
    public void aTappedRowOffersItsLineAndClosingTheMenuRefreshesAgain() {
        ActivityProxGuagua activity = open(0, "Central Square");
        ListView list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && !text(list.getChildAt(0), R.id.bus_id_substring).isEmpty());

        // A tap on a bus row opens an options menu with only the line entry.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Opciones", shadowOf(menu).getTitle().toString());
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Ver la línea", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        menu.dismiss();
        // Dismissing the menu must lead to another arrival request.
        long closed = arrivalRequests(server);
        TestSupport.waitFor(() -> arrivalRequests(server) > closed);
    }

    /** Chooses "Ver la línea" on the first row of the given line and opens the screen it starts. */
    private static ActivityProxParadaFinal seeTheLine(ActivityProxGuagua activity, String line) {
        ListView list = activity.findViewById(R.id.list);
        int i = 0;
        while (!line.equals(((StopEntry) list.getAdapter().getItem(i)).lineId)) i++;
        list.performItemClick(list.getChildAt(i), i, 0);
        // Picks the menu's only item, Ver la línea.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Builds the line screen from the intent the choice started.
        return Robolectric.buildActivity(ActivityProxParadaFinal.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void seeTheLineShowsTheRowsLineFromThisStopAndUpComesBack() {
        ActivityProxGuagua activity = open(0, "Central Square");
        ListView list = activity.findViewById(R.id.list);
        // Waits until the fourth row carries a bus id.
        TestSupport.waitFor(() -> list.getChildCount() > 3 && !text(list.getChildAt(3), R.id.bus_id_substring).isEmpty());

        ActivityProxParadaFinal line = seeTheLine(activity, "1");
        assertEquals("1", ((TextView) line.findViewById(R.id.textViewCodigoEnPantallaProxParada)).getText().toString());
        assertEquals("LINE 1", ((TextView) line.findViewById(R.id.textViewDescrLineaEnPantallaProxParada)).getText().toString());
        assertEquals(Color.parseColor("#D32F2F"), ((ColorDrawable) line.findViewById(R.id.rlayoutEnPantallaProxParada).getBackground()).getColor());
        ListView stops = line.findViewById(R.id.listViewProxParada);
        TestSupport.waitFor(() -> stops.getAdapter() != null);
        // line 1 runs West Park, Central Square, Market, Harbour: the list begins with this stop, marked
        assertEquals(4, stops.getAdapter().getCount());
        assertEquals("1", ((Parada) stops.getAdapter().getItem(0)).getParada());
        // Item 0 is the stop opened from, stop 1, with getActivo set to 1.
        assertEquals("1", ((Parada) stops.getAdapter().getItem(0)).getActivo());
        assertEquals("6", ((Parada) stops.getAdapter().getItem(3)).getParada());
        // Up from the line screen leads back to ActivityProxGuagua.
        assertEquals(ActivityProxGuagua.class.getName(), line.getParentActivityIntent().getComponent().getClassName());

        line = seeTheLine(activity, "2");
        assertEquals("2", ((TextView) line.findViewById(R.id.textViewCodigoEnPantallaProxParada)).getText().toString());
        assertEquals(Color.parseColor("#1976D2"), ((ColorDrawable) line.findViewById(R.id.rlayoutEnPantallaProxParada).getBackground()).getColor());
    }

    @Test
    public void noBusesShowTheRecommendationWithNoLineAndAnErrorTheLostConnection() throws Exception {
        TestSupport.downloadTown("villaverde"); // only line C, which runs no vehicles, serves the Fairground
        ActivityProxGuagua activity = open(2, "Fairground");
        ListView list = activity.findViewById(R.id.list);
        // With no vehicles the list holds a placeholder whose lineId is *, waited for by value
        // since the first answer may come later.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && "*".equals(((StopEntry) list.getAdapter().getItem(0)).lineId));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.bus_km).getVisibility());
        // The placeholder shows the recommendation in bus_km, and the list is still padded to 15
        // rows.
        assertEquals("Consulta otra parada cercana", text(first, R.id.bus_km));
        assertEquals(15, list.getAdapter().getCount());

        TestSupport.whileTheServerFails(() -> {
            // A refresh falls due after ten seconds; with the server failing, the screen shows a
            // lost-connection toast.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            TestSupport.waitFor(() -> "Se ha perdido la conexión".equals(ShadowToast.getTextOfLatestToast()));
        });
        // the placeholder row offers no line, so no menu opens
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The tap adds no dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void drawsTheMinutesOfEachBusAndBlinksADepartureError() {
        server.setClock(() -> 660_000L); // 301 comes along line 3 to Harbour, where vehicle 101 waits to leave
        ActivityProxGuagua activity = open(0, "Harbour");
        ListView list = activity.findViewById(R.id.list);
        // Waits until row 1 shows vehicle 101, the bus whose departure is unconfirmed.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0 && "101".equals(text(list.getAdapter().getView(1, null, list), R.id.bus_detail)));

        View error = list.getAdapter().getView(1, null, list);
        TextView note = error.findViewById(R.id.bus_km);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Salida sin confirmar", note.getText().toString());
        // The note blinks through an animation set on it; the line bar is hidden and the minutes
        // take the accent colour.
        assertNotNull(note.getAnimation());
        assertEquals(View.INVISIBLE, error.findViewById(R.id.line_bar).getVisibility());
        assertEquals(activity.getColor(R.color.accent), ((TextView) error.findViewById(R.id.bus_minutes)).getCurrentTextColor());

        // the recycled row shows the next bus's minutes in its line's colour, without the blink
        View bus = list.getAdapter().getView(0, error, list);
        assertEquals("1", text(bus, R.id.bus_minutes));
        assertEquals("301", text(bus, R.id.bus_detail));
        assertEquals(View.INVISIBLE, note.getVisibility());
        assertNull(note.getAnimation());
        assertEquals(Color.parseColor("#388E3C"), ((TextView) bus.findViewById(R.id.bus_minutes)).getCurrentTextColor());
    }
}
