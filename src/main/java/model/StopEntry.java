/*
 * A mutable row of display text for a stop: every string starts empty rather than null, plus a
 * highlighted flag.
 */
package model;

public class StopEntry {
    public String title = "";
    public String message = "";
    public String detail = "";
    public String time = "";
    public boolean highlighted;
    public String lineId = "";
    public String removable = "";
    public String marker = "";

    public StopEntry() {
    }

    /**
     * Sets seven of the eight fields; message keeps its empty default, and any null argument
     * replaces that field's empty default with null.
     */
    public StopEntry(String title, String detail, String time, boolean highlighted, String lineId, String removable, String marker) {
        this.title = title;
        this.detail = detail;
        this.time = time;
        this.highlighted = highlighted;
        this.lineId = lineId;
        this.removable = removable;
        this.marker = marker;
    }
}
