package app.map;

import android.graphics.Color;

import app.location.ColorUtils;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.lineasjson.posicionvehiculos.Vehiculo;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.TreeMap;

import w0.g_2;
import w0.i_2;
import w0.j_2;
import w0.l_2;
import w0.m_2;

/**
 * Draws one vehicle as a marker, a route line from pos to pos2 and a circle at pos2. All three
 * share the line color and are shown or hidden together.
 */
public class VehicleMarker {
    private final w0.f_2 circle;
    private final i_2 marker;
    private final String concession;
    private final w0.b_2[] icons;
    /**
     * Static and reassigned by every constructor, so updatePosition draws on the map passed to the
     * most recently created marker.
     */
    private static u0.c_2 map;
    private float heading = 0f;
    private int color;
    private l_2 route;

    public VehicleMarker(LatLng pos, LatLng pos2, Vehiculo vehicle, float freqSeg, u0.c_2 map, String cad) {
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
        j_2 markerOptions = new j_2()
                .r(pos)
                .t(String.format(cad, vehicle.getVehiculo()))
                .s(subtitle)
                .c(0.5f, 1.0f);
        this.marker = map.b(markerOptions);
        // From here on heading holds freqSeg, and both icon methods measure against it.
        this.heading = freqSeg;
        // Below 30 the icon is rotated freely. Otherwise a fixed sector icon is chosen with
        // rotation 0.
        if (map.f().f < 30){
            this.setHeading(map.f().g);
        }else {
            this.updateIconForAngle(map.f().g);
        }
        this.route = map.c(RouteLines.create(pos, pos2, this.color));
        this.circle = map.a(new g_2()
                .o(5.0f)
                .n(0.0f)
                .d(this.color)
                .c(pos2));
        // Runs last because changeVisibility touches marker, route and circle, which must all
        // exist by then.
        boolean visibility = this.checkNearVehicle();
        this.changeVisibility(visibility);
    }
    private boolean checkNearVehicle(){
        final Map<String, m_2> paradas = CityData.renderedPaths;
        m_2 unalinea = null;
        if(paradas.size()>0){
            unalinea = paradas.get(concession);
        }
        // With no rendered path for this concession, the vehicle is hidden.
        if(unalinea == null){ return false;}
        int meters = 300;
        return e1.b_2.c(marker.b(), unalinea.k(), false, meters);
    }

    private void changeVisibility(boolean isVisible){
        marker.k(isVisible);
        route.b(isVisible);
        circle.d(isVisible);
    }

    public void setHeading(float freqSeg){
        // Java's % keeps the dividend's sign, so angle lies in (-360, 360). Example: heading 10
        // and freqSeg 200 give -190. Since 190 is in (90, 270), it flips to |(-10) % 360| = 10
        // with the reversed icon. Exactly 90 and 270 are not flipped.
        float angle = (this.heading - freqSeg) % 360.0f;
        float absAngle = Math.abs(angle);
        if(270 > absAngle && absAngle > 90){
            // Pointing backwards: flip the rotation and use the reversed icon
            angle = Math.abs(Math.abs(angle + 180.0f) % 360.0f);
            marker.g(icons[MarkerIconSet.HEADING_180]);
        }else{
            marker.g(icons[MarkerIconSet.HEADING_0]);
        }
        marker.i(angle);
    }

    public void remove(){
        marker.e();
        route.a();
        circle.a();
    }

    public void updatePosition(LatLng start, LatLng next){
        marker.h(start);
        // Replace the route polyline with one for the new segment
        route.a();
        route =  map.c(RouteLines.create( start, next, this.color));
        circle.b(next);
        // Visibility is rechecked after every move.
        this.changeVisibility(this.checkNearVehicle());
    }

    public void setRadius(double radius){
        // A radius of zero or less keeps the previous radius.
        if(radius > 0.0) {
            this.circle.c(radius);
        }
    }
    public void updateIconForAngle(float idAngulo){
        // Each sector is 60 degrees wide around its slot's name, so 0 covers (330, 30]. Example:
        // heading 10 and idAngulo 100 give 270, which selects HEADING_240. If heading - idAngulo
        // is -360 or less, angle stays negative and no sector matches. The method then returns
        // with rotation already reset to 0 and the anchor unchanged.
        float angle = (heading - idAngulo + 360) % 360;
        marker.i(0);
        if((330 < angle) || (angle <= 30)){
            marker.g(icons[MarkerIconSet.HEADING_0]);
        } else {
            if((30 < angle)&&(angle <= 90)){
                marker.g(icons[MarkerIconSet.HEADING_60]);
            }else{
                if((90 < angle)&&(angle <= 150)) {
                    marker.g(icons[MarkerIconSet.HEADING_120]);
                }else{
                    if((150 < angle)&&(angle <= 210)) {
                        marker.g(icons[MarkerIconSet.HEADING_180]);
                    }else{
                        if((210 < angle)&&(angle <= 270)) {
                            marker.g(icons[MarkerIconSet.HEADING_240]);
                        }else{
                            if((270 < angle)&&(angle <= 330)) {
                                marker.g(icons[MarkerIconSet.HEADING_300]);
                            } else {
                                return;
                            }
                        }
                    }
                }
            }
        }
        marker.f(0.5f, 1.0f);
    }

}
