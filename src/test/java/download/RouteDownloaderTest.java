/*
 * Robolectric tests that run RouteDownloader against the test server. They check what it loads
 * into the static CityData fields and what a restart reloads from storage. download passes the
 * host activity as both context arguments and a callback that appends to results, then waits for a
 * new entry. Each call therefore adds exactly one outcome, and results.get(n) belongs to the n-th
 * download in a test.
 */
package download;

import static org.junit.Assert.*;

import androidx.fragment.app.FragmentActivity;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteDownloaderTest {

    private final List<RouteDownloader.DownloadResult> results = new ArrayList<>();
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        // Only called for what it sets up; the return value is not needed here.
        TestSupport.server();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void download(RouteDownloader downloader, boolean force) {
        int before = results.size();
        downloader.start(null, host, host, results::add, force);
        // Comparing with the size taken before the call lets one list serve several downloads in
        // the same test.
        TestSupport.waitFor(() -> results.size() > before);
    }

    @Test
    public void downloadsTheSampleCityAndLoadsItIntoCityData() {
        RouteDownloader downloader = new RouteDownloader();
        download(downloader, false);

        assertEquals(RouteDownloader.DownloadResult.OK, results.get(0));
        assertEquals("pan", CityData.cityId);
        assertEquals(3, CityData.lines.size());
        assertEquals("#D32F2F", CityData.lines.get("1").color);
        assertEquals(8, CityData.stops.size());
        assertTrue(CityData.images.containsKey("exp_banner"));
        assertNotNull(CityData.expdJson);
        assertEquals(3, CityData.renderedPaths.size());
        assertEquals(6, CityData.renderedPaths.get("1").getPoints().size());

        // stored data answers at once, and a forced download on the same instance runs again
        download(downloader, false);
        assertEquals(RouteDownloader.DownloadResult.OK_Existen_Datos, results.get(1));
        download(downloader, true);
        assertEquals(RouteDownloader.DownloadResult.OK, results.get(2));
    }

    @Test
    public void aRestartReloadsTheStoredCity() {
        download(new RouteDownloader(), false);
        // Emptying these maps makes the assertions below show that init refilled them, not that
        // they survived in memory.
        CityData.lines.clear();
        CityData.renderedPaths.clear();

        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());

        assertTrue(MyApplication.hasCityData(host));
        assertEquals(3, CityData.lines.size());
        assertEquals(3, CityData.renderedPaths.size());
    }
}
