/*
 * Polls the device location on a repeating ProgressTimer and tells the user about CityData
 * experiences within 500 m, through a MessageBanner or a Snackbar depending on the constructor
 * used. Each tick runs on the UI thread, looks up nearby ids, announces at most two not announced
 * in the last 15 minutes, then starts the timer again. The per-id announcement times are static,
 * so they are shared by every instance and survive stop and start. start must be called before any
 * tick; stop cancels the timer and hides the message on screen.
 */
package com.taltaro.cityss;

import app.location.LocationHelper;
import app.location.MessageBanner;
import app.location.ProgressTimer;

import android.content.Intent;

import com.taltaro.cityss.actividades.experiencias.ExperienciaListActivity;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;

public class NearbyNotifier {
	/**
	 * Maps experience id to the Date it was last announced; shared across instances.
	 */
	private static final java.util.Map lastNotificationDates = new java.util.HashMap();
	/**
	 * The full list from the latest tick, including ids not announced, passed to the list screen
	 * when the action is tapped.
	 */
	private ArrayList nearbyIds;
	private android.app.Activity activity;
	private final java.lang.Runnable refreshTask = new java.lang.Runnable() {
        @Override
        public void run() {
            // The work is posted to the UI thread because it updates views.
            activity.runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    ArrayList nearbyIds = findNearbyIds();
                    if (nearbyIds != null) {
                        showNearby(nearbyIds);
                    }
                    // Runs even when no valid location was found, so polling goes on.
                    timer.start(false, false);
                }
            });
        }
    };
	private ProgressTimer timer;
    private MessageBanner notifier;
	private android.view.View anchorView;
	private Snackbar snackbar;
	private boolean enabled;

	public NearbyNotifier(android.app.Activity activity, MessageBanner notifier) {
		this(activity, notifier, true);
	}

	private boolean shouldNotify(String id, Date currentDate) {
		Date lastNotificationDate = (Date) lastNotificationDates.get(id);
		if (lastNotificationDate == null) {
			return true;
		}
		// The gap must be strictly over 900 seconds: announced at 10:00:00, an id is held back at
		// 10:15:00 and allowed again at 10:15:01.
		long differenceSeconds = (currentDate.getTime() - lastNotificationDate.getTime()) / 1000;
		if (differenceSeconds > 60 * 15) {
			return true;
		}
		return false;
	}

	private android.location.Location getValidLocation() {
		if (!LocationHelper.getInstance().isConnected()) {
			return null;
		}
		android.location.Location current = LocationHelper.getInstance().getLastKnownLocation();
		if (current == null) {
			return null;
		}
		double lat = current.getLatitude();
		double lng = current.getLongitude();
		// A reading of exactly 0,0 is treated as having no fix.
		if (lat == 0 && lng == 0) {
			return null;
		}
		return current;
	}

	private void openExperiencesList() {
		Intent intent = new Intent(activity, ExperienciaListActivity.class);
		intent.putStringArrayListExtra("ExperienciasCercanas", nearbyIds);
		activity.startActivity(intent);
	}

    private ArrayList findNearbyIds() {
        android.location.Location current = getValidLocation();
        if (current == null) {
            return null;
        }
        return CityData.findNearbyExperiences(current);
    }

	private void startTimer() {
		// Any earlier timer is cancelled and shut down before being replaced, so two timers never
		// run the same task.
		if (timer != null) {
			timer.cancelCountdown(true);
			timer.cancelTask();
			timer.shutdown();
			timer = null;
		}
		timer = new ProgressTimer(20L, refreshTask);
	}

	private void stopTimer() {
		// Unlike startTimer, this only cancels and keeps the instance; the next start replaces it.
		if (timer == null) {
			return;
		}
		timer.cancelCountdown(true);
		timer.cancelTask();
	}

	private void showNearby(ArrayList nearbyIds) {
		if (! enabled) {
			return;
		}
		Date currentDate = new Date();
		int showCount = 0;
		// Only two ids are announced per tick; eligible ids past that are not stamped, so with new
		// ids A, B and C, C can appear on the next tick.
		int maxCount = 2;
		String ids = "";
		for (String id : (ArrayList<String>) nearbyIds) {
			if (shouldNotify(id, currentDate)) {
				if (showCount < maxCount) {
					lastNotificationDates.put(id, currentDate);
					ids = String.format("%1$s - %2$s\n", ids, CityData.getLocalizedText(id));
					showCount += 1;
				}
			}
		}
		// Stored even when nothing is announced, so the list screen still receives every nearby
		// id.
		this.nearbyIds = nearbyIds;
		// Nothing is shown when every nearby id was announced within the last 15 minutes.
		if (! ids.equals("")) {
			String message = activity.getString(R.string.lblSugerenciaPre) + "\n" + ids;
			if (notifier != null) {
				// The current banner is dismissed first, so the new message replaces it.
				notifier.dismiss();
				notifier.show(message, activity.getString(R.string.lblVerSugerencias));
			}
			if (anchorView != null) {
				snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(activity.getString(R.string.lblVerSugerencias), new android.view.View.OnClickListener() {
					@Override
					public void onClick(android.view.View view) {
						openExperiencesList();
					}
				});
				android.widget.TextView snackbarTextView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
				// Snackbar text is limited to two lines by default; five lines fit the header and
				// both entries.
				snackbarTextView.setMaxLines(5);
				snackbar.show();
			}
		}
	}

	public void start() {
		// The connection is attempted only with permission, but the timer starts either way and
		// ticks return no ids until a location is available.
		if (LocationHelper.getInstance().hasLocationPermission(activity)) {
			if (!LocationHelper.getInstance().isConnected()) {
                LocationHelper.getInstance().connectOnStart(activity);
            }
		}
		startTimer();
		timer.start(true, true);
	}

	public void stop(boolean isOnBackground) {
		if (isOnBackground) {
			// Location updates are released only when the app goes to the background; the timer
			// and messages are stopped in both cases.
			LocationHelper.getInstance().disconnectOnStop("exp_cercanas_stop");
		}
		stopTimer();
		if (notifier != null) {
			notifier.dismiss();
		}
		if (snackbar != null) {
			snackbar.dismiss();
		}
	}

	private NearbyNotifier(android.app.Activity activity, MessageBanner notifier, boolean enabled) {
		this.enabled = enabled;
		this.activity = activity;
		// Each public constructor passes true for enabled. With this constructor no anchor view is
		// set, so only the banner is used.
		if (notifier != null) {
			this.notifier = notifier;
			notifier.displayDuration = 5 * 60000;
			notifier.setActionCallback(new MessageBanner.ActionCallback() {
                @Override
                public void onAction(android.os.Parcelable token) {
                    openExperiencesList();
                }
            });
		}
	}

	public NearbyNotifier(android.app.Activity activity, android.view.View anchor) {
		this(activity, anchor, true);
	}

	private NearbyNotifier(android.app.Activity activity, android.view.View anchor, boolean enabled) {
		this.enabled = enabled;
		this.activity = activity;
		// With a null anchor neither output exists, yet announcement times are still recorded when
		// ids are found.
		if (anchor != null) {
			this.anchorView = anchor;
		}
	}
}
