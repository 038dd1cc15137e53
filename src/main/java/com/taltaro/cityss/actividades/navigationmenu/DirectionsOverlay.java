/*
 * Draws a walking route from directions JSON onto a map. showRoute first removes what the previous
 * call drew, then parses the JSON down to its first route. It adds a blue polyline and a marker
 * for each walking step of that route's first leg, and animates the camera to the route's bounds.
 * Markers, polylines and the last map are held in static fields, so every caller shares them and
 * each showRoute replaces the route drawn before.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import app.location.ColorUtils;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.googledirections.Bounds;
import com.taltaro.cityss.lineasjson.googledirections.GoogleDirections;
import com.taltaro.cityss.lineasjson.googledirections.Leg;
import com.taltaro.cityss.lineasjson.googledirections.Route;
import com.taltaro.cityss.lineasjson.googledirections.StartLocation_;
import com.taltaro.cityss.lineasjson.googledirections.Step;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

abstract class DirectionsOverlay {

    /**
     * Set by showRoute. While it is null, clearOverlays does nothing, which also keeps it from
     * touching the lists before showRoute creates them.
     */
    private static GoogleMap currentMap;
    private static List
            routeMarkers,

            routePolylines
    ;

    static void clearOverlays() {
        if (currentMap != null) {

            // Each overlay is removed from the map, then both lists are emptied so a later call
            // does not remove them twice.
            for (Marker marker : (List<Marker>) routeMarkers)
                marker.remove();

            for (Polyline polyline : (List<Polyline>) routePolylines)
                polyline.remove();

            routeMarkers.clear();
            routePolylines.clear();

        }
    }

    private static void addStepMarker(
            LatLng position,
            String title,
            String snippet,
            boolean hasTotal,
            GoogleMap map
    ) {

        MarkerOptions marker = new MarkerOptions()
                .visible(true)
                .position(position)
                .title(title)
                .snippet(snippet);
        // the first step's marker gets another hue
        marker.icon(BitmapDescriptorFactory.defaultMarker(hasTotal ? 240.0F : 210.0F));
        Marker mark =  map.addMarker(marker);
        routeMarkers.add(mark);
        // Only the marker carrying the leg total opens its info window.
        if (hasTotal)
            mark.showInfoWindow();
    }

    private static void drawSteps(
            Route route,
            GoogleMap map
    ){

        if (route==null)
            return;

        if (route.getLegs()==null)
            return;

        // Only the first leg is drawn.
        Leg leg = route.getLegs().get(0);
        if (leg==null)
            return;

        // Only the first step receives true. If that step is not walking, addStep returns before
        // drawing, and no marker carries the total.
        boolean hasTotal = true;
        for (Step step : leg.getSteps()) {
            addStep(
                    step,
                    hasTotal,
                    leg,
                    map
            );
            hasTotal = false;
        }

    }

    static void showRoute(String routeDirectionsData, GoogleMap map) {

        // Clearing happens before currentMap is reassigned, so the old overlays are removed from
        // whichever map they were drawn on.
        clearOverlays();
        currentMap = map;

        // The lists are created on the first call and reused afterwards.
        if (routeMarkers == null)
            routeMarkers = new ArrayList();

        if (routePolylines == null)
            routePolylines = new ArrayList();

        Route route = parseRoute(routeDirectionsData);

        drawSteps(
                route,
                map
        );
        zoomToRoute(
                route,
                map
        );

    }

    private static void addStep(
            Step step,
            boolean showDistanceAndDuration,
            Leg leg,
            GoogleMap map) {

        String duration = step.getDuration().getText();
        String distance = step.getDistance().getText();

        String info = duration + " / " + distance;

        String instructions = step.getHtmlInstructions();

        // The flags overload of fromHtml is used on API 24 and later, and the one-argument form on
        // older versions.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml( instructions, Html.FROM_HTML_MODE_LEGACY):
                Html.fromHtml( instructions);
        String plainText = spanned.toString();

        // Steps with any other travel mode are skipped entirely: no polyline and no marker.
        if (!step.getTravelMode().equals("WALKING"))
            return;

        String title = info;
        // Example: a leg of 1.2 km and 15 mins gives "Total: 1.2 km / 15 mins". Other steps keep
        // info in duration-first order, such as "5 mins / 400 m", and the snippet reads like "Turn
        // left [5 mins / 400 m]".
        if (showDistanceAndDuration)
            title = String.format("Total: %1$s / %2$s", leg.getDistance().getText(), leg.getDuration().getText());

        String snippet = String.format("%1$s [%2$s]", plainText, info);

        addPolyline(step.getPolyline().getPoints(), "#007FFF", map);
        StartLocation_ start = step.getStartLocation();
        addStepMarker(
                new LatLng(
                        start.getLat(),
                        start.getLng()
                ),
                title,
                snippet,
                showDistanceAndDuration,
                map
        );
    }

    private static void addPolyline(
            String encodedPolyline,
            String color,
            GoogleMap map
    ) {
        PolylineOptions opt = new PolylineOptions();
        // PolyUtil.decode turns the encoded polyline string into the list of LatLng points.
        opt.addAll(
                PolyUtil.decode(encodedPolyline)
        );
        opt.color(
                ColorUtils.parseColor(color)
        );
        opt.width(5);
        opt.visible(true);

        // Each polyline is kept so that clearOverlays can remove it on the next route.
        routePolylines.add(
                map.addPolyline(opt)
        );

    }

    /**
     * Returns null when any level is missing or the route list is empty; drawSteps and zoomToRoute
     * both do nothing for null. Only the first route is used.
     */
    private static Route parseRoute(String routeDirectionsData) {

        GoogleDirections directions =
                Convert_lineasjson2lineas
                        .Json2GoogleDirections(
                        routeDirectionsData
                );

        if (directions == null)
            return null;

        if (directions.getRoutes() == null)
            return null;

        List<Route>
                routes = directions
                        .getRoutes();

        if (routes == null)
            return null;

        if (routes.size() == 0)
            return null;

        return routes.get(0);

    }

    private static void zoomToRoute(
            Route route,
            GoogleMap map
    ){

        if (route == null)
            return;

        if (map==null)
            return;

        Bounds bounds = route.getBounds();
        // The camera animates to the route's southwest and northeast corners with 50 pixels of
        // padding.
        map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds(
                                new LatLng(
                                        bounds.getSouthwest().getLat(),
                                        bounds.getSouthwest().getLng()
                                ),
                                new LatLng(
                                        bounds.getNortheast().getLat(),
                                        bounds.getNortheast().getLng()
                                )
                        ),
                        50
                )
        );
    }


}
