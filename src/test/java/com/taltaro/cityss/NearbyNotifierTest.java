package com.taltaro.cityss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.taltaro.cityss.actividades.experiencias.ExperienciasTest;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import app.location.MessageBanner;

import org.junit.Before;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NearbyNotifierTest {

    @Before
    public void grantLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        lastNotificationDates().clear(); // screens of earlier test classes may have announced entries
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Date> lastNotificationDates() throws Exception {
        Field field = NearbyNotifier.class.getDeclaredField("lastNotificationDates");
        field.setAccessible(true);
        return (Map<Object, Date>) field.get(null);
    }

    /** The device reports a position next to the sample's Cathedral entry. */
    private static void standAtTheCathedral(Activity activity) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // the provider is on from the start; the listener learns it when it is switched on again
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(8.9793);
        here.setLongitude(-79.5209);
        shadowOf(manager).simulateLocation(here);
    }

    @Test
    public void theMapSuggestsTheEntryNearThePositionAndItsActionOpensTheList() throws Exception {
        TestSupport.downloadCity();
        IconograficoNav map = Robolectric.buildActivity(IconograficoNav.class).setup().get();
        standAtTheCathedral(map);
        TestSupport.waitFor(() -> map.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView text = map.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(map.getString(R.string.lblSugerenciaPre) + "\n - Cathedral\n", text.getText().toString());

        map.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent toList = ExperienciasTest.started(map);
        assertTrue(toList.getComponent().getClassName().endsWith(".ExperienciaListActivity"));
        assertEquals(Arrays.asList("101"), toList.getStringArrayListExtra("ExperienciasCercanas"));
    }

    private static String entry(String id, String es, String en) {
        return "{\"id\":\"" + id + "\",\"lat\":\"8.9792\",\"lon\":\"-79.521\",\"d\":[{\"l\":\"es\",\"t\":[\"" + es
                + "\"]},{\"l\":\"en\",\"t\":[\"" + en + "\"]}]}";
    }

    private static String nextMessage(TextView banner, String previous) {
        TestSupport.waitFor(() -> banner.length() > 0 && !banner.getText().toString().equals(previous));
        return banner.getText().toString();
    }

    private static int entries(String message) {
        return message.split(" - ", -1).length - 1;
    }

    @Test
    @Config(qualifiers = "es")
    public void atMostTwoPerMessageEachAtMostOncePerQuarterHourInTheCurrentLanguage() throws Exception {
        CityData.setExpdJson("{\"expm\":[],\"expd\":[" + entry("901", "Uno", "One") + "," + entry("902", "Dos", "Two")
                + "," + entry("903", "Tres", "Three") + "]}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new NearbyNotifier(activity, new MessageBanner(activity)).start();
        standAtTheCathedral(activity);
        TextView banner = activity.findViewById(R.id.banner_text);

        String first = nextMessage(banner, "");
        assertEquals(2, entries(first));
        // 20 s later only the entry left out is announced
        String second = nextMessage(banner, first);
        assertEquals(1, entries(second));
        for (String title : new String[] {"Uno", "Dos", "Tres"}) {
            assertTrue(title, first.contains(" - " + title + "\n") != second.contains(" - " + title + "\n"));
        }

        // a quarter of an hour later they are due again
        lastNotificationDates().replaceAll((id, date) -> new Date(date.getTime() - 15 * 60 * 1000 - 1000));
        assertEquals(2, entries(nextMessage(banner, second)));
    }

    @Test
    public void eachStartShutsDownTheTimerOfTheLastOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NearbyNotifier notifier = new NearbyNotifier(activity, new MessageBanner(activity));
        notifier.start();
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        long before = timerThreads();
        for (int i = 0; i < 3; i++) {
            notifier.stop(false);
            notifier.start();
            ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        }
        TestSupport.waitFor(() -> timerThreads() <= before);
        notifier.stop(false);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }
}
