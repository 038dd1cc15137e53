package com.taltaro.cityss.actividades.favoritos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.proximaguagua.ActivityProxGuagua;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaFinal;
import com.taltaro.cityss.lineasjson.favoritos.LineaFavorita;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


import model.StopInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritosTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.downloadCity();
    }

    private static void restart() {
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
    }

    private static Intent lineIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityProxParadaFinal.class)
                .putExtra("ComercialCodigo", "L2").putExtra("ComercialColor", "1976D2")
                .putExtra("LineaCodigo", "2").putExtra("LineaDescrp", "LINE 2");
    }

    private static RecyclerView.ViewHolder row(ActivityFavoritos favoritos, int position) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = favoritos.findViewById(R.id.rv_favoritos);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Swipes a row left through the ItemTouchHelper callback the screen attached to its list. */
    private static void swipe(ActivityFavoritos favoritos, int position) {
        RecyclerView list = favoritos.findViewById(R.id.rv_favoritos);
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onSwiped(row(favoritos, position), ItemTouchHelper.LEFT);
    }

    @Test
    public void favouritesSavedOnTheStopAndLineScreensSurviveARestartAndOpenTheirScreens() {
        MyApplication.AppState.setRoute(new StopInfo(8.99, -79.52, "4", "Estación Norte", "EN"));
        ActivityController<ActivityProxGuagua> stopScreen = Robolectric.buildActivity(ActivityProxGuagua.class).setup();
        stopScreen.get().findViewById(R.id.favorite_btn).performClick();
        stopScreen.pause().stop();
        ActivityController<ActivityProxParadaFinal> lineScreen = Robolectric.buildActivity(ActivityProxParadaFinal.class, lineIntent()).setup();
        lineScreen.get().findViewById(R.id.imageViewFavIconEnPantallaProxParada).performClick();
        lineScreen.pause().stop();
        MyApplication.AppState.setRoute(new StopInfo(8.98, -79.52, "1", "Plaza Central", "PC"));

        restart();
        ActivityFavoritos favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();

        assertEquals(2, ((RecyclerView) favoritos.findViewById(R.id.rv_favoritos)).getAdapter().getItemCount());
        RecyclerView.ViewHolder stop = row(favoritos, 0);
        assertEquals("Estación Norte", ((TextView) stop.itemView.findViewById(R.id.favoritos_parada_txt)).getText().toString());
        RecyclerView.ViewHolder line = row(favoritos, 1);
        assertEquals("L2", ((TextView) line.itemView.findViewById(R.id.favoritos_linea_cod_txt)).getText().toString());
        assertEquals("LINE 2", ((TextView) line.itemView.findViewById(R.id.favoritos_linea_txt)).getText().toString());

        stop.itemView.performClick();
        assertEquals(ActivityProxGuagua.class.getName(), shadowOf(favoritos).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", MyApplication.AppState.getRouteId());
        assertEquals(8.99, MyApplication.AppState.route.getData().lat, 1e-9);

        line.itemView.performClick();
        Intent opened = shadowOf(favoritos).getNextStartedActivity();
        assertEquals(ActivityProxParadaFinal.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("LineaCodigo"));
        assertEquals("L2", opened.getStringExtra("ComercialCodigo"));
        assertEquals("1976D2", opened.getStringExtra("ComercialColor"));
        assertEquals("LINE 2", opened.getStringExtra("LineaDescrp"));
    }

    @Test
    public void aSwipedFavouriteStaysDeletedAfterARestartAndTheLastSwipeShowsTheEmptyView() {
        MyApplication.AppState.favorites.toggleStop(new StopInfo(8.99, -79.52, "4", "Estación Norte", "EN"));
        LineaFavorita linea = new LineaFavorita();
        linea.Linea_Codigo = "2";
        linea.Comercial_Codigo = "L2";
        linea.Comercial_Color = "1976D2";
        MyApplication.AppState.favorites.toggleLine(linea);
        MyApplication.AppState.saveFavorites(true);

        ActivityFavoritos favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();
        swipe(favoritos, 0);
        restart();
        assertFalse(MyApplication.AppState.favorites.hasStop("4"));
        assertTrue(MyApplication.AppState.favorites.hasLine("2"));

        favoritos = Robolectric.buildActivity(ActivityFavoritos.class).setup().get();
        assertEquals(1, ((RecyclerView) favoritos.findViewById(R.id.rv_favoritos)).getAdapter().getItemCount());
        assertEquals(View.GONE, favoritos.findViewById(R.id.layout_vacio).getVisibility());
        swipe(favoritos, 0);
        assertEquals(View.VISIBLE, favoritos.findViewById(R.id.layout_vacio).getVisibility());
        assertEquals(View.GONE, favoritos.findViewById(R.id.rv_favoritos).getVisibility());
        restart();
        assertFalse(MyApplication.AppState.favorites.hasLine("2"));
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ActivityFavoritos.class).setup().get()
                .findViewById(R.id.layout_vacio).getVisibility());
    }
}
