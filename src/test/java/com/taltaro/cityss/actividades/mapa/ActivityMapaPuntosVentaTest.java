/*
 * Checks the sales-point map under Robolectric, reached the way a user does: the main map's drawer
 * item. The map is centred on the middle of the city bounds in MapSettings, asks the server for
 * sales points, and shows them along with the promotions from MapPoint. The sales menu item hides
 * and shows the promotions. A failed request shows a panel whose retry fetches again. open() keeps
 * the activity and its GoogleMap in fields for the assertions.
 */
package com.taltaro.cityss.actividades.mapa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import app.map.MapPoint;
import app.map.MapSettings;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapaPuntosVentaTest {

    private ActivityMapaPuntosVenta activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
    }

    /**
     * Set by the getMapAsync callback; open() waits until it is filled.
     */
    private GoogleMap map;

    private List<String> titles() {
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ActivityMapaPuntosVenta.class, intent).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        TestSupport.waitFor(() -> map != null);
    }

    /** As a user comes: the main map, then its drawer's item. */
    private static Intent fromTheDrawer() {
        IconograficoNav main = Robolectric.buildActivity(IconograficoNav.class).setup().get();
        // Idling first lets the main map finish its setup before the drawer is opened, without
        // animation, and its item is fired.
        ShadowLooper.idleMainLooper();
        ((DrawerLayout) main.findViewById(R.id.base_drawer_layout)).openDrawer(GravityCompat.START, false);
        NavigationView drawer = main.findViewById(R.id.nav_bar_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_viapie_mapa, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theDrawerItemOpensTheMapWithTheSalesPointsOnTheCityBounds() throws Exception {
        // Only the fine permission is granted here, and my-location is enabled; the next test
        // grants nothing and finds it off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = fromTheDrawer();
        assertEquals(ActivityMapaPuntosVenta.class.getName(), intent.getComponent().getClassName());

        open(intent);
        TestSupport.waitFor(() -> titles().contains("Oficina Aeropuerto"));
        assertTrue(titles().containsAll(List.of("Kiosco Plaza Central", "Estanco del Mercado",
                "Taquilla Terminal Sur", "Papelería Universidad")));
        LatLng target = map.getCameraPosition().target;
        // The camera target is the midpoint of the bounds, checked to four decimals.
        assertEquals((MapSettings.limitSouth + MapSettings.limitNorth) / 2, target.latitude, 1e-4);
        assertEquals((MapSettings.limitWest + MapSettings.limitEast) / 2, target.longitude, 1e-4);
        assertTrue(MapSettings.limitNorth > MapSettings.limitSouth && MapSettings.limitEast > MapSettings.limitWest);
        assertTrue(TestSupport.server().getRequests().stream()
                .anyMatch(r -> r.contains("sales-points?lat=" + MapSettings.centerLat)));
        assertTrue(map.isMyLocationEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.empty_message_layout).getVisibility());
    }

    @Test
    public void theSalesMenuItemTogglesThePromotions() {
        open(fromTheDrawer());
        TestSupport.waitFor(() -> titles().contains("Oficina Aeropuerto"));
        int promotions = MapPoint.promociones.length;
        assertTrue(promotions > 0);
        assertFalse(map.isMyLocationEnabled());
        // The five sales points plus one marker per promotion; each click of the sales item
        // removes or restores only the promotions.
        assertEquals(5 + promotions, map.getMarkers().size());

        shadowOf(activity).clickMenuItem(R.id.menu_sales);
        assertEquals(5, map.getMarkers().size());
        shadowOf(activity).clickMenuItem(R.id.menu_sales);
        assertEquals(5 + promotions, map.getMarkers().size());
    }

    @Test
    public void aServerErrorShowsThePanelAndItsRetryFetchesAgain() throws Exception {
        Intent intent = fromTheDrawer();
        // While the server fails, only the promotion markers reach the map and the panel becomes
        // visible.
        TestSupport.whileTheServerFails(() -> {
            open(intent);
            TestSupport.waitFor(() -> activity.findViewById(R.id.empty_message_layout).getVisibility() == View.VISIBLE);
        });
        View panel = activity.findViewById(R.id.empty_message_layout);
        assertEquals(MapPoint.promociones.length, map.getMarkers().size());

        activity.findViewById(R.id.retry_button).performClick();
        // The retry hides the panel at once, before the new answer arrives, and the panel stays
        // hidden once the points load.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        TestSupport.waitFor(() -> titles().contains("Oficina Aeropuerto"));
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }
}
