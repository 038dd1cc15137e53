package app.location;

import android.util.Log;

import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.JsonCityData;

import config.AppConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageCache {

	public static HashMap images = new HashMap<>();
	private static HashMap resourceIds = new HashMap<>();

	/**
	 * Both maps are rebuilt from scratch, so ids and images cached before are dropped.
	 */
	public static void preload() {
		resourceIds = new HashMap<>();
		images = new HashMap<>();
		// "$" maps to the default image
		images.put("$", new ImageRef(R.drawable.iglobal));

		try {
			for (int i = 0; i < JsonCityData.Lineas.length(); i++) {
				JSONObject linea = JsonCityData.Lineas.getJSONObject(i);
				String id = linea.optString("id", null);
				String img = linea.optString("img", null);
				// A line without id or img gets no entry; the lines after it still do.
				if (id == null || img == null) continue;
				// A name that does not resolve is stored as -1; ImageRef replaces only null with
				// the default image.
				images.put(id, new ImageRef(resolveImageId(img)));
			}
		} catch (JSONException e) {
			// A JSONException ends the loop early and keeps the entries added so far.
			e.printStackTrace();
		}
	}

	// Resolves a drawable name to its resource id through reflection, caching the result; -1 if missing
	public static int resolveImageId(String drawableName) {
		// Only found names are cached, so a missing name goes through reflection again on every
		// call.
		Integer cached = (Integer) resourceIds.get(drawableName);
		if (cached != null)
			return cached.intValue();

		try {
			int resId = AlertHelper.getIntFieldValue(drawableName, R.drawable.class);
			// A zero result skips the cache and falls through to -1.
			if (resId != 0) {
				if (AppConfig.debug)
					Log.d("cityss", "CacheImagenes existe el recursos " + drawableName);

				Field field = R.drawable.class.getDeclaredField(drawableName);
				int value = field.getInt(field);
				resourceIds.put(drawableName, value);
				return value;
			}
		} catch (Exception e) {
			if (AppConfig.debug)
				Log.e("cityss", "CacheImagenes NO existe el recursos " + drawableName);

			e.printStackTrace();
		}

		return -1;
	}
}
