/*
 * Turns a list of Concesion records into CityItem entries. It copies each record's id, name,
 * comment (as the group) and color, and looks up each item's image in the shared ImageCache by
 * key.
 */
package adapter;

import model.Concesion;

import app.location.ImageCache;
import app.location.ImageRef;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemFactory {
    public ArrayList convertItems(ArrayList items) {
        ArrayList rItems = new ArrayList();
        // Null or empty input gives a new empty list.
        if (items == null || items.size() == 0) {
            return new ArrayList();
        }
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Concesion concesion = (Concesion) it.next();
            CityItem ci = createItem(concesion.id, concesion.name);
            ci.setGroup(concesion.comment);
            ci.setColor(concesion.color);
            rItems.add(ci);
        }
        return rItems;
    }

    public CityItem createItem(String key, String name) {
        ImageRef flag = (ImageRef) ImageCache.images.get(key);
        // A key that is missing from the cache first gets an ImageRef(null) stored for it, so
        // later calls with the same key find that entry.
        if (flag == null) {
            // unknown keys get an empty image entry in the cache
            ImageCache.images.put(key, new ImageRef(null));
            flag = (ImageRef) ImageCache.images.get(key);
            if (flag == null) {
                return null;
            }
        }
        return new CityItem(flag, key, name);
    }
}
