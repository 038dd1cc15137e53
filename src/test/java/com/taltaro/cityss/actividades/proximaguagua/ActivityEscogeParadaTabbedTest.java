package com.taltaro.cityss.actividades.proximaguagua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos.Vehiculo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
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

    private static String name(RecyclerView recycler, int position) {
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
        TestSupport.waitFor(() -> recycler.getChildCount() == 4);
        assertEquals("West Park", name(recycler, 0));
        assertEquals("Harbour", name(recycler, 3));
        assertTrue(nearbyRequests("1") > 0);
        String status = ((TextView) recycler.getChildAt(1).findViewById(R.id.estado_parada)).getText().toString();
        assertTrue(status, status.matches("Vehículo 10\\d: (\\d+ min|llegando)"));

        // line 2 passes the Hospital stop, whose alert the server reports with state 0
        tabs.getTabAt(1).select();
        TestSupport.waitFor(() -> recycler.getChildCount() == 4 && "South Terminal".equals(name(recycler, 0)));
        assertTrue(nearbyRequests("2") > 0);
        View hospital = recycler.getChildAt(3);
        assertEquals("Stop moved 50 m because of roadworks", ((TextView) hospital.findViewById(R.id.estado_parada)).getText().toString());
        assertEquals(View.VISIBLE, hospital.findViewById(R.id.alert_icon).getVisibility());
        assertEquals(View.GONE, recycler.getChildAt(0).findViewById(R.id.alert_icon).getVisibility());
        long line2 = nearbyRequests("2");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> nearbyRequests("2") > line2);

        recycler.getChildAt(1).performClick();
        assertEquals("1", MyApplication.AppState.route.getData().id);
        assertEquals("Central Square", MyApplication.AppState.getRouteName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProxGuagua.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void formatsTheArrivalOfTheFirstVehicle() throws Exception {
        ActivityEscogeParadaTabbed activity = Robolectric.buildActivity(ActivityEscogeParadaTabbed.class).setup().get();
        Method format = ActivityEscogeParadaTabbed.class.getDeclaredMethod("formatArrival", Vehiculo.class);
        format.setAccessible(true);
        assertEquals("Vehículo 101: 7 min", format.invoke(activity, vehicle(101, "07:30")));
        assertEquals("Vehículo 101: llegando", format.invoke(activity, vehicle(101, "00:40")));
        assertEquals("3 min", format.invoke(activity, vehicle(0, "03:00")));
        assertEquals("Vehículo 101:  min", format.invoke(activity, vehicle(101, "pronto")));
        assertNull(format.invoke(activity, vehicle(101, "x:10")));
        assertNull(format.invoke(activity, (Object) null));
    }

    private static Vehiculo vehicle(int id, String time) {
        return new Gson().fromJson("{\"Concesion\":1,\"IdVehiculo\":" + id + ",\"Tiempo\":\"" + time + "\"}", Vehiculo.class);
    }
}
