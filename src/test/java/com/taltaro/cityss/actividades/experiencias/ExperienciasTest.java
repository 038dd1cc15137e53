/*
 * Walks the experiences flow under Robolectric on the city downloaded before each test: the drawer
 * item opens a list of experiences, and a row opens a detail whose grid cells open a page for one
 * item. The list's help buttons open WhatsApp. A city without experiences shows an empty message,
 * and a date without data adds no cell. Entries near the position are marked as recommended. The
 * item page shows the entry and its stop on a map, even after being left while it loads. The
 * helpers chain screens by building each next activity from the intent the previous one started.
 */
package com.taltaro.cityss.actividades.experiencias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExperienciasTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from the default city; some tests then download another town over it.
        TestSupport.downloadCity();
    }

    /** The next screen the activity started, skipping the permission request. */
    public static Intent started(Activity from) {
        Intent intent;
        // Each read consumes an intent, and those without a component, such as the permission
        // request, are passed over. The method returns null once the queue is empty.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper after setup runs the posted work that fills adapters and lays out
        // rows, which row() and cell() depend on.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int shown(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static View row(ExperienciaListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.experiencia_list);
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so
        // this fails on an empty or unlaid list.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private ExperienciaDetailActivity openDetail(Intent toList, int position) {
        ExperienciaListActivity list = open(ExperienciaListActivity.class, toList);
        row(list, position).performClick();
        // The detail is built from the intent the tapped row started, so it receives whatever
        // extras the list passes on.
        return open(ExperienciaDetailActivity.class, started(list));
    }

    private static View cell(GridView grid, int position) {
        // Asks the adapter for a fresh view instead of reading the grid's children, so a cell can
        // be checked even when the grid has not laid it out.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Taps a grid cell as a touch does (the tap asks the adapter for the cell's id). */
    private static Intent tapCell(Activity detail, int position) {
        GridView grid = detail.findViewById(R.id.experiencedetail_grid);
        // Passing the adapter's id gives an item listener that reads the id the same value a real
        // touch would.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        return started(detail);
    }

    @Test
    public void theDrawerOpensTheListWhoseButtonsOpenWhatsApp() {
        IconograficoNav map = open(IconograficoNav.class, new Intent());
        ((NavigationView) map.findViewById(R.id.nav_bar_view)).getMenu()
                .performIdentifierAction(R.id.nav_lista_experiencias, 0);
        ExperienciaListActivity list = open(ExperienciaListActivity.class, started(map));

        View first = row(list, 0);
        assertEquals("Old Town Walk", text(first, R.id.experiencia_list_item_nombre));
        assertEquals("3 fechas", text(first, R.id.experiencia_list_item_cantfechas));
        assertEquals("3 días", text(first, R.id.experiencia_list_item_duraciontv));
        assertEquals("12.50 €", text(first, R.id.experiencia_list_item_precio));
        // With no position given, no entry is marked recommended, so the badge stays invisible.
        assertEquals(View.INVISIBLE, shown(first, R.id.experiencia_list_item_recomendado));

        // Installing a package under this name lets the report button target WhatsApp directly,
        // while the suggestion button opens a web link on api.whatsapp.com.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(list.getPackageManager()).installPackage(whatsApp);
        list.findViewById(R.id.experiencies_report_problem_btn).performClick();
        assertEquals("com.whatsapp", shadowOf(list).getNextStartedActivity().getPackage());
        list.findViewById(R.id.experiencies_make_a_suggestion_btn).performClick();
        assertEquals("api.whatsapp.com", shadowOf(list).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void aCityWithoutExperiencesShowsTheEmptyMessage() throws Exception {
        // The "panama-update" data holds no experiences, so the list shows its empty message.
        TestSupport.downloadTown("panama-update");
        ExperienciaListActivity list = open(ExperienciaListActivity.class, new Intent());
        assertEquals(View.VISIBLE, shown(list.getWindow().getDecorView(), R.id.empty_experiences_message));
    }

    @Test
    public void aRowOpensTheDetailWithNameAndPricesWhoseGridOpensTheItemPage() {
        ExperienciaDetailActivity detail = openDetail(new Intent(), 0);
        assertEquals("Old Town Walk", text(detail, R.id.partner_detail_title));
        assertEquals("12.50 €", text(detail, R.id.experiencia_titulo_precio));
        assertEquals("6.00 €", text(detail, R.id.experiencia_textview_adultoPrice));

        GridView grid = detail.findViewById(R.id.experiencedetail_grid);
        assertEquals(3, grid.getCount());
        assertEquals("Cathedral", text(cell(grid, 0), R.id.experiencedetail_item_title));
        assertEquals("Visita", text(cell(grid, 0), R.id.experiencedetail_item_type));

        Intent toItem = tapCell(detail, 1);
        // The cell's code and title travel to the item page as string extras.
        assertEquals("102", toItem.getStringExtra("ExpDetalleCodigo"));
        assertEquals("Craft Market", toItem.getStringExtra("ExpDetalleTitulo"));
    }

    @Test
    public void aDateWithoutDataLeavesNoCell() throws Exception {
        TestSupport.downloadTown("villaverde"); // the river walk's second date, 999, has no data
        ExperienciaDetailActivity detail = openDetail(new Intent(), 0);
        GridView grid = detail.findViewById(R.id.experiencedetail_grid);
        // The date that has no data is dropped rather than left blank, so the cell at index 1 is
        // already the next entry, Bridge, with code 902.
        assertEquals(4, grid.getCount());
        assertEquals("Bridge", text(cell(grid, 1), R.id.experiencedetail_item_title));
        assertEquals("902", tapCell(detail, 1).getStringExtra("ExpDetalleCodigo"));
    }

    @Test
    public void entriesNearThePositionAreMarkedRecommended() throws Exception {
        TestSupport.downloadTown("villaverde");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IconograficoNav map = open(IconograficoNav.class, new Intent());
        TestSupport.place(40.4041, -3.7001); // at the fair, by the big wheel
        // A fix near the fair brings up a snackbar on the map, and its action starts the list.
        TestSupport.waitFor(() -> map.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        map.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent toList = started(map);

        ExperienciaListActivity list = open(ExperienciaListActivity.class, toList);
        assertEquals(View.VISIBLE, shown(row(list, 0), R.id.experiencia_list_item_recomendado));
        assertEquals(View.INVISIBLE, shown(row(list, 1), R.id.experiencia_list_item_recomendado));

        // The same intent opens the detail, so the recommended flags computed from the position
        // reach the grid as well.
        GridView grid = openDetail(toList, 0).findViewById(R.id.experiencedetail_grid);
        assertEquals(View.INVISIBLE, shown(cell(grid, 0), R.id.experiencedetail_item_recommended));
        assertEquals(View.VISIBLE, shown(cell(grid, 3), R.id.experiencedetail_item_recommended));
    }

    @Test
    public void theItemPageShowsTheEntryAndItsStopOnTheMapAlsoWhenLeftWhileItLoads() {
        // Only the coarse permission is granted, and the page still enables my-location on its
        // map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ActivityExperienciasDetalle> screen = Robolectric.buildActivity(ActivityExperienciasDetalle.class,
                tapCell(openDetail(new Intent(), 0), 0)).setup();
        // A full leave-and-return cycle before the content arrives checks that the page still
        // fills in afterwards.
        screen.pause().stop().restart().start().resume();
        ActivityExperienciasDetalle page = screen.get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getSupportFragmentManager().findFragmentById(R.id.expdetalle_map))
                .getMapAsync(m -> map[0] = m);
        // Two markers are expected: the entry itself and its stop.
        TestSupport.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);

        assertEquals("Cathedral", text(page, R.id.expdetalle_titulo));
        assertEquals("Guided visit to the cathedral and its bell tower.", text(page, R.id.expdetalle_descripcion));
        assertNotNull(((ImageView) page.findViewById(R.id.expdetalle_img)).getDrawable());
        assertEquals(View.VISIBLE, shown(page.getWindow().getDecorView(), R.id.expdetalle_map_container));
        assertTrue(map[0].isMyLocationEnabled());

        List<Marker> markers = map[0].getMarkers();
        // The entry's position is compared through float literals, so the expected LatLng carries
        // the same float-to-double rounding as the stored coordinates.
        assertEquals(new LatLng(8.9792f, -79.521f), markers.get(0).getPosition());
        // the stop the server names (Plaza Central), its icon on the marker and the banner
        assertEquals(new LatLng(8.98, -79.52), markers.get(1).getPosition());
        assertNotNull(markers.get(1).getIcon().getBitmap());
        assertNotNull(((ImageView) page.findViewById(R.id.expdetalle_banner)).getDrawable());
    }
}
