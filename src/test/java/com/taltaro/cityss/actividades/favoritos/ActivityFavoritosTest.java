/*
 * Checks favourites under Robolectric: a stop starred on the stop screen and a line hearted on the
 * line screen are listed, open their screens, and can be swiped away. restart() discards the
 * in-memory app state and rebuilds it, so every assertion after it reads what was persisted. The
 * setup grants location and enables GPS, because choosing a line goes through the screen that
 * lists lines near a position.
 */
package com.taltaro.cityss.actividades.favoritos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.proximaguagua.ActivityProxGuagua;
import com.taltaro.cityss.actividades.proximaguagua.ActivityProxGuaguaTest;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaEscoger;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaFinal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritosTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void restart() {
        // Dropping AppState before init makes init rebuild it, so favourites held only in memory
        // would be lost here.
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
    }

    /** North Station with its star, then the first line near it (line 2, South Terminal - Hospital) with its heart. */
    private static void saveAStopAndALine() {
        ActivityProxGuaguaTest.open(1, "North Station").findViewById(R.id.favorite_btn).performClick();
        ActivityProxParadaEscoger escoger = Robolectric.buildActivity(ActivityProxParadaEscoger.class).setup().get();
        // The fix is placed after the line screen exists, so that screen lists the lines near
        // 8.99, -79.52.
        TestSupport.place(8.99, -79.52);
        ListView lines = escoger.findViewById(R.id.listview_lineas);
        TestSupport.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() > 0);
        shadowOf(lines).performItemClick(0);
        // The line screen is built from the intent the chooser started, so it shows the first
        // listed line, whose heart is then tapped.
        Robolectric.buildActivity(ActivityProxParadaFinal.class, shadowOf(escoger).getNextStartedActivity()).setup().get()
                .findViewById(R.id.imageViewFavIconEnPantallaProxParada).performClick();
    }

    private static RecyclerView.ViewHolder row(ActivityFavoritos favoritos, int position) {
        // Idling lets the RecyclerView lay out its rows; before that, the holder lookup returns
        // null.
        ShadowLooper.idleMainLooper();
        RecyclerView list = favoritos.findViewById(R.id.rv_favoritos);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Drags a row to the left across the list, as a finger does. */
    private static void swipe(ActivityFavoritos favoritos, int position) {
        RecyclerView list = favoritos.findViewById(R.id.rv_favoritos);
        View row = row(favoritos, position).itemView;
        // The drag starts 10 px inside the right edge at mid-height. It then moves one tenth of
        // the row width every 10 ms and lifts at 110 ms a full width to the left; for a 1000 px
        // row the moves end 100, 200, … 1000 px left of the start.
        float y = row.getTop() + row.getHeight() / 2f, from = row.getRight() - 10f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from - row.getWidth() * i / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from - row.getWidth(), y, 0));
        // One second of idling lets the swipe's animation finish and the row's removal take
        // effect.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void favouritesSavedOnTheStopAndLineScreensSurviveARestartAndOpenTheirScreens() {
        saveAStopAndALine();
        // Visiting another stop without starring it changes the current route, so the route id
        // read after the tap must come from the favourite.
        ActivityProxGuaguaTest.open(0, "Central Square");

        restart();
        ActivityFavoritos favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();

        assertEquals(2, ((RecyclerView) favoritos.findViewById(R.id.rv_favoritos)).getAdapter().getItemCount());
        RecyclerView.ViewHolder stop = row(favoritos, 0);
        assertEquals("North Station", ((TextView) stop.itemView.findViewById(R.id.favoritos_parada_txt)).getText().toString());
        RecyclerView.ViewHolder line = row(favoritos, 1);
        assertEquals("2", ((TextView) line.itemView.findViewById(R.id.favoritos_linea_cod_txt)).getText().toString());
        assertEquals("South Terminal - Hospital", ((TextView) line.itemView.findViewById(R.id.favoritos_linea_txt)).getText().toString());

        stop.itemView.performClick();
        assertEquals(ActivityProxGuagua.class.getName(), shadowOf(favoritos).getNextStartedActivity().getComponent().getClassName());
        // Route id "4" is North Station's, set by tapping its favourite.
        assertEquals("4", MyApplication.AppState.getRouteId());

        line.itemView.performClick();
        Intent opened = shadowOf(favoritos).getNextStartedActivity();
        assertEquals(ActivityProxParadaFinal.class.getName(), opened.getComponent().getClassName());
        // The favourite rebuilds all four extras the line screen needs from what was saved.
        assertEquals("2-1", opened.getStringExtra("LineaCodigo"));
        assertEquals("2", opened.getStringExtra("ComercialCodigo"));
        assertEquals("1976D2", opened.getStringExtra("ComercialColor"));
        assertEquals("South Terminal - Hospital", opened.getStringExtra("LineaDescrp"));
    }

    @Test
    public void aSwipedFavouriteStaysDeletedAfterARestartAndTheLastSwipeShowsTheEmptyView() {
        saveAStopAndALine();

        ActivityFavoritos favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();
        // Row 0 is the stop, so only the stop is removed and the line stays.
        swipe(favoritos, 0);
        restart();
        assertFalse(MyApplication.AppState.favorites.hasStop("4"));
        assertTrue(MyApplication.AppState.favorites.hasLine("2-1"));

        favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();
        assertEquals(1, ((RecyclerView) favoritos.findViewById(R.id.rv_favoritos)).getAdapter().getItemCount());
        // The empty view stays gone while rows remain; removing the last row swaps it for the
        // list.
        assertEquals(View.GONE, favoritos.findViewById(R.id.layout_vacio).getVisibility());
        swipe(favoritos, 0);
        assertEquals(View.VISIBLE, favoritos.findViewById(R.id.layout_vacio).getVisibility());
        assertEquals(View.GONE, favoritos.findViewById(R.id.rv_favoritos).getVisibility());
        restart();
        assertFalse(MyApplication.AppState.favorites.hasLine("2-1"));
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ActivityFavoritos.class).setup().get()
                .findViewById(R.id.layout_vacio).getVisibility());
    }
}
