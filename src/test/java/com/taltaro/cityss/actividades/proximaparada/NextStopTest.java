/*
 * Exercises the next-stop flow under Robolectric against the test transit server.
 * ActivityProxParadaEscoger picks a line in one of two ways: from a GPS fix through the
 * nearby-lines request, or, with location off, from a picker of all lines and then their variants.
 * It then starts ActivityProxParadaFinal, whose header, stop rows, periodic refresh and favourite
 * heart are checked. setUp must run first: it loads the city, grants location permissions and
 * enables GPS on the shadow location manager that fix() feeds. Request checks use counts taken
 * before acting, so entries already in the server's log don't count.
 */
package com.taltaro.cityss.actividades.proximaparada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import transitserver.TransitServer;

/** Next stop: a line near the position (or from all lines), then the stops along it. */
@RunWith(RobolectricTestRunner.class)
public class NextStopTest {

    /**
     * Opaque ARGB int of the colour the intents carry as "D32F2F" or "#D32F2F"; views report
     * colours as such ints, so the colour assertions compare against it.
     */
    private static final int LINE_1 = 0xFFD32F2F;

    private TransitServer server;
    /**
     * Shadow of the application's LocationManager; fix() pushes simulated locations through it,
     * and the location-off tests disable its providers.
     */
    private ShadowLocationManager location;
    /**
     * Time of the last simulated fix, starting at the wall clock; fix() advances it before each
     * use, so every fix is newer than the one before.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.downloadCity();
        // Both permissions are granted up front, so each test starts with location permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location = shadowOf(app.getSystemService(LocationManager.class));
        // GPS is on by default; the all-lines tests switch it and the network provider off again
        // before building the chooser.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Simulates one GPS fix, then drains the main looper so listeners posted there run before the
     * call returns. The accuracy argument is what the 50 m tests vary: 50f gets no request, 49.9f
     * gets one.
     */
    private void fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The 60000 ms is added before the value is used, so each fix is one minute after the
        // last; the elapsed-realtime stamp comes from the same millis, so both clocks agree.
        l.setTime(fixTime += 60000);
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(fixTime));
        location.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts logged requests starting with "GET /" plus the prefix, e.g. served("lines/nearby")
     * matches "GET /lines/nearby?lat=8.98&...". It counts the whole log, so callers compare
     * against a count taken earlier.
     */
    private int served(String prefix) {
        int n = 0;
        for (String r : server.getRequests()) if (r.startsWith("GET /" + prefix)) n++;
        return n;
    }

    private static int count(ListView list) {
        // A list with no adapter yet counts as empty, so waitFor(count > 0) can poll before the
        // chooser fills it.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter instead of reading a child of the ListView, so
        // the row exists whether or not it has been laid out.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Opens the chooser, feeds a 20 m fix at the point and waits for the nearby lines. It asserts
     * four entries, clicks the first and returns the intent the chooser started, so later tests
     * get the extras the real flow passes.
     */
    private Intent chooseNearbyLine(double lat, double lon) {
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        fix(lat, lon, 20f);
        ListView lines = escoger.findViewById(R.id.listview_lineas);
        TestSupport.waitFor(() -> count(lines) > 0);
        assertEquals(4, count(lines)); // lines 1 and 2 pass here, each both ways
        shadowOf(lines).performItemClick(0);
        return shadowOf(escoger).getNextStartedActivity();
    }

    private static int textColor(View row) {
        // Row probes: the label's text colour here, then the dot's fill colour (the default of its
        // GradientDrawable colour list), then the colour of the divider above the row.
        return ((TextView) row.findViewById(R.id.labelListViewItemProxParada)).getCurrentTextColor();
    }

    private static int dotColor(View row) {
        return ((GradientDrawable) row.findViewById(R.id.dotListViewItemProxParada).getBackground()).getColor().getDefaultColor();
    }

    private static int lineColor(View row) {
        return ((ColorDrawable) row.findViewById(R.id.topDividerListViewItemProxParada).getBackground()).getColor();
    }

    @Test
    public void listsTheLinesNearAFixAndOpensTheChosenOne() {
        Intent next = chooseNearbyLine(8.98, -79.52);

        // The nearby request echoes the fix coordinates exactly as given, plus a company
        // parameter.
        assertTrue(server.getRequests().contains("GET /lines/nearby?lat=8.98&lon=-79.52&company=20050000"));
        assertEquals(ActivityProxParadaFinal.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("ComercialCodigo"));
        // On the nearby path the colour extra has no '#', and the fix position travels on as the
        // UltimoLat/UltimoLon strings.
        assertEquals("D32F2F", next.getStringExtra("ComercialColor"));
        assertEquals("1-1", next.getStringExtra("LineaCodigo"));
        assertEquals("8.98", next.getStringExtra("UltimoLat"));
        assertEquals("-79.52", next.getStringExtra("UltimoLon"));
    }

    @Test
    public void aOneWayLineNearAFixIsListedOnce() {
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        // A fix further east than the first test's point: a line serving both directions gives two
        // entries, a one-way line only one.
        fix(8.98, -79.512, 20f);
        ListView lines = escoger.findViewById(R.id.listview_lineas);
        TestSupport.waitFor(() -> count(lines) > 0);
        assertEquals(3, count(lines)); // at the Market: line 1 both ways, line 3 one way
    }

    @Test
    public void withLocationOffAllLinesLeadsToTheChosenLinesVariants() {
        // With both providers off the chooser shows the location prompt instead of waiting for a
        // fix.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<ActivityProxParadaEscoger> controller = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup();
        ActivityProxParadaEscoger escoger = controller.get();

        // the prompt offers the settings, and all lines
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(escoger).getNextStartedActivity().getAction());
        // Pause and resume stand in for coming back from settings; the positive button of the
        // latest prompt then opens the all-lines picker.
        controller.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.cityselect_list);
        assertEquals(3, picker.getAdapter().getCount());
        shadowOf(picker).performItemClick(0);
        ListView variants = escoger.findViewById(R.id.listview_lineas);
        TestSupport.waitFor(() -> count(variants) > 0);
        assertTrue(server.getRequests().contains("GET /lines/variants?concesion=1"));
        assertEquals(2, count(variants));
        shadowOf(variants).performItemClick(1);

        Intent next = shadowOf(escoger).getNextStartedActivity();
        // On this path the colour keeps its '#', no position extras are set, and the chooser
        // finishes itself.
        assertEquals("#D32F2F", next.getStringExtra("ComercialColor"));
        assertEquals("1-2", next.getStringExtra("LineaCodigo"));
        assertNull(next.getStringExtra("UltimoLat"));
        assertTrue(escoger.isFinishing());

        // the line colour, here with its '#', reaches the header and the stops
        ActivityProxParadaFinal fin = Robolectric.buildActivity(ActivityProxParadaFinal.class, next).setup().get();
        // The final screen turns either colour form into the same int, for the header and for the
        // stop rows' dividers.
        assertEquals(LINE_1, ((ColorDrawable) fin.findViewById(R.id.rlayoutEnPantallaProxParada).getBackground()).getColor());
        ListView stops = fin.findViewById(R.id.listViewProxParada);
        TestSupport.waitFor(() -> count(stops) > 0);
        assertEquals(LINE_1, lineColor(row(stops, 3)));
    }

    @Test
    public void aLineWithASingleVariantOpensAtOnce() {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.cityselect_list)).performItemClick(2);
        // The variants request and the finish happen asynchronously, so both are awaited together.
        TestSupport.waitFor(() -> server.getRequests().contains("GET /lines/variants?concesion=3") && escoger.isFinishing());
        assertEquals("3-1", shadowOf(escoger).getNextStartedActivity().getStringExtra("LineaCodigo"));
    }

    /** The shown "no line near" dialog, or null. */
    private static AlertDialog noLineDialog(android.app.Activity activity) {
        // A dialog matches only while showing and only if its message is the no-signal string, so
        // an earlier dismissed dialog is not returned.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        boolean noLine = d != null && d.isShowing()
                && activity.getString(R.string.reinicio_nosenaldialog_texto).equals(shadowOf(d).getMessage().toString());
        return noLine ? d : null;
    }

    @Test
    public void aFixOf50mOrNoLineNearOffersRetryAllLinesOrCancel() {
        int asked = served("lines/nearby");
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        // A 50 m fix is refused: the no-line dialog appears and the nearby count stays unchanged.
        fix(8.98, -79.52, 50f);
        AlertDialog dialog = noLineDialog(escoger);
        assertNotNull(dialog);
        assertEquals(asked, served("lines/nearby"));

        // retry: a fix just under 50 m is used, but no line is near it
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A 49.9 m fix is used, so one nearby request goes out; no line is near that point, so a
        // new dialog (not the first one) appears.
        fix(8.5, -79.0, 49.9f);
        TestSupport.waitFor(() -> served("lines/nearby") == asked + 1 && noLineDialog(escoger) != null);
        assertNotSame(dialog, noLineDialog(escoger));

        // Neutral opens the all-lines picker and leaves the chooser running.
        noLineDialog(escoger).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.cityselect_list));
        assertFalse(escoger.isFinishing());

        ActivityProxParadaEscoger other = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        // A fresh chooser gets an accurate fix at the same empty spot; its negative button
        // finishes the activity.
        fix(8.5, -79.0, 10f);
        TestSupport.waitFor(() -> served("lines/nearby") == asked + 2 && noLineDialog(other) != null);
        noLineDialog(other).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void withNoFixTheWaitStillEndsInTheNearbyRequestOrTheNoLineDialog() {
        int asked = served("lines/nearby");
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        // Three seconds of main-looper time pass with no fix; either outcome is accepted, a nearby
        // request or the no-line dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> served("lines/nearby") > asked || noLineDialog(escoger) != null);
    }

    @Test
    public void aStopThatTheLineDoesNotServeShowsTheLineInItsOrder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProxParadaFinal.class)
                .putExtra("ComercialCodigo", "1").putExtra("ComercialColor", "#D32F2F").putExtra("LineaCodigo", "1")
                .putExtra("LineaDescrp", "LINE 1").putExtra("CodigoParada", "5") // Hospital: lines 2 and 3 only
                .putExtra("UltimoLat", "8.99").putExtra("UltimoLon", "-79.5");
        ListView stops = Robolectric.buildActivity(ActivityProxParadaFinal.class, intent).setup().get().findViewById(R.id.listViewProxParada);
        TestSupport.waitFor(() -> count(stops) == 4);
        assertEquals("West Park", ((TextView) row(stops, 0).findViewById(R.id.labelListViewItemProxParada)).getText().toString());
    }

    @Test
    public void showsTheStopsOfTheLineWithTheirStatusAndFollowsThePosition() {
        Intent intent = chooseNearbyLine(8.98, -79.52);
        ActivityProxParadaFinal fin = Robolectric.buildActivity(ActivityProxParadaFinal.class, intent).setup().get();

        assertEquals("1", ((TextView) fin.findViewById(R.id.textViewCodigoEnPantallaProxParada)).getText().toString());
        assertEquals(intent.getStringExtra("LineaDescrp"), ((TextView) fin.findViewById(R.id.textViewDescrLineaEnPantallaProxParada)).getText().toString());
        assertEquals(LINE_1, ((ColorDrawable) fin.findViewById(R.id.rlayoutEnPantallaProxParada).getBackground()).getColor());

        ListView stops = fin.findViewById(R.id.listViewProxParada);
        TestSupport.waitFor(() -> count(stops) > 0);
        // line 1 runs West Park, Central Square (here), Market, Harbour
        assertEquals(4, count(stops));
        // Row 0, already passed, is grey; row 1, the stop at the fix, has line-coloured text and a
        // blue dot; row 2, ahead, has black text with a line-coloured dot and divider.
        assertEquals(Color.GRAY, textColor(row(stops, 0)));
        assertEquals(LINE_1, textColor(row(stops, 1)));
        assertEquals(Color.BLUE, dotColor(row(stops, 1)));
        assertEquals(Color.BLACK, textColor(row(stops, 2)));
        assertEquals(LINE_1, dotColor(row(stops, 2)));
        assertEquals(LINE_1, lineColor(row(stops, 2)));

        // 20 s later the list is asked again for the new position
        fix(8.98, -79.512, 20f);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> server.getRequests().contains("GET /lines/stops?line=1-1&lat=8.98&lon=-79.512"));
        TestSupport.waitFor(() -> textColor(row(stops, 1)) == Color.GRAY);
        assertEquals(LINE_1, textColor(row(stops, 2)));
    }

    @Test
    public void theHeartKeepsTheLineAsAFavourite() {
        Intent intent = chooseNearbyLine(8.98, -79.52);
        ActivityProxParadaFinal fin = Robolectric.buildActivity(ActivityProxParadaFinal.class, intent).setup().get();
        ImageView heart = fin.findViewById(R.id.imageViewFavIconEnPantallaProxParada);
        heart.performClick();
        // Clicking the heart swaps it to the filled favourite icon.
        assertEquals(R.drawable.ic_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // kept after a restart
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
        assertTrue(MyApplication.AppState.favorites.hasLine("1-1"));
        fin = Robolectric.buildActivity(ActivityProxParadaFinal.class, intent).setup().get();
        heart = fin.findViewById(R.id.imageViewFavIconEnPantallaProxParada);
        assertEquals(R.drawable.ic_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // A second click removes the line from the favourites.
        heart.performClick();
        assertFalse(MyApplication.AppState.favorites.hasLine("1-1"));
    }
}
