package com.taltaro.cityss.actividades.splash;

import config.AppConfig;

import api.ServerConfig;

import app.location.AlertHelper;
import app.location.LocationHelper;

import download.RouteDownloader;
import download.RouteDownloader.DownloadResult;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;
import com.taltaro.cityss.actividades.welcome.ActivityWelcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash screen shown at the beginning of the app. After a short delay it either opens the next
 * screen or downloads the route data of the city from the server.
 */

public class ActivitySplash extends AppCompatActivity implements
        RouteDownloader.DownloadListener, AlertHelper.AlertCallback
{

    /* Time in milliseconds looking at the splash screen. */
    private final long splashDelay = 2000;

    /* Downloads the route data of the city. */
    private RouteDownloader downloader;

    /* Posts the delayed transition away from the splash screen */
    private Handler handler;

    private final int dialogRequestCode = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        MyApplication.init(getApplication());

        LocationHelper locationHelper = LocationHelper.getInstance();

        /* Connect the location updates when the permission is granted and the location is enabled. */
        if(locationHelper.hasLocationPermission(this) && locationHelper.isLocationEnabled(this, false))
            locationHelper.connectOnStart(this);


        downloader = new RouteDownloader();

        handler = new Handler(Looper.getMainLooper());
        // The transition runs on the main thread after splashDelay, which is 2000 ms.
        handler.postDelayed(splashRunnable, splashDelay);
    }


    @Override
    protected void onDestroy() {
        // Removes the pending transition, so finishing during the delay does not open another
        // screen. It also detaches this activity from the downloader.
        handler.removeCallbacks(splashRunnable);
        downloader.listener = null;
        super.onDestroy();
    }

    /* A runnable to transition to the next screen once the splash screen is finished */
    private final Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.skipCityDownload)
                openNextScreen();
            else
                loadCities();
        }
    };

    /* Looks up the URL of the built-in city and starts the download of its data. */
    private void loadCities() {

        String url = null;
        // The built-in city list is searched for the entry with id "pan". If several match, the
        // last one wins. If none matches, url stays null and is still passed to the downloader.
        String jCiudad = "{\"cities\":[{\"v\":\"221006101458\",\"id\":\"pan\",\"url\":\"http://transit.example/jersey\",\"nom\":[{\"l\":\"en\",\"t\":[\"Panama\"]},{\"l\":\"es\",\"t\":[\"Panama\"]}]}]}";

        try {
            JSONObject jsonObj = new JSONObject(jCiudad);

            JSONArray arCiu = jsonObj.getJSONArray("cities");

            int totalCiudades;

            if ((totalCiudades = arCiu.length()) > 0) {

                for (int i = 0; i < totalCiudades; i++) {

                    if (arCiu.getJSONObject(i).getString("id").equals("pan")) {

                        url = arCiu.getJSONObject(i).getString("url");
                    }
                }
            }

            if (AppConfig.debug)
                Log.d("cityss", "ObtenerCiudad " + url);

            ServerConfig.reset();
            downloader.start(url, this, this, this, false);
        } catch (JSONException e) {
            e.printStackTrace();
            openNextScreen();
        }
    }


    private void openNextScreen() {

        Intent intent;
        if (MyApplication.hasCitySelected(this))
            intent = new Intent(this, IconograficoNav.class);
        else
            intent = new Intent(this, ActivityCiudad.class);
        intent.putExtra("EXTRA_VENGO_DE_SPLASH", true);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }


    @Override
    public void onResult(DownloadResult result) {

        // OK opens the welcome screen without the splash extra. OK_Existen_Datos opens
        // IconograficoNav with it. Any other result asks whether to retry.
        if (result == DownloadResult.OK || result == DownloadResult.OK_Existen_Datos) {

            Intent intent;
            if (result == DownloadResult.OK)
                intent = new Intent(this, ActivityWelcome.class);
            else {
                intent = new Intent(this, IconograficoNav.class);
                intent.putExtra("EXTRA_VENGO_DE_SPLASH", true);
            }
            startActivity(intent);
            finish();

        } else {
            AlertHelper.getInstance().showAlert(
                    getString(R.string.alert_prgbar_check_data_title),
                    getString(R.string.alert_prgbar_check_data_subtitle),
                    getString(R.string.yes),
                    getString(R.string.no),
                    0,
                    dialogRequestCode,
                    this,
                    this);
        }
    }


    @Override
    public void onButtonClick(int requestCode, int which) {

        if (requestCode == dialogRequestCode) {
            // Button 2 retries the download. Any other button continues to the next screen with
            // the data already present.
            if (which == ACTION_TWO)
                loadCities();
            else
                openNextScreen();
        }
    }

  }
