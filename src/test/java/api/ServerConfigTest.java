package api;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    @After
    public void tearDown() {
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        ServerConfig.reset();
    }

    @Test
    public void everyUrlComesFromTheSettingAndLeavesOutNullParameters() {
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:9");
        ServerConfig.reset();

        assertEquals("http://127.0.0.1:9/stops/arrivals?stop=5&line=NULO&vehicle=NULO", ServerConfig.buildUrl("5", "NULO", "NULO"));
        assertEquals("http://127.0.0.1:9/lines/nearby?lat=8.98&lon=-79.52", ServerConfig.buildNearbyUrl("8.98", "-79.52", null));
        assertEquals("http://127.0.0.1:9/notifications", ServerConfig.notificationsUrl);
    }

    @Test
    public void withoutTheSettingTheCodesHostIsKept() {
        ServerConfig.reset();
        assertTrue(ServerConfig.getCityDataUrl(null).startsWith(ServerConfig.DEFAULT_BASE));
    }
}
