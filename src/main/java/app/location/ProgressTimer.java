/*
 * Runs a task after a countdown of the given seconds, optionally showing the remaining
 * milliseconds on a ProgressBar. start either schedules the task at once on a one-thread executor
 * or starts a CountDownTimer whose onFinish calls start(false, true). The countdown does not
 * repeat by itself: the caller must start it again after the task. cancelCountdown(true) sets
 * cancelled so that every later start does nothing.
 */
package app.location;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProgressTimer {

	/**
	 * Once true, start returns immediately; only cancelCountdown(true) sets it.
	 */
	public boolean cancelled;
	private final ProgressBar progressBar;
	private final CountDownTimer countdown;
	private final ScheduledExecutorService executor;
	private ScheduledFuture future;
	private final Handler handler;
	private final Runnable task;
	/**
	 * true after start ran the task directly, false after it started the countdown; it is not
	 * reset when the task finishes.
	 */
	private boolean running;

	public ProgressTimer(long seconds, Runnable task) {
		this(null, seconds, task);
	}


	public void shutdown() {
		this.executor.shutdown();
	}

	public void cancelCountdown(boolean permanently) {
		if (permanently) {
			this.cancelled = true;
		}

		this.countdown.cancel();
	}

	public boolean cancelTask() {
		if (this.countdown != null) {
			this.countdown.cancel();
		}

		if (this.future != null && !this.future.isDone()) {
			this.handler.removeCallbacks(this.task);
			// Interrupts the task if it is running and reports whether the cancel took effect.
			return this.future.cancel(true);
		} else {
			return false;
		}
	}

	// Runs the task right away when runNow is true, otherwise starts the countdown
	public void start(boolean restart, boolean runNow) {
		if (this.cancelled) {
			return;
		}

		if (restart) {
			this.countdown.cancel();
		}

		if (runNow) {
			this.running = true;
			this.future = this.executor.schedule(this.task, 0L, TimeUnit.SECONDS);
		} else {
			this.running = false;
			this.countdown.start();
		}

	}

	public boolean isRunning() {
		return this.running;
	}

	public ProgressTimer(ProgressBar progressBar, long seconds, Runnable task) {
		this.handler = new Handler(Looper.getMainLooper());
		this.progressBar = progressBar;
		this.task = task;
		this.executor = Executors.newScheduledThreadPool(1);
		this.running = false;
		this.cancelled = false;
		if (progressBar != null) {
			// Example: 60 s gives a max of 60000 with the bar full, then it falls in 100 ms ticks.
			int totalMs = (int) seconds * 1000;
			progressBar.setMax(totalMs);
			progressBar.setProgress(totalMs);
		}

		this.countdown = new CountDownTimer(seconds * 1000L, 100L) {
			public void onTick(long millisUntilFinished) {
				if (ProgressTimer.this.progressBar != null) {
					ProgressTimer.this.progressBar.setProgress((int) millisUntilFinished);
				}

			}

			public void onFinish() {
				if (ProgressTimer.this.progressBar != null) {
					ProgressTimer.this.progressBar.setProgress(0);
				}

				// Passes runNow as true, so the task runs at once on the executor.
				ProgressTimer.this.start(false, true);
			}
		};
	}
}
