package app.map;

import android.graphics.Color;

import app.location.ColorUtils;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Vehiculo;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.TreeMap;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Draws one vehicle as a marker, a route line from pos to nextPos and a circle at nextPos. All three
 * share the line color and are shown or hidden together.
 */
public class VehicleMarker {
    private final com.google.android.gms.maps.model.Circle circle;
    private final Marker marker;
    private final String concession;
    private final com.google.android.gms.maps.model.BitmapDescriptor[] icons;
    /**
     * Static and reassigned by every constructor, so updatePosition draws on the map passed to the
     * most recently created marker.
     */
    private static com.google.android.gms.maps.GoogleMap map;
    private float heading = 0f;
    private int color;
    private Polyline route;

    public VehicleMarker(LatLng pos, LatLng nextPos, Vehiculo vehicle, float vehicleHeading, com.google.android.gms.maps.GoogleMap map, String titleFormat) {
        VehicleMarker.map = map;
        this.concession = vehicle.getConcesion();
        this.color = Color.BLACK;
        TreeMap<String, CityData.LineInfo> lines = CityData.lines;
        String subtitle = "";
        if(lines.size()>0) {
            // Concession "0" and unknown concessions fall back to line "1", then to the first known line
            CityData.LineInfo lineInfo = lines.get(concession.equals("0") ? "1" : concession);
            if (lineInfo == null) {
                lineInfo = lines.get("1");
            }
            if (lineInfo == null) {
                lineInfo = lines.values().iterator().next();
            }
            if (lineInfo != null) {
                this.color = ColorUtils.parseColor(lineInfo.color);
            }
            // The subtitle needs an exact concession match, so concession "0" takes line "1"'s
            // color but keeps an empty subtitle.
            if(lines.containsKey(concession)){
                CityData.LineInfo namedLine = lines.get(concession);
                if(namedLine != null){
                    subtitle = namedLine.name;
                }
            }
        }
        this.icons = MarkerIconSet.getIcons(this.concession, CityData.cityId);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(pos)
                .title(String.format(titleFormat, vehicle.getVehiculo()))
                .snippet(subtitle)
                .anchor(0.5f, 1.0f);
        this.marker = map.addMarker(markerOptions);
        // From here on heading holds vehicleHeading, and both icon methods measure against it.
        this.heading = vehicleHeading;
        // Below 30 the icon is rotated freely. Otherwise a fixed sector icon is chosen with
        // rotation 0.
        if (map.getCameraPosition().tilt < 30){
            this.setHeading(map.getCameraPosition().bearing);
        }else {
            this.updateIconForAngle(map.getCameraPosition().bearing);
        }
        this.route = map.addPolyline(RouteLines.create(pos, nextPos, this.color));
        this.circle = map.addCircle(new CircleOptions()
                .strokeWidth(5.0f)
                .radius(0.0f)
                .fillColor(this.color)
                .center(nextPos));
        // Runs last because changeVisibility touches marker, route and circle, which must all
        // exist by then.
        boolean visibility = this.checkNearVehicle();
        this.changeVisibility(visibility);
    }
    private boolean checkNearVehicle(){
        final Map<String, PolylineOptions> paths = CityData.renderedPaths;
        PolylineOptions path = null;
        if(paths.size()>0){
            path = paths.get(concession);
        }
        // With no rendered path for this concession, the vehicle is hidden.
        if(path == null){ return false;}
        int meters = 300;
        return com.google.maps.android.PolyUtil.isLocationOnPath(marker.getPosition(), path.getPoints(), false, meters);
    }

    private void changeVisibility(boolean isVisible){
        marker.setVisible(isVisible);
        route.setVisible(isVisible);
        circle.setVisible(isVisible);
    }

    public void setHeading(float bearing){
        // Java's % keeps the dividend's sign, so angle lies in (-360, 360). Example: heading 10
        // and bearing 200 give -190. Since 190 is in (90, 270), it flips to |(-10) % 360| = 10
        // with the reversed icon. Exactly 90 and 270 are not flipped.
        float angle = (this.heading - bearing) % 360.0f;
        float absAngle = Math.abs(angle);
        if(270 > absAngle && absAngle > 90){
            // Pointing backwards: flip the rotation and use the reversed icon
            angle = Math.abs(Math.abs(angle + 180.0f) % 360.0f);
            marker.setIcon(icons[MarkerIconSet.HEADING_180]);
        }else{
            marker.setIcon(icons[MarkerIconSet.HEADING_0]);
        }
        marker.setRotation(angle);
    }

    public void remove(){
        marker.remove();
        route.remove();
        circle.remove();
    }

    public void updatePosition(LatLng start, LatLng next){
        marker.setPosition(start);
        // Replace the route polyline with one for the new segment
        route.remove();
        route =  map.addPolyline(RouteLines.create( start, next, this.color));
        circle.setCenter(next);
        // Visibility is rechecked after every move.
        this.changeVisibility(this.checkNearVehicle());
    }

    public void setRadius(double radius){
        // A radius of zero or less keeps the previous radius.
        if(radius > 0.0) {
            this.circle.setRadius(radius);
        }
    }
    public void updateIconForAngle(float bearing){
        // Each sector is 60 degrees wide around its slot's name, so 0 covers (330, 30]. Example:
        // heading 10 and bearing 100 give 270, which selects HEADING_240. If heading - bearing
        // is -360 or less, angle stays negative and no sector matches. The method then returns
        // with rotation already reset to 0 and the anchor unchanged.
        float angle = (heading - bearing + 360) % 360;
        marker.setRotation(0);
        if((330 < angle) || (angle <= 30)){
            marker.setIcon(icons[MarkerIconSet.HEADING_0]);
        } else {
            if((30 < angle)&&(angle <= 90)){
                marker.setIcon(icons[MarkerIconSet.HEADING_60]);
            }else{
                if((90 < angle)&&(angle <= 150)) {
                    marker.setIcon(icons[MarkerIconSet.HEADING_120]);
                }else{
                    if((150 < angle)&&(angle <= 210)) {
                        marker.setIcon(icons[MarkerIconSet.HEADING_180]);
                    }else{
                        if((210 < angle)&&(angle <= 270)) {
                            marker.setIcon(icons[MarkerIconSet.HEADING_240]);
                        }else{
                            if((270 < angle)&&(angle <= 330)) {
                                marker.setIcon(icons[MarkerIconSet.HEADING_300]);
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
        }
        marker.setAnchor(0.5f, 1.0f);
    }

}
