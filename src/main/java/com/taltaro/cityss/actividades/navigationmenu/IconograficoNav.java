/*
 * Runs a map screen that draws a city's stops, route polylines, promotions, points of interest and
 * live vehicle markers on a Google map, with a bottom sheet that lists arrivals for a tapped stop.
 * onCreate wires the views and the sheet and asks for the map. onMapReady sets listeners, places
 * the camera once, reloads MapPoint data when the language or city changed, and calls
 * refreshMapOverlays, which clears the map, re-adds the enabled layers and restarts refreshTask.
 * refreshTask polls vehicle positions every 10 s, guarded by requestRuning. onResume restarts
 * polling, checks the city version and may report the device location, and a finished city
 * download restarts the activity in a fresh task. Marker and polyline lookups share
 * HashMapParadas, HashMapTrazados and vehicleMarkers, and the static pendingCityId carries the
 * last loaded city across instances.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.location.AlertHelper;
import app.location.ColorUtils;
import app.location.DeviceIdentifier;
import app.location.LocationHelper;
import app.location.NotificationPoller;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.JsonCityData;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Posicionvehiculos;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Vehiculo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import config.AppConfig;
import language.LanguageUtils;
import download.RouteDownloader;
import app.map.PointRepository;
import app.map.MapSettings;
import app.map.MapPoint;
import app.map.VehicleMarker;
import model.StopEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IconograficoNav extends BaseNavigationActivity implements GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, RouteDownloader.DownloadListener, AlertHelper.AlertCallback {
    /**
     * Records a character range of the arrivals text built by buildArrivalsText, with start
     * inclusive and end exclusive. Type 0 marks a line-title badge drawn white on the line color.
     * Any other type marks the arrival phrase drawn in the line color on white.
     */
    private class SpanRange {
        final int color;
        final int end;
        final int type;
        final int start;

        SpanRange(int start, int end, int type, int color) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.color = color;
        }
    }

    /**
     * Used as the Volley tag for every request sent here, so onStop can cancel all of them with
     * one call.
     */
    private final String className;
    /**
     * Set to false before leaving through a restart (onResult) or through profile navigation
     * (onResume). onPause then skips disconnecting location and passes false to infoPanel.stop.
     */
    private boolean resumed = true;

    /**
     * The callbacks built here capture this instance. They are final fields, so they exist before
     * onCreate registers them.
     */
    public IconograficoNav() {

        this.className = getClass().getName();

        // Each sheet state change recomputes the map padding, so map controls and camera centering
        // avoid the expanded sheet.
        sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                updateMapPadding(newState);
            }

            @Override
            public void onSlide(View view, float slideOffset) { }
        };

        // getInfoWindow returns null, which keeps the default window frame and takes the body from
        // getInfoContents.
        infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) { return null; }

            @Override
            public View getInfoContents(Marker marker) {
                // With neither a title nor a snippet, returning null lets the map use its default
                // contents.
                if (marker.getTitle() == null && marker.getSnippet() == null) return null;
                Context context = getApplicationContext();
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                if (marker.getTitle() != null) {
                    TextView title = new TextView(context);
                    title.setTextColor(Color.BLACK);
                    title.setGravity(Gravity.CENTER);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setText(marker.getTitle());
                    info.addView(title);
                }

                if (marker.getSnippet() != null) {
                    TextView snippet = new TextView(context);
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(marker.getSnippet());
                    info.addView(snippet);
                }
                return info;
            }
        };

        refreshTask = new Runnable() {
            @Override
            public void run() {
                // The work is skipped while the map is not ready or a vehicle request is pending,
                // but the task still reschedules itself. addRoutePolylines(false) draws only routes
                // that have no polyline entry yet.
                if (isMapReady && !requestRuning) {
                    // This sets requestRuning, so later ticks skip the fetch until a listener or
                    // onStop clears it.
                    fetchVehiclePositions();
                    addRoutePolylines(false);
                    updateFabVisibility();
                }
                handler.postDelayed(this, 10000);  // Espera 10 s antes de volver a ejecutarlo
            }
        };
    }

    /**
     * Static, so it survives activity restarts. onMapReady stores the city whose stop data was
     * last loaded. onResult compares it with CityData.cityId to decide on a location report and
     * then resets it to null, which forces the next instance to reload stops.
     */
    public static String pendingCityId = null;

    /**
     * Language of the last MapPoint load for this instance. A different current language makes
     * onMapReady reload.
     */
    private String _stopsLanguage;
    /**
     * Marker id to MapPoint, filled by addStopsToMap and read by onMarkerClick. It is emptied
     * together with map.clear() in resetStops.
     */
    private final Map HashMapParadas = new HashMap();
    /**
     * Route id to the Polyline last drawn for it. A present key stops addRoutePolylines(false)
     * from drawing that route again.
     */
    private final Map HashMapTrazados = new HashMap();
    /**
     * True from onCreate until the first onResume, which then resets the camera reference and may
     * start retryLocation.
     */
    private boolean _MPBoolFirstResume = false;
    /**
     * Guard for the last block of onCameraMove. Once that block stores a new reference position it
     * stays true, and only its early-return branches clear it.
     */
    private Boolean _ViewZoom = false;
    private NearbyNotifier infoPanel;

    /**
     * Layer toggles flipped from the options menu. Stops start on and the other two start off, and
     * onCreateOptionsMenu mirrors them into the checkboxes.
     */
    private boolean mostrarVehiculos = false;
    private boolean mostrarParadas = true;
    private boolean mostrarRecomendaciones = false;
    private MenuItem menuFavorito;
    /**
     * Set in onMapReady. It gates refreshTask's work, enableMyLocation and the task start in
     * onResume.
     */
    private boolean isMapReady = false;
    /**
     * Delay in ms between retryLocation attempts, so five retries span about 15 s.
     */
    private final int _fixIntervalMs = 3000;
    /**
     * Keeps onResume from posting refreshTask twice. onPause clears it.
     */
    private boolean handlerActive = false;
    /**
     * MapPoint id of the last stop whose arrivals were shown. The distance icon uses it to request
     * a route to that stop.
     */
    private String _selectedMarkerID;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 50,000 m, or 50 km. This is the radius for isNearCity and for the nearest-stop searches.
     */
    final private float _distanciaCercaPuntoMts = 50000f;  // Metros

    /**
     * Replaced in onCreate by the device locale's language and sent with route requests.
     */
    private String _languageCode = "en";

    /**
     * Label given to each new VehicleMarker, read from R.string.lbl_vehicle in onCreate.
     */
    private String _defaultName;

    /**
     * Reference camera target for the 500 m check in onCameraMove. The first onResume sets it to
     * (0,0).
     */
    private LatLng _loCameraPosition;

    /**
     * Vehicle icons are reoriented only when the camera bearing differs from this stored value.
     */
    private float _lastBearing = 0f;

    /**
     * Progress dialog shown while route and arrivals requests run. onResume and onDestroy also
     * dismiss it.
     */
    private AlertHelper.ProgressHelper loader;

    private GoogleMap map;

    /**
     * Downloads city data with this activity as listener, which receives onResult. onDestroy
     * releases it.
     */
    private RouteDownloader cityLoader;

    /**
     * Routing button. It is usable only while the sheet is hidden and the user is near the city.
     */
    private FloatingActionButton _fabListo;

    /**
     * Overlay shown while retryLocation waits for a fix and while fetchCityForLocation runs.
     */
    private FrameLayout loadingView;

    /**
     * Behavior of bottomSheetView. onCreate starts it hidden.
     */
    private BottomSheetBehavior bottomSheet;
    private FrameLayout bottomSheetView;
    /**
     * Registered in onCreate and removed in onDestroy.
     */
    final BottomSheetBehavior.BottomSheetCallback sheetCallback;
    /**
     * Installed at the end of onMapReady.
     */
    private final GoogleMap.InfoWindowAdapter infoWindowAdapter;

    /**
     * Views of the bottom sheet that showStopInfo fills. The distance icon is also toggled by
     * filterNearLocation.
     */
    private ImageView iv_imgInfoparada;
    private ImageView iv_imgInfoDistanciaMin;
    private TextView tv_nombreParada;
    private TextView tv_infoParada;


    /**
     * Top padding is the theme's action bar height in pixels, or 0 if the attribute does not
     * resolve. Bottom padding is the sheet's height only while the sheet is expanded. For example,
     * a 56 dp bar at density 3 gives 168 px on top. Before onMapReady, map is null and nothing
     * happens.
     */
    private void updateMapPadding(int sheetState) {
        if (map != null) {
            // The FAB is refreshed first, because the sheet state also decides whether the FAB is
            // shown.
            if (AppConfig.routesEnabled) updateFabVisibility();

            TypedValue tv = new TypedValue();
            int actionBarHeight = 0;
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            if (sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                map.setPadding(0, actionBarHeight, 0, bottomSheetView.getHeight());
            } else {
                map.setPadding(0, actionBarHeight, 0, 0);
            }
        }
    }

    /**
     * Calls equals on the current city id, so CityData.cityId must be non-null here.
     */
    private boolean isDifferentCity(String cityId) {
        return !CityData.cityId.equals(cityId);
    }

    /**
     * Polls for a last known location and hands its coordinates to fetchCityForLocation, which
     * hides the overlay when it finishes. Each miss adds one to _loaddata_tries and calls again
     * after 3 s. Traced from 0: five misses raise the count to 5, and the sixth call returns at
     * the cap with the overlay hidden.
     */
    private void retryLocation() {
        if (!AppConfig.cityChangeEnabled) return;
        // Hidden first, so each early return below leaves the overlay off.
        loadingView.setVisibility(View.GONE);

        if (!LocationHelper.getInstance().isGpsOrNetworkEnabled(this)) return;

        // onResume resets this counter to 0 before the first call, and only when arriving from the
        // splash screen.
        if (_loaddata_tries == 5) return;

        loadingView.setVisibility(View.VISIBLE);
        Location mLocation = LocationHelper.getInstance().getLastKnownLocation();

        if (mLocation == null) {
            _loaddata_tries ++;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryLocation();
                }
            }, _fixIntervalMs);
            return;
        }

        loadingView.setVisibility(View.VISIBLE);
        String mLocationlatitude = String.valueOf(mLocation.getLatitude());
        String mLocationlongitude = String.valueOf(mLocation.getLongitude());

        fetchCityForLocation(mLocationlatitude, mLocationlongitude);
    }


    /**
     * Read from the EXTRA_VENGO_DE_SPLASH intent extra. Only when it is true does the first resume
     * run retryLocation.
     */
    private boolean fromSplash;

    /**
     * Runs on every resume. It reads the server's version from key "v" and passes it to
     * showUpdateDialog. A missing key leaves null, which never equals a stored version, so the
     * dialog is shown.
     */
    private void checkCityVersion() {
        String url = ServerConfig.cityVersion();
        ApiRequest request = new ApiRequest(url);

        request.setSuccessListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                String loCurrentVersion = null;

                try {
                    loCurrentVersion = jsonObject.getString("v");
                } catch (Exception e) {
                    if (AppConfig.debug) Log.d("cityss", "Version - Error responseJson");
                    if (AppConfig.debug) Log.d("cityss", "ComprobarVersionCiudad");
                }

                showUpdateDialog(loCurrentVersion);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
            }
        });

        request.send(this, className, false);
    }

    /**
     * True only when a location provider is on, a last location exists, and the nearest point from
     * CityData.findNearest is closer than 50 km. A point 12 km away gives true, and one 60 km away
     * gives false.
     */
    private boolean isNearCity() {
        if (!LocationHelper.getInstance().isGpsOrNetworkEnabled(this)) return false;

        Location mLocation = LocationHelper.getInstance().getLastKnownLocation();
        if (mLocation == null) return false;

        CityData.NearestStop nearestStop = CityData.findNearest(mLocation);
        if (nearestStop != null && mLocation.distanceTo(nearestStop.location) < _distanciaCercaPuntoMts) return true;
        return false;
    }

    /**
     * Goes over every line marked trazable that has prepared PolylineOptions in
     * CityData.renderedPaths. It draws the line if it has no entry yet or if reset asks for a
     * redraw. Lines without options are skipped silently.
     */
    private void addRoutePolylines(boolean reset) {
        String routeId;
        for (Map.Entry<String, CityData.LineInfo> linea : CityData.lines.entrySet()) {
            if (!linea.getValue().trazable) continue;

            routeId = linea.getKey();
            PolylineOptions polylineOptions = (PolylineOptions) CityData.renderedPaths.get(routeId);
            if (polylineOptions == null) continue;

            if (HashMapTrazados.get(routeId) == null || reset) {
                refreshRoutePolyline(routeId, polylineOptions);
            }
        }
    }

    /**
     * Removes the previous polyline before adding the new one, so each route id maps to at most
     * one polyline on the map. Needs map to be non-null.
     */
    private void refreshRoutePolyline(String routeId, PolylineOptions polylineOptions) {
        Polyline previous = (Polyline) HashMapTrazados.get(routeId);
        if (previous != null) previous.remove();

        Polyline polyline = map.addPolyline(polylineOptions);
        HashMapTrazados.put(routeId, polyline);
        // Polylines are treated as part of the stops layer, so they follow mostrarParadas.
        polyline.setVisible(mostrarParadas);
    }


    /**
     * Acts only when routes are enabled. With the sheet hidden, the button is opaque and enabled
     * near the city, and at 20% alpha and disabled otherwise. With the sheet showing, it is
     * disabled and fully transparent. refreshTask calls this every 10 s, so the near-city state is
     * rechecked on each tick.
     */
    private void updateFabVisibility() {
        if (AppConfig.routesEnabled) {
            if (bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                boolean nearCity = isNearCity();
                _fabListo.setEnabled(nearCity);
                _fabListo.setAlpha(nearCity ? 1.0f : 0.2f);
            } else {
                _fabListo.setEnabled(false);
                _fabListo.setAlpha(0);
            }
        }
    }

    /**
     * Stops any previous NearbyNotifier before replacing it, so two panels never drive the same
     * layout. onResume starts the panel and onPause stops it.
     */
    private void initInfoPanel() {
        if (infoPanel != null) infoPanel.stop(false);
        View layout = findViewById(R.id.Constraint_recomiendo);
        infoPanel = new NearbyNotifier(this, layout);
    }

    /**
     * Counts failed location lookups in retryLocation. It is capped at 5.
     */
    private int _loaddata_tries = 0;

    /**
     * Requests a route from the user to the stop in _selectedMarkerID. It returns without a
     * request when there are no stop locations, the id is unknown, routes are disabled, or the
     * user is more than 3 km away.
     */
    private void centerOnSelectedStop() {
        TreeMap<String, Location> dataParadas = CityData.stopLocations;
        if (dataParadas.size() == 0) return;

        Location mLocationSelected = dataParadas.get(_selectedMarkerID);
        if (mLocationSelected == null) return;

        Location mLocation = filterNearLocation(mLocationSelected);
        if (mLocation == null) return;

        fetchPanRoute(mLocation, mLocationSelected, _languageCode);
    }

    /**
     * Requests a route from the user to the nearest stop within 50 km. The returned NearestStop is
     * used directly, and a null location in it means none was found.
     */
    private void centerOnNearestStop() {
        Location mLocation = LocationHelper.getInstance().getLastKnownLocation();

        CityData.NearestStop nearestStop = CityData.findNearestStop(mLocation, _distanciaCercaPuntoMts);
        Location mPuntoRecomienda = nearestStop.location;

        if (mPuntoRecomienda == null) return;

        mLocation = filterNearLocation(mPuntoRecomienda);
        if (mLocation == null) return;

        fetchPanRoute(mLocation, mPuntoRecomienda, _languageCode);
    }

    /**
     * Vehicle id to VehicleMarker. Each successful positions response rebuilds it, and resetStops
     * sets it to null.
     */
    private Map vehicleMarkers;
    /**
     * True while a vehicle positions request is outstanding, so refreshTask does not send another.
     * Both listeners and onStop clear it.
     */
    private boolean requestRuning;

    /**
     * On success, parses the response into Posicionvehiculos, removes every current vehicle
     * marker, and builds a new map of markers with each radius set to the zoom-based size. A parse
     * failure of the whole response leaves the existing markers in place.
     */
    private void fetchVehiclePositions() {
        String url = ServerConfig.vehiclePositions();

        ApiRequest request = new ApiRequest(url);

        request.setSuccessListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                Posicionvehiculos posicionvehiculos = null;
                try {
                    posicionvehiculos = Convert_lineasjson2lineas.ConvertPosicionVehiculos(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (posicionvehiculos != null) {
                    List<Vehiculo> lo_vehiculos = posicionvehiculos.getVehiculos();

                    // Old markers are removed before the replacement map is built, so the map
                    // shows only the latest positions. After resetStops the field is null and this
                    // step is skipped.
                    if (vehicleMarkers != null) {
                        for (Object markerObj : vehicleMarkers.values()) {
                            VehicleMarker vMarker = (VehicleMarker) markerObj;
                            vMarker.remove();
                        }
                    }

                    try {
                        vehicleMarkers = new HashMap<>(lo_vehiculos.size());

                        // Each vehicle marker's radius is four screen pixels expressed in meters
                        // at the current zoom. It is measured at MapSettings.baseLatitude,
                        // not at the camera latitude; onCameraMove recomputes it the same way.
                        double mts_threshold = metersPerPixel(map.getCameraPosition().zoom, MapSettings.baseLatitude) * 4d;
                        for (Vehiculo lo_vehiculo : lo_vehiculos) {
                            String vehiculoid = lo_vehiculo.getVehiculo();

                            LatLng latLng = new LatLng(Double.parseDouble(lo_vehiculo.getLatitud()), Double.parseDouble(lo_vehiculo.getLongitud()));
                            LatLng rLatLng = new LatLng(Double.parseDouble(lo_vehiculo.getRLatitud()), Double.parseDouble(lo_vehiculo.getRLongitud()));

                            // vehicleMarkers is new for this response, so this branch only sees
                            // ids repeated within the same response. A repeated id moves the
                            // existing marker instead of adding a second one.
                            if (vehicleMarkers.get(vehiculoid) == null) {
                                String strAngle = lo_vehiculo.getangulo();
                                float angulo = 0f;

                                // A null or empty angle leaves the icon at 0 degrees.
                                if (strAngle != null && !strAngle.isEmpty()) {
                                    angulo = Float.parseFloat(strAngle);
                                }

                                vehicleMarkers.put(vehiculoid, new VehicleMarker(latLng,rLatLng, lo_vehiculo, angulo, map, _defaultName));
                            } else {
                                VehicleMarker marker = (VehicleMarker) vehicleMarkers.get(vehiculoid);
                                if (marker != null) marker.updatePosition(latLng,rLatLng);
                            }
                            VehicleMarker marker = (VehicleMarker) vehicleMarkers.get(vehiculoid);
                            if (marker != null) marker.setRadius(mts_threshold);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("parse value is not valid : " + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (AppConfig.debug) Log.d("cityss", "Error en datos");
                    }
                } else {
                    if (AppConfig.debug) Log.d("cityss", "ConvertPosicionVehiculos is null");
                }

                // Cleared whatever the parse result, so the next tick may poll again.
                requestRuning = false;
            }
        });

        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                requestRuning = false;
            }
        });

        // Set before sending, so a tick that runs meanwhile skips the fetch.
        requestRuning = true;
        request.send(this, className, false);
    }

    /**
     * Returns the user's last known location only when routes are enabled and it lies within 3000
     * m of the destination, otherwise null. For example, 2.5 km returns the location and 3.2 km
     * returns null. As a side effect, the distance icon is shown only when a location is returned,
     * except when routes are disabled, where the icon is left untouched.
     */
    private Location filterNearLocation(Location locationDestination) {
        if (!AppConfig.routesEnabled) return null;

        Location origen = LocationHelper.getInstance().getLastKnownLocation();
        Location destino = locationDestination;

        if (origen != null && origen.distanceTo(destino) > 3000) origen = null;

        iv_imgInfoDistanciaMin.setVisibility(origen == null ? View.INVISIBLE : View.VISIBLE);
        return origen;
    }

    /**
     * Does nothing before onMapReady or with a null map. A SecurityException from a missing
     * permission is only logged in debug builds.
     */
    private void enableMyLocation(GoogleMap googleMap) {
        if (!isMapReady) return;
        if (googleMap == null) return;

        try {
            // Now that we have a map, enable my location
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            if (AppConfig.debug) Log.d("cityss", e.getMessage() != null ? e.getMessage() : "");
        }
    }

    /**
     * The title goes into the custom toolbarTitle view. It comes from CityData.names keyed by the
     * app language, or by the device locale's language when the app language is empty. Development
     * profiles get " (des)" appended when development mode is on.
     */
    private void setupActionBar() {
        ActionBar actionBar = initToolbar();
        if (actionBar == null) return;

        actionBar.setHomeAsUpIndicator(R.drawable.ic_home);
        actionBar.setDisplayHomeAsUpEnabled(true);

        String language = LanguageUtils.getLanguage();
        if (language.equals("")) language = Locale.getDefault().getLanguage();
        String appLabel = CityData.names.get(language);

        if (AppConfig.developmentMode) {
            if (MyApplication.AppState.profile != null && MyApplication.AppState.profile.isDevelopment()) {
                appLabel += " (des)";
            }
        }

        actionBar.setTitle(null);
        TextView toolbarText = findViewById(R.id.toolbarTitle);
        if (toolbarText != null) {
            toolbarText.setText(appLabel);
            // Tapping the title offers a city change only when city change or development mode is
            // enabled.
            if (AppConfig.cityChangeEnabled || AppConfig.developmentMode) {
                toolbarText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCityDialog();
                    }
                });
            }
        }

    }

    /**
     * Checked, enabled and visible all follow one flag. The item appears after a route is drawn
     * and is used to clear it. Needs menuFavorito from onCreateOptionsMenu.
     */
    private void setFavoriteEnabled(boolean enabled) {
        menuFavorito.setChecked(enabled);
        menuFavorito.setEnabled(enabled);
        menuFavorito.setVisible(enabled);
    }

    /**
     * Asks the server which city contains the given coordinates. When that city differs from the
     * current one, it starts the city-change menu path. Both listeners hide the loading overlay.
     */
    private void fetchCityForLocation(String latitude, String longitude) {
        String url = ServerConfig.buildCitiesUrl(latitude, longitude);

        ApiRequest request = new ApiRequest(url);

        request.setSuccessListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject != null) {
                    String response = jsonObject.toString();
                    if (!response.isEmpty()) {
                        String iDCity = null;
                        try {
                            // Only the first entry of "cities" is used. An empty or missing array
                            // throws JSONException, leaving iDCity null, so the city is not
                            // changed.
                            iDCity = new JSONObject(response).getJSONArray("cities").getJSONObject(0).getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (iDCity != null) {
                            if (isDifferentCity(iDCity)) {
                                ActivityCiudad.ciudadGlobal = iDCity;
                                // Goes through the same menu handling as a manual city change,
                                // with ciudadGlobal already pointing at the detected city.
                                handleMenuItem(R.id.option_citychange);
                            }
                        }
                    }
                }
                loadingView.setVisibility(View.GONE);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                loadingView.setVisibility(View.GONE);
            }
        });

        request.send(this, className, false);
    }

    /**
     * Sends one location report for the device. The reportLocation flag is cleared on success and
     * on error, so later resumes do not resend until onResult sets it again.
     */
    private void sendLocationReport(String cityID, String latitud, String longitud, String IDDispositivo) {
        String url = ServerConfig.deviceLocation(cityID, latitud, longitud, IDDispositivo);

        ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                MyApplication.AppState.reportLocation = false;
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                MyApplication.AppState.reportLocation = false;
            }
        });

        request.send(this, className, true);
    }

    /**
     * Shows the loader and requests a route between the two points with mode "pan". Success passes
     * the JSON to showRouteInfo, which dismisses the loader. Error dismisses it directly.
     */
    private void fetchPanRoute(Location sourceLocation, Location destinationLocation, String language) {
        loader.show();
        String url = ServerConfig.route(sourceLocation, destinationLocation, language, "pan");

        ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                request.logResponse(jsonObject);
                showRouteInfo(jsonObject);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                loader.dismiss();
            }
        });
        request.send(this, className, false);
    }

    /**
     * Web Mercator ground resolution: 156543.03392 m per pixel at zoom 0 on the equator, scaled by
     * cos(latitude) and halved at each zoom level. At zoom 16 on the equator this is 156543.03392
     * / 65536 ≈ 2.39 m, so the 4-pixel vehicle radius is about 9.55 m. At latitude 60 it is half
     * that.
     */
    private double metersPerPixel(float zoom, double latitude) {
        double latitudeRadians = latitude * Math.PI / 180;
        return Math.cos(latitudeRadians) * 156543.03392 / Math.pow(2, zoom);
    }

    /**
     * Haversine great-circle distance in meters, using an Earth radius of 6,366,000 m. Two points
     * 0.01° of latitude apart give c ≈ 0.0001745 rad, or about 1111 m.
     */
    private double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6366000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return earthRadius * c;
    }

    /**
     * Cancel does nothing. OK runs the same handler as the city-change menu option.
     */
    private void showCityDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lbl_changecity))
                .setMessage(R.string.lbl_changecity_info)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleMenuItem(R.id.option_citychange);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Loads MapPoint's collections when forced or when they were never loaded. The data lives in
     * static fields, so it is reused across activity instances.
     */
    private void ensureStopData(Boolean forceReload) {
        if (forceReload || MapPoint.paradas == null) {
            MapPoint.loadAll(getApplicationContext());
        }
    }

    /**
     * Adds one marker per MapPoint and records the marker id so a tap can find its point. pts must
     * be non-null, because a for-each over null throws.
     */
    private void addStopsToMap(MapPoint[] pts) {
        Marker marker;
        for (MapPoint pt : pts) {
            marker = map.addMarker(pt.markerOptions);
            // Maps marker id to MapPoint for lookup in onMarkerClick.
            HashMapParadas.put(marker.getId(), pt);
        }
    }

    private void resetStops() {
        requestRuning = true;  // Para que no entre en el task
        // Marker ids are cleared together with map.clear(), so onMarkerClick never finds a
        // MapPoint for a removed marker.
        HashMapParadas.clear();
        vehicleMarkers = null;
        // map.clear() removes every marker and polyline, vehicle markers included. vehicleMarkers
        // is dropped first so the next response does not remove them a second time.
        // HashMapTrazados keeps the removed polylines until addRoutePolylines(true) replaces them.
        map.clear();
        // Leaves the flag false even if a positions request was outstanding before the reset, so
        // the next tick may send another request.
        requestRuning = false;
    }

    private void refreshMapOverlays() {
        // 1) Limpia todo
        resetStops();

        // 2) Vuelve a añadir solo lo que esté activado
        if (mostrarParadas) {
            // Reset is needed because map.clear() already removed the drawn polylines while
            // HashMapTrazados still holds them. A redraw replaces each entry.
            addRoutePolylines(true);
            addStopsToMap(MapPoint.paradas);
        }

        // This toggle adds MapPoint.promociones. Vehicle markers come from refreshTask whatever this
        // flag is.
        if (mostrarVehiculos) {
            addStopsToMap(MapPoint.promociones);
        }
        if (mostrarRecomendaciones) {
            addStopsToMap(MapPoint.puntosInteres);
        }

        // Removing first keeps at most one pending run. Posting immediately brings vehicles back
        // without waiting for the 10 s delay.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Fills the sheet with the stop name, icon and arrivals text, then expands it and applies
     * padding at once. The id is parsed as an int to get a drawable resource from PointRepository,
     * or a bitmap when the resource is -1. A non-numeric id such as "abc" keeps the previous image
     * but still shows the icon view.
     */
    private void showStopInfo(String Nombre, SpannableString info, String stopId) {
        tv_nombreParada.setText(Nombre);
        try {
            int mStopIdInt = Integer.parseInt(stopId);
            int resid = PointRepository.getIconResource(mStopIdInt, this);
            if (resid != -1) {
                iv_imgInfoparada.setImageResource(resid);
            } else {
                Bitmap bmp = PointRepository.getBitmap(mStopIdInt, this);
                iv_imgInfoparada.setImageBitmap(bmp);
            }
        } catch (NumberFormatException e) {
            System.out.println("parse value is not valid : " + e);
        }
        iv_imgInfoparada.setVisibility(View.VISIBLE);

        TreeMap<String, Location> dataParadas = CityData.stopLocations;
        if (dataParadas.size() > 0) {
            Location puntoLocation = dataParadas.get(stopId);
            // Called only for its side effect of showing the distance icon when the user is within
            // 3 km of this stop.
            filterNearLocation(puntoLocation);
        }

        tv_infoParada.setText(info);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        updateMapPadding(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds one segment per entry whose detail is non-empty: a " title " badge followed by an
     * arrival phrase, each recorded as a SpanRange. For title "L1", the badge covers 0..4, and an
     * arrival phrase of length n covers 4..4+n. With no segments, or with no lines in CityData,
     * the result is the no-arrivals string.
     */
    private SpannableString buildArrivalsText(ArrayList<StopEntry> lineas) {
        String strMin = getString(R.string.lbl_minutes);
        String strminuto = getString(R.string.lbl_minute);
        String strPasoAnterior = getString(R.string.lbl_lastbus);

        StringBuilder posicionesLineas = new StringBuilder();
        ArrayList<SpanRange> spanRanges = new ArrayList<>();

        int markerAddCount = 0;
        StopEntry NearbyVehicle;
        if (CityData.lines.size() > 0) {
            for (StopEntry item : lineas) {
                NearbyVehicle = item;
                if (NearbyVehicle.detail != null && !NearbyVehicle.detail.equals("")) {
                    CityData.LineInfo linea;
                    linea = CityData.lines.get(NearbyVehicle.lineId);
                    // A line id missing from CityData.lines gets a black badge and black arrival
                    // text.
                    int colorBackground = Color.BLACK;

                    if (linea != null) {
                        colorBackground = ColorUtils.parseColor(linea.color);
                    }

                    int start = posicionesLineas.length();

                    posicionesLineas.append(" ").append(NearbyVehicle.title).append(" ");

                    int end = posicionesLineas.length();
                    spanRanges.add(new SpanRange(start, end, 0, colorBackground));

                    String arrivalText = "";
                    // Only the part before the first ':' is read, as minutes. For "05:30",
                    // int_Minutos is 5 and minutes_str is "5". Detail "0" selects the previous-bus
                    // template with those minutes. Zero minutes selects the singular template with
                    // the detail. Any other value selects the plural template with detail and
                    // minutes.
                    if (NearbyVehicle.time.contains(":")) {
                        try {
                            String[] splited = NearbyVehicle.time.split(":");
                            int int_Minutos = Integer.parseInt(splited[0]);
                            String minutes_str = String.valueOf(int_Minutos);

                            if (NearbyVehicle.detail.equals("0")) {
                                arrivalText = " " + String.format(strPasoAnterior, minutes_str);
                            } else if (int_Minutos == 0) {
                                arrivalText = " " + String.format(strminuto, NearbyVehicle.detail);
                            } else {
                                arrivalText = " " + String.format(strMin, NearbyVehicle.detail, minutes_str);
                            }
                        } catch (NumberFormatException e) {
                            // On a bad number arrivalText stays empty, but the name badge and an
                            // empty colored range are still added.
                            System.out.println("parse value is not valid : " + e);
                        }
                    } else {
                        // Without a ':', the plural template receives the detail and an empty
                        // minutes argument.
                        arrivalText = " " + String.format(strMin, NearbyVehicle.detail, "");
                    }

                    posicionesLineas.append(arrivalText);

                    int endOfForegroundSpan = posicionesLineas.length();
                    spanRanges.add(new SpanRange(end, endOfForegroundSpan, 1, colorBackground));

                    markerAddCount++;
                    // markerAddCount counts only appended entries but is compared with the full
                    // list size. For entries A and B where B has an empty detail, A is followed by
                    // " \n" and B adds nothing, so the text ends with that separator.
                    if (markerAddCount < lineas.size()) {
                        posicionesLineas.append(" \n");
                    }
                }
            }
        }

        SpannableString spannableString;

        if (posicionesLineas.toString().equals("")) {
            spannableString = new SpannableString(getString(R.string.lbl_notarrivals));
        } else {
            spannableString = new SpannableString(posicionesLineas.toString());

            if (spanRanges.size() > 0) {
                for (SpanRange spanRange : spanRanges) {
                    if (spanRange.type == 0) {
                        spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), spanRange.start, spanRange.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        spannableString.setSpan(new BackgroundColorSpan(spanRange.color), spanRange.start, spanRange.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        spannableString.setSpan(new ForegroundColorSpan(spanRange.color), spanRange.start, spanRange.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        spannableString.setSpan(new BackgroundColorSpan(Color.WHITE), spanRange.start, spanRange.end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        return spannableString;
    }

    /**
     * Shows the dialog only when the server version differs from CityData.version. Its single
     * button either downloads the current city again through cityLoader, with results going to
     * onResult, or sends ciudadGlobal set to the current city through the city-change path when
     * city change or development mode is on.
     */
    private void showUpdateDialog(String loCurrentVersion) {
        if (!CityData.version.equals(loCurrentVersion)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_update)
                    .setMessage(R.string.lbl_update_info)
                    .setNegativeButton(R.string.lbl_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!AppConfig.cityChangeEnabled && !AppConfig.developmentMode) {
                                cityLoader.start(JsonCityData.URLBase, IconograficoNav.this, IconograficoNav.this, IconograficoNav.this, true);
                            } else {
                                ActivityCiudad.ciudadGlobal = CityData.cityId;
                                handleMenuItem(R.id.option_citychange);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private final Runnable refreshTask;

    /**
     * The loader is dismissed before any exit. An empty body shows a not-found message. Otherwise
     * DirectionsOverlay draws the route and the favorito item appears so the route can be cleared.
     */
    private void showRouteInfo(JSONObject response) {
        loader.dismiss();
        String mJson = response.toString();

        if (mJson.isEmpty()) {
            AlertHelper.getInstance().showMessage(getString(R.string.lbl_routenotfound), this);
            return;
        }

        DirectionsOverlay.showRoute(mJson, map);
        setFavoriteEnabled(true);
    }

    @Override
    protected int getNavigationItemId() {
        return 0;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Hiding the sheet fires sheetCallback, which removes the bottom padding and refreshes the
        // FAB.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * On every move, recomputes each vehicle's radius as 4 pixels in meters at
     * MapSettings.baseLatitude, skipping a non-positive result. When the bearing changes, a flat
     * map with tilt under 30° rotates each vehicle's heading, and a tilted one swaps the vehicle
     * icon for the angle. The last block moves the 500 m reference point.
     */
    @Override
    public void onCameraMove() {
        CameraPosition mCameraPosition = map.getCameraPosition();
        if (vehicleMarkers != null && vehicleMarkers.size() != 0) {
            double mts_threshold = metersPerPixel(mCameraPosition.zoom, MapSettings.baseLatitude) * 4d;
            for (Object vehicleMarkerObj : vehicleMarkers.values()) {
                VehicleMarker vehicleMarker = (VehicleMarker) vehicleMarkerObj;
                if (mts_threshold > 0) vehicleMarker.setRadius(mts_threshold);
            }
        }

        // Reorienta los vehículos cuando cambia la rotación del mapa
        if (_lastBearing != mCameraPosition.bearing) {
            _lastBearing = mCameraPosition.bearing;
            if (vehicleMarkers != null) {
                boolean flat = mCameraPosition.tilt < 30f;
                for (Object vehicleMarkerObj : vehicleMarkers.values()) {
                    VehicleMarker vehicleMarker = (VehicleMarker) vehicleMarkerObj;
                    if (flat) {
                        vehicleMarker.setHeading(mCameraPosition.bearing);
                    } else {
                        vehicleMarker.updateIconForAngle(mCameraPosition.bearing);
                    }
                }
            }
        }

        if (_ViewZoom) return;
        _ViewZoom = true;
        // Below zoom 16 the guard is cleared, so a later move at zoom 16 or more is examined
        // again.
        if (mCameraPosition.zoom < 16) {
            _ViewZoom = false;
            return;
        }
        if (mCameraPosition.target == null || _loCameraPosition == null) return;

        final double distance = haversineDistance(
                mCameraPosition.target.latitude, mCameraPosition.target.longitude,
                _loCameraPosition.latitude, _loCameraPosition.longitude);
        // A move under 500 m from the reference clears the guard and keeps the old reference. For
        // example, a reference at (0,0) from the first resume and a camera in the city give
        // millions of meters, so the reference moves to the camera target.
        if (distance < 500) {
            _ViewZoom = false;
            return;
        }

        // The guard stays true after this assignment, and no other line sets it false, so from
        // here on the block returns at its first check.
        _loCameraPosition = mCameraPosition.target;
    }

    /**
     * A successful download restarts this activity in a new task with the old back stack cleared.
     * A location report is flagged when the stored city differs from CityData.cityId, or when none
     * was stored; for example, "A" stored and "B" now flags the report. Any other result shows a
     * retry alert whose buttons arrive in onButtonClick.
     */
    @Override
    public void onResult(RouteDownloader.DownloadResult result) {
        if (result == RouteDownloader.DownloadResult.OK || result == RouteDownloader.DownloadResult.OK_Existen_Datos) {
            Intent intent = new Intent(this, IconograficoNav.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (pendingCityId == null || !pendingCityId.equals(CityData.cityId)) {
                MyApplication.AppState.reportLocation = true;
            }
            // Cleared so the new instance's onMapReady always reloads stop data.
            pendingCityId = null;
            // Marks the exit as a restart, so onPause keeps the location connection.
            resumed = false;
            startActivity(intent);
        } else {
            AlertHelper.getInstance().showAlert(getString(R.string.lbl_remember_check_connection), getString(R.string.lbl_loading_data), getString(R.string.lbl_retry), getString(R.string.lbl_quit), 0, 1, this, this);
        }
    }

    @Override
    public void onButtonClick(int id, int clickAction) {
        // Only id 1 with its positive button (retry) retries the city download; other pairs are ignored.
        if (id == 1 && clickAction == ACTION_ONE) {
            cityLoader.start(JsonCityData.URLBase, this, this, this, true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned before updateMapPadding, which does nothing while map is null.
        map = googleMap;
        updateMapPadding(bottomSheet.getState());
        isMapReady = true;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnMarkerClickListener(this);

        boolean reloadStops = false;
        // Turn on the My Location layer and the related control on the map.
        if (LocationHelper.getInstance().hasLocationPermission(this)) {
            if (LocationHelper.getInstance().isLocationEnabled(this, false)) {
                enableMyLocation(googleMap);
            }
        } else {
            LocationHelper.getInstance().requestPermissions(this);
        }

        // reloadStops forces MapPoint data to reload. _stopsLanguage belongs to the instance and
        // starts null, so the first onMapReady of each instance always reloads. A later call
        // reloads only if the language or city changed since the previous call.
        if (_stopsLanguage == null || pendingCityId == null) reloadStops = true;
        if (!reloadStops && !_stopsLanguage.equals(LanguageUtils.getLanguage())) reloadStops = true;
        if (!reloadStops && !pendingCityId.equals(CityData.cityId)) reloadStops = true;

        _stopsLanguage = LanguageUtils.getLanguage();
        pendingCityId = CityData.cityId;

        // The camera is placed only once per instance, since cameraPlaced is reset in onCreate. It
        // goes to the nearest stop within 50 km of the last known location, otherwise to the
        // default coordinates, at zoom 17.5.
        if (!cameraPlaced) {
            cameraPlaced = true;
            CityData.NearestStop loNearestStop = CityData.findNearestStop(LocationHelper.getInstance().getLastKnownLocation(), _distanciaCercaPuntoMts);
            Location mPuntoInicial = loNearestStop.location;
            if (mPuntoInicial != null) {
                CameraUpdate loCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mPuntoInicial.getLatitude(), mPuntoInicial.getLongitude()), _fZoomMapa);
                try {
                    googleMap.moveCamera(loCameraUpdate);
                } catch (Exception e) {
                    if (AppConfig.debug) {
                        Log.e("cityss", e.getMessage() != null ? e.getMessage() : "");
                    }
                }
            } else {
                CameraUpdate loCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(MapSettings.originLat, MapSettings.originLon), _fZoomMapa);
                try {
                    googleMap.moveCamera(loCameraUpdate);
                } catch (Exception e) {
                    if (AppConfig.debug) {
                        Log.e("cityss", e.getMessage() != null ? e.getMessage() : "");
                    }
                }
            }
        }
        // Stop data is loaded before refreshMapOverlays reads the MapPoint arrays. The overlay
        // refresh also starts refreshTask.
        ensureStopData(reloadStops);
        refreshMapOverlays();
        map.setInfoWindowAdapter(infoWindowAdapter);
    }

    /**
     * Only Parada points request arrivals. The other point types fall through with no request.
     * Every path returns false, so the map also runs its default marker behaviour of moving the
     * camera and opening the info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
            // Only markers added through addStopsToMap have a MapPoint; any other marker gets the
            // default behaviour.
            MapPoint point = (MapPoint) HashMapParadas.get(marker.getId());
            if (point == null) return false;

            if (point.type == MapPoint.PointType.Parada) {
                loader.show();

                // The two "NULO" arguments are passed as they stand.
                String url = ServerConfig.buildArrivalsUrl(point.id, "NULO", "NULO");

                ApiRequest request = new ApiRequest(url);

                request.setSuccessListener(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject jsonObject) {
                        loader.dismiss();
                        ArrayList<StopEntry> VehiculosCercanos = Convert_lineasjson2lineas.VehiculosCercanos(jsonObject.toString());

                        if (VehiculosCercanos != null) {
                            SpannableString showText = buildArrivalsText(VehiculosCercanos);
                            // The snippet is cleared because the arrivals appear in the sheet, so
                            // the info window shows only the title.
                            marker.setSnippet(null);

                            _selectedMarkerID = point.id;
                            showStopInfo(marker.getTitle(), showText, _selectedMarkerID);
                        } else {
                            // A null parse leaves the sheet unchanged and shows "No Info" in the
                            // marker's info window.
                            marker.setSnippet("No Info");
                        }
                        marker.showInfoWindow();
                    }
                });

                request.setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loader.dismiss();
                        marker.setSnippet("Error");
                        marker.showInfoWindow();
                        Toast.makeText(IconograficoNav.this, R.string.error_wrong_data, Toast.LENGTH_LONG).show();
                    }
                });

                request.send(this, className, false);
        }
        return false;
    }

    /**
     * setContentView must come before the findViewById calls. cameraPlaced is reset here, so this
     * instance's first onMapReady places the camera. getMapAsync comes last, and onMapReady later
     * completes the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iconografico);

        if (AppConfig.debug) Log.d("cityss", "ICONOGRÁFICO - ReCrear");

        MyApplication.setCurrentActivity(this);

        _languageCode = Locale.getDefault().getLanguage();
        _defaultName = getString(R.string.lbl_vehicle);

        cameraPlaced = false;
        _MPBoolFirstResume = true;
        isMapReady = false;
        loader = AlertHelper.getInstance().createProgressHelper(this);

        setupActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSplash = extras.getBoolean("EXTRA_VENGO_DE_SPLASH", false);
        }

        bottomSheetView = findViewById(R.id.bottomsheetviewNav);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);

        // Starting hidden lets updateFabVisibility enable the FAB until a stop is opened.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.addBottomSheetCallback(sheetCallback);

        // The sheet's height feeds the bottom padding, so any layout change re-applies the padding
        // for the current state.
        bottomSheetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateMapPadding(bottomSheet.getState());
            }
        });

        iv_imgInfoparada = findViewById(R.id.iv_imgInfoparada);
        tv_nombreParada = findViewById(R.id.tv_textnombreParada);
        tv_infoParada = findViewById(R.id.textInfoParada);

        iv_imgInfoDistanciaMin = findViewById(R.id.iv_imgInfoDistanciaMin);

        _fabListo = findViewById(R.id.fab);
        // Without routes, neither the FAB nor the distance icon gets a click handler.
        if (AppConfig.routesEnabled) {
            _fabListo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    centerOnNearestStop();
                }
            });
            iv_imgInfoDistanciaMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    centerOnSelectedStop();
                }
            });
        }

        loadingView = findViewById(R.id.fl_loading);

        if (AppConfig.nearbyEnabled) initInfoPanel();

        cityLoader = new RouteDownloader();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Checkmarks start from the current toggle values. The favorito item stays hidden until
     * showRouteInfo draws a route.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mapview, menu);

        MenuItem menuItemParadas = menu.findItem(R.id.menuParadas);
        MenuItem menuItemVehiculos = menu.findItem(R.id.menuVehiculos);
        MenuItem menuItemRecomendacion = menu.findItem(R.id.menuRecomendaciones);

        menuItemParadas.setChecked(mostrarParadas);
        menuItemVehiculos.setChecked(mostrarVehiculos);
        menuItemRecomendacion.setChecked(mostrarRecomendaciones);

        menuFavorito = menu.findItem(R.id.menuFavorito);
        setFavoriteEnabled(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bottomSheet.removeBottomSheetCallback(sheetCallback);
        // Drops this activity from cityLoader's listener field before releasing the loader.
        cityLoader.listener = null;
        cityLoader = null;
        if (loader != null) loader.dismiss();
    }

    /**
     * Each layer toggle flips its flag, rebuilds all overlays from a cleared map, then updates its
     * checkmark. Favorito clears the route overlays and hides itself again. Home opens the
     * navigation drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            openDrawer();
            return true;
        }

        if (id == R.id.menuVehiculos) {
            mostrarVehiculos = !mostrarVehiculos;
            refreshMapOverlays();
            item.setChecked(mostrarVehiculos);
            return true;
        } else if (id == R.id.menuParadas) {
            mostrarParadas = !mostrarParadas;
            refreshMapOverlays();
            item.setChecked(mostrarParadas);
            return true;
        } else if (id == R.id.menuRecomendaciones) {
            mostrarRecomendaciones = !mostrarRecomendaciones;
            refreshMapOverlays();
            item.setChecked(mostrarRecomendaciones);
            return true;
        } else if (id == R.id.menuFavorito) {
            DirectionsOverlay.clearOverlays();
            setFavoriteEnabled(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the notification poller, the info panel and refreshTask. Location is disconnected only
     * on an ordinary pause. handlerActive is cleared so the next onResume posts the task again.
     */
    @Override
    protected void onPause() {
        if(AppConfig.notificationsEnabled) NotificationPoller.getInstance().onPause();
        if (infoPanel != null) infoPanel.stop(resumed);
        if (resumed) LocationHelper.getInstance().disconnectOnStop("icono_onpause");
        handler.removeCallbacks(refreshTask);
        handlerActive = false;

        super.onPause();
    }

    /**
     * Only the first grant result is checked, then both fine and coarse permission are confirmed
     * before enabling the location layer. Before onMapReady, enableMyLocation returns without
     * effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                enableMyLocation(map);
                LocationHelper.getInstance().connectOnStart(this);
            }
        }
    }

    /**
     * An invalid profile redirects and returns before location, polling or the version check run.
     * ciudadGlobal is cleared on each resume. Polling starts here only when the map is ready and
     * not already polling; otherwise refreshMapOverlays in onMapReady starts it. The version check
     * runs on every resume, so a differing version brings the dialog back each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(AppConfig.notificationsEnabled) NotificationPoller.getInstance().onResume(this);
        resumed = true;

        BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_other);
        loader.dismiss();

        ActivityCiudad.ciudadGlobal = null;

        if (MyApplication.AppState.profile != null) {
            if (!MyApplication.AppState.profile.isValid()) {
                resumed = false;
                NavigationRouter.getInstance().navigateTo(R.id.menuElegirPerfil, this);
                return;
            }
        }

        if (LocationHelper.getInstance().hasLocationPermission(this)) {
            if (LocationHelper.getInstance().isLocationEnabled(this, true)) {
                enableMyLocation(map);
                LocationHelper.getInstance().connectOnStart(this);
            }
        } else {
            LocationHelper.getInstance().requestPermissions(this);
        }

        // Runs once per instance. The (0,0) reference makes the first qualifying camera move in
        // onCameraMove replace it.
        if (_MPBoolFirstResume) {
            _loCameraPosition = new LatLng(0, 0);
            _MPBoolFirstResume = false;

            if (fromSplash) {
                _loaddata_tries = 0;
                retryLocation();
            }
        }

        reportDeviceLocation();

        if (!handlerActive && isMapReady) {
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
            handlerActive = true;
        }

        if (infoPanel != null) infoPanel.start();

        checkCityVersion();
        updateFabVisibility();
    }

    /**
     * Reports only when reporting is enabled and the flag is set. Coordinates default to "0.0"
     * when location is not connected, when a value is null, or when a value reads "NULL" in any
     * case. For example, "null" becomes "NULL" after toUpperCase, so "0.0" is sent.
     */
    private void reportDeviceLocation() {
        if (!AppConfig.reportLocationEnabled) return;

        if (MyApplication.AppState.reportLocation) {
            String latitud = "0.0";
            String longitud = "0.0";

            if (LocationHelper.getInstance().isConnected()) {
                LocationHelper.LocationData location = LocationHelper.getInstance().getLocationData();
                if (location != null && location.latitude != null && location.longitude != null) {
                    latitud = location.latitude.toUpperCase().contentEquals("NULL") ? "0.0" : location.latitude;
                    longitud = location.longitude.toUpperCase().contentEquals("NULL") ? "0.0" : location.longitude;
                }
            }

            sendLocationReport(CityData.cityId, latitud, longitud, DeviceIdentifier.getDeviceId());
        }
    }

    /**
     * Ensures onMapReady moves the camera only once per instance, so later map-ready calls keep
     * the user's view.
     */
    private boolean cameraPlaced = false;
    /**
     * Zoom level used for the initial camera placement.
     */
    private final float _fZoomMapa = 17.5f;


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request sent with this tag; all requests in this class are sent with
        // className. A cancelled vehicle request calls no listener, so its flag is cleared here.
        RequestManager.getInstance(this).cancelAll(className);
        requestRuning = false;
    }
}
