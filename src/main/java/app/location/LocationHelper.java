/*
 * Tracks the device position through one of two sources, Play services fused updates or the
 * platform LocationManager. It hands each fix to a single listener and keeps the latest one in
 * lastLocation. Callers run initialize to pick the source, distance, interval and accuracy and to
 * build that source's objects, then connectOnStart to begin updates and disconnectOnStop to end
 * them; startLocation relies on initialize having run first. Both paths write lastLocation, which
 * getLastKnownLocation, getLocationData and the hardware listener read. Other helpers check
 * permissions and whether location services are on, ask for permission once, and open system
 * settings.
 */
package app.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import config.AppConfig;
import dialog.LocationSettingsDialog;

/**
 * Clase auxiliar para capturar la posicion.
 * Permite capturarla mediante el API Android Hardware o mediante servicios Google
 */
public class LocationHelper {

    //Metodos de obtencion de la posicion
    public enum LocationProvider {
        /**
         * ServiciosGoogle uses FusedLocationProviderClient with LocationCallback. Hardware uses the
         * platform LocationManager with SimpleLocationListener. initialize creates only the
         * objects for the chosen provider.
         */
        ServiciosGoogle,
        /**
         * Hardware reads from a named platform provider that startLocation picks from the accuracy
         * level.
         */
        Hardware
    }

    //Nivel de precisión a captura la posicion
    public enum LocationAccuracy {
        /**
         * In startLocation, Alto, Medio and Bajo map to high, balanced and low power priority for
         * fused updates, and to the GPS, network and passive providers on the hardware path.
         */
        Alto,
        Medio,
        Bajo
    }

    /**
     * Shared instance created by getInstance; the public constructor still allows separate
     * instances, each with its own state.
     */
    private static LocationHelper instance;

    //Tipo de obtencion
    private LocationProvider provider;

    //Otros parametros
    private LocationAccuracy accuracy;
    /**
     * Smallest movement, in meters, between hardware updates; the fused path does not read it.
     */
    private long minDistance;
    /**
     * Interval in seconds; each request multiplies it by 1000, so 5 becomes 5000 ms.
     */
    private long intervalSeconds;

    //Para el capturado con API Android Hardware
    private SimpleLocationListener locationListener;
    private LocationManager locationManager;

    //Para el capturado con Servicios Google
    private FusedLocationProviderClient locationClient;
    private com.google.android.gms.location.LocationCallback locationCallback;
    /**
     * Most recent fix from either path; stays null until a first fix arrives.
     */
    private Location lastLocation=null;
    private final int priority= LocationRequest.PRIORITY_HIGH_ACCURACY;
    //Para saber si la clase se ha conectado ya o no
    private boolean requesting = false;

    /**
     * Set once requestPermissions has launched the system prompt and not cleared in this class, so
     * each instance prompts at most once.
     */
    private boolean permissionRequested = false;


    //Obtener la instancia al singleton
    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }


    //Callback para obtencion de posicion
    public interface LocationCallback {
        public void onLocationUpdate(Location location);
    }


    //Holder para mostrar los datos obtenidos por la posicion del GPS
    public class LocationData{
        public String latitude=null;
        public String longitude=null;
    }


    /**
     * True only when both fine and coarse location are granted; if either one is missing, the
     * result is false.
     */
    public boolean hasLocationPermission(Context context)
    {
        if ((ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }

    //Callback para escuchar las nuevas posiciones obtenidas
    public LocationCallback listener;

    public LocationHelper() {
    }

    //metodo para liberar las actualizaciones de gps antes de volver a conectar
    private void removeLocationUpdates() {

        // Removes updates from both sources whenever their objects exist, whatever the current
        // provider is, so switching providers in initialize does not leave the old one running.
        if(locationClient!=null && locationCallback!=null )
        {
            locationClient.removeLocationUpdates(locationCallback);
        }

        if(locationManager!=null && locationListener!=null)
        {
            locationManager.removeUpdates(locationListener);
        }

    }



    /**
     * Fetches a fix to deliver at once instead of waiting for the first update. On the Google path
     * the request is asynchronous, the result arrives through a listener tied to activity, and a
     * null result is ignored. On the hardware path the stored lastLocation is reused synchronously
     * and passed on even when it is null.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation(Activity activity) {

        if(AppConfig.debug) Log.d("cityssGEO","GetLastLocation");

        if (provider ==LocationProvider.ServiciosGoogle) {

            // Returns without asking when neither fine nor coarse permission is granted.
            if ((ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            locationClient.getLastLocation().addOnSuccessListener(activity,new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {
                    handleLocation((Location) o);
                }
                public void handleLocation(Location location ) {
                    if (location != null) {
                        if(AppConfig.debug) Log.d("cityssGEO", "getLastLocation result " + location.getLatitude() + " " + location.getLongitude());

                        lastLocation = location;

                        //Pasamos la posicion si tenemos Callback activo
                        if (listener != null) {
                            listener.onLocationUpdate(location);
                        }
                    }
                }

            });


        } else {

            // getLocation returns lastLocation itself, so this assignment leaves the value
            // unchanged.
            lastLocation = locationListener.getLocation();

            //Pasamos la posicion si tenemos Callback activo
            if (listener != null) {
                listener.onLocationUpdate(locationListener.getLocation());
            }
        }

    }


    /**
     * Restarts updates from scratch: it clears requesting, removes any earlier registration,
     * checks permission, then registers with the source set by initialize. accuracy must not be
     * null, because a Java switch on a null enum throws.
     */
    @SuppressLint("MissingPermission")
    private void startLocation(Activity activity) {

        if(AppConfig.debug) Log.d("cityssGEO","StartLocation");

        //nos aseguramos de haber finalizado la conexion, para que no lo tengamos en planta
        requesting = false;

        removeLocationUpdates();

        if(AppConfig.debug) Log.d("cityssGEO","StartLocation "+provider);

        // Both providers need fine or coarse location.
        if ((ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        if (provider ==LocationProvider.ServiciosGoogle) {

            LocationRequest mLocationRequest;

            // Below API 31 the older mutable LocationRequest is configured; from API 31 on the
            // Builder is used. Both take the interval in milliseconds.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                mLocationRequest = LocationRequest.create();
                switch (accuracy) {
                    case Alto: {
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        break;
                    }
                    case Medio: {
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        break;
                    }
                    case Bajo: {
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                        break;
                    }
                    default: {
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    }
                }
                mLocationRequest.setInterval(intervalSeconds * 1000);
            }
            else
            {
                // With intervalSeconds 10, each builder below gets 10000 ms, and the same 10000 ms
                // then goes to the minimum interval and the maximum delay.
                LocationRequest.Builder builder;
                switch (accuracy) {
                    case Alto: {
                        // Only the high accuracy builder gets the extra setWaitForAccurateLocation(false) call. The other
                        // levels use the builder as created.
                        builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalSeconds * 1000).setWaitForAccurateLocation(false);
                        break;
                    }
                    case Medio: {
                        builder = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalSeconds * 1000);
                        break;
                    }
                    case Bajo: {
                        builder = new LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, intervalSeconds * 1000);
                        break;
                    }
                    default: {
                        builder = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, intervalSeconds * 1000);
                    }
                }
                // The same millisecond value goes to setMinUpdateIntervalMillis and setMaxUpdateDelayMillis as well as to the builder's interval.
                mLocationRequest = builder.setMinUpdateIntervalMillis(intervalSeconds * 1000).setMaxUpdateDelayMillis(intervalSeconds * 1000).build();

            }

            locationClient.requestLocationUpdates(
                    mLocationRequest,
                    locationCallback,
                    null
            );

            //marcamos que estamos pidiendo actualizaciones de localizacion
            requesting = true;

            // Asks for the last known fix right after registering, so the listener can get a
            // position before the first scheduled update.
            getLastLocation(activity);

        } else {
            // Starts as the network provider; each accuracy value then picks its own, Alto the GPS
            // provider and Bajo the passive provider.
            String providerName = LocationManager.NETWORK_PROVIDER;
            // Determine provider based on accuracy criteria
            switch (accuracy) {
                case Alto: {
                    providerName = LocationManager.GPS_PROVIDER;
                    break;
                }
                case Medio: {
                    providerName = LocationManager.NETWORK_PROVIDER;
                    break;
                }
                case Bajo: {
                    providerName = LocationManager.PASSIVE_PROVIDER;
                    break;
                }
            }
            // The interval goes in as milliseconds and minDistance as meters. The listener's
            // enabled flag is then set from the chosen provider's current state.
            locationManager.requestLocationUpdates(providerName, intervalSeconds * 1000, minDistance, locationListener);
            locationListener.enabled = locationManager.isProviderEnabled(providerName);
        }
    }

//Metodos publicos que usaremos desde fuera


    public void connectOnStart(Activity activity){

        if(AppConfig.debug) Log.d("cityssGEO","ConnectOnStart");

        startLocation(activity);

    }


    /**
     * Clears requesting and removes updates only from the current provider's objects;
     * informacionDebug appears only in the debug log.
     */
    public void disconnectOnStop(String informacionDebug){

        if(AppConfig.debug) Log.d("cityssGEO","DisconnectOnStop "+informacionDebug);

        //Indicamos que ya se han aparado las peticiones de Location Provider
        requesting = false;

        if (provider == LocationProvider.ServiciosGoogle) {
            if (locationClient != null && locationCallback != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
        } else {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
        }

    }


    //Inicializar el proveedor de localizacion
    public void initialize(Context context, LocationProvider targetProvider, long pdistance, long pinterval, LocationAccuracy paccuracy ) {
        if(AppConfig.debug) Log.d("cityssGEO","InicializarLocalizacion "+targetProvider);
        // Stores the settings that startLocation reads later; nothing is requested here.
        this.provider = targetProvider;
        this.minDistance=pdistance;
        this.intervalSeconds=pinterval;
        this.accuracy=paccuracy;

        // Runs before the objects are replaced, so updates tied to the previous client or listener
        // are removed while they can still be reached.
        removeLocationUpdates();

        // Only the chosen source's objects are created; objects left from an earlier call with the
        // other provider stay in place.
        if (this.provider == LocationProvider.ServiciosGoogle) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            locationCallback = new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    if (AppConfig.debug)
                        Log.d("cityssGEO", "isLocationAvailable " + locationAvailability.isLocationAvailable());
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {

                    if (AppConfig.debug)
                        Log.d("cityssGEO", "onLocationResult ");

                    if (locationResult == null) {
                        if (AppConfig.debug)
                            Log.d("cityssGEO", "capturando posicion null ");
                        return;
                    }

                    // A result can hold several fixes; each is forwarded in order, so lastLocation
                    // ends on the last of them.
                    for (Location location : locationResult.getLocations()) {
                        lastLocation = location;

                        if (AppConfig.debug)
                            Log.d("cityssGEO", "capturando posicion result " + location.getLatitude() + " " + location.getLongitude());
                        //Pasamos la posicion si tenemos Callback activo
                        if (listener != null) {
                            listener.onLocationUpdate(location);
                        }
                    }
                }
            };

        } else {

            // The hardware path keeps the system LocationManager and a fresh listener, which
            // startLocation registers later.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationListener = new SimpleLocationListener();

        }
    }


    /**
     * Returns whether the GPS or network provider is enabled; a check that throws counts as
     * disabled. When both are off and showDialog is set, the settings dialog is shown unless the
     * app state says location is already configured.
     */
    public boolean isLocationEnabled(Context context, boolean showDialog) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager==null) return false;


        boolean gps_enabled = false, network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        //obtenemos el resultado de la comprobacion
        boolean result=gps_enabled || network_enabled;

        if(AppConfig.debug) Log.d("cityssGEO","isLocationEnabled result "+gps_enabled+" "+network_enabled+" "+result);

        //Si se encuentra desactivado mostramos el dialogo para activarla
        if(!result && showDialog) {

            if(!MyApplication.AppState.isLocationConfigured()) {

                LocationSettingsDialog dlg = new LocationSettingsDialog();

                dlg.show(context);

            }

        }

        return result;
    }



    /**
     * Returns false on API 23 and up when fine permission is missing. Otherwise it is true when
     * GPS or network is enabled, and false when no LocationManager is available.
     */
    public boolean isGpsOrNetworkEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;
        if (locationManager != null) {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        // The non-short-circuit OR gives the same result as || here, because both values are
        // already computed.
        return isNetworkEnabled | isGpsEnabled;
    }

    /**
     * Opens the system screen where location sources are switched on.
     */
    public void openLocationSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Shows the prompt only when isGpsOrNetworkEnabled is false, which includes a missing fine
     * permission. The activar button opens location settings; the salir button only closes the
     * dialog.
     */
    public void showEnableLocationDialog(final Context context) {
        if (!isGpsOrNetworkEnabled(context)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.no_location)
                    .setPositiveButton(R.string.activar,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    context.startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.salir,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Launches the request for fine and coarse location with request code 100, which reaches the
     * activity's permission result handler. Returns true only when the request was launched on
     * this call; it returns false when permission is already held or was asked for before.
     */
    public boolean requestPermissions(Activity activity) {
        if (!hasLocationPermission(activity)) {
            if (!permissionRequested) {
                ActivityCompat.requestPermissions(activity,
                        new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
                permissionRequested = true;
                return true;
            }
        }
        return false;
    }


    //Obtener la ultima localizacion conocida
    public Location getLastKnownLocation(){

        return lastLocation;

    }


    /**
     * Returns a holder with both coordinates as Double.toString strings, so 40.4168 becomes
     * "40.4168". Both fields stay null while there is no fix.
     */
    public LocationData getLocationData() {

        LocationData data = new LocationData();

        Location location = getLastKnownLocation();

        if (location != null) {
            data.latitude = Double.toString(location.getLatitude());
            data.longitude = Double.toString(location.getLongitude());
        }

        return data;
    }

    /**
     * On the Google path this reports whether updates were requested and not yet stopped. On the
     * hardware path it reports the listener's enabled flag: the provider's state when updates were
     * requested, then changed in onProviderEnabled and onProviderDisabled.
     */
    public boolean isConnected() {
        //preguntamos el estado al provider
        if (provider == LocationProvider.ServiciosGoogle) {
            return requesting;
        } else {
            // Needs locationListener, which only initialize with the Hardware provider creates.
            return locationListener.isEnabled();
        }
    }

    //Listener GPS- Hardware
    private class SimpleLocationListener implements LocationListener {

        /**
         * Holds the provider's state as set in startLocation and changed by the enable and disable
         * callbacks.
         */
        private boolean enabled;

        /**
         * Reads the outer lastLocation, so both paths share one stored fix.
         */
        Location getLocation() {
            return lastLocation;
        }

        boolean isEnabled() {
            return enabled;
        }


        @Override
        public void onLocationChanged(Location location) {

            if(AppConfig.debug) Log.d("cityssGEO","MyLocationListener onLocationChanged "+location.getLatitude()+" "+location.getLongitude());

            // Updates the shared fix before notifying, so listener code that calls
            // getLastKnownLocation sees the new value.
            lastLocation = location;

            //Pasamos la posicion si tenemos Callback activo
            if (listener != null) {
                listener.onLocationUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if(AppConfig.debug) Log.d("cityssGEO","MyLocationListener onStatusChanged "+status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if(AppConfig.debug) Log.d("cityssGEO","MyLocationListener onProviderEnabled "+provider);
            enabled = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
            if(AppConfig.debug) Log.d("cityssGEO","MyLocationListener onProviderDisabled "+provider);
            enabled = false;
        }
    }

}
