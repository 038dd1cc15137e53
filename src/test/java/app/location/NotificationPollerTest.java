/*
 * Robolectric tests of NotificationPoller as shown on the main map. They check that notifications
 * are shown one at a time in the map's bar, with a colour and icon for each kind, and that closed
 * ones do not come back. They also check that a failed poll is retried, that a pause stops polling
 * until resume, and that pause/resume cycles leave no timer threads running.
 */
package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import transitserver.TransitServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationPollerTest {

    /**
     * Set once per test by setUp; bar and text are set by openMap, so every test must open the map
     * before assertShown.
     */
    private TransitServer server;
    private View bar;
    private TextView text;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.downloadCity();
        // The poller is a single shared instance, so anything still queued from an earlier test is
        // dropped first.
        NotificationPoller.getInstance().clearPending();
    }

    private ActivityController<IconograficoNav> openMap() {
        // The map is opened with the EXTRA_VENGO_DE_SPLASH extra set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IconograficoNav.class).putExtra("EXTRA_VENGO_DE_SPLASH", true);
        ActivityController<IconograficoNav> map = Robolectric.buildActivity(IconograficoNav.class, intent).setup();
        // The bar is looked up inside the currentPage view, not the whole window.
        View page = map.get().findViewById(R.id.currentPage);
        bar = page.findViewById(R.id.toast_negative_layout);
        text = page.findViewById(R.id.toast_negative_text);
        return map;
    }

    private void assertShown(String message, int color, int icon) {
        // Polls answer on network threads, so this waits until the bar is visible and shows
        // exactly this message.
        TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE && text.getText().toString().equals(message));
        // The bar's background must be a ColorDrawable; its ARGB int is compared, for example
        // 0xFF1976D2.
        assertEquals(color, ((ColorDrawable) bar.getBackground()).getColor());
        ImageView iconView = bar.findViewById(R.id.toast_negative_icon);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
    }

    private long polls() {
        // Counts the logged requests ending in "/notifications", for example "GET
        // /missing/notifications".
        return server.getRequests().stream().filter(r -> r.endsWith("/notifications")).count();
    }

    @Test
    @Config(qualifiers = "es")
    public void showsServerNotificationsInTheMapBarAndNotAgainOnceClosed() {
        openMap();
        // The es qualifier makes this text Spanish; the first notification uses the blue style
        // with the visibility icon.
        assertShown("Bienvenido: consulta las llegadas en tiempo real de las líneas 1, 2 y 3.", 0xFF1976D2,
                R.drawable.ic_white_visibility);

        // closing shows the next one: a stop alert, state "0", in the error style
        bar.findViewById(R.id.toast_negative_close).performClick();
        assertShown("Parada Hospital: Parada trasladada 50 m por obras", 0xFFC62828, R.drawable.ic_white_error);
        bar.findViewById(R.id.toast_negative_close).performClick();
        TestSupport.waitFor(() -> bar.getVisibility() == View.GONE);

        // Baseline taken after both notifications are closed, so the assertions below test only
        // the next poll.
        long before = polls();
        // 60 s of the looper's clock starts the next poll; 1 more second after its answer gives
        // the bar time to reappear.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> polls() > before);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Still hidden, so notifications already closed are not shown again by a later poll.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void aFailedPollIsRetriedAfterTheInterval() throws Exception {
        // Waits inside the failing window until the map has really asked the missing path, so the
        // first poll fails.
        TestSupport.whileTheServerFails(() -> {
            openMap();
            TestSupport.waitFor(() -> server.getRequests().contains("GET /missing/notifications"));
        });
        // With the server restored, the retry 60 s later shows the welcome message in the default
        // English.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertShown("Welcome: check the real-time arrivals of lines 1, 2 and 3.", 0xFF1976D2,
                R.drawable.ic_white_visibility);
    }

    /** Runs the main looper while real time passes, so that answers from the network can arrive. */
    private static void runFor(long millis) {
        // Real wall-clock time, not the looper's clock; waitFor keeps idling the looper in the
        // meantime.
        long end = System.currentTimeMillis() + millis;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aBarClosedAsTheMapPausesSlidesOutAndAPollAnsweredAfterThePauseWaitsForTheResume() throws Exception {
        ActivityController<IconograficoNav> map = openMap();
        assertShown("Welcome: check the real-time arrivals of lines 1, 2 and 3.", 0xFF1976D2,
                R.drawable.ic_white_visibility);
        bar.findViewById(R.id.toast_negative_close).performClick();
        // Pausing straight after the close click; a second of clock is still enough for the bar to
        // go GONE.
        map.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, bar.getVisibility());

        // the map pauses while its poll is in flight: no countdown, no poll until it resumes
        TestSupport.whileTheServerIsSilent(() -> {
            map.resume();
            runFor(500);
            map.pause();
        });
        // Baseline taken after the silent server is closed, so the request it left waiting has
        // already failed.
        long before = polls();
        runFor(1000);
        // 61 s of looper clock between two real-time waits; no poll may be made while the map is
        // paused.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        runFor(1000);
        assertEquals(before, polls());
        map.resume();
        // Resuming alone starts polling again.
        TestSupport.waitFor(() -> polls() > before);
    }

    private static long timerThreads() {
        // Counts live threads that follow the default Executors naming, "pool-N-thread-M".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    /** The map's timers (this poller's and NearbyNotifier's): each resume shuts down the last one's. */
    @Test
    public void pausingAndResumingTheMapLeavesNoTimerBehind() {
        ActivityController<IconograficoNav> map = openMap();
        // 21 s of clock first, so that both timers are already running when the baseline is taken.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        long before = timerThreads();
        for (int i = 0; i < 3; i++) {
            map.pause().resume();
            ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        }
        // Waits until the count is back to the baseline or lower, since timers shut down by
        // earlier resumes may end late.
        TestSupport.waitFor(() -> timerThreads() <= before);
    }
}
