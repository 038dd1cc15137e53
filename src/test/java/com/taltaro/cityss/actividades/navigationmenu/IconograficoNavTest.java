package com.taltaro.cityss.actividades.navigationmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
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

import api.ServerConfig;
import app.location.LocationHelper;
import app.map.MapPoint;
import download.RouteDownloader;
import transitserver.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class IconograficoNavTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TransitServer server;
    private ActivityController<IconograficoNav> controller;
    private IconograficoNav nav;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.downloadCity();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        place(null, 0);
    }

    @After
    public void tearDown() {
        server.setClock(System::currentTimeMillis);
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl());
        ServerConfig.reset();
    }

    /** The last position LocationHelper hands out (its platform path keeps none yet). */
    private static void place(Double lat, double lon) throws Exception {
        Location location = lat == null ? null : new Location(LocationManager.GPS_PROVIDER);
        if (lat != null) { location.setLatitude(lat); location.setLongitude(lon); }
        java.lang.reflect.Field field = LocationHelper.class.getDeclaredField("lastLocation");
        field.setAccessible(true);
        field.set(LocationHelper.getInstance(), location);
    }

    /** Opens the map as the splash does; waits for its first vehicles. */
    private void open() {
        Intent intent = new Intent(app, IconograficoNav.class).putExtra("EXTRA_VENGO_DE_SPLASH", true);
        controller = Robolectric.buildActivity(IconograficoNav.class, intent).setup();
        nav = controller.get();
        ((SupportMapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        TestSupport.waitFor(() -> map != null && !map.getCircles().isEmpty());
    }

    private List<String> titles() {
        return map.getMarkers().stream().filter(Marker::isVisible).map(Marker::getTitle).collect(Collectors.toList());
    }

    private Marker marker(String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private boolean routeDrawn() {
        return map.getPolylines().stream().anyMatch(p -> p.getColor() == Color.parseColor("#007FFF"));
    }

    /** Requests served for this path (any query), or starting with this path and query. */
    private long served(String request) {
        return server.getRequests().stream().filter(r -> r.equals(request) || r.startsWith(request.contains("?") ? request : request + "?")).count();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks a labelled button (android.R.id.button1: positive, button2: negative) of the latest dialog. */
    private void click(int buttonId, String label) {
        Button button = ShadowDialog.getLatestDialog().findViewById(buttonId);
        assertEquals(label, button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnTheCityWithEachLineTraceInItsColour() {
        open();
        // without a position: stop "1", at the city's centre; traces in the line colour, see-through
        assertEquals(8.98, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-79.52, map.getCameraPosition().target.longitude, 1e-6);
        for (String line : new String[]{"1", "2", "3"}) {
            List<?> points = CityData.renderedPaths.get(line).getPoints();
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
        assertTrue(map.getPolylines().stream().noneMatch(p -> p.getPoints().size() > 2));
        shadowOf(nav).clickMenuItem(R.id.menuVehiculos);
        assertTrue(titles().containsAll(List.of("Harbour Café", "Central Bookshop")));
        shadowOf(nav).clickMenuItem(R.id.menuRecomendaciones);
        assertTrue(titles().containsAll(List.of("Cathedral", "Bay Viewpoint", "Botanical Garden")));
    }

    @Test
    public void vehiclesAreDrawnAndMovedOnEachRefresh() {
        long start = System.currentTimeMillis();
        server.setClock(() -> start);
        open();
        assertEquals(5, map.getCircles().size());
        Marker first = marker("Vehículo 301");
        assertTrue(first.isVisible() && first.getIcon() != null);
        List<Object> before = map.getCircles().stream().map(Circle::getCenter).collect(Collectors.toList());

        CityData.renderedPaths.put("3", new PolylineOptions().add(new LatLng(0, 0), new LatLng(0, 1)));
        server.setClock(() -> start + 60000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> !map.getMarkers().contains(first) && map.getCircles().size() == 5);
        // the last answer's markers are gone, the new ones stand further along, away from a path hidden
        assertEquals(1, map.getMarkers().stream().filter(m -> "Vehículo 301".equals(m.getTitle())).count());
        assertNotEquals(before, map.getCircles().stream().map(Circle::getCenter).collect(Collectors.toList()));
        assertFalse(marker("Vehículo 301").isVisible());
        assertTrue(marker("Vehículo 101").isVisible());
    }

    @Test
    public void tappingAStopShowsItsArrivalsInTheSheet() {
        open();
        Marker stop = marker("Central Square");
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
    public void walkingRoutesGoToTheNearestStopAndToTheSelectedOne() throws Exception {
        place(8.982, -79.514);
        open();
        View fab = nav.findViewById(R.id.fab);
        assertTrue(fab.isEnabled());
        fab.performClick();
        TestSupport.waitFor(this::routeDrawn);
        assertEquals(1, served("GET /walking-route?fromLat=8.982&fromLon=-79.514&toLat=8.98&toLon=-79.512"));   // the Market
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTitle().startsWith("Total: ") && m.isInfoWindowShown()));
        assertEquals(8.981, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-79.513, map.getCameraPosition().target.longitude, 1e-6);
        shadowOf(nav).clickMenuItem(R.id.menuFavorito);
        assertFalse(routeDrawn());

        Marker harbour = marker("Harbour");
        map.getOnMarkerClickListener().onMarkerClick(harbour);
        TestSupport.waitFor(harbour::isInfoWindowShown);
        View distance = nav.findViewById(R.id.iv_imgInfoDistanciaMin);
        assertEquals(View.VISIBLE, distance.getVisibility());
        distance.performClick();
        TestSupport.waitFor(this::routeDrawn);
        assertEquals(1, served("GET /walking-route?fromLat=8.982&fromLon=-79.514&toLat=8.98&toLon=-79.505"));
    }

    @Test
    public void aFailedRouteRequestTakesTheSpinnerDown() throws Exception {
        place(8.982, -79.514);
        open();
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getBaseUrl() + "missing/");
        ServerConfig.reset();
        nav.findViewById(R.id.fab).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        TestSupport.waitFor(() -> served("GET /missing/walking-route") == 1);
        TestSupport.waitFor(() -> !spinner.isShowing());
        assertFalse(routeDrawn());
    }

    @Test
    public void aNewerCityVersionOffersTheUpdateThroughTheCityPicker() {
        CityData.version = "240101000000";
        open();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        click(android.R.id.button2, nav.getString(R.string.lbl_continue));
        assertEquals("pan", ActivityCiudad.ciudadGlobal);
        assertEquals(ActivityCiudad.class.getName(), started(nav));
    }

    @Test
    public void theRetryDialogDownloadsAgainOnRetryOnly() {
        open();
        long downloads = served("GET /city");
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
        place(8.98, -79.52);
        CityData.cityId = "col";   // the stored city is not the one the device is in
        open();
        TestSupport.waitFor(() -> shadowOf(nav).peekNextStartedActivity() != null);
        assertEquals(1, served("GET /cities?lat=8.98&lon=-79.52"));
        Intent picker = shadowOf(nav).peekNextStartedActivity();
        assertEquals(ActivityCiudad.class.getName(), started(nav));
        assertEquals("pan", ActivityCiudad.ciudadGlobal);

        ActivityCiudad ciudad = Robolectric.buildActivity(ActivityCiudad.class, picker).setup().get();
        TestSupport.waitFor(() -> shadowOf(ciudad).peekNextStartedActivity() != null);
        assertEquals(ActivityWelcome.class.getName(), started(ciudad));
        assertEquals("pan", CityData.cityId);
    }

    @Test
    public void theToolbarTitleOffersTheCityPicker() {
        open();
        // no language chosen yet: the city's name in the device's language
        TextView title = nav.findViewById(R.id.toolbarTitle);
        assertEquals("Panama", title.getText().toString());
        title.performClick();
        click(android.R.id.button1, nav.getString(android.R.string.ok));
        assertEquals(ActivityCiudad.class.getName(), started(nav));
    }

    @Test
    public void thePositionIsReportedOnceWhenTheCityAsks() {
        MyApplication.AppState.reportLocation = true;
        open();
        TestSupport.waitFor(() -> !MyApplication.AppState.reportLocation);
        assertEquals(1, served("POST /device/location?city=pan&lat=0.0&lon=0.0&device="));
        long checks = served("GET /city/version");
        controller.pause().resume();
        TestSupport.waitFor(() -> served("GET /city/version") > checks);
        assertEquals(1, served("POST /device/location"));
    }
}
