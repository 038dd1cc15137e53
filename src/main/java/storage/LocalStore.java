/*
 * A lazily created single instance that holds a map of values. getInstance synchronizes on the
 * class, so concurrent first calls get the same instance, and clear synchronizes on that instance.
 */
package storage;

import java.util.HashMap;

/**
 * Values kept in memory for the city in use. RouteDownloader empties it before a newly
 * downloaded city is saved.
 */
public class LocalStore {

    private static LocalStore instance;

    private final HashMap<String, Object> values = new HashMap<>();

    public static synchronized LocalStore getInstance() {
        if (instance == null) {
            instance = new LocalStore();
        }
        return instance;
    }

    public synchronized void clear() {
        values.clear();
    }
}
