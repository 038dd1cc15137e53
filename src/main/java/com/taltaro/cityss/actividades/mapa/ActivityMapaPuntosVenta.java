/*
 * Shows sales points on a map. Once the map is ready, the camera moves to fixed bounds, MapPoint
 * overlays are loaded if needed and a request fetches the points. The success listener parses the
 * JSON into a list of Punto held in puntos. The error listener clears that list and shows a retry
 * panel. Each redraw clears the map, re-adds the overlays when showSales is on, then adds one
 * marker per point, so a fetch or the menu toggle rebuilds everything. Requests tagged with
 * requestTag are cancelled in onPause, where the nearby tracker is also stopped; onResume restarts
 * it.
 */
package com.taltaro.cityss.actividades.mapa;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.location.AlertHelper;
import app.location.MessageBanner;

import app.map.MapPoint;
import app.map.MapSettings;

import config.AppConfig;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.obtenerpuntosdeventa.Punto;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import org.json.JSONObject;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen of sales points. The map arrives in onMapReady and is stored in map; every drawing method
 * reads that field.
 */
public class ActivityMapaPuntosVenta
        extends base.BaseActivity
        implements OnMapReadyCallback {

    /**
     * Tag given to each request sent from this screen; onPause cancels every request that carries
     * it, so no response is delivered to a paused screen.
     */
    private final String requestTag = this.getClass().getName();
    private GoogleMap map;
    private TextView messageText;
    private RelativeLayout messageLayout;
    private Button retryButton;
    private boolean firstLoad = false;
    private AlertHelper.ProgressHelper progressHandle;
    private boolean boundsSet;
    private NearbyNotifier locationTracker;
    /**
     * Raw list returned by Convert_lineasjson2lineas.PuntosDeVenta; redrawMarkers casts its
     * elements to Punto. It is null before the first response and after a failed one.
     */
    private List puntos;
    /**
     * Whether the MapPoint overlays are drawn. The menu_sales item flips it, and the item's check
     * mark mirrors it.
     */
    private boolean showSales = true;


    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapa);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // getMapAsync hands the map to onMapReady later; until then map stays null and
            // redrawMarkers returns at once.
            mapFragment.getMapAsync(this);
        }
        messageLayout = findViewById(R.id.empty_message_layout);
        retryButton = findViewById(R.id.retry_button);
        messageText = findViewById(R.id.textview_empty_message);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageLayout.setVisibility(RelativeLayout.INVISIBLE);
                // Retry sends the same request as onMapReady, with the same two MapSettings
                // values.
                fetchPuntosVenta(MapSettings.centerLat, MapSettings.centerLon);
            }
        });

        // Both flags are reset on each creation, so the first-time bounds move in onMapReady runs once per
        // activity instance.
        firstLoad = true;
        boundsSet = false;
        progressHandle = AlertHelper.getInstance().createProgressHelper(this);

        // A tracker is created only when nearbyEnabled is set, which is why onPause and onResume
        // check it for null.
        if (AppConfig.nearbyEnabled)
            startLocationTracking();
        BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_other);


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // A SecurityException is logged and swallowed so the rest of the setup in onMapReady, including the
        // fetch, still runs.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ex){
            if(AppConfig.debug)
                Log.d("cityss", "SecurityException");
        }

        // The map is stored only after its type, controls and location layer are configured, so
        // later redraws use a fully set up map.
        map = googleMap;

        if (firstLoad) {
            firstLoad = false;
        }

        // Guarded by boundsSet so a later call of onMapReady does not move the camera back to the initial
        // bounds.
        if (!boundsSet) {
            boundsSet = true;
            try {
                // A failure here is only logged in debug builds; the camera keeps its default
                // position and the overlay load and fetch below still run.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                        new LatLng(MapSettings.limitSouth, MapSettings.limitWest),
                        new LatLng(MapSettings.limitNorth, MapSettings.limitEast)),
                        MapSettings.padding
                ));
            } catch (Exception ex){
                if(AppConfig.debug)
                    Log.e("cityss",
                            ex.getMessage()!=null ? ex.getMessage() : ""
                    );
            }
        }

        // Overlay points are loaded only while MapPoint.promociones is null, and before the fetch
        // whose redraw draws them.
        if (MapPoint.promociones == null)
            MapPoint.loadAll(getApplicationContext());

        fetchPuntosVenta(MapSettings.centerLat, MapSettings.centerLon);

    }

    private void fetchPuntosVenta(
            String lang,
            String country
    ){

        progressHandle.show();
        // Both callers pass MapSettings.centerLat and centerLon, which go into the URL together
        // with a fixed third argument.
        String url = ServerConfig.buildPuntosVentaUrl(lang, country, "100000");

        final ApiRequest request = new
                ApiRequest(url);

        // On success the JSON object is turned back into a string and passed to onPuntosLoaded,
        // which parses it into puntos.
        request.setSuccessListener(new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject response){
                        handleJson(response);
                    }

                    public void handleJson(JSONObject json){
                        onPuntosLoaded(
                                json.toString()
                        );
                    }
                });
        request.setErrorListener(new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // On failure the progress is dismissed, an error is shown, and puntos is
                        // cleared. The redraw then leaves only the overlays, if they are enabled,
                        // and the message panel offers a retry.
                        request.handleError(error);

                        hideProgress();

                        puntos = null;
                        redrawMarkers();
                        showEmptyMessage();
                    }
                });
        request.send(this, requestTag, false);


    }

    /**
     * Called only on the error path. Besides dismissing the progress, it shows the default error
     * alert.
     */
    private void hideProgress(){
        progressHandle.dismiss();
        AlertHelper.getInstance().showDefaultError(this);
    }

    private void onPuntosLoaded(
            String jsonPuntos
    ){
        progressHandle.dismiss();

        // The previous list is replaced entirely, so the redraw shows only the newly fetched
        // points.
        puntos = Convert_lineasjson2lineas
                .PuntosDeVenta(jsonPuntos);

        redrawMarkers();
    }

    private void redrawMarkers(){

        // Before onMapReady there is nothing to redraw; its fetch draws with the current flags.
        if (map == null) return;
        // clear removes every marker, overlays included, so both layers are rebuilt from scratch
        // on each call.
        map.clear();

        if(showSales){
            drawOverlays(MapPoint.promociones);
        }

        // Elements are cast to Punto. A null or empty list draws no point markers, but the
        // overlays above remain.
        if (puntos != null)
            if (puntos.size() > 0)
                for (Punto punto : (List<Punto>) puntos)
                    addMarker(punto);


    }

    private void drawOverlays(
            MapPoint[] points
    ){
        for (MapPoint point : points) {
            map.addMarker(point.markerOptions).setVisible(true);
        }

    }

    /**
     * Coordinates arrive as strings. A point whose latitude or longitude fails to parse throws
     * NumberFormatException and is skipped, with a log in debug builds, while the other points
     * still draw. The marker is built invisible and made visible once it has been added.
     */
    private void addMarker (Punto point) {
        try {
            map.addMarker(new MarkerOptions()
                    .position(
                            new LatLng(
                                    Double.parseDouble(point.getLat()),
                                    Double.parseDouble(point.getLon())
                            )
                    ).visible(
                            false
                    ).icon(
                            BitmapDescriptorFactory.fromResource(
                                    R.drawable.ic_markersales
                            )
                    ).title(
                            point.getNombre()
                    ).snippet(
                            point.getDireccion()
                    )
            ).setVisible(true);

        } catch (NumberFormatException ex) {
            if(AppConfig.debug)
                Log.d("cityss", "error parser time");
        }

    }

    /**
     * Runs after a failed fetch. The retry button hides it and fetches again.
     */
    private void showEmptyMessage(){

        messageText.setText(getString(
                R.string.ultima_actualizacion_negro
        ));
        retryButton.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(RelativeLayout.VISIBLE);


    }

    private void startLocationTracking(){
        MessageBanner banner = new MessageBanner(this);
        // Any earlier tracker is stopped before being replaced, so it does not keep running
        // alongside the new one.
        if (locationTracker!=null)
            locationTracker.stop(false);
        locationTracker = new NearbyNotifier(this, banner);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapa_menu, menu);
        // The check mark starts from showSales, so a re-inflated menu keeps the current toggle
        // state.
        menu.findItem(R.id.menu_sales).setChecked(showSales);
        return true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a progress dialog from a pending fetch from staying attached to
        // the destroyed activity.
        if (progressHandle!=null)
            progressHandle.dismiss();

    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    ){

        switch (item.getItemId()) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            case R.id.menu_sales:
                // The toggle redraws at once from the puntos already held, without a new fetch,
                // and then syncs the check mark.
                showSales = !showSales;
                redrawMarkers();
                item.setChecked(showSales);
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationTracker!=null)
            locationTracker.stop(false);

        // Drops any in-flight fetch, so onPuntosLoaded or the error handler cannot run while the
        // screen is paused.
        RequestManager.getInstance(this)
                .cancelAll(requestTag);

    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitle(getResources()
                .getString(R.string.title_activity_mapa_puntos_venta)
        );

        // Restarts the tracker stopped in onPause. Because startLocationTracking ran in onCreate,
        // the first onResume also starts it.
        if (locationTracker!=null) {
            locationTracker.start();
        }


    }
}
