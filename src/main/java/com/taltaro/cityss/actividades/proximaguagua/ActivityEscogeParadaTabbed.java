/*
 * Shows the stops of one bus line at a time, picked from a row of tabs, merged with live
 * nearby-stop and vehicle data from the server and refreshed every 30 seconds. Choosing a tab sets
 * selectedLine and starts a fetch. Each answer refills stopsByNumber, schedules the next fetch and
 * rebuilds paradas in the background from PointRepository and CityData.stops, then hands it to the
 * adapter on the main thread. onPause and onStop stop the polling chain and onResume restarts it.
 * A stop reported through onResult is stored in shared app state before ActivityProxGuagua opens.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import app.location.AlertHelper;
import app.location.LocationHelper;
import app.location.ResultCallback;
import app.map.PointRepository;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;

import config.AppConfig;
import base.BaseActivity;
import model.StopInfo;
import api.ServerConfig;
import api.ApiRequest;
import api.RequestManager;
import app.icons.IconFactory;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.JsonCityData;
import com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos.Parada;
import com.taltaro.cityss.lineasjson.obtenerparadasvehiculoscercanos.Vehiculo;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEscogeParadaTabbed extends BaseActivity implements ResultCallback {

    private ProgressBar progressBar;

    /**
     * Delay in milliseconds from one handled nearby-stops answer to the next fetch: 30000 ms is 30
     * seconds.
     */
    private final int refreshInterval = 30000;
    /**
     * Volley tag for this screen's requests, so that cancelAll(tag) removes only these.
     */
    private final String tag = getClass().getName();
    private ParadaAdapter adapter;
    /**
     * Rows built by buildParadas on a worker thread and read by the adapter on the main thread;
     * both sides lock the activity monitor.
     */
    private final ArrayList<com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada> paradas = new ArrayList<com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada>();
    private CompositeDisposable disposables;

    private TabLayout tabLayout;
    private AlertHelper.ProgressHelper progressHelper;
    /**
     * Set to false at the end of setupTabs, so the onResume that follows onCreate already fetches.
     */
    private boolean initialLoad = true;
    private CityData.LineInfo selectedLine;
    private final ArrayList<CityData.LineInfo> lines = new ArrayList<CityData.LineInfo>();
    /**
     * Nearby stops from the last answer, keyed by stop number as a string so they match
     * PointRepository stop ids.
     */
    private final Map<String, Parada> stopsByNumber = new HashMap<String, Parada>();
    /**
     * Tab position of selectedLine, found while the tabs are built; 0 means the first tab or no
     * match.
     */
    private int selectedIndex = 0;
    private String timeFormat;
    private String arrivalFormat;
    private String nowText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run starts one fetch; the answer posts this task again, which makes a polling chain.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            fetchNearbyStops();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parada_tabbed);
        progressBar = findViewById(R.id.progress);
        timeFormat = getString(R.string.arrival_minutes_format);
        arrivalFormat = getString(R.string.arrival_time_format);
        nowText = getString(R.string.arrival_now);
        // The line keyed "1" is the default, else the first key in TreeMap string order (keys "10"
        // and "2" give "10"). An empty map leaves selectedLine null.
        TreeMap<String,CityData.LineInfo> data=CityData.lines;
        if (data.size()>0){
            selectedLine=data.get("1");
            if (selectedLine == null) {
                selectedLine = data.values().iterator().next();
            }
        }
        disposables = new CompositeDisposable();
        progressHelper=AlertHelper.getInstance().createProgressHelper(this);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter=new ParadaAdapter(this, this, new ArrayList<com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada>());
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is set, because it may clear the adapter and start loading at
        // once.
        setupTabs();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {return true; }
    @Override
    protected void onDestroy() {
        progressHelper.dismiss();
        // Disposes any pending stop-list rebuild so its completion no longer touches the views.
        disposables.clear();

        super.onDestroy();

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AlertHelper.getInstance().onOptionsItemSelected(item,this)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the next scheduled fetch while the screen is not in the foreground.
        handler.removeCallbacks(refreshTask);
    }
    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_horarios);
        // With initialLoad already false, this is also the first fetch after onCreate, and it
        // restarts polling after a pause.
        if (!initialLoad) {
            fetchNearbyStops();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        // A completed request re-posts the refresh task, so requests still tagged for this screen
        // are cancelled here, and a task that an answer re-posted after onPause is removed.
        // onResume starts the chain again.
        RequestManager.getInstance(this).cancelAll(tag);
        handler.removeCallbacks(refreshTask);
    }

    private void fetchNearbyStops() {
        // Online the request is per line, so a city without lines asks for nothing.
        if (AppConfig.online && selectedLine == null) return;
        progressBar.setVisibility(View.VISIBLE);
        String url;
        if (AppConfig.online){
            // Online, the URL carries the line id, the device language and the last known
            // position; lat and lon stay null when no position is known.
            String lang = Locale.getDefault().getLanguage();
            Location location = LocationHelper.getInstance().getLastKnownLocation();
            String lat = null;
            String lon = null;
            if (location != null) {
                lat = String.valueOf(location.getLatitude());
                lon = String.valueOf(location.getLongitude());
            }
            url = ServerConfig.buildNearbyStopsUrl(selectedLine.id, lat, lon, lang);
        }
        else{
            url = ServerConfig.nearbyStopsUrl;
        }

        ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess(response);
            }

            public void onSuccess(JSONObject response) {
                request.logResponse(response);
                List<Parada> stops = null;
                // An empty JSON object counts as no data: stops stays null and no toast is shown.
                if (response.length() != 0) {
                    try {
                        stops = Convert_lineasjson2lineas.Convert2ParadasVehiculosCercanos(response.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityEscogeParadaTabbed.this, R.string.arrival_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    if (stops == null || stops.isEmpty()) {
                        Toast.makeText(ActivityEscogeParadaTabbed.this, R.string.arrival_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                // A parse failure also arrives here with null, which empties stopsByNumber so no
                // live data is merged.
                onNearbyStopsLoaded(stops);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is handled like an empty answer, so the next fetch is still
                // scheduled.
                onNearbyStopsLoaded(null);
            }
        });
        // Drops any earlier request still pending, so at most one answer per fetch reaches
        // onNearbyStopsLoaded.
        RequestManager.getInstance(this).cancelAll(tag);
        request.send(this, tag, false);
    }

    private void loadStopDetails(final String lineId) {
        progressBar.setVisibility(View.VISIBLE);
        // Disposes the previous rebuild's subscription so an older, slower rebuild cannot push its
        // list after this one.
        disposables.clear();
        Completable.fromAction(new Action() {
            @Override
            public void run() {
                try {
                    // A JSON error is only printed; the rows built up to that point are still
                    // shown.
                    buildParadas(lineId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        // Locks the same monitor as buildParadas, so the adapter never reads
                        // paradas while a rebuild is writing it.
                        synchronized (ActivityEscogeParadaTabbed.this) {
                            // Uses the color of selectedLine at completion time, which may differ
                            // from the line the list was built for if the tab changed meanwhile.
                            adapter.setParadas(paradas, selectedLine.color);
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        disposables.add(disposable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }
    /**
     * Replaces the nearby map with the new stops keyed by stop number, then rebuilds the stop
     * details from it. Null leaves the map empty. Synchronized with buildParadas, which reads the
     * map and fills paradas on a worker thread.
     */
    private synchronized void onNearbyStopsLoaded(List<Parada> stops) {
        stopsByNumber.clear();
        if (stops != null) {
            for (Parada stop : stops) {
                stopsByNumber.put(stop.getNumero().toString(), stop);
            } //fin mientras hay paradas
        }
        // Posted after success, empty answers and errors alike, so polling goes on until onPause
        // or onStop removes it.
        handler.postDelayed(refreshTask, refreshInterval);
        if (selectedLine != null) {
            loadStopDetails(selectedLine.id);
        }
    }

    private void setupTabs() {
        // Tabs are built once; a second call leaves the existing tabs and listener in place.
        if (tabLayout != null) {
            return;
        }

        tabLayout = findViewById(R.id.tabs);

        TreeMap<String,CityData.LineInfo> data=CityData.lines;
        lines.clear();
        int i = 0;
        for (Map.Entry<String, CityData.LineInfo> entry : data.entrySet()){
            String label=entry.getValue().name;
            label=label.replace("LINE","");
            label=label.trim();
            label=label.replace(" ROUTE","");
            label=label.trim();

            tabLayout.addTab(tabLayout.newTab().setText(label));
            // Tabs and lines are filled in the same order, so a tab position indexes this list
            // directly.
            lines.add(entry.getValue());
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.textview_tabbed_layout, null);
            try
            {
                // A missing or unparseable color is skipped or logged, and the tab keeps the
                // layout's text color.
                if (entry.getValue().color!=null && !entry.getValue().color.isEmpty()) {
                    tv.setTextColor(Color.parseColor(entry.getValue().color));
                }
            } catch (NumberFormatException e) {
                System.out.println("parse value is not valid : " + e);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            tabLayout.getTabAt(i).setCustomView(tv);
            // Only a child that is a LinearLayout gets the thin gray middle dividers.
            View tabStrip = tabLayout.getChildAt(i);
            if (tabStrip instanceof LinearLayout) {
                LinearLayout tabContainer = (LinearLayout) tabStrip;

                tabContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                GradientDrawable dividerDrawable = new GradientDrawable();
                dividerDrawable.setColor(ContextCompat.getColor(this, R.color.layout_common_dark_gray));
                dividerDrawable.setSize(2, 1);

                tabContainer.setDividerPadding(10);
                tabContainer.setDividerDrawable(dividerDrawable);
            }

            // Finds the tab position of the default line chosen in onCreate.
            if (selectedLine != null && selectedLine.id != null) {
                if (entry.getKey().equals(selectedLine.id)) {
                    selectedIndex = i;
                }
            }
            i++;
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Online, the lists are cleared and a fetch runs at once, and its answer rebuilds
                // the stops. Offline, the stops are rebuilt at once and a fetch follows.
                if (CityData.lines.size() > 0) {
                    selectedLine = lines.get(tab.getPosition());
                    handler.removeCallbacks(refreshTask);
                    if (AppConfig.online) {
                        restartRefresh();
                    }
                    else{
                        adapter.clearParadas();
                        loadStopDetails(selectedLine.id);
                        fetchNearbyStops();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });
        configureTabMode();

        // Only a default line that is not on the first tab is loaded here; the first tab is loaded
        // by the fetch in onResume.
        if (selectedLine != null && selectedLine.id != null && tabLayout != null && selectedIndex != 0) {
            if (tabLayout.getTabCount() > selectedIndex) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable selectTabTask = new Runnable() {
                    @Override
                    public void run() {
                        selectTab(selectedIndex);
                    }
                };
                // Delayed 100 ms before the selected tab is marked.
                mainHandler.postDelayed(selectTabTask, 100);
            }
            adapter.clearParadas();
            loadStopDetails(selectedLine.id);
            fetchNearbyStops();
        }

        initialLoad = false;
    }

    /**
     * Rebuilds paradas for line id from PointRepository's group for it, in key order, adding names
     * from CityData.stops and live state from stopsByNumber. Runs off the main thread and holds
     * the activity monitor while it works.
     */
    private synchronized void buildParadas(String id) throws JSONException {
        paradas.clear();
        int selectedLineNumber = -1;
        // An unknown group leaves paradas empty.
        HashMap<Integer,PointRepository.Entry> entries= PointRepository.getGroup(id, this);
        if (entries==null){
            return;
        }
        String lang = Locale.getDefault().getLanguage();
        try
        {
            // A non-numeric line id keeps -1, so no vehicle's concession matches and no arrival
            // text is added.
            selectedLineNumber = Integer.parseInt(selectedLine.id);
        }
        catch(NumberFormatException e)
        {
            System.out.println("parse value is not valid : " + e);
        }
        // Keys are read as 1 through size, e.g. keys {1, 2, 4} visit 1, 2 and 3: key 3 is null and
        // skipped and key 4 is never read.
        for (int p=1; p<=entries.size();p++){
            PointRepository.Entry entry=entries.get(p);
            if (entry!=null){
                String stopId=entry.stopId;
                com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada newStop = new com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada();
                // An id that is missing or does not parse leaves the stop's numeric id unset; the
                // string is still used for lookups below.
                if (stopId!=null && stopId.length()>0){
                    try {
                        newStop.setIDParada(Integer.parseInt(stopId));
                    } catch (Exception e) {
                        Log.e("error", e.getMessage() != null ? e.getMessage() : "");
                    }
                }
                newStop.setPComercial(entry.title);
                TreeMap stops=CityData.stops;
                if (stops.size()>0){
                    JSONObject obj=(JSONObject) stops.get(stopId);
                    if (obj!=null){
                        // The stop name is the first text in the device language from the stop's
                        // "txt" array, when one exists.
                        JSONArray texts=JsonCityData.getTextosIdioma(obj.getJSONArray("txt"),lang);
                        if (texts!=null){
                            String name=texts.getString(0);
                            newStop.setNombreParada(name);
                        }
                    }
                }
                // Defaults for a stop with no live data: state 1 and no arrival text.
                newStop.setParadaCercana(0);
                newStop.setBus(0);
                newStop.setId_estado(1);
                newStop.setEstado(null);
                if (stopsByNumber.size() != 0) {
                    Parada matchingStop = stopsByNumber.get(stopId);
                    if (matchingStop != null) {
                        newStop.setParadaCercana(matchingStop.getParadaCercana());
                        newStop.setBus(matchingStop.getBus());
                        newStop.setId_estado(matchingStop.getId_estado());
                        // State 0 copies the server's own state text; otherwise the text comes
                        // from the first vehicle whose concession equals the line number.
                        if (matchingStop.getId_estado() != null && matchingStop.getId_estado() == 0) {
                            newStop.setEstado(matchingStop.getEstado());
                        } else if (matchingStop.getVehiculo() != null && !matchingStop.getVehiculo().isEmpty()) {
                            // Only the first vehicle of the selected line is shown
                            for (Vehiculo vehicle : matchingStop.getVehiculo()) {
                                if (vehicle.getConcesion() == selectedLineNumber) {
                                    newStop.setEstado(formatArrival(vehicle));
                                    break;
                                }
                            }
                        }
                    }
                }
                // Stops in state 0 get a red icon, and all others get the line color.
                if (newStop.getId_estado() != null && newStop.getId_estado() == 0) {
                    newStop.imagen = IconFactory.getInstance().createIcon(this, newStop.getPComercial(), "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.red)),false);
                } else {
                    newStop.imagen = IconFactory.getInstance().createIcon(this, newStop.getPComercial(), selectedLine.color,false);
                }

                // A stop goes at index p-1 when that slot exists and is appended otherwise.
                if (paradas.size()>p-1){
                    paradas.set(p-1,newStop);
                }
                else{
                    paradas.add(newStop);
                }
            }
        }
    }
    /**
     * Builds the arrival text from a "minutes:seconds" time, e.g. "05:30" gives minutes 5 and
     * timeFormat filled with the vehicle id and "5". Returns null if the minutes do not parse.
     */
    private String formatArrival(Vehiculo vehicle) {
        if (vehicle == null) {
            return null;
        }

        // A time without a colon fills timeFormat with the vehicle id and an empty minutes field.
        if (!vehicle.getTiempo().contains(":")) {
            return String.format(timeFormat, vehicle.getIdVehiculo().toString(), "");
        }

        try {
            String[] parts = vehicle.getTiempo().split(":");
            int minutes = Integer.parseInt(parts[0]);
            String minutesText = String.valueOf(minutes);

            // Vehicle id 0 uses the now text filled with the minutes.
            if (vehicle.getIdVehiculo() == 0) {
                return String.format(nowText, minutesText);
            }
            // Zero minutes, e.g. "00:40", uses arrivalFormat with the vehicle id.
            if (minutes == 0) {
                return String.format(arrivalFormat, vehicle.getIdVehiculo().toString());
            }

            return String.format(timeFormat, vehicle.getIdVehiculo().toString(), minutesText);
        } catch (NumberFormatException ex) {
            if (AppConfig.debug) {
                Log.d("cityss", "error parser time");
            }
        }

        return null;
    }

    /**
     * Empties all stop data and runs a fetch at once, and that answer rebuilds the list.
     * Synchronized so clearing cannot overlap a running buildParadas.
     */
    private synchronized void restartRefresh() {
        paradas.clear();
        adapter.clearParadas();
        stopsByNumber.clear();
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }
    /**
     * Two or fewer tabs use fixed mode; with more, the layout's own tab mode is kept.
     */
    private void configureTabMode() {
        if (tabLayout.getTabCount() > 2) {
            return;
        }

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * Marks the views in the first child's container as selected and scrolls the strip to the
     * position; it does not select a Tab object.
     */
    void selectTab(int position) {
        final ViewGroup vg = (LinearLayout) tabLayout.getChildAt(0);
        vg.getChildAt(tabLayout.getSelectedTabPosition()).setSelected(false);
        vg.getChildAt(position).setSelected(true);
        tabLayout.setScrollPosition(position, 0F, true);
    }

    @Override
    public void onResult(Object result, int requestcode) {
        if (result instanceof com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada) {
            com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada parada=(com.taltaro.cityss.lineasjson.obtenervariantelinea.Parada) result;
            // Both coordinates stay 0 unless latitude and longitude are both present.
            double lat = 0L;
            double lon = 0L;
            if (parada.getLatitud() != null && parada.getLongitud() != null) {
                lat = parada.getLatitud();
                lon = parada.getLongitud();
            }
            StopInfo stop = new StopInfo(lat, lon, String.valueOf(parada.getIDParada()), parada.getNombreParada(), parada.getPComercial());
            // The chosen stop goes into shared app state before the next activity starts.
            MyApplication.AppState.setRoute(stop);
            Intent intent = new Intent(this, ActivityProxGuagua.class);
            startActivity(intent);
        }
    }
}
