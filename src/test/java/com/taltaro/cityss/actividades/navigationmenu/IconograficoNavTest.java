/*
 * Exercises the main map screen under Robolectric with a downloaded city, granted location and a
 * fix at the city centre. open() starts the screen as the splash does and waits for the first
 * vehicles, whose circles mark that the map is ready. The tests cover line traces, layer toggles
 * in the menu, vehicle refreshes, stop arrivals in the bottom sheet, walking routes, the update
 * and retry dialogs, and the checks for another city that lead to the picker. served() counts what
 * the server logged, which lets the tests tell whether a request was repeated or held back.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.actividades.welcome.ActivityWelcome;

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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.location.LocationHelper;
import app.map.MapPoint;
import download.RouteDownloader;
import transitserver.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class IconograficoNavTest {
    /**
     * map is filled by the getMapAsync callback in open(); controller lets tests drive the
     * screen's lifecycle.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TransitServer server;
    private ActivityController<IconograficoNav> controller;
    private IconograficoNav nav;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // The activity returned by the download is the host to which the location helper connects
        // before the fix is placed.
        FragmentActivity host = TestSupport.downloadCity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // as the splash does, then a fix at the city centre (stop "1")
        LocationHelper.getInstance().connectOnStart(host);
        TestSupport.place(8.98, -79.52);
    }

    @After
    public void tearDown() {
        // Tests freeze the server clock to make vehicle positions predictable, so it is restored
        // to real time after each one.
        server.setClock(System::currentTimeMillis);
    }

    /** Opens the map as the splash does; waits for its first vehicles. */
    private void open() {
        Intent intent = new Intent(app, IconograficoNav.class).putExtra("EXTRA_VENGO_DE_SPLASH", true);
        controller = Robolectric.buildActivity(IconograficoNav.class, intent).setup();
        nav = controller.get();
        ((SupportMapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // The map counts as ready once at least one vehicle circle is drawn.
        TestSupport.waitFor(() -> map != null && !map.getCircles().isEmpty());
    }

    private List<String> titles() {
        // Only visible markers count, so a layer turned off in the menu drops out of the titles.
        return map.getMarkers().stream().filter(Marker::isVisible).map(Marker::getTitle).collect(Collectors.toList());
    }

    private Marker marker(String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private boolean routeDrawn() {
        // The walking route is told apart from the line traces by its colour.
        return map.getPolylines().stream().anyMatch(p -> p.getColor() == Color.parseColor("#007FFF"));
    }

    /** Requests served for this path (any query), or starting with this path and query. */
    private long served(String request) {
        return served(server, request);
    }

    private static long served(TransitServer server, String request) {
        // A request with no query matches itself or itself followed by "?". "GET /vehicles" counts
        // "GET /vehicles" and "GET /vehicles?x=1" but not "GET /vehiclesX". A request with a query
        // matches any logged request starting with it.
        return server.getRequests().stream().filter(r -> r.equals(request) || r.startsWith(request.contains("?") ? request : request + "?")).count();
    }

    private static String started(Activity activity) {
        // Consumes the started intent, so a second call reads the next one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a labelled button (android.R.id.button1: positive, button2: negative) of the latest dialog. */
    private void click(int buttonId, String label) {
        Button button = ShadowDialog.getLatestDialog().findViewById(buttonId);
        // Asserting the label first makes sure the expected dialog, and the expected button, is
        // the one being clicked.
        assertEquals(label, button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnTheCityWithEachLineTraceInItsColour() {
        open();
        // at the centre: on stop "1"; traces in the line colour, see-through
        assertEquals(8.98, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-79.52, map.getCameraPosition().target.longitude, 1e-6);
        for (String line : new String[]{"1", "2", "3"}) {
            List<?> points = CityData.renderedPaths.get(line).getPoints();
            // Only the low 24 bits are compared, so the trace's transparency does not affect the
            // colour match.
            assertTrue(line, map.getPolylines().stream().anyMatch(p -> p.isVisible() && p.getPoints().equals(points)
                    && (p.getColor() & 0xFFFFFF) == (Color.parseColor(CityData.lines.get(line).color) & 0xFFFFFF)));
        }
    }

    @Test
    public void theMenuTogglesShowStopsPromotionsAndPointsOfInterest() {
        open();
        List<String> stops = Arrays.stream(MapPoint.paradas).map(p -> p.markerOptions.getTitle()).collect(Collectors.toList());
        assertEquals(8, stops.size());
        assertTrue(titles().containsAll(stops));
        assertFalse(titles().contains("Harbour Café"));

        shadowOf(nav).clickMenuItem(R.id.menuParadas);
        assertTrue(titles().stream().noneMatch(stops::contains));
        // Hiding the stops also takes the line traces down: no polyline with more than two points
        // is left.
        assertTrue(map.getPolylines().stream().noneMatch(p -> p.getPoints().size() > 2));
        shadowOf(nav).clickMenuItem(R.id.menuVehiculos);
        assertTrue(titles().containsAll(List.of("Harbour Café", "Central Bookshop")));
        shadowOf(nav).clickMenuItem(R.id.menuRecomendaciones);
        assertTrue(titles().containsAll(List.of("Cathedral", "Bay Viewpoint", "Botanical Garden")));
    }

    @Test
    public void vehiclesAreDrawnAndMovedOnEachRefreshAndThoseOfALineWithoutTraceHidden() throws Exception {
        TransitServer town = TestSupport.town("villaverde");
        TestSupport.downloadTown("villaverde");
        long start = System.currentTimeMillis();
        // With the clock frozen at start, the first answer is predictable; moving it 60 s on makes
        // the next refresh place the vehicles further along.
        town.setClock(() -> start);
        open();
        assertEquals(2, map.getCircles().size());
        Marker first = marker("Vehículo 101");
        assertTrue(first.isVisible() && first.getIcon() != null);
        List<Object> before = map.getCircles().stream().map(Circle::getCenter).collect(Collectors.toList());

        town.setClock(() -> start + 60000);
        // Ten seconds of idling reaches the next scheduled refresh.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> !map.getMarkers().contains(first) && map.getCircles().size() == 2);
        // the last answer's markers are gone, the new ones stand further along; line B publishes no trace
        assertEquals(1, map.getMarkers().stream().filter(m -> "Vehículo 101".equals(m.getTitle())).count());
        assertNotEquals(before, map.getCircles().stream().map(Circle::getCenter).collect(Collectors.toList()));
        assertTrue(marker("Vehículo 101").isVisible());
        assertFalse(marker("Vehículo 201").isVisible());
        town.setClock(System::currentTimeMillis);
    }

    @Test
    public void vehiclesRefreshAgainAfterLeavingWhileTheirRequestWasPending() throws Exception {
        open();
        // The refresh's request stays unanswered while the screen stops; on return, a new request
        // must still go out.
        TestSupport.whileTheServerIsSilent(() -> {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the next refresh asks it
            controller.pause().stop();
        });
        long before = served("GET /vehicles");
        controller.restart().start().resume();
        TestSupport.waitFor(() -> served("GET /vehicles") > before);
    }

    @Test
    public void tappingAStopShowsItsArrivalsInTheSheet() {
        open();
        Marker stop = marker("Central Square");
        // The map's own listener is called directly, since no touch reaches the map here.
        map.getOnMarkerClickListener().onMarkerClick(stop);
        TestSupport.waitFor(stop::isInfoWindowShown);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(nav.findViewById(R.id.bottomsheetviewNav)).getState());
        assertEquals("Central Square", ((TextView) nav.findViewById(R.id.tv_textnombreParada)).getText().toString());
        CharSequence arrivals = ((TextView) nav.findViewById(R.id.textInfoParada)).getText();
        // lines 1 and 2 pass there
        assertTrue(arrivals.toString(), arrivals.toString().contains(" L1 ") && arrivals.toString().contains(" L2 "));
        assertFalse(arrivals.toString().contains(" L3 "));
    }

    @Test
    public void walkingRoutesGoToTheNearestStopAndToTheSelectedOne() {
        open();
        // From 8.982, -79.514 the nearest stop is the Market at 8.98, -79.512. The camera goes to
        // their midpoint: (8.982 + 8.98) / 2 = 8.981 and (-79.514 + -79.512) / 2 = -79.513.
        TestSupport.place(8.982, -79.514);
        View fab = nav.findViewById(R.id.fab);
        assertTrue(fab.isEnabled());
        fab.performClick();
        TestSupport.waitFor(this::routeDrawn);
        assertEquals(1, served("GET /walking-route?fromLat=8.982&fromLon=-79.514&toLat=8.98&toLon=-79.512"));   // the Market
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTitle().startsWith("Total: ") && m.isInfoWindowShown()));
        assertEquals(8.981, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-79.513, map.getCameraPosition().target.longitude, 1e-6);
        // The favourite menu item clears the drawn route.
        shadowOf(nav).clickMenuItem(R.id.menuFavorito);
        assertFalse(routeDrawn());

        Marker harbour = marker("Harbour");
        map.getOnMarkerClickListener().onMarkerClick(harbour);
        TestSupport.waitFor(harbour::isInfoWindowShown);
        View distance = nav.findViewById(R.id.iv_imgInfoDistanciaMin);
        assertEquals(View.VISIBLE, distance.getVisibility());
        distance.performClick();
        TestSupport.waitFor(this::routeDrawn);
        // The second route goes from the same fix to the tapped Harbour stop rather than to the
        // nearest one.
        assertEquals(1, served("GET /walking-route?fromLat=8.982&fromLon=-79.514&toLat=8.98&toLon=-79.505"));
    }

    @Test
    public void aFailedRouteRequestTakesTheSpinnerDown() throws Exception {
        open();
        TestSupport.place(8.982, -79.514);
        Dialog[] spinner = new Dialog[1];
        TestSupport.whileTheServerFails(() -> {
            nav.findViewById(R.id.fab).performClick();
            spinner[0] = ShadowDialog.getLatestDialog();
            assertTrue(spinner[0].isShowing());
            // While the server fails, the route request is logged under "/missing", and the
            // spinner must be dismissed after it.
            TestSupport.waitFor(() -> served("GET /missing/walking-route") == 1);
            TestSupport.waitFor(() -> !spinner[0].isShowing());
        });
        assertFalse(routeDrawn());
    }

    @Test
    public void aNewerCityVersionOffersTheUpdateWhichThePickerLoadsAtOnceBackToTheMap() throws Exception {
        // The button2 answer, labelled continue, sets ciudadGlobal to the current city and opens
        // the picker. The picker loads the update at once and returns to the map in a fresh task,
        // with the version of the update.
        TestSupport.town("panama-update"); // the city's server now holds a newer version
        open();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(android.R.id.button2, nav.getString(R.string.lbl_continue));
        assertEquals("pan", ActivityCiudad.ciudadGlobal);
        Intent picker = shadowOf(nav).getNextStartedActivity();
        assertEquals(ActivityCiudad.class.getName(), picker.getComponent().getClassName());

        ActivityCiudad ciudad = Robolectric.buildActivity(ActivityCiudad.class, picker).setup().get();
        TestSupport.waitFor(() -> shadowOf(ciudad).peekNextStartedActivity() != null);
        Intent next = shadowOf(ciudad).getNextStartedActivity();
        assertEquals(IconograficoNav.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("250101000000", CityData.version);
    }

    @Test
    public void theRetryDialogDownloadsAgainOnRetryOnly() {
        open();
        long downloads = served("GET /city");
        // Reporting a download error shows the retry dialog. "Salir" leaves the city untouched
        // while vehicle refreshes go on; "Reintentar" downloads it exactly once more and starts
        // the map again.
        nav.onResult(RouteDownloader.DownloadResult.Error);
        click(android.R.id.button2, "Salir");
        long refreshes = served("GET /vehicles");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> served("GET /vehicles") > refreshes);
        assertEquals(downloads, served("GET /city"));

        nav.onResult(RouteDownloader.DownloadResult.Error);
        click(android.R.id.button1, "Reintentar");
        TestSupport.waitFor(() -> shadowOf(nav).peekNextStartedActivity() != null);
        assertEquals(downloads + 1, served("GET /city"));
        assertEquals(IconograficoNav.class.getName(), started(nav));
    }

    @Test
    public void fromTheSplashAnotherCityHereOpensThePickerWhichLoadsIt() throws Exception {
        // The villaverde server answers for the fix, so the map asks it once for the cities there
        // and opens the picker preset to "vlv". That city is then downloaded and followed by the
        // welcome screen.
        TransitServer town = TestSupport.town("villaverde"); // the server of the city the device is in
        open();
        TestSupport.waitFor(() -> shadowOf(nav).peekNextStartedActivity() != null);
        assertEquals(1, served(town, "GET /cities?lat=8.98&lon=-79.52"));
        Intent picker = shadowOf(nav).peekNextStartedActivity();
        assertEquals(ActivityCiudad.class.getName(), started(nav));
        assertEquals("vlv", ActivityCiudad.ciudadGlobal);

        ActivityCiudad ciudad = Robolectric.buildActivity(ActivityCiudad.class, picker).setup().get();
        TestSupport.waitFor(() -> shadowOf(ciudad).peekNextStartedActivity() != null);
        assertEquals(ActivityWelcome.class.getName(), started(ciudad));
        assertEquals("vlv", CityData.cityId);
    }

    @Test
    public void theToolbarTitleOffersTheCityPicker() {
        open();
        // no language chosen yet: the city's name in the device's language
        TextView title = nav.findViewById(R.id.toolbarTitle);
        // With no language chosen, the title is the city's name in the device's language.
        assertEquals("Panama", title.getText().toString());
        title.performClick();
        click(android.R.id.button1, nav.getString(android.R.string.ok));
        assertEquals(ActivityCiudad.class.getName(), started(nav));
    }

    @Test
    public void aNewlyLoadedCityGetsThePositionReportedOnce() throws Exception {
        open();
        TestSupport.place(8.982, -79.514);
        TransitServer town = TestSupport.town("villaverde");
        long reports = served(town, "POST /device/location");
        TestSupport.downloadTown("villaverde");
        // A successful result starts a new map screen, and that screen reports the position to the
        // new city's server exactly once. The device id varies, so the query is matched only up to
        // "device=".
        nav.onResult(RouteDownloader.DownloadResult.OK); // as the download of another city ends
        ActivityController<IconograficoNav> next = Robolectric.buildActivity(IconograficoNav.class,
                shadowOf(nav).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> served(town, "POST /device/location") > reports);
        assertEquals(1, served(town, "POST /device/location?city=vlv&lat=8.982&lon=-79.514&device="));
        long checks = served(town, "GET /city/version");
        // A pause and resume triggers a fresh version check but no second position report.
        next.pause().resume();
        TestSupport.waitFor(() -> served(town, "GET /city/version") > checks);
        assertEquals(reports + 1, served(town, "POST /device/location"));
    }
}
