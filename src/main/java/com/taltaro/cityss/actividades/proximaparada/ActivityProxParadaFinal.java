/*
 * Shows the stops of one bus line in a list, in one of two modes picked by whether the launching
 * intent carries a stop code. With a stop code, the stops are fetched on each resume, the matching
 * stop is marked as current, and the list is rotated to start at it. Without one, the user's
 * position drives the request and a ProgressTimer reruns it while the screen is in front. Each
 * cycle runs from onResume to refreshStops and then to fetchStops, whose success callback hands
 * the JSON to showStops to fill a StopAdapter and schedule the next tick. Lifecycle methods pause
 * the timer, the proximity notifier and the location updates, and cancel pending requests.
 */
package com.taltaro.cityss.actividades.proximaparada;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import config.AppConfig;

import base.BaseActivity;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import app.location.AlertHelper;
import app.location.ColorUtils;
import app.location.LocationHelper;
import app.location.MessageBanner;
import app.location.ProgressTimer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.actividades.proximaguagua.ActivityProxGuagua;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.favoritos.LineaFavorita;
import com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity that presents the user with a list of stops (i.e. bus stations), including the current
 * location and the next paradas or stops to come to the destiny stop.
 */

public class ActivityProxParadaFinal extends BaseActivity {

    /**
     * Given a new StopAdapter by showStops for each successful answer.
     */
    private ListView stopsListView;

    /* The favorite icon that is shown in the right top corner of the app bar */
    private ImageView favoriteIcon;

    /**
     * Line shown in the header and toggled in the favorites, built from the intent extras in
     * loadExtras; it stays null when the intent has no extras.
     */
    private LineaFavorita lineaFavorita;


    /**
     * A non-null stopCode selects the fixed-stop mode for every method below; lastLat and lastLon
     * go into the request URL and are overwritten by updateLastLocation in location mode.
     */
    private String lastLat = null, lastLon = null, stopCode = null;



    /* A progress timer that refreshes the activity content periodically while no stop code was given. */
    private ProgressTimer refreshTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prox_parada_final);
        // Must run before the header views are filled, since they read the fields of
        // lineaFavorita.
        loadExtras();


        stopsListView = findViewById(R.id.listViewProxParada);

        ((TextView)findViewById(R.id.textViewCodigoEnPantallaProxParada)).setText(lineaFavorita.Comercial_Codigo);
        ((TextView)findViewById(R.id.textViewDescrLineaEnPantallaProxParada)).setText(lineaFavorita.Linea_Descripcion);
        ((RelativeLayout)findViewById(R.id.rlayoutEnPantallaProxParada)).setBackgroundColor(ColorUtils.parseColor("#" + lineaFavorita.Comercial_Color));

        favoriteIcon = findViewById(R.id.imageViewFavIconEnPantallaProxParada);

        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleLine returns the new favorite state, which picks the icon; the favorites
                // are then persisted.
                boolean isFav = MyApplication.AppState.favorites.toggleLine(lineaFavorita);
                updateFavoriteIcon(isFav);
                MyApplication.AppState.saveFavorites(true);
            }
        });

        // Created before onResume can reach fetchStops, which shows it.
        progressDialog = AlertHelper.getInstance().createProgressHelper(this);


        // The notifier exists only when nearby notifications are enabled, so onPause and onResume
        // check it for null.
        if (AppConfig.nearbyEnabled)
            setupProximityManager();

    }
    @Override
    public Intent getParentActivityIntent() {
        // Up leads to the next-bus screen when the screen was opened for a stop, and to the
        // declared parent otherwise.
        if (stopCode == null)
            return super.getParentActivityIntent();
        else return new Intent(this, ActivityProxGuagua.class);
    }

    private void loadExtras() {

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            lineaFavorita = new LineaFavorita();
            lineaFavorita.Comercial_Codigo = extras.getString("ComercialCodigo");
            lineaFavorita.Comercial_Color = extras.getString("ComercialColor");
            lineaFavorita.Linea_Codigo = extras.getString("LineaCodigo");
            lineaFavorita.Linea_Descripcion= extras.getString("LineaDescrp");

            // Stop code and position are optional extras; any that are missing stay null.
            stopCode = extras.getString("CodigoParada");
            lastLat = extras.getString("UltimoLat");
            lastLon = extras.getString("UltimoLon");
        }
    }


    /**
     * Reports whether a position is available for a location-mode request. It returns false in
     * stop mode; otherwise it takes the last known fix, and with none it keeps earlier values such
     * as those from the UltimoLat and UltimoLon extras, failing only when neither was ever known.
     */
    private boolean updateLastLocation() {

        if (stopCode != null)
            return false;

        boolean ok = true;

        Location lastLoc;

        if ((lastLoc = LocationHelper.getInstance().getLastKnownLocation()) != null) {
            lastLat = String.valueOf(lastLoc.getLatitude());
            lastLon = String.valueOf(lastLoc.getLongitude());
        } else if (lastLat == null && lastLon == null)
              ok = false;
        return ok;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are added; returning true lets the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
        }
        return true;
    }

    /**
     * Created by setupProximityManager, started in onResume and stopped in onPause.
     */
    private NearbyNotifier proximityManager;

    @Override
    protected void onDestroy() {
        // loadingInProgress is static, so it is cleared here to keep it from blocking fetches of a
        // later instance.
        progressDialog.dismiss();
        loadingInProgress = false;
        super.onDestroy();
    }

    /**
     * Connects the location updates and refreshes the stops once the location permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, then both location permissions are rechecked before
        // connecting and reloading the stops.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationHelper.getInstance().connectOnStart(this);
                refreshStops();
            }
        }
    }

   private AlertHelper.ProgressHelper progressDialog;


    /*
     *  Stops any previous proximity notifier and creates a new one.
     */
    private void setupProximityManager() {

        final MessageBanner msgBanner = new MessageBanner(this);

        // Stopping the earlier notifier first keeps two notifiers from running at once.
        if (proximityManager != null)
            proximityManager.stop(false);

        proximityManager = new NearbyNotifier(this, msgBanner);
    }

    /**
     * Body of each timer tick. Without a position it only reschedules, so the timer keeps polling
     * until a fix arrives; the work is posted to the UI thread because fetchStops shows the
     * progress dialog.
     */
    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (updateLastLocation())
                        fetchStops(lineaFavorita.Linea_Codigo, lastLat, lastLon);
                    else
                        scheduleRefresh(false);
                }
            });

        }
    };

    /**
     * Static, so shared by every instance of this activity; fetchStops returns early while it is
     * true, and both request callbacks, resetRefreshTimer and onDestroy set it to false.
     */
    private static boolean loadingInProgress = false;

    /*
     *  Requests the stops of the line for the given position and shows them.
     */
    private void fetchStops(final String lineaCodigo, String latitud, String longitud) {

        if (loadingInProgress)
            return;

        progressDialog.show();

        // The URL carries the line code and the position; in stop mode the position is whatever
        // the extras gave.
        String url = ServerConfig.buildDetailUrl(lineaCodigo, latitud, longitud);

        final ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                        showStops(jsonObject.toString());
                        // The next tick is scheduled once the answer arrives, so it is counted
                        // from the answer and not from the request; in stop mode this call does
                        // nothing.
                        scheduleRefresh(false);
                        loadingInProgress = false;
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError apiError) {

                        request.handleError(apiError);
                        onStopsError();
                        // Errors also reschedule, so location mode keeps retrying after a failed
                        // request.
                        scheduleRefresh(false);
                        loadingInProgress = false;
            }
        });
        // className tags the request so onStop can cancel it through cancelAll.
        request.send(this, className, false);
    }


    private void onStopsError() {

        progressDialog.dismiss();

        AlertHelper.getInstance().showToast(this);

    }


    /**
     * Request tag shared by fetchStops and onStop.
     */
    private final String className = getClass().getName();

    /**
     * Starts a fresh cycle. In location mode with a known position it only starts the timer with a
     * countdown, so the first fetch comes from refreshRunnable; in stop mode, or when no position
     * is known, it fetches at once.
     */
    private void refreshStops() {
        resetRefreshTimer();
        if (stopCode == null && updateLastLocation())
            scheduleRefresh(true);
        else
            fetchStops(lineaFavorita.Linea_Codigo, lastLat, lastLon);

    }

    /**
     * Cancels both the countdown and the task of the old timer and builds a new one around
     * refreshRunnable. Stop mode never creates a timer, which is why each timer method tests
     * stopCode first.
     */
    private void resetRefreshTimer() {
        if (stopCode == null) {
            loadingInProgress = false;
            if (refreshTimer != null) {
                refreshTimer.cancelCountdown(true);
                refreshTimer.cancelTask();
                refreshTimer = null;
            }
            refreshTimer = new ProgressTimer(refreshPeriod, refreshRunnable);
        }
    }


    private void scheduleRefresh(boolean countDown) {
        // refreshTimer exists here because refreshStops runs resetRefreshTimer before any request
        // can call this.
        if (stopCode == null)
            refreshTimer.start(countDown, countDown);
    }

    /**
     * onPause passes false to cancel only the countdown; onStop passes true to cancel the task.
     */
    private void pauseRefresh(boolean cancelTask) {

        if (stopCode == null) {

            if (cancelTask)
                refreshTimer.cancelTask();
            else
                refreshTimer.cancelCountdown(true);
        }
    }

    private void updateFavoriteIcon(boolean isFavorite) {

        if (isFavorite)
            favoriteIcon.setImageResource(R.drawable.ic_favorite);
        else
            favoriteIcon.setImageResource(R.drawable.ic_favorite_border);
    }

    /**
     * Period handed to each new ProgressTimer.
     */
    private final long refreshPeriod = 20;

    private void showStops(String jsonLines) {

        // Dismissed before parsing, so a null or empty parse result still hides the dialog and
        // leaves the previous list in place.
        progressDialog.dismiss();

        // Parse the string
        List<Parada> parList = Convert_lineasjson2lineas.DetalleLineaPos(jsonLines);

        if (parList == null || parList.size() < 1)
            return;

        // Convert the list into an array
        int count = parList.size();
        // A stop code that the answer lacks leaves the stops in the order they came.
        int selPos=0;
        Parada [] paradas;

        // In location mode the active flag and color of each stop are used as the server sent
        // them.
        if (stopCode == null)
            paradas = parList.toArray(new Parada[count]);
        else {
            // The selected (current) stop is marked and the list is rotated so that it comes first.

            Parada [] paradasAux = parList.toArray(new Parada[count]);

            // Every stop is re-marked, the matching one as current ("1") and all others as later
            // ("2"). If several stops match, all are marked current and the last match becomes the
            // start.
            for (int i=0; i<count; i++) {
                Parada par = paradasAux[i];
                if (par.getParada().equals(stopCode)) {
                    selPos = i;
                    par.setActivo("1");
                    par.setColor("#4C62B9");
                } else {
                    par.setActivo("2");
                    par.setColor("#0F0F84");
                }

            }
            paradas = new Parada[count];
            // Rotation by selPos: with 5 stops and the match at index 3, the order becomes 3, 4,
            // 0, 1, 2.
            for (int i=0; i<count; i++) {
                paradas[i] = paradasAux[(i + selPos) % count];
            }
        }


        // Set the adapter with the values
        StopAdapter stopAdapter = new StopAdapter(this, paradas);
        // A new adapter is built for each answer instead of updating the old one.
        stopsListView.setAdapter(stopAdapter);
        stopAdapter.notifyDataSetChanged();

    }


    /**
     * Sub-class adapter to assign the list of this view.
     */

    private class StopAdapter extends BaseAdapter {

        /**
         * Must be an Activity, since getView casts it to reach the layout inflater.
         */
        final private Context context;

        final Parada [] stops;

        StopAdapter(Context _context, Parada [] _stops){
            context = _context;
            stops = _stops;
        }

        @Override
        public int getCount() {

            return stops.length;
        }

        @Override
        public Object getItem(int i) {
            return stops[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View rowView;
            StopViewHolder viewHolder;

            // Rows are recycled through a view holder kept in the tag, so each color below must be
            // set again for every row.
            if (convertView == null) {

                rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.listviewelement_prox_parada, null);

                viewHolder = new StopViewHolder();
                viewHolder.label = rowView.findViewById(R.id.labelListViewItemProxParada);
                viewHolder.topDivider = rowView.findViewById(R.id.topDividerListViewItemProxParada);
                viewHolder.bottomDivider = rowView.findViewById(R.id.bottomDividerListViewItemProxParada);
                viewHolder.dot = rowView.findViewById(R.id.dotListViewItemProxParada);

                rowView.setTag(viewHolder);

            } else {
                rowView = convertView;
                viewHolder = (StopViewHolder) rowView.getTag();
            }

            String status = stops[i].getActivo();

            try {
                // A bad color string, a dot background that is not a GradientDrawable or a null
                // status all end in the catch, leaving the row's colors as they were; for a
                // recycled row, these are the colors of another stop.
                int stopColor = Color.parseColor(stops[i].getColor());
                int lineColor = ColorUtils.parseColor("#" + lineaFavorita.Comercial_Color);

                // A status other than "0", "1" or "2" matches no case and changes no color.
                switch (status) {

                    case "0": // Inactivo
                        viewHolder.topDivider.setBackgroundColor(Color.GRAY);
                        viewHolder.bottomDivider.setBackgroundColor(Color.GRAY);
                        viewHolder.label.setTextColor(Color.GRAY);
                        ((GradientDrawable)viewHolder.dot.getBackground()).setColor(Color.GRAY);
                        break;

                    case "1": // Actual
                        viewHolder.topDivider.setBackgroundColor(lineColor);
                        viewHolder.bottomDivider.setBackgroundColor(lineColor);
                        viewHolder.label
                                .setTextColor(stopColor);
                        ((GradientDrawable)viewHolder.dot.getBackground()).setColor(Color.BLUE);
                        break;

                    case "2": // Posterior
                        viewHolder.topDivider.setBackgroundColor(lineColor);
                        viewHolder.bottomDivider.setBackgroundColor(lineColor);
                        viewHolder.label
                                .setTextColor(Color.BLACK);
                        ((GradientDrawable)viewHolder.dot.getBackground()).setColor(lineColor);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The line is cut above the first stop and below the last. With a single stop only the
            // top divider is cleared, since the else branch is not reached.
            if (i == 0)// The first one
                viewHolder.topDivider.setBackgroundColor(Color.TRANSPARENT);
            else if (i == stops.length - 1)
                viewHolder.bottomDivider.setBackgroundColor(Color.TRANSPARENT);


            viewHolder.label.setText(stops[i].getNombre());

            return rowView;
        }

        class StopViewHolder {
            TextView label;
            View topDivider;
            View dot;
            View bottomDivider;
        }
    }


    @Override
    protected void onPause() {

        // Only the countdown stops here; the task is cancelled in onStop.
        pauseRefresh(false);

        if (proximityManager != null)
            proximityManager.stop(false);

        // Location updates are connected only in location mode, so they are disconnected only
        // then.
        if (stopCode == null)
            LocationHelper.getInstance().disconnectOnStop("activityProxParadaFinal");
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Without permission, the request goes out and onRequestPermissionsResult later connects
        // and refreshes.
        if (stopCode == null) {

            /* Connect the location updates, asking for the permission if it is missing. */
            if (LocationHelper.getInstance().hasLocationPermission(this))
                LocationHelper.getInstance().connectOnStart(this);
            else
                LocationHelper.getInstance().requestPermissions(this);
        }

        // The icon is read from the shared favorites on each resume.
        if ( (lineaFavorita != null) && (lineaFavorita.Linea_Codigo != null)) {
            boolean isFavorite = MyApplication.AppState.favorites.hasLine(lineaFavorita.Linea_Codigo);
            updateFavoriteIcon(isFavorite);
        }

        if (proximityManager != null)
            proximityManager.start();

        // The highlighted tab follows the mode: the lines tab for location mode and the near-stops
        // tab for stop mode.
        BottomNavigationHelper.setupBottomNavigation(this,
                (stopCode == null) ? R.id.nav_lines : R.id.nav_near_stops);


        // Every resume restarts the cycle and replaces the timer.
        refreshStops();

    }

    @Override
    protected void onStop() {
        super.onStop();

        pauseRefresh(true);

        // Drops pending requests tagged with className, so no answer reaches a stopped screen.
        RequestManager.getInstance(this).cancelAll(className);
    }

}
