/*
 * Puts a write-back buffer in front of one SharedPreferences file. Setters record their key in the
 * pending map, getters look there before the file, and save() moves the whole map into one editor.
 * Keys are fixed strings, except favourites, which get one key per city. A String setter given
 * null queues a removal, so the key reads as null before and after save.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import prefs.PreferencesUtils;

/**
 * The app's persisted state, on SharedPreferences. Setters keep their value in memory until
 * save() writes it; clear() forgets what was not saved, and reads then come from the file again.
 * Saved values (the stored city, favourites, device id, ...) survive clear(). putFavorites writes
 * at once, since CityManager.saveFavorites clears the store right after it.
 */
public class SessionStore {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SYNC = "sync_enabled";
    private static final String KEY_VERSION = "version";
    private static final String KEY_APP_STATE = "app_state";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";
    private static final String KEY_LOCATION_CONFIGURED = "location_configured";
    /**
     * A prefix, not a whole key: the city id is appended, so city "12" is stored under
     * "favorites_12".
     */
    private static final String KEY_FAVORITES = "favorites_";
    private static final String KEY_CITY = "city_json";
    private static final String KEY_EXPERIENCES = "experiences_json";
    private static final String KEY_TRACES = "traces_json";

    /**
     * Opened once in the constructor. All reads fall through to it, and all writes go through its
     * editor.
     */
    private final SharedPreferences preferences;
    /** Values set and not yet saved. */
    private final Map<String, Object> pending = new HashMap<>();

    public SessionStore(Context context) {
        preferences = PreferencesUtils.getPreferences(context);
    }

    /**
     * containsKey, not get, decides, so a pending null wins over the stored value and reads back
     * as null.
     */
    private String getString(String key) {
        if (pending.containsKey(key)) return (String) pending.get(key);
        return preferences.getString(key, null);
    }

    /**
     * An absent key reads false. The boolean setters take primitives, so a pending flag is never
     * null and the unboxing does not throw.
     */
    private boolean getBoolean(String key) {
        if (pending.containsKey(key)) return (Boolean) pending.get(key);
        return preferences.getBoolean(key, false);
    }

    /** Writes the values set since the last save or clear. */
    public void save() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            Object value = entry.getValue();
            // A null here comes from a String setter given null, and it becomes a removal of the
            // stored key.
            if (value == null) {
                editor.remove(entry.getKey());
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        // apply updates the in-memory preferences at once and writes the file later, so reads
        // after the next line already see the saved values.
        editor.apply();
        // Emptied only after apply, so no read in between misses a value.
        pending.clear();
    }

    /** Forgets the values not saved yet; what is saved stays. */
    public void clear() {
        pending.clear();
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        pending.put(KEY_DEVICE_ID, deviceId);
    }

    public void setSyncEnabled(boolean syncEnabled) {
        pending.put(KEY_SYNC, syncEnabled);
    }

    public String getVersion() {
        return getString(KEY_VERSION);
    }

    public String getAppState() {
        return getString(KEY_APP_STATE);
    }

    public String getEmail() {
        return getString(KEY_EMAIL);
    }

    public boolean isLoggedIn() {
        return getBoolean(KEY_LOGGED_IN);
    }

    public void setLoggedIn(boolean loggedIn) {
        pending.put(KEY_LOGGED_IN, loggedIn);
    }

    public boolean isTutorialShown() {
        return getBoolean(KEY_TUTORIAL_SHOWN);
    }

    public void setTutorialShown(boolean shown) {
        pending.put(KEY_TUTORIAL_SHOWN, shown);
    }

    public boolean isLocationConfigured() {
        return getBoolean(KEY_LOCATION_CONFIGURED);
    }

    public void setLocationConfigured(boolean configured) {
        pending.put(KEY_LOCATION_CONFIGURED, configured);
    }

    /** The favourites JSON of a city, or null when none were saved. */
    public String getFavorites(String cityId) {
        return getString(KEY_FAVORITES + cityId);
    }

    /** Saved at once. */
    public void putFavorites(String cityId, String json) {
        // Any pending value for this key is dropped, so later reads go to the file that the next
        // line has just written.
        pending.remove(KEY_FAVORITES + cityId);
        // Uses its own editor, so other pending values are not written by this call.
        preferences.edit().putString(KEY_FAVORITES + cityId, json).apply();
    }

    /** True when a downloaded city is stored. */
    public boolean hasData() {
        // Also sees pending values: a city that is set but not saved counts, and a city set to
        // null counts as none.
        return getString(KEY_CITY) != null;
    }

    public String getCityJson() {
        return getString(KEY_CITY);
    }

    public void setCityJson(String json) {
        pending.put(KEY_CITY, json);
    }

    public String getExperiencesJson() {
        return getString(KEY_EXPERIENCES);
    }

    public void setExperiencesJson(String json) {
        pending.put(KEY_EXPERIENCES, json);
    }

    /** The line traces as one JSON object: line id to the trace JSON the server sent. */
    public String getTraces() {
        return getString(KEY_TRACES);
    }

    public void setTraces(String json) {
        pending.put(KEY_TRACES, json);
    }
}
