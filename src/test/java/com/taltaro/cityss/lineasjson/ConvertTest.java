package com.taltaro.cityss.lineasjson;

import static org.junit.Assert.*;

import com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos;
import com.taltaro.cityss.lineasjson.favoritos.ParadaFavorita;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.StopEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Test
    public void arrivalsBecomeStopEntries() {
        List<StopEntry> entries = Convert_lineasjson2lineas.VehiculosCercanos(
                "{\"Respuesta\":{\"Vehiculo\":[{\"NombreLinea\":\"1\",\"IdVehiculo\":101,\"Tiempo\":\"03:10\",\"Sync\":1,\"Comercial\":\"1\",\"TSync\":\"\"},"
                        + "{\"NombreLinea\":\"2\",\"IdVehiculo\":0,\"Tiempo\":\"00:00\",\"Sync\":0,\"Comercial\":\"2\",\"TSync\":\"\"}]}}");

        assertEquals(2, entries.size());
        assertEquals("1", entries.get(0).title);
        assertEquals("101", entries.get(0).detail);
        assertEquals("03:10", entries.get(0).time);
        assertTrue(entries.get(0).highlighted);
        assertEquals("2", entries.get(1).lineId);
        assertFalse(entries.get(1).highlighted);
        assertTrue(Convert_lineasjson2lineas.VehiculosCercanos("{\"Respuesta\":{\"Vehiculo\":7}}").isEmpty());
    }

    @Test
    public void favouritesSurviveTheirJsonForm() {
        ParadaFavorita stop = new ParadaFavorita();
        stop.setCodigoParada("4");
        stop.setNombreParada("Estación Norte");
        ListaFavoritos list = new ListaFavoritos();
        list.setParadasFavoritas(new ArrayList<>(Collections.singletonList(stop)));

        ListaFavoritos back = Convert_lineasjson2lineas.JsonStringToListaFavoritos(Convert_lineasjson2lineas.FavoritosListaToJsonString(list));

        assertEquals("Estación Norte", ((ParadaFavorita) back.getParadasFavoritas().get(0)).getNombreParada());
        assertTrue(Convert_lineasjson2lineas.JsonStringToListaFavoritos(null).getLineasFavoritas().isEmpty());
    }
}
