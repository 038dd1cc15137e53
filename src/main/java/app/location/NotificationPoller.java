/*
 * Polls the notifications endpoint while an activity is resumed and shows each new notification,
 * one at a time, in MessageBar. onResume stores the activity, rebuilds the ProgressTimer with an
 * immediate poll and attaches the bar to R.id.currentPage. onPause stops the timer, cancels
 * requests under this class's tag and detaches the bar. A response queues notifications with
 * unseen ids. Closing or dropping the head shows the next one, and only once the queue is empty
 * (or the poll fails) does the 60-second countdown start again, so no polling happens while
 * notifications wait.
 */
package app.location;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.JsonCityData;
import com.taltaro.cityss.lineasjson.Notificacion;

import config.AppConfig;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPoller {

   private static NotificationPoller instance;

   /**
    * Becomes a countdown of 60 × 1000 = 60000 ms in ProgressTimer.
    */
   private final long intervalSeconds = 60L; // en segundos
   /**
    * The tag requests are sent under, and the one onPause cancels by.
    */
   private final String tag = this.getClass().getName();
   private Activity activity;
   private ProgressTimer timer;

   /**
    * Runs on the timer's executor thread and hops to the UI thread before fetching. Without an
    * activity the poll is skipped, and no countdown restarts until onResume.
    */
   private final Runnable pollTask = new Runnable() {
      public void run() {
         if (NotificationPoller.this.activity != null) {
            NotificationPoller.this.activity.runOnUiThread(new Runnable() {
               public void run() {
                  NotificationPoller.this.fetchNotifications();
               }
            });
         }

      }
   };

   /**
    * Notifications waiting to be shown; index 0 is the one currently on the bar.
    */
   private final ArrayList pending = new ArrayList();
   /**
    * Every notification id ever queued, keyed by id; it stops repeats across polls until
    * clearPending.
    */
   private final SparseArray shown = new SparseArray();

   private void fetchNotifications() {
      if (AppConfig.debug) {
         Log.d("cityssNotiC", "ObtenerNotificaciones");
      }

      String url = ServerConfig.notificationsUrl;
      final ApiRequest request = new ApiRequest(url);
      request.setSuccessListener(new Response.Listener() {
         @Override
         public void onResponse(Object o) {
            this.handleJson((JSONObject) o);
         }

         public void handleJson(JSONObject json) {
            request.logResponse(json);
            NotificationPoller.this.handleNotifications(json);
         }
      });
      request.setErrorListener(new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            request.handleError(error);
            // A failed poll restarts the countdown, so the next attempt comes one interval later.
            NotificationPoller.this.scheduleTimer(false);
         }
      });
      request.send(this.activity, this.tag, false);
   }

   private void recreateTimer() {
      if (this.timer != null) {
         // The old timer is fully stopped first. Its cancelled flag makes its start a no-op, and
         // its executor is shut down, so only the new timer can poll.
         this.timer.cancelCountdown(true);
         this.timer.cancelTask();
         this.timer.shutdown();
         this.timer = null;
      }

      this.timer = new ProgressTimer(this.intervalSeconds, this.pollTask);
      this.scheduleTimer(true);
   }

   private void showNotification() {
      // Precondition: pending is not empty; both callers check this first.
      final Notificacion item = (Notificacion) this.pending.get(0);
      MessageBar.Style style = MessageBar.Style.Informativo;

      try {
         String lang = Locale.getDefault().getLanguage();
         JSONArray array = JsonCityData.getTextosIdioma(item.textos, lang);

         if (AppConfig.debug)
            Log.d("cityssNotiC", "mensaje  " + item.textos);

         if (array == null) {
            // With no texts for the device language the notification is dropped and the next one
            // is shown, so the queue cannot stall.
            this.dismissCurrent();
            return;
         }

         // state "0" marks an error notification
         if (item.idEstado != null && item.idEstado.equals("0")) {
            style = MessageBar.Style.Error;
         }

         // The first text of the language array is shown as HTML. The listener runs after the bar
         // has slid out and then advances the queue.
         MessageBar.getInstance().show(array.getString(0), item.colorFondo, style, new View.OnClickListener() {
            public void onClick(View v) {
               NotificationPoller.this.dismissCurrent();
            }
         });
      } catch (JSONException e) {

         if (AppConfig.debug)
            Log.d("cityssNotiC", "ERROR " + (e.getMessage() != null ? e.getMessage() : ""));

         // A malformed notification is dropped the same way, so later ones still appear.
         this.dismissCurrent();
         e.printStackTrace();
      }

   }

   private void scheduleTimer(boolean pollNow) {
      if (this.timer != null) {
         // true runs the poll at once; false starts the 60-second countdown that ends in a poll.
         this.timer.start(pollNow, pollNow);
      }

   }

   private void pauseTimer() {
      if (this.timer != null) {
         // Stops the countdown and any scheduled run; the timer can be started again later.
         this.timer.cancelTask();
      }

   }

   private void dismissCurrent() {
      if (this.pending.size() > 0) {
         this.pending.remove(0);
      }

      this.showNextPending();
   }

   private void showNextPending() {
      if (AppConfig.debug) {
         Log.d("cityssNotiC", "ComprobarNotificacionesPendientes " + this.pending.size());
      }

      if (this.pending.size() > 0) {
         this.showNotification();
      } else {
         this.scheduleTimer(false);
      }

   }

   // Queues only notifications whose id has not been seen before
   private void handleNotifications(JSONObject json) {
      ArrayList<Notificacion> items = Convert_lineasjson2lineas.ConvertNotificaciones(json);

      for (int i = 0; i < items.size(); i++) {
         Notificacion item = items.get(i);
         // Example: a first poll returning ids 5 and 7 queues both. A later poll returning 5, 7
         // and 9 queues only 9.
         if (this.shown.get(item.idNotificacion) == null) {
            this.shown.put(item.idNotificacion, item);
            this.pending.add(item);
         }
      }

      // Called even when nothing new arrived, so an empty queue restarts the countdown.
      this.showNextPending();
   }

   public static synchronized NotificationPoller getInstance() {
      if (instance == null) {
         instance = new NotificationPoller();
      }

      return instance;
   }

   public void onPause() {
      if (AppConfig.debug) {
         Log.d("cityssNotiC", "OnPause");
      }

      this.pauseTimer();
      // A poll still in flight is dropped, so its answer starts no countdown while paused;
      // onResume polls again at once. Needs an earlier onResume, since activity is otherwise null.
      RequestManager.getInstance(this.activity).cancelAll(this.tag);
      // Uses the activity stored by onResume; the view must be the same container attachTo used.
      ViewGroup content = (ViewGroup) this.activity.findViewById(R.id.currentPage);
      MessageBar.getInstance().detachFrom(content);
   }

   public void onResume(Activity activity) {
      if (AppConfig.debug) {
         Log.d("cityssNotiC", "OnResume");
      }

      this.activity = activity;
      this.recreateTimer();
      ViewGroup content = (ViewGroup) activity.findViewById(R.id.currentPage);
      MessageBar.getInstance().attachTo(content);
   }

   /**
    * After this, every id in the next poll counts as new and is shown again.
    */
   public void clearPending() {
      this.pending.clear();
      this.shown.clear();
   }
}
