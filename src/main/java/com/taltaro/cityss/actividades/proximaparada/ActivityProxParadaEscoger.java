/*
 * Lets the user pick a transit line for the next-stop screen, preferring lines near the device.
 * When location permission is held and location is enabled, it shows a loading dialog, connects
 * LocationHelper with this activity as listener, and arms timeoutRunnable; either a location
 * update or the 2500 ms delay runs it. timeoutRunnable requests nearby lines when the last known
 * fix is accurate to under 50 m, and otherwise offers a dialog to retry, cancel or browse all
 * lines. Browsing shows a concession picker, and the chosen concession's variants are loaded. Both
 * lists go through showLineas, and a tapped or single item opens ActivityProxParadaFinal; flags
 * such as waitingForLocation, fetchingNearby and finishAfterOpen link these callbacks.
 */
package com.taltaro.cityss.actividades.proximaparada;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.location.AlertHelper;
import app.location.LocationHelper;

import base.BaseActivity;

import adapter.CityItem;
import adapter.CityListAdapter;
import adapter.ItemFactory;

import model.Concesion;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import dialog.CityPickerDialogFragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.obtenerlineascercanasgps.Linea;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Respuesta;
import com.taltaro.cityss.lineasjson.obtenerlineasconcesion.Variante;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityProxParadaEscoger extends BaseActivity
        implements LocationHelper.LocationCallback {

    /**
     * onDestroy dismisses this unconditionally, so it must be created in onCreate before anything
     * else uses it.
     */
    private AlertHelper.ProgressHelper loadingDialog;
    /**
     * Built on the first showGpsPrompt call and reused afterwards, so its message and listener are
     * set only once.
     */
    private AlertDialog.Builder gpsDialog;
    /**
     * Built on the first showNoLineasDialog call and reused in the same way.
     */
    private AlertDialog.Builder noLineasDialog;
    /**
     * Created anew on each scheduleLocationRetry and null until the first one, which is why every
     * removeCallbacks on it is null-checked.
     */
    private Handler retryHandler;
    /**
     * Created in onCreate on the main looper; it runs timeoutRunnable both after fixWaitMs and
     * immediately from onLocationUpdate.
     */
    private Handler waitHandler;
    private ListView listView;

    /**
     * Accuracy must be strictly below this: a fix reporting 49.9 m is used, while 50.0 m or 80 m
     * leads to the fallback dialog.
     */
    private final float maxAccuracyMeters = 50.0f;
    /**
     * Passed with the coordinates to ServerConfig.buildNearbyUrl.
     */
    private final String codigoEmpresa = "20050000";
    /**
     * Delay before retryRunnable re-checks GPS after only one of the two location permissions was
     * granted.
     */
    private final long retryDelayMs = 1000L;
    /**
     * Longest wait for a location update before timeoutRunnable runs anyway.
     */
    private final long fixWaitMs = 2500L;

    /**
     * Set when the user chooses to browse all lines; openFinalStop then omits coordinates and
     * finishes this activity, and scheduleLocationRetry stops scheduling.
     */
    private boolean finishAfterOpen = false;
    private final boolean enabled = true;

    /**
     * Set once an accurate fix starts a nearby request and never cleared here, so
     * scheduleLocationRetry does nothing afterwards.
     */
    private boolean fetchingNearby = false;
    /**
     * True only while a fix is awaited; onLocationUpdate acts just when it is set, so clearing it
     * makes later updates ignored.
     */
    private boolean waitingForLocation = false;
    /**
     * Once true, checkGpsAndRetry waits for a fix instead of prompting again.
     */
    private boolean gpsPromptShown = false;

    /**
     * Attached to every request sent here so onStop can cancel all pending ones with a single
     * call.
     */
    private final String tag = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxparadaescoger);
        finishAfterOpen = false;
        loadingDialog = AlertHelper.getInstance().createProgressHelper(this);
        listView = findViewById(R.id.listview_lineas);
        waitHandler = new Handler(Looper.getMainLooper());
        BottomNavigationHelper.setupBottomNavigation(this, R.id.bottom_navigation);
    }

    @Override
    protected void onDestroy() {
        // Dropping queued runnables keeps a retry or timeout from showing dialogs on a destroyed
        // activity.
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
        if (waitHandler != null) {
            waitHandler.removeCallbacks(timeoutRunnable);
        }
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return AlertHelper.getInstance().onOptionsItemSelected(item, this)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Disconnecting and clearing the shared listener stops updates reaching a paused screen;
        // onResume reconnects and registers again.
        LocationHelper.getInstance().disconnectOnStop("proxparadaescoger_onpause");
        LocationHelper.getInstance().listener = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, or a denied first permission leaves
        // the screen unchanged.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Both fine and coarse permission must be held. With only one,
        // the check is retried after a delay.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            scheduleLocationRetry();
            return;
        }
        // Same start as the enabled-location branch of onResume: mark the wait, show loading, arm
        // the timeout, then connect and listen so the first update ends the wait early.
        waitingForLocation = true;
        gpsPromptShown = true;
        loadingDialog.show();
        // As in waitForLocationFix, the wait ends after 2500 ms even if no fix arrives.
        waitHandler.removeCallbacks(timeoutRunnable);
        waitHandler.postDelayed(timeoutRunnable, fixWaitMs);
        LocationHelper.getInstance().connectOnStart(this);
        LocationHelper.getInstance().listener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Three outcomes: permission held with location on starts the wait; missing permission
        // with requestPermissions returning true leaves the rest to onRequestPermissionsResult;
        // anything else, including location switched off, shows the GPS prompt.
        if (LocationHelper.getInstance().hasLocationPermission(this)) {
            if (LocationHelper.getInstance().isLocationEnabled(this, false)) {
                gpsPromptShown = true;
                waitingForLocation = true;
                loadingDialog.show();
                // As in waitForLocationFix, the wait ends after 2500 ms even if no fix arrives.
                waitHandler.removeCallbacks(timeoutRunnable);
                waitHandler.postDelayed(timeoutRunnable, fixWaitMs);
                LocationHelper.getInstance().connectOnStart(this);
                LocationHelper.getInstance().listener = this;
                return;
            }
        } else if (LocationHelper.getInstance().requestPermissions(this)) {
            return;
        }
        showGpsPrompt();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending nearby or concession requests so their listeners do not run on a stopped
        // screen.
        RequestManager.getInstance(this).cancelAll(tag);
    }

    private void showLineaFilterDialog() {
        CityPickerDialogFragment picker = CityPickerDialogFragment.newInstance(
                new CityPickerDialogFragment.ChoiceListener() {
                    @Override
                    public void onChoiceSelected(int position, Concesion concession) {
                        // Position -1 or a null concession is no real choice, so no request is
                        // sent.
                        if (position == -1 || concession == null) return;
                        fetchLineaVariantes(concession);
                    }

                    @Override
                    public void onDismissed() {
                        // Dismissing the picker closes this activity.
                        finish();
                    }
                }
        );
        picker.show(getSupportFragmentManager(), "FiltroLineaDialogProximaParadaFragment");
    }

    private void showLineaFilterFlow() {
        // When the app state has no favourite list yet, it is filled from CityData.lines before
        // the picker opens.
        if (MyApplication.AppState.getFavoriteList() == null) {
            sendLineasToApp();
        }
        showLineaFilterDialog();
        loadingDialog.dismiss();
    }

    private void sendLineasToApp() {
        // The array is sized from lines.size() and filled in the map's iteration order, copying
        // id, name, comment and color of each line.
        Concesion[] concesions = new Concesion[CityData.lines.size()];
        int i = 0;
        for (Map.Entry<String, CityData.LineInfo> entry : CityData.lines.entrySet()) {
            concesions[i] = new Concesion();
            Concesion con = concesions[i];
            CityData.LineInfo line = entry.getValue();
            con.id = line.id;
            con.name = line.name;
            con.comment = line.comment;
            con.color = line.color;
            i++;
        }
        MyApplication.AppState.setFavorites(concesions);
    }

    private void checkGpsAndRetry() {
        LocationHelper helper = LocationHelper.getInstance();
        boolean connected = helper.isConnected();
        // After the prompt has been shown once, or while LocationHelper is connected, it waits for
        // a fix; otherwise it prompts and sets the flag so the next retry waits instead.
        if (gpsPromptShown || connected) {
            waitForLocationFix();
        } else {
            gpsPromptShown = true;
            showGpsPrompt();
        }
    }

    private void showGpsPrompt() {
        if (gpsDialog == null) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positive browses all lines and finishes after a line is opened; negative
                    // opens the system location settings, and onResume checks again when the user
                    // returns.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finishAfterOpen = true;
                            showLineaFilterFlow();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            LocationHelper.getInstance().openLocationSettings(ActivityProxParadaEscoger.this);
                            break;
                    }
                }
            };
            gpsDialog = new AlertDialog.Builder(this);
            gpsDialog.setMessage(getString(R.string.listalineascercanas_gpserror));
            gpsDialog.setPositiveButton(getString(R.string.listalineascercanas_todaslineas), clickListener);
            gpsDialog.setNegativeButton(getString(R.string.listalineascercanas_gpsconfiguracion), clickListener);
            gpsDialog.setCancelable(true);
        }
        gpsDialog.show();
        loadingDialog.dismiss();
    }

    private void showNoLineasDialog() {
        loadingDialog.dismiss();
        if (noLineasDialog == null) {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Negative closes the screen, positive waits another fixWaitMs for a fix,
                    // neutral switches to browsing all lines.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            waitForLocationFix();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            finishAfterOpen = true;
                            showLineaFilterFlow();
                            break;
                    }
                }
            };
            // Backing out of the dialog also closes the activity.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            noLineasDialog = new AlertDialog.Builder(this);
            noLineasDialog.setMessage(getString(R.string.reinicio_nosenaldialog_texto));
            noLineasDialog.setPositiveButton(getString(R.string.reinicio_nosenaldialog_boton_si), dialogListener);
            noLineasDialog.setNegativeButton(getString(R.string.cancelar), dialogListener);
            noLineasDialog.setNeutralButton(getString(R.string.listalineascercanas_todaslineas), dialogListener);
            noLineasDialog.setCancelable(true);
            noLineasDialog.setOnCancelListener(cancelListener);
        }
        noLineasDialog.show();
        loadingDialog.dismiss();
    }

    private void waitForLocationFix() {
        showLoadingDialog();
        waitingForLocation = true;
        // The flag is set before posting, so an update arriving within the wait makes
        // onLocationUpdate run the timeout at once.
        waitHandler.postDelayed(timeoutRunnable, fixWaitMs);
    }

    /**
     * Posted by scheduleLocationRetry after retryDelayMs.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            checkGpsAndRetry();
        }
    };

    // Uses the last known location if it is accurate enough, otherwise offers the fallback dialog
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so a location update arriving later does not run this a second time.
            waitingForLocation = false;
            Location location = LocationHelper.getInstance().getLastKnownLocation();
            // -1 marks a missing accuracy; with no location the test fails and the fallback dialog
            // is shown, e.g. accuracy 12.5 requests nearby lines while 50.0 does not.
            float accuracy = -1.0f;
            if (location != null) {
                accuracy = location.getAccuracy();
            }
            if (location != null && accuracy != -1.0f && accuracy < maxAccuracyMeters) {
                // Marks that a nearby request is under way, which stops scheduleLocationRetry from
                // queuing more retries.
                fetchingNearby = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchNearbyLineas(
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        showNoLineasDialog();
                    }
                });
            }
        }
    };

    private void fetchNearbyLineas(String latitude, String longitude) {
        // Coordinates arrive as the decimal strings produced by String.valueOf in timeoutRunnable.
        String url = ServerConfig.buildNearbyUrl(latitude, longitude, codigoEmpresa);
        final ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                request.logResponse(response);
                // The response is turned back into a string because the converter parses raw JSON
                // text.
                handleNearbyResponse(response.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                onRequestFailed();
            }
        });
        request.send(this, tag, false);
    }

    private void fetchLineaVariantes(Concesion concesion) {
        String id = concesion.id;
        // Captured here because variant items are coloured with the chosen concession's color,
        // which the response itself does not supply to them.
        String color = concesion.color;
        String url = ServerConfig.buildConcesionUrl(id);
        final ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleConcesionResponse(response.toString(), color);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                onRequestFailed();
            }
        });
        request.send(this, tag, false);
    }

    private void handleNearbyResponse(String rawJson) {
        loadingDialog.dismiss();
        List<Linea> lineas = Convert_lineasjson2lineas.ConvertLineasCercanasGPS(rawJson);
        // A null parse result ends silently, with the loading dialog already dismissed above.
        if (lineas == null) return;
        // An empty list offers retry, cancel or all lines instead of showing an empty list.
        if (lineas.size() == 0) {
            showNoLineasDialog();
        } else {
            CityItem[] items = buildLineaItems(lineas);
            if (items != null) {
                showLineas(items);
            }
        }
    }

    private CityItem[] buildLineaItems(List<Linea> lineas) {
        int count = lineas.size();
        if (count < 1) {
            onRequestFailed();
            return null;
        }
        CityItem[] items = new CityItem[count];
        ItemFactory factory = new ItemFactory();
        int i = 0;
        for (Linea linea : lineas) {
            // Group carries the commercial code and note the line number; openFinalStop sends them
            // as ComercialCodigo and LineaCodigo.
            items[i] = factory.createItem(linea.getComercial(), linea.getNombreLinea());
            items[i].setGroup(linea.getComercial());
            items[i].setColor(linea.getColor());
            items[i].setNote(linea.getNumeroLinea());
            i++;
        }
        return items;
    }

    private void handleConcesionResponse(String rawJson, String color) {
        Respuesta respuesta = Convert_lineasjson2lineas.ConvertLineasConcesion(rawJson);
        if (respuesta == null) return;
        // A null result or an empty variant list ends without showing anything or an error.
        if (respuesta.getVariantes().getVariante().size() == 0) return;
        CityItem[] items = buildVarianteItems(respuesta, color);
        if (items != null) {
            showLineas(items);
        }
    }

    private CityItem[] buildVarianteItems(Respuesta respuesta, String color) {
        List<Variante> variantes = respuesta.getVariantes().getVariante();
        int count = variantes.size();
        if (count < 1) {
            onRequestFailed();
            return null;
        }
        CityItem[] items = new CityItem[count];
        ItemFactory factory = new ItemFactory();
        int i = 0;
        for (Variante variante : variantes) {
            items[i] = factory.createItem(
                    variante.getLinea().toString(),
                    variante.getNombreVariante());
            items[i].setGroup(respuesta.getComercial());
            items[i].setColor(color);
            items[i].setNote(variante.getLinea().toString() + "-" + variante.getCodigo().toString());
            i++;
        }
        return items;
    }

    private void onRequestFailed() {
        // Shared by both request error listeners and the empty-list guards.
        loadingDialog.dismiss();
        AlertHelper.getInstance().showDefaultError(this);
    }

    private void showLineas(CityItem[] items) {
        BaseAdapter adapter;
        // The previous list's adapter is detached before the new one is attached.
        if (listView.getAdapter() != null) {
            listView.setAdapter(null);
        }
        adapter = new CityListAdapter(this, new ArrayList<CityItem>(Arrays.asList(items)));
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The listener is set only once; it reads items from whatever adapter the list holds at
        // click time, so it serves later lists too.
        if (listView.getOnItemClickListener() == null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    openFinalStop((CityItem) parent.getAdapter().getItem(position));
                }
            });
        }
        // A single result skips the choice: it is opened directly and this activity is finished.
        if (items.length == 1) {
            openFinalStop(items[0]);
            finish();
        }
    }

    private void openFinalStop(CityItem item) {
        Intent intent = new Intent(this, ActivityProxParadaFinal.class);
        intent.putExtra("ComercialCodigo", item.getGroup());
        intent.putExtra("ComercialColor", item.getColor());
        intent.putExtra("LineaCodigo", item.getNote());
        intent.putExtra("LineaDescrp", item.getName());
        // Coordinates are added only on the nearby path; browsing all lines sets finishAfterOpen,
        // so none are sent and this activity closes once the next one starts.
        if (!finishAfterOpen) {
            Location location = LocationHelper.getInstance().getLastKnownLocation();
            if (location != null) {
                intent.putExtra("UltimoLat", String.valueOf(location.getLatitude()));
                intent.putExtra("UltimoLon", String.valueOf(location.getLongitude()));
            }
        }
        startActivity(intent);
        if (finishAfterOpen) {
            finish();
        }
    }

    private void scheduleLocationRetry() {
        // Nothing is scheduled on the all-lines path or once a nearby request has started.
        if (!finishAfterOpen && !fetchingNearby) {
            showLoadingDialog();
            retryHandler = new Handler(Looper.getMainLooper());
            retryHandler.postDelayed(retryRunnable, retryDelayMs);
        }
    }

    private void showLoadingDialog() {
        // The cancel listener is set on every call, replacing the one set before.
        loadingDialog.show();
        // Cancelling the loading dialog drops any queued retry and timeout, and the wait for a fix,
        // so nothing fires after the user backs out.
        loadingDialog.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                waitingForLocation = false;
                if (retryHandler != null) {
                    retryHandler.removeCallbacks(retryRunnable);
                }
                if (waitHandler != null) {
                    waitHandler.removeCallbacks(timeoutRunnable);
                }
            }
        });
    }

    @Override
    public void onLocationUpdate(Location location) {
        // The first update during a wait swaps the pending delayed timeout for an immediate post;
        // the passed location is not used, since timeoutRunnable reads LocationHelper's last known
        // location.
        if (waitingForLocation) {
            waitingForLocation = false;
            waitHandler.removeCallbacks(timeoutRunnable);
            waitHandler.post(timeoutRunnable);
        }
    }
}
