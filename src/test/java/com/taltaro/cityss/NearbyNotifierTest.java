/*
 * A Robolectric test of the map's suggestions of experiences near the user. It downloads the
 * villaverde test town, grants location permissions, enables GPS and places the user. It then
 * reads the snackbar twice: first two entries, then the one left out, and no new message 21 s
 * later. Its action opens the list of experiences with all three nearby ids.
 */
package com.taltaro.cityss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.taltaro.cityss.actividades.experiencias.ExperienciasTest;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NearbyNotifierTest {

    /**
     * Waits until the snackbar exists and its text differs from previous, then reads that text.
     */
    private static String message(IconograficoNav map, String previous) {
        TestSupport.waitFor(() -> {
            TextView text = map.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && !text.getText().toString().equals(previous);
        });
        return ((TextView) map.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private static int entries(String message) {
        // The -1 limit keeps trailing empty parts, so the count equals the number of " - "
        // separators: "P\n - A\n - B\n" splits into 3 parts, giving 2 entries.
        return message.split(" - ", -1).length - 1;
    }

    @Test
    @Config(qualifiers = "es")
    public void theMapSuggestsTheEntriesNearThePositionTwoAtATimeEachOnceAndItsActionListsThem() throws Exception {
        TestSupport.downloadTown("villaverde");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        IconograficoNav map = Robolectric.buildActivity(IconograficoNav.class).setup().get();
        TestSupport.place(40.4101, -3.7001); // at the Town Hall: the Mill, the Bridge and the Orchard are near

        String first = message(map, "");
        // The message is the lblSugerenciaPre string, then a line per entry, each starting with "
        // - ".
        assertTrue(first.startsWith(map.getString(R.string.lblSugerenciaPre) + "\n - "));
        assertEquals(2, entries(first));
        // 20 s later only the entry left out, then none again within a quarter of an hour
        String second = message(map, first);
        assertEquals(1, entries(second));
        for (String title : new String[] {"Molino", "Puente", "Huerto"}) {
            // != on two booleans is an exclusive or: each title appears in exactly one of the two
            // messages, so none is repeated and none is lost.
            assertTrue(title, first.contains(" - " + title + "\n") != second.contains(" - " + title + "\n"));
        }
        // 21 s more of clock; the snackbar text must still be the second message, so no further
        // suggestion was made.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        Thread.sleep(200); // the refresh runs on the timer's thread, then on the main looper
        assertEquals(second, message(map, first));

        map.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent toList = ExperienciasTest.started(map);
        assertTrue(toList.getComponent().getClassName().endsWith(".ExperienciaListActivity"));
        List<String> near = toList.getStringArrayListExtra("ExperienciasCercanas");
        // The action passes the ids of all three nearby entries, 901 to 903, in the
        // ExperienciasCercanas extra.
        assertTrue(near.size() == 3 && near.containsAll(List.of("901", "902", "903")));
    }
}
