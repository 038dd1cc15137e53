/*
 * Plain holder of a stop's ids, name and coordinates; coordinates are boxed, so the no-argument
 * constructor leaves them null.
 */
package model;

public class StopInfo {
    public String id;
    public String name;
    public Double lat;
    public Double lng;
    public String shortId;

    public StopInfo() {
    }

    /**
     * Latitude comes first here, and the lon argument is stored in lng.
     */
    public StopInfo(double lat, double lon, String id, String name, String shortId) {
        this.lat = lat;
        this.lng = lon;
        this.id = id;
        this.name = name;
        this.shortId = shortId;
    }
}
