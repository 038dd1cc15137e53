/*
 * Static store of the experiences parsed from CityData.expdJson, shared by the list screen and the
 * detail fragments. loadFromJson clears both collections and then adds each entry of the "expm"
 * array to the ordered list and to the id map. Entries whose dates include an id from the given
 * list are flagged.
 */
package com.taltaro.cityss.actividades.experiencias;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.lineasjson.JsonCityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles loading and storing experiences from JSON data.
 */

abstract class ExperienciaRepository {

    /**
     * Keeps the order of the "expm" array.
     */
    static final List<Experiencia> experiences = new ArrayList<>();
    /**
     * With duplicate ids, the map keeps the last entry while the list keeps all of them.
     */
    static final Map<String, Experiencia> experiencesById = new HashMap<>();

    static void clearAll() {
        experiences.clear();
        experiencesById.clear();
    }

    /**
     * Clears first, so a JSONException midway leaves only the entries parsed before it; a null
     * JSON string leaves both collections empty.
     */
    static void loadFromJson(ArrayList experienceIds) throws JSONException {
        experiences.clear();
        experiencesById.clear();

        if (CityData.expdJson == null) return;

        // Load JSON data
        JSONObject jsonObject = new JSONObject(CityData.expdJson);
        if (jsonObject.has("expm")) {
            JSONArray experiencias = jsonObject.getJSONArray("expm");
            for (int i = 0; i < experiencias.length(); i++) {
                Experiencia experiencia = new Experiencia();
                JSONObject obj = experiencias.getJSONObject(i);
                JSONArray names = obj.getJSONArray("n");
                JSONArray localizedNames = JsonCityData.getTextosIdiomaActual(names);
                experiencia.name = localizedNames.getString(0);
                experiencia.id = obj.getString("id");

                // Hours and price are read only when "img" is present, and then both are required.
                if (obj.has("img")) {
                    experiencia.imageKey = obj.getString("img");
                    experiencia.hours = obj.getString("horas");
                    experiencia.price = obj.getString("precio");
                }
                // "adulto" and "nino" are read together; "nino" must exist whenever "adulto" does.
                if (obj.has("adulto")) {
                	experiencia.adultPrice = obj.getString("adulto");
                	experiencia.childPrice = obj.getString("nino");
                }
                if (obj.has("dias")) {
                    experiencia.days = obj.getString("dias");
                }

                JSONArray fechas = obj.getJSONArray("d");
                experiencia.dates = new String[fechas.length()];
                for (int j = 0; j < fechas.length(); j++)
                    experiencia.dates[j] = fechas.getString(j);

                // Mark the experience if any of its entries is in the given list
                if (experienceIds != null && !experienceIds.isEmpty()) {
                    for (int j = 0; j < experiencia.dates.length; j++) {
                        if (experienceIds.contains(experiencia.dates[j])) {
                            experiencia.matchesFilter = true;
                            break;
                        }
                    }
                }

                addExperience(experiencia);
            }
        }
    }


    private static void addExperience(Experiencia experience) {
        experiences.add(experience);
        experiencesById.put(experience.id, experience);
    }

    static class Experiencia {
        String id;
        String name;
        String hours;
        String days;
        String price;
        String adultPrice;
        String childPrice;
        public String imageKey;
        String[] dates;
        /**
         * False unless loadFromJson finds a matching date.
         */
        boolean matchesFilter = false;
    }
}
