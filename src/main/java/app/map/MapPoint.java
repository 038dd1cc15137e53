/*
 * Builds Google Maps marker options for the three kinds of city points: stops, promotions and
 * points of interest. loadAll fills the three static arrays from PointRepository and then tags
 * each point with its kind, since neither constructor sets the type field. Each constructor sets
 * the id and a visible MarkerOptions with title and snippet. It then adds an icon, either from a
 * bitmap (stop bitmaps are first scaled to the stopWidth and stopHeight dimensions) or from a
 * drawable resource id. A resource id of -1 leaves the default marker.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;

import app.icons.IconFactory;

import com.taltaro.cityss.R;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapPoint {
    /**
     * Each array is null until loadAll runs, and each call to loadAll replaces it as a whole.
     */
    public static MapPoint[] promociones, puntosInteres, paradas;
    public String id;

    public enum PointType {Parada, Promocion, PuntoInteres}
    public PointType type;
    public MarkerOptions markerOptions;


    /**
     * The PointRepository getters catch JSONException and return an empty array instead, so these
     * loops never see null. Each array is assigned before its own loop tags it.
     */
    public static void loadAll(Context context){
        promociones = PointRepository.getPromociones(context);
        for(MapPoint promo : promociones){
            promo.type = PointType.Promocion;
        }
        puntosInteres = PointRepository.getPuntosInteres(context);
        for (MapPoint point : puntosInteres) {
            point.type = PointType.PuntoInteres;
        }
        paradas = PointRepository.getParadas(context);
        for(MapPoint parada : paradas){
            parada.type = PointType.Parada;
        }
    }

    /**
     * pointType only decides whether the bitmap is scaled; the type field is still left for
     * loadAll to set. bmp is checked again after scaling before it is used as the icon.
     */
    MapPoint(String id, String nombre, String texto, double lng, double lat, Bitmap bmp, PointType pointType, Context ctx) {
        this.initOptions(id, nombre, texto, lng, lat);
        if(bmp != null) {
            if(pointType == PointType.Parada){
                IconFactory iconFactory = IconFactory.getInstance();
                int width = (int)ctx.getResources().getDimension(R.dimen.stopWidth);
                int height = (int)ctx.getResources().getDimension(R.dimen.stopHeight);
                bmp = iconFactory.scale(bmp, width, height);
            }
            if(bmp != null) {
                this.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            }
        }
    }

    /**
     * A resource id of -1 means no icon, so the marker keeps the map's default pin.
     */
    MapPoint(String id, String nombre, String texto, double lng, double lat, int iconResourceId) {
        this.initOptions(id, nombre, texto, lng, lat);
        if(iconResourceId != -1){
            this.markerOptions.icon(BitmapDescriptorFactory.fromResource(iconResourceId));
        }
    }

    /**
     * lng comes before lat in the parameters, but LatLng takes latitude first, so the order is
     * swapped here.
     */
    private void initOptions(String id, String nombre, String texto, double lng, double lat){
        this.id = id;
        this.markerOptions = new MarkerOptions()
            .visible(true)
            .position(new LatLng(lat, lng))
            .title(nombre).snippet(texto);
    }
}
