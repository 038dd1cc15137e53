/*
 * Checks that both converters return empty results rather than exceptions for a numeric Vehiculo
 * answer and a null favourites string.
 */
package com.taltaro.cityss.lineasjson;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Test
    public void unreadableOrMissingAnswersGiveEmptyResults() {
        assertTrue(Convert_lineasjson2lineas.VehiculosCercanos("{\"Respuesta\":{\"Vehiculo\":7}}").isEmpty());
        assertTrue(Convert_lineasjson2lineas.JsonStringToListaFavoritos(null).getLineasFavoritas().isEmpty());
    }
}
