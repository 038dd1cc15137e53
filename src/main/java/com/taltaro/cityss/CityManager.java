/*
 * Keeps the per-user session state that sits alongside the city data. It holds a SessionStore for
 * persisted settings and favorites, the selected route, and favorites both as a FavoritosManager
 * and as an id-keyed map of Concesion items. The constructor starts with an empty route and an
 * empty map. initStorage or loadFavorites must create the store before the storage-backed methods
 * are used, since those call it without a null check. Favorites are stored per city under
 * CityData.cityId, so loading and saving them do nothing until a city is loaded.
 */
package com.taltaro.cityss;

import model.Concesion;
import model.StopInfo;
import session.SessionStore;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CityManager {

    public SessionStore storage;
    /**
     * Keeps insertion order, so getFavoriteList returns items in the order setFavorites received
     * them; a repeated id keeps its first position but takes the later value.
     */
    private LinkedHashMap favoritesById;
    public com.taltaro.cityss.actividades.favoritos.FavoritosManager favorites;
    public RouteHolder route;
    public boolean loaded = false;

    /** Set after a city change, so that the main map reports the device location once. */
    public boolean reportLocation = false;

    /** The user's profile; null while none is chosen. */
    public Profile profile;

    public static class Profile {
        private final boolean valid;
        private final boolean development;

        public Profile(boolean valid, boolean development) {
            this.valid = valid;
            this.development = development;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isDevelopment() {
            return development;
        }
    }

    /** Loads the stored city again (after a language change). */
    public void reload(android.app.Application application) {
        MyApplication.loadCity(application);
    }

    /** True once the user said location is configured: the settings dialog is then not shown. */
    public boolean isLocationConfigured() {
        return storage.isLocationConfigured();
    }

    public void setLocationConfigured(boolean configured) {
        storage.setLocationConfigured(configured);
        // The change is saved at once, unlike setSyncEnabled, which only sets the value.
        storage.save();
    }

    void resetRoute() {
        // Gives an empty route and also drops any favorites set through setFavorites.
        route = new RouteHolder();
        favoritesById = new LinkedHashMap();
    }

    public ArrayList getFavoriteList() {
        // Returns null rather than an empty list when there are no favorites; the list is new, but
        // its items are the stored objects.
        if (favoritesById == null || favoritesById.size() == 0) {
            return null;
        }
        return new ArrayList(favoritesById.values());
    }

    public String getRouteName() {
        // route is set by the constructor and only replaced afterwards, so it is read without a
        // null check here.
        return route.getRouteName();
    }

    public void setSyncEnabled(boolean syncEnabled) {
        storage.setSyncEnabled(syncEnabled);
    }

    public boolean hasStorageData() {
        return storage.hasData();
    }

  private void ensureStorage(android.content.Context context, boolean reset) {
    // reset forces a new store even when one already exists.
    if (storage == null || reset) {
      storage = new SessionStore(context);
    }
  }

    public void setRoute(StopInfo routeData) {
        route = new RouteHolder();
        // routeData must be non-null; a fresh holder is built, so earlier route data is not
        // reused.
        route.fill(routeData.id, routeData.name, routeData.lat, routeData.lng, routeData.shortId);
    }

    public boolean isConfigured(android.content.Context context) {
    if (storage == null) {
      ensureStorage(context, true);
      if (storage == null) {
        return false;
      }
    }
    // Each of version, app state, session check and email must pass in turn; the first failure
    // returns false.
    String version = storage.getVersion();
    if (version == null) {
      return false;
    }
    String appState = storage.getAppState();
    if (appState == null) {
      return false;
    }
        if (! MyApplication.isValidSession(version, appState, context)) {
            return false;
        }
        String email = storage.getEmail();
        return MyApplication.isValidEmail(email);
    }

    public void setFavorites(Concesion[] favItem) {
        // A null array leaves the current favorites in place, while any non-null array replaces
        // the whole map, so an empty array clears it.
        if (favItem != null) {
            favoritesById = new LinkedHashMap();
            for (Concesion o : favItem) {
                favoritesById.put(o.id, o);
            }
        }
    }

    public void loadFavorites(android.content.Context context, boolean reset) {
    ensureStorage(context, reset);
        // Without a loaded city, the FavoritosManager from before is kept unchanged.
        if (CityData.cityId != null) {
            String json = storage.getFavorites(CityData.cityId);
            com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos favItem = Convert_lineasjson2lineas.JsonStringToListaFavoritos(json);
            favorites = new com.taltaro.cityss.actividades.favoritos.FavoritosManager(favItem);
        }
    }

    public String getRouteId() {
        if (route != null) {
            return route.getRouteId();
        }
        return null;
    }

    public void clearStorage() {
    storage.clear();
    }

    public void saveFavorites(boolean andWipeStorage) {
        if (CityData.cityId != null) {
            // favorites must already have been built by loadFavorites; its flushed list is written
            // under the current city id before any wipe.
            com.taltaro.cityss.lineasjson.favoritos.ListaFavoritos favItem = favorites.flush();
            String json = Convert_lineasjson2lineas.FavoritosListaToJsonString(favItem);
            storage.putFavorites(CityData.cityId, json);
            if (andWipeStorage) {
                clearStorage();
            }
        }
    }

    CityManager() {
		resetRoute();
    }

  public void initStorage(android.content.Context context) {
    storage = new SessionStore(context);
      loadFavorites(context, true);
    }

    
}
