package com.taltaro.cityss.actividades.ciudad;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import config.AppConfig;
import app.location.AlertHelper;
import app.location.LocationHelper;
import app.location.NotificationPoller;
import base.BaseActivity;
import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;
import session.SessionStore;
import dialog.ProgressDialogFragment;
import download.RouteDownloader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;
import com.taltaro.cityss.actividades.welcome.ActivityWelcome;
import com.taltaro.cityss.lineasjson.JsonCityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * City-selection screen.
 *
 * Responsibilities, in order:
 *   1. Ask for ACCESS_FINE_LOCATION if the app is in location mode.
 *   2. Load the list of cities (from the server or the built-in one) and draw the list.
 *   3. When the user picks a city, download its data
 *      and then jump into IconograficoNav or ActivityWelcome.
 *
 * Loading the cities is retried every REINTENTAR_NUEV ms while we are not in the
 * middle of downloading a city.
 */
public class ActivityCiudad extends BaseActivity implements RouteDownloader.DownloadListener {
    /**
     * Class name used as the tag of every server request, so onStop can cancel them as a group.
     */
    private final String tag = getClass().getName();

    // UI
    private ListView smListaCiudades;

    private ProgressDialogFragment progresoDescarga;
    private AlertHelper.ProgressHelper progress;

    // Cities JSON (array whose items are: {"v":"..","id":"..","url":"..","nom":[{"l":"en","t":[".."]}]})
    private JSONArray jsonCities;

    // Id of the city to load directly, skipping the list
    public static String ciudadGlobal = null;

    // Handler used to (re)schedule the city fetch
    private Handler han;
    private final Runnable run = new Runnable() {
        public void run() {
            obtenerDatosJson();
        }
    };
    private final long REINTENTAR_INI = 1000;
    private final long REINTENTAR_NUEV = 10000;
    private boolean ejecutandoInicio = false;

    private RouteDownloader downloader;

    private boolean AbrirDesdeNotificacionOSplash;
    private boolean esEnBackground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smventanaciudades);

        if (AppConfig.debug) Log.d("cityss", "-- onCreate --");

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progresoDescarga = new ProgressDialogFragment();

        downloader = new RouteDownloader();

        smListaCiudades = findViewById(R.id.smListaCiudades);
        smListaCiudades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                try {
                    // The row position is used as an index into jsonCities, so the adapter rows
                    // must keep the same order as the array.
                    String url = jsonCities.getJSONObject(position).getString("url");
                    DescargarCiudadElegida(url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        progress = AlertHelper.getInstance().createProgressHelper(this);

        setupToggleButton();

        ServerConfig.reset();

        if (AppConfig.useLocation) comprobarPermisoUbicacion();

        if (AppConfig.debug) Log.d("cityss", "new CitydataDescargaDialogFragment - onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppConfig.debug) Log.d("cityss", "-- onDestroy --");

        EsconderProgress();
        // Drops the downloader's reference to this activity once it is destroyed.
        if (downloader != null) downloader.listener = null;

    }

    @Override
    protected void onPause() {
        if (AppConfig.debug) Log.d("cityss", "-- onPause --");

        EsconderProgress();
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decides from the current permission state, not from grantResults; if still denied
        // nothing more happens.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            comprobarConexionGooglePlayServices();
        }
    }

    private void comprobarConexionGooglePlayServices() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) this.AbrirDesdeNotificacionOSplash = extras.getBoolean("EXTRA_VENGO_DE_SPLASH", false);

        // The enable-location dialog is offered only when opened from the splash or a notification
        // and no city is preset.
        if (this.AbrirDesdeNotificacionOSplash && ciudadGlobal == null) {
            LocationHelper.getInstance().showEnableLocationDialog(this);
        }
        this.AbrirDesdeNotificacionOSplash = false;
    }

    // Cuando la actividad reanuda su ejecución
    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.debug) Log.d("cityss", "-- onResume --");

        if (progress != null) progress.show();

        // Coming back to this screen clears the download flag unless a download begun earlier is
        // still running, so the retry loop starts again only once it has ended.
        ejecutandoInicio = downloader != null && downloader.isBusy();

        TextView demoLay = findViewById(R.id.demoLay);

        if (ciudadGlobal != null) {
            demoLay.setText(R.string.smbajando_info_ciudad);
            if (smListaCiudades != null) smListaCiudades.setVisibility(View.INVISIBLE);
        } else {
            demoLay.setText(R.string.smseleccion_ciudad);
            if (smListaCiudades != null) smListaCiudades.setVisibility(View.VISIBLE);
        }


        if (smListaCiudades != null)
            smListaCiudades.setVisibility(ciudadGlobal != null ? View.INVISIBLE : View.VISIBLE);

        // From the server the first fetch waits REINTENTAR_INI (1 s); otherwise the built-in list
        // is loaded at once on every resume.
        if (isRemoteEnabled()) {
            scheduleCarga(REINTENTAR_INI);
        } else {
            executarWebServiceDescargaTodoDatosCiudadesPRUEBA();
        }

    }


    // True when the city list may come from the server: always with the toggle, otherwise only in location mode
    private boolean isRemoteEnabled() {
        return !AppConfig.toggleEnabled ? AppConfig.useLocation : true;
    }

    // Toggle button, shown only when AppConfig.toggleEnabled is set.
    // Label shows the action a tap WILL trigger, then refetches the city list
    private void setupToggleButton() {
        final Button btn = findViewById(R.id.toggleService);
        if (AppConfig.toggleEnabled) {
            btn.setVisibility(View.VISIBLE);

            final SessionStore session = MyApplication.AppState.storage;
            btn.setText(
                    session.isLoggedIn() ? R.string.desconectar : R.string.conectar);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending fetch is cancelled first, so the only fetch after the flip is
                    // the immediate one below, made with the new login state.
                    cancelScheduledLoad();
                    // Flip logged-in state, persist, update label, refetch city list
                    boolean nowLoggedIn = !session.isLoggedIn();
                    session.setLoggedIn(nowLoggedIn);
                    session.save();
                    btn.setText(
                            nowLoggedIn ? R.string.desconectar : R.string.conectar);
                    ServerConfig.reset();
                    obtenerDatosJson();
                }
            });
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    private void guardarJsonCiudad(String json) {


        // The next fetch is queued before the reply is checked, so a null or unparsable reply
        // still retries after REINTENTAR_NUEV (10 s).
        if (!ejecutandoInicio && isRemoteEnabled()) {
            scheduleCarga(REINTENTAR_NUEV);
        }
        if (json == null) {
            Toast.makeText(this, R.string.serv_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonRootObject;
        try {
            jsonRootObject = new JSONObject(json);
            jsonCities = jsonRootObject.getJSONArray("cities");

            // Cuando Location y el toggle están desactivados el ID por defecto es pan
            if (!AppConfig.toggleEnabled && !AppConfig.useLocation) {
                ciudadGlobal = "pan";
            }

            listaCiudades();

        } catch (JSONException e) {
            e.printStackTrace();
            // The call below reschedules again, which replaces the run queued above instead of
            // adding a second one.
            reintentarCarga();
        }

    }

    private void executarWebServiceObtenerJson(String latitud, String longitud) {
        progress.show();
        if (AppConfig.debug) Log.d("cityss", "progress.Mostrar()");

        String url = ServerConfig.buildCitiesUrl(latitud, longitud);
        ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                guardarJsonCiudad(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                // The error is shown and the fetch is retried; the shown error does not stop the
                // retry loop.
                mostrarErrorYReintentar();
                reintentarCarga();
            }
        });
        request.send(this, tag, false);
    }

    private void mostrarErrorYReintentar() {
        EsconderProgress();
        AlertHelper.getInstance().showDefaultError(this);
    }

    // Hides the progress and schedules another load unless a city download is running
    private void reintentarCarga() {
        // Always hides the progress, even when no new fetch is queued because a download is
        // running or the list is not remote.
        progress.dismiss();
        if (!ejecutandoInicio && isRemoteEnabled()) {
            scheduleCarga(REINTENTAR_NUEV);
        }
    }

    private void listaCiudades() throws JSONException {
        int size = jsonCities.length();
        String urlCiudadSeleccionada = null;

        // With an empty array the list shown before is cleared, as its rows no longer index
        // jsonCities.
        if (size == 0 && smListaCiudades != null) smListaCiudades.setAdapter(null);
        if (size > 0) {
            String[] nombres = new String[size]; // names to display
            for (int i = 0; i < size; i++) {

                JSONArray nom = jsonCities.getJSONObject(i).getJSONArray("nom");

                // If no entry matches ciudadGlobal, the URL stays null and the list is shown
                // instead below.
                if (ciudadGlobal != null && jsonCities.getJSONObject(i).getString("id").equals(ciudadGlobal)) {
                    urlCiudadSeleccionada = jsonCities.getJSONObject(i).getString("url");
                }

                JSONArray textos = JsonCityData.getTextosIdiomaActual(nom);

                // Only the first text for the current language is shown for each city.
                nombres[i] = textos.getString(0);
            }

            ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.sm_list_item_ciudad, nombres);

            if (smListaCiudades != null) smListaCiudades.setAdapter(ad);
        }

        if (ciudadGlobal != null && urlCiudadSeleccionada == null) {
            // A preset city that the list does not hold is dropped, and the list is shown to pick from.
            ciudadGlobal = null;
            ((TextView) findViewById(R.id.demoLay)).setText(R.string.smseleccion_ciudad);
            if (smListaCiudades != null) smListaCiudades.setVisibility(View.VISIBLE);
        }
        if (ciudadGlobal != null) {
            // if a city was already picked, skip the list and start the descarga of that city right away
            DescargarCiudadElegida(urlCiudadSeleccionada);
        } else if (!ejecutandoInicio) {
            // During a download the progress stays up; it is dismissed here only when no download
            // is running.
            progress.dismiss();
        }
    }

    private void DescargarCiudadElegida(String urlCiudad) {
        if (progress != null) progress.dismiss();

        // Set before cancelling, so any fetch reply still in flight reschedules nothing until
        // onResult or onResume clears it.
        ejecutandoInicio = true;
        cancelScheduledLoad();

        if (downloader != null) {
            downloader.start(urlCiudad, this, this, this, true);
        }
    }

    @Override
    public void onResult(RouteDownloader.DownloadResult result) {
        if (result == RouteDownloader.DownloadResult.OK
                || result == RouteDownloader.DownloadResult.OK_Existen_Datos) {
            if (AppConfig.notificationsEnabled) {
                NotificationPoller.getInstance().clearPending();
            }

            // With the welcome screen enabled, a change of city shows it instead of the main menu
            boolean showWelcome = AppConfig.showWelcome
                    && (IconograficoNav.pendingCityId == null
                    || !IconograficoNav.pendingCityId.equals(CityData.cityId));
            if (showWelcome) {
                AbrirWelcome();
            } else {
                AbrirMenuPrincipal();
            }
        } else {
            // On failure the flag is cleared and the list fetch resumes every 10 s, so the user
            // can pick again.
            EsconderProgress();
            ejecutandoInicio = false;
            if (isRemoteEnabled()) scheduleCarga(REINTENTAR_NUEV);
            Toast.makeText(ActivityCiudad.this, getString(R.string.imposible_cargar_ruta), Toast.LENGTH_SHORT).show();
        }
    }

    private void AbrirMenuPrincipal() {

        if (AppConfig.debug) Log.d("cityss", "AbrirMenuPrincipal");

        Intent i = new Intent(ActivityCiudad.this, IconograficoNav.class);
        // CLEAR_TASK with NEW_TASK removes this activity from the back stack, so no finish() is
        // needed here, unlike AbrirWelcome.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        if (IconograficoNav.pendingCityId == null || !IconograficoNav.pendingCityId.equals(CityData.cityId)) {
            MyApplication.AppState.reportLocation = true;
        }
        // Cleared after the comparison, so a later result counts as a city change unless
        // pendingCityId is set again.
        IconograficoNav.pendingCityId = null;

        // Without location mode, IconograficoNav is opened as if coming from the splash
        if (!AppConfig.useLocation) i.putExtra("EXTRA_VENGO_DE_SPLASH", true);
        // Leaving for the next screen must not disconnect location in onStop; onStart sets the
        // flag back to true.
        esEnBackground = false;
        ejecutandoInicio = false;
        startActivity(i);

    }

    private void AbrirWelcome() {
        if (AppConfig.debug) Log.d("cityss", "AbrirWelcome");

        Intent i = new Intent(ActivityCiudad.this, ActivityWelcome.class);
        if (IconograficoNav.pendingCityId == null || !IconograficoNav.pendingCityId.equals(CityData.cityId)) {
            MyApplication.AppState.reportLocation = true;
        }
        IconograficoNav.pendingCityId = null;

        esEnBackground = false;
        ejecutandoInicio = false;
        startActivity(i);
        // This screen is closed after opening the welcome screen, so back does not return to the
        // city list.
        finish();
    }

    // Built-in city list (Panama), used when the list is not fetched from the server
    private void executarWebServiceDescargaTodoDatosCiudadesPRUEBA() {
        String testJson = "{\"cities\":[{\"v\":\"221006101458\",\"id\":\"pan\",\"url\":\"http://transit.example/city-service/jersey\",\"nom\":[{\"l\":\"en\",\"t\":[\"Panama\"]},{\"l\":\"es\",\"t\":[\"Panama\"]}]}]}";
        guardarJsonCiudad(testJson);
    }

    private void obtenerDatosJson() {
        // Toggle and location on: server. Toggle only: server when logged in. Location only:
        // server. Neither: built-in list.
        boolean requiereLogin;
        if (AppConfig.toggleEnabled) {
            requiereLogin = AppConfig.useLocation ? true : MyApplication.AppState.storage.isLoggedIn();
        } else {
            requiereLogin = AppConfig.useLocation;
        }

        if (requiereLogin) {

            LocationHelper.LocationData locationData = LocationHelper.getInstance().getLocationData();

            // A missing coordinate is sent as "0.0".
            String latitudTxt = locationData.latitude == null ? "0.0" : locationData.latitude;
            String longitudTxt = locationData.longitude == null ? "0.0" : locationData.longitude;


            executarWebServiceObtenerJson(latitudTxt, longitudTxt);
        } else {
            executarWebServiceDescargaTodoDatosCiudadesPRUEBA();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (AppConfig.debug) Log.d("cityss", "-- onStart --");

        // Any other stop (home, another app) counts as background and disconnects location.
        esEnBackground = true;
    }


    @Override
    protected void onStop() {
        if (AppConfig.debug) Log.d("cityss", "-- onStop --");

        if (esEnBackground) {
            LocationHelper.getInstance().disconnectOnStop("ciudad_onstop");
        }
        cancelScheduledLoad();
        // Cancels every request started with this tag by executarWebServiceObtenerJson.
        RequestManager.getInstance(this).cancelAll(tag);

        super.onStop();
    }

    // Schedules a city fetch, replacing any pending one so we never stack duplicates
    private void scheduleCarga(long retraso) {
        if (AppConfig.debug) Log.d("cityss", "ProcesoScheduled_Ejecuta");

        if (han == null) han = new Handler(Looper.getMainLooper());
        // Drops every pending run before posting, so at most one city fetch is ever queued,
        // however often this is called.
        han.removeCallbacksAndMessages(null);
        han = new Handler(Looper.getMainLooper());

        // While a city download is running nothing is posted, so the list fetch never overlaps the
        // download.
        if (!ejecutandoInicio) {
            if (AppConfig.debug) Log.d("cityss", "ProcesoScheduled_Ejecuta - han.postDelayed");

            han.postDelayed(run, retraso);
        }
    }

    // Stops the retry loop, called before a city download starts and in onStop
    private void cancelScheduledLoad() {
        // The progress is dismissed only when a handler exists, so before the first scheduleCarga
        // this does nothing at all.
        if (han != null) {
            if (progress != null) progress.dismiss();
            han.removeCallbacksAndMessages(null);
        }
    }

    private void comprobarPermisoUbicacion() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            comprobarConexionGooglePlayServices();
        }
    }

    private void EsconderProgress() {
        if (progress != null) progress.dismiss();

        if (progresoDescarga != null) {
            // Any exception from closing the download dialog is caught and only logged, so hiding
            // the progress never fails its caller.
            try {
                progresoDescarga.dismiss();
                if (AppConfig.debug)
                    Log.d("cityss", "progresoDescarga.dismiss - EsconderPopups");
            } catch (java.lang.Exception ex) {
                if (AppConfig.debug)
                    Log.d("cityss", "EXCEPTION progresoDescarga.dismiss - EsconderPopups");
            }
        }
    }

}
