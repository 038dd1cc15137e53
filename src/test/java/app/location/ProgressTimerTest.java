/*
 * A Robolectric test of ProgressTimer's countdown. A started timer runs its task once the
 * countdown ends and only then reports running. A timer cancelled for good before start never runs
 * its task.
 */
package app.location;

import static org.junit.Assert.*;

import com.taltaro.cityss.TestSupport;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProgressTimerTest {

    @Test
    public void theTaskRunsWhenTheCountdownEndsAndNotAfterAPermanentCancel() {
        AtomicInteger runs = new AtomicInteger();
        ProgressTimer timer = new ProgressTimer(1, runs::incrementAndGet);
        timer.start(false, false);
        // Right after start the countdown is still going, so the timer does not report running
        // yet.
        assertFalse(timer.isRunning());
        TestSupport.waitFor(() -> runs.get() == 1);
        // After the task has run once, the timer reports running; shutdown then stops it.
        assertTrue(timer.isRunning());
        timer.shutdown();

        // once cancelled for good, a countdown no longer starts, so its end never runs the task
        ProgressTimer cancelled = new ProgressTimer(1, runs::incrementAndGet);
        // The true argument makes the cancel permanent, so the start below does not begin a
        // countdown.
        cancelled.cancelCountdown(true);
        cancelled.start(false, false);
        // 2 s of looper clock, so a countdown of 1 would have ended had it started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(cancelled.isRunning());
        cancelled.shutdown();
    }
}
