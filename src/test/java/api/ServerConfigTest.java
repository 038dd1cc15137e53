package api;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private final String setting = System.getProperty(ServerConfig.SERVER_PROPERTY);

    @After
    public void tearDown() {
        if (setting == null) System.clearProperty(ServerConfig.SERVER_PROPERTY);
        else System.setProperty(ServerConfig.SERVER_PROPERTY, setting);
        ServerConfig.reset();
    }

    @Test
    public void everyUrlComesFromTheSettingAndLeavesOutNullParameters() {
        System.setProperty(ServerConfig.SERVER_PROPERTY, "http://127.0.0.1:9");
        ServerConfig.reset();

        assertEquals("http://127.0.0.1:9/lines/nearby?lat=8.98&lon=-79.52", ServerConfig.buildNearbyUrl("8.98", "-79.52", null));
    }

    @Test
    public void withoutTheSettingTheCodesHostIsKept() {
        System.clearProperty(ServerConfig.SERVER_PROPERTY);
        ServerConfig.reset();
        assertEquals("http://transit.example/jersey/city", ServerConfig.getCityDataUrl(null));
    }
}
