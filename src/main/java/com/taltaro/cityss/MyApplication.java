/*
 * Sets the app up from onCreate: storage, language, location provider and the stored city.
 * saveCityData and saveRoutes write a new download into AppState.storage and apply it, while
 * loadCity applies what is already stored. AppState.loaded tells whether the city reached
 * CityData. The static members read AppState without a null check, so init has to run before them.
 */
package com.taltaro.cityss;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.JsonCityData;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

import org.json.JSONException;

import app.location.ImageCache;
import app.location.LocationHelper;
import app.map.PointRepository;
import config.AppConfig;
import language.LanguageUtils;
import model.Trazado2;
import session.SessionStore;

/**
 * The application. It holds the app's one CityManager, keeps the downloaded city in the
 * SessionStore and loads it into JsonCityData and CityData at start and after each download.
 */
public class MyApplication extends Application {

    /** Location updates: at least this many metres apart, every this many seconds. */
    private static final long LOCATION_MIN_DISTANCE_M = 10;
    private static final long LOCATION_INTERVAL_S = 10;

    /**
     * Set only when init gets a MyApplication; otherwise it keeps its earlier value.
     */
    public static MyApplication instance;

    /** The app's one CityManager: session storage, favourites, selected stop. */
    public static CityManager AppState;

    /**
     * Held weakly so a finished screen can be collected.
     */
    private static WeakReference<Activity> currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    /**
     * Sets the application up once: the storage, the saved language, the location provider and
     * the stored city. Later calls for the same application do nothing.
     */
    public static void init(Application application) {
        // For an Application that is not a MyApplication, instance never equals it, so this check
        // fails and every call builds a new CityManager.
        if (AppState != null && instance == application) {
            return;
        }
        if (application instanceof MyApplication) {
            instance = (MyApplication) application;
        }
        // Storage is set up here, before loadCity, which reads AppState.storage.
        AppState = new CityManager();
        AppState.initStorage(application);
        LanguageUtils.restoreLanguage(application);
        initLocation(application);
        loadCity(application);
    }

    /** Google's fused provider when Play services are there, else the platform LocationManager. */
    private static void initLocation(Context context) {
        boolean google = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
        LocationHelper.getInstance().initialize(context,
                google ? LocationHelper.LocationProvider.ServiciosGoogle : LocationHelper.LocationProvider.Hardware,
                LOCATION_MIN_DISTANCE_M, LOCATION_INTERVAL_S, LocationHelper.LocationAccuracy.Alto);
    }

    /** True when a downloaded city is stored. */
    public static boolean hasCitySelected(Context context) {
        return AppState.storage.hasData();
    }

    /** True when the stored city is loaded into CityData. */
    public static boolean hasCityData(Context context) {
        return AppState.loaded;
    }

    /**
     * Stores a downloaded city and its experiences and loads them. The traces of the city before
     * are dropped; saveRoutes stores the new ones.
     */
    public static void saveCityData(String cityJson, String experiencesJson, Context context) {
        SessionStore storage = AppState.storage;
        storage.setCityJson(cityJson);
        storage.setExperiencesJson(experiencesJson);
        // Traces of the previous city are cleared before saving, so the stored city has no traces
        // until saveRoutes runs.
        storage.setTraces(null);
        storage.save();
        // Set false first, so a parse error leaves it false; the new JSON stays stored regardless,
        // so the next loadCity meets the same error.
        AppState.loaded = false;
        try {
            applyCity(cityJson, experiencesJson);
            AppState.loaded = true;
        } catch (JSONException e) {
            if (AppConfig.debug) Log.e("cityss", "saveCityData " + e.getMessage());
        }
        // Favourites are reloaded whether or not the city was applied.
        AppState.loadFavorites(context, false);
    }

    /** Stores the traces of the downloaded city (line id to trace JSON) and draws them. */
    public static void saveRoutes(TreeMap<String, String> routeJsons, TreeMap<String, Trazado2> routeObjects) {
        // The string map is what gets stored; routeObjects only feeds the drawing.
        AppState.storage.setTraces(Convert_lineasjson2lineas.MapDiccionarioToJsonString(routeJsons));
        AppState.storage.save();
        CityData.renderPaths(routeObjects);
    }

    /** Loads the stored city, its experiences and traces into JsonCityData and CityData. */
    static void loadCity(Context context) {
        SessionStore storage = AppState.storage;
        AppState.loaded = false;
        String cityJson = storage.getCityJson();
        // With no stored city, loaded stays false and only the favourites load.
        if (cityJson != null) {
            try {
                applyCity(cityJson, storage.getExperiencesJson());
                // Traces load only after the city is applied; a JSONException here also leaves
                // loaded false, though the city is already in place.
                CityData.loadTraces(Convert_lineasjson2lineas.JsonStringToMapDiccionario(storage.getTraces()));
                AppState.loaded = true;
            } catch (JSONException e) {
                if (AppConfig.debug) Log.e("cityss", "loadCity " + e.getMessage());
            }
        }
        AppState.loadFavorites(context, false);
    }

    private static void applyCity(String cityJson, String experiencesJson) throws JSONException {
        // Parsing comes first: if it throws, nothing below runs, and PointRepository and CityData
        // keep the previous city.
        JsonCityData.Build(cityJson);
        PointRepository.clear();
        CityData.reload();
        if (experiencesJson != null) {
            // A city whose experiences can't be read still loads, without experiences.
            try {
                CityData.setExpdJson(experiencesJson);
            } catch (JSONException e) {
                if (AppConfig.debug) Log.e("cityss", "experiences " + e.getMessage());
            }
        }
        // Runs after the experiences step whether or not that step failed.
        ImageCache.preload();
    }

    /** Applies and saves the language chosen by the user. */
    public static void changeLanguage(String language, Application application) {
        LanguageUtils.setLanguage(application, language, true);
        LanguageUtils.saveLanguage(application, language);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static boolean isValidSession(String version, String appState, Context context) {
        // Only the emptiness of both strings is checked, and null counts as empty, so ("1", null)
        // gives false; context is not read.
        return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(appState);
    }

    public static boolean isValidEmail(String email) {
        // Null gives false; otherwise the whole string has to match Patterns.EMAIL_ADDRESS, since
        // matches() covers it end to end.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
