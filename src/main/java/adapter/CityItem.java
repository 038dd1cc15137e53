/*
 * Holds one list entry: an image reference, a fixed key and a fixed name, plus optional color,
 * group and note strings that are set after construction. The adapters read it to fill their rows.
 */
package adapter;

import app.location.ImageRef;

public class CityItem {
    private String color;
    private String group;
    private final ImageRef flag;
    private final String key;
    private String note;
    private final String name;

    /**
     * The color, group and note fields stay null until their setters are called.
     */
    public CityItem(ImageRef flag, String key, String name) {
        this.flag = flag;
        this.name = name;
        this.key = key;
    }

    public String getColor() {
        return this.color;
    }

    public String getGroup() {
        return this.group;
    }

    public String getKey() {
        return this.key;
    }

    public String getNote() {
        return this.note;
    }

    public ImageRef getFlag() {
        return this.flag;
    }

    public String getName() {
        return this.name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        // Needs a non-null flag, because resId is read from it directly.
        return this.key + " " + this.name + " [" + this.flag.resId + "]";
    }
}
