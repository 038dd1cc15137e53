/*
 * Drives the main map activity, IconograficoNav, under Robolectric through its drawer menu, bottom
 * navigation bar, schedule-type and language dialogs and the help tutorial, and checks which
 * activity each choice starts and what the started screens show. Every test begins from city data
 * loaded by TestSupport and a freshly set-up map, kept in controller and map so a test can
 * recreate it and then use the new instance. The helpers share one pattern: fire a menu action or
 * list row, idle the main looper so posted work runs, then pop the next started intent from the
 * activity's shadow. ShadowUpActivity is enabled only for the bottom-bar test and records where
 * navigateUpTo is sent instead of navigating.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.actividades.experiencias.ExperienciaListActivity;
import com.taltaro.cityss.actividades.favoritos.ActivityFavoritos;
import com.taltaro.cityss.actividades.mapa.ActivityMapaPuntosVenta;
import com.taltaro.cityss.actividades.proximaguagua.ActivityEscogeParadaTabbed;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaEscoger;
import com.taltaro.cityss.actividades.tutorial.ActivityAyuda;
import com.taltaro.cityss.actividades.web.ActivityHorariosWeb;
import com.taltaro.cityss.actividades.web.ActivityWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import language.LanguageUtils;

/** The drawer, the bottom bar, the schedule-type dialog, the language picker and the help tutorial, from the main map. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Kept so tests can call recreate; after that, get returns a new activity and map must be
     * reassigned to it.
     */
    private ActivityController<IconograficoNav> controller;
    private IconograficoNav map;

    @Before
    public void setUp() throws Exception {
        // Loads the default city before the activity is built, because the drawer header banner
        // and the walking-routes flag are read from CityData.
        TestSupport.downloadCity();
        controller = Robolectric.buildActivity(IconograficoNav.class).setup();
        map = controller.get();
    }

    @After
    public void resetLanguage() {
        // Runs after every test because the language test changes Locale.getDefault, which all
        // tests in the process share.
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "", true);
    }

    private Class<?> started(AppCompatActivity from) {
        return classOf(startedIntent(from));
    }

    private Intent startedIntent(AppCompatActivity from) {
        // getNextStartedActivity consumes the oldest intent not yet read, so successive calls see
        // successive starts; the assert fails the test when the action started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A class that cannot be loaded fails the test as an AssertionError, so callers need
            // not declare the checked exception.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void drawerItem(int id) {
        NavigationView drawer = map.findViewById(R.id.nav_bar_view);
        // performIdentifierAction runs the item's action as a tap would, without the drawer having
        // to be open; the idle then lets any navigation or dialog posted by the handler happen.
        drawer.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        // getLatestDialog returns the most recently created dialog, so the caller must trigger the
        // wanted dialog just before; the assert catches one that was dismissed or never shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Clicks the row at position in the dialog's list, passing no view and the position as the id;
     * the idle lets the chosen action run.
     */
    private void row(AlertDialog dialog, int listId, int position) {
        ((ListView) dialog.findViewById(listId)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static int selectedItem(Class<? extends AppCompatActivity> screen, Intent intent) {
        // Builds the target screen from the intent it was started with, so the returned id is the
        // bottom item that screen marks for itself.
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        DrawerLayout drawerLayout = map.findViewById(R.id.base_drawer_layout);
        // Simulates the toolbar's home button, which opens the drawer on this screen.
        shadowOf(map).clickMenuItem(android.R.id.home);
        TestSupport.waitFor(() -> {
            // computeScroll is called on each poll to step the drawer's slide animation, so
            // isDrawerOpen can become true while the test waits.
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.START);
        });
        NavigationView drawer = map.findViewById(R.id.nav_bar_view);
        ImageView banner = drawer.getHeaderView(0).findViewById(R.id.exp_banner_id);
        // assertSame checks that the header shows the very Bitmap held in CityData.images, not an
        // equal copy.
        assertSame(CityData.images.get("exp_banner"), ((BitmapDrawable) banner.getDrawable()).getBitmap());
        assertTrue(drawer.getMenu().findItem(R.id.nav_lista_experiencias).isEnabled());

        // items and screens are parallel arrays: entry i of one is the drawer item whose action
        // must start entry i of the other, so both must change together.
        int[] items = {R.id.nav_viapie_mapa, R.id.nav_prox_parada, R.id.nav_escoge_parada, R.id.nav_ayuda,
                R.id.nav_twitter, R.id.nav_lugares_guardados, R.id.nav_lista_experiencias, R.id.nav_ciudad_reciente};
        Class<?>[] screens = {ActivityMapaPuntosVenta.class, ActivityProxParadaEscoger.class,
                ActivityEscogeParadaTabbed.class, ActivityAyuda.class, ActivityWeb.class, ActivityFavoritos.class,
                ExperienciaListActivity.class, ActivityCiudad.class};
        for (int i = 0; i < items.length; i++) {
            drawerItem(items[i]);
            // Each drawerItem call starts one activity and started pops exactly one intent, so a
            // mismatch fails at that item's index.
            assertEquals(screens[i], started(map));
        }
        // At least one of these drawer actions finishes the map, since nothing else in the test
        // does.
        assertTrue(map.isFinishing());
    }

    @Test
    @Config(shadows = ShadowUpActivity.class)
    public void bottomBarShowsEachScreensItemAndEveryItemLeadsToItsScreen() {
        BottomNavigationView bar = map.findViewById(R.id.bottom_navigation);
        Menu menu = bar.getMenu();
        // Each item id is checked against the title string it carries, so a change to the bar's
        // titles or ids fails here.
        assertEquals(map.getString(R.string.bottom_experiencias), menu.findItem(R.id.navigation_guaguas).getTitle());
        assertEquals(map.getString(R.string.bottom_horarios), menu.findItem(R.id.navigation_paradas).getTitle());
        assertEquals(map.getString(R.string.bottom_paradas), menu.findItem(R.id.navigation_horarios).getTitle());
        assertEquals(R.id.navigation_other, bar.getSelectedItemId());

        // setSelectedItemId runs the bar's listener as a tap would; each start is read off before
        // the next selection.
        bar.setSelectedItemId(R.id.navigation_guaguas);
        Intent experiences = startedIntent(map);
        assertEquals(R.id.navigation_guaguas, selectedItem(ExperienciaListActivity.class, experiences));
        bar.setSelectedItemId(R.id.navigation_horarios);
        Intent stops = startedIntent(map);
        assertEquals(R.id.navigation_horarios, selectedItem(ActivityEscogeParadaTabbed.class, stops));
        bar.setSelectedItemId(R.id.navigation_paradas);
        // navigation_paradas opens a dialog instead of a screen; the idle lets it show before
        // dialog reads it.
        ShadowLooper.idleMainLooper();
        row(dialog(), R.id.cityselect_list, 0);
        Intent schedules = startedIntent(map);
        assertEquals(ActivityHorariosWeb.class, classOf(schedules));
        // the current screen's item stays where it is
        bar.setSelectedItemId(R.id.navigation_other);
        assertNull(shadowOf(map).getNextStartedActivity());
        assertEquals(R.id.navigation_other, bar.getSelectedItemId());

        // The schedules screen is built from the intent the dialog row started, so its bar state
        // comes from that intent.
        ActivityHorariosWeb timetables = Robolectric.buildActivity(ActivityHorariosWeb.class, schedules).setup().get();
        BottomNavigationView timetablesBar = timetables.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_paradas, timetablesBar.getSelectedItemId());
        timetablesBar.setSelectedItemId(R.id.navigation_other);
        // Leaving the schedules screen through navigation_other goes up via navigateUpTo, whose
        // target the shadow stored.
        assertEquals(IconograficoNav.class, classOf(ShadowUpActivity.up));
    }

    /** The host's part: Robolectric's activities go nowhere on navigateUpTo, so where they are sent up to is kept. */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * Static so the test can read it after the shadowed call; nothing clears it, so it holds
         * what the latest call in the run passed.
         */
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Returning true reports the navigation as done while starting and finishing nothing.
            up = upIntent;
            return true;
        }
    }

    @Test
    public void aScreenWhoseIdTheBarDoesNotHoldOpensAndItsItemsLead() {
        // Built without an intent; a selection on its bar still starts the stops screen.
        ActivityFavoritos favourites = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();
        ((BottomNavigationView) favourites.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_horarios);
        assertEquals(ActivityEscogeParadaTabbed.class, started(favourites));
    }

    @Test
    public void scheduleDialogOpensTimetablesOrWalkingRoutesAndCancelCloses() {
        // Precondition for row 1 leading to walking routes; the next test covers a town without
        // them.
        assertTrue(CityData.pieRoutesEnabled);
        drawerItem(R.id.nav_escoge_tipo_horario);
        AlertDialog dialog = dialog();
        row(dialog, R.id.cityselect_list, 0);
        assertEquals(ActivityHorariosWeb.class, started(map));
        // Choosing a row also dismisses the dialog.
        assertFalse(dialog.isShowing());

        drawerItem(R.id.nav_escoge_tipo_horario);
        row(dialog(), R.id.cityselect_list, 1);
        Intent walking = startedIntent(map);
        // The walking-routes row is recognised by its TipoWebActivity extra set to HorariosPie
        // rather than by the started class.
        assertEquals(ActivityWeb.WebType.HorariosPie, walking.getSerializableExtra("TipoWebActivity"));

        drawerItem(R.id.nav_escoge_tipo_horario);
        dialog = dialog();
        // The negative button cancels, and the idle lets the dismissal finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void walkingRoutesStayWithoutThemAndARestoredDialogStillCancels() throws Exception {
        TestSupport.downloadTown("villaverde"); // a town without walking routes
        // The map is rebuilt so it reads the newly downloaded town's data.
        controller = Robolectric.buildActivity(IconograficoNav.class).setup();
        map = controller.get();
        drawerItem(R.id.nav_escoge_tipo_horario);
        row(dialog(), R.id.cityselect_list, 1);
        // Here the walking-routes row starts nothing.
        assertNull(shadowOf(map).getNextStartedActivity());

        // recreated by the system, the dialog comes back without the router's listeners
        controller.recreate();
        AlertDialog dialog = dialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingALanguageChangesTheCityTextsAndIsKeptAfterARestart() {
        // restored by the system (a rotation), the dialog has no listeners: a row does nothing, cancel closes it
        drawerItem(R.id.nav_language);
        controller.recreate();
        // recreate replaced the activity, so map now tracks the new instance for the later
        // assertNotSame.
        map = controller.get();
        AlertDialog restored = dialog();
        row(restored, R.id.language_list, 0);
        restored.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(restored.isShowing());

        drawerItem(R.id.nav_language);
        row(dialog(), R.id.language_list, 0);
        // Row 0 of the language list is Spanish, which shows in the default Locale.
        assertEquals("es", Locale.getDefault().getLanguage());
        TextView title = controller.get().findViewById(R.id.toolbarTitle);
        // Choosing a language recreated the map: the controller now holds a different activity
        // than map.
        assertNotSame(map, controller.get());
        // The toolbar shows the city name in the chosen language.
        assertEquals("Panamá", title.getText().toString());

        // a new process starts in the device language and restores the saved one
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "", true);
        assertNotEquals("es", Locale.getDefault().getLanguage());
        // Dropping AppState and running init again repeats what a fresh process start does, which
        // must read the saved language back.
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
        assertEquals("es", Locale.getDefault().getLanguage());
        IconograficoNav restarted = Robolectric.buildActivity(IconograficoNav.class).setup().get();
        assertEquals("Panamá", ((TextView) restarted.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void helpTutorialTurnsItsFivePagesAndDoneClosesIt() {
        // The tutorial flag starts false here, and opening the help screen sets it.
        assertFalse(MyApplication.AppState.storage.isTutorialShown());
        drawerItem(R.id.nav_ayuda);
        // The help screen is built from the intent the drawer item started.
        ActivityController<ActivityAyuda> helpScreen = Robolectric.buildActivity(ActivityAyuda.class, startedIntent(map)).setup();
        assertTrue(MyApplication.AppState.storage.isTutorialShown());
        helpScreen.recreate(); // a rotation: the system restores the pages
        ActivityAyuda help = helpScreen.get();
        ViewPager2 pager = help.findViewById(R.id.tutorial_pager);
        // Five pages, indexes 0 to 4: next moves the pager from 0 to 1, 2, 3 and 4 in turn.
        for (int page = 1; page < 5; page++) {
            pageButton(help, pager, R.id.tutorial_next);
            assertEquals(page, pager.getCurrentItem());
        }
        pageButton(help, pager, R.id.tutorial_next);
        // On the last page next leaves the pager at 4.
        assertEquals(4, pager.getCurrentItem());
        pageButton(help, pager, R.id.tutorial_prev);
        assertEquals(3, pager.getCurrentItem());
        pageButton(help, pager, R.id.tutorial_next);
        // Next on the last page does not finish the activity; only done does.
        assertFalse(help.isFinishing());
        pageButton(help, pager, R.id.tutorial_done);
        assertTrue(help.isFinishing());
    }

    private static void pageButton(ActivityAyuda help, ViewPager2 pager, int button) {
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which with
        // default ids is the position, so "f3" is the fragment on page 3 and its own button is the
        // one clicked.
        help.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).getView()
                .findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
