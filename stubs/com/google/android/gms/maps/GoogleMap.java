// Stand-in for the Google Maps SDK class GoogleMap (Play services can't run here).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what the app puts on the map (markers, polylines, circles, camera, marker-click listener, my-location
 * setting) for tests to read; draws nothing but the plain background of SupportMapFragment's view.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    /**
     * Both limits are fixed here, while the SDK's maximum zoom depends on the map type and the
     * place.
     */
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int nextMarkerId = 0;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled = false;
    private final int[] padding = new int[4];
    private OnCameraMoveListener onCameraMoveListener;
    private OnMarkerClickListener onMarkerClickListener;

    /** Made by SupportMapFragment; a test may also make one on its own (it then has no view size). */
    public GoogleMap(Context context) {
        this.context = context;
    }

    void setView(View view) {
        this.view = view;
    }

    /**
     * No main-thread check here, while the SDK throws IllegalStateException when map methods run
     * off the main thread.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.step.apply(cameraPosition, this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        // The SDK reports camera moves from its own frame, after the call returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        });
    }

    /** Ends where moveCamera would; there is no animation to watch. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Draws nothing, so the map type is not kept. */
    public void setMapType(int type) {}

    /** As the SDK does, throws SecurityException without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only the bounds fit reads this padding; the SDK also moves the camera's centre and the map
     * controls into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    /** Nothing here clicks the map, so the listener is not kept. */
    public void setOnMapClickListener(OnMapClickListener listener) {}

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    /** No info window is drawn here, so the adapter is not kept. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {}

    // Map size less padding, in pixels, and the screen density, for CameraUpdateFactory.newLatLngBounds.
    int viewWidth() {
        return view == null ? 0 : view.getWidth() - padding[0] - padding[2];
    }

    int viewHeight() {
        return view == null ? 0 : view.getHeight() - padding[1] - padding[3];
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    // For tests: what the app has put on the map and set on it.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }
}
