package app.location;

import static org.junit.Assert.*;

import com.taltaro.cityss.TestSupport;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressTimerTest {

    @Test
    public void theTaskRunsWhenTheCountdownEndsAndNotAfterAPermanentCancel() {
        AtomicInteger runs = new AtomicInteger();
        ProgressTimer timer = new ProgressTimer(1, runs::incrementAndGet);
        timer.start(false, false);
        assertFalse(timer.isRunning());
        TestSupport.waitFor(() -> runs.get() == 1);
        assertTrue(timer.isRunning());

        timer.cancelCountdown(true);
        timer.start(false, true);
        timer.shutdown();
        assertEquals(1, runs.get());
    }

}
