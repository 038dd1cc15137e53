/*
 * Downloads a city's data, its experiences and the route of each traceable line, saves them, and
 * reports one DownloadResult to a listener. start either reports that data already exists or
 * begins a chain of Volley requests that run one after another: city data, then experiences, then
 * one route per line. Each step is started from the previous step's success callback, with 500 ms
 * pauses between phases. A ProgressDialogFragment shows the current phase. Results collect in a
 * DownloadState and in the routes map, and the busy flag blocks a second run until the chain ends
 * with OK or Error.
 */
package download;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import api.ServerConfig;
import api.ApiRequest;

import model.Trazado2;

import config.AppConfig;

import storage.LocalStore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;

import dialog.ProgressDialogFragment;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RouteDownloader
{

	/**
	 * start reports OK_Existen_Datos, without any request, when saved city data exists and
	 * ignoreExistingData is false.
	 */
	public enum DownloadResult {
		Error, OK_Existen_Datos, OK
	}

	public interface DownloadListener {
		void onResult(DownloadResult result);
	}

	private androidx.fragment.app.FragmentActivity host;
	private Context context;
	/**
	 * Replaced on every start call, even while a run is busy, so a running chain reports to the
	 * latest listener.
	 */
	public DownloadListener listener;
	private ProgressDialogFragment progressDialog;
	private boolean busy = false;
	private DownloadState state;

	/**
	 * Keys are line ids, and a null value marks a route not yet downloaded. The TreeMap keeps the
	 * keys sorted, so routes are fetched and published in key order.
	 */
	private final TreeMap<String, RouteEntry> routes = new TreeMap<>();

	private final String className = getClass().getName();

	/**
	 * Counts retries for the line being fetched; fetchPendingRoutes resets it before each new
	 * line.
	 */
	private int retryCount = 0;

	public void start(String cityId, Context context, androidx.fragment.app.FragmentActivity host, DownloadListener listener, boolean ignoreExistingData){

		this.host = host;
		this.context = context;
		this.listener = listener;

		// Existing data is checked before busy, so this result can be reported even while a
		// download is running.
		if (!ignoreExistingData && MyApplication.hasCityData(context)) {
			if (this.listener != null) this.listener.onResult(DownloadResult.OK_Existen_Datos);
			return;
		}

		// A call made while busy returns with no callback, although the listener was already
		// replaced above.
		if (busy) return;
		busy = true;

		this.state = new DownloadState(cityId);

		startDownload();
	}


	/** True from start until the download ends, with OK or Error. */
	public boolean isBusy() {
		return busy;
	}

	private void startDownload() {
		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "progresoDescarga.show - obtener_CityData_y_Experiencias " + state.cityId);

		// Without a host there is no fragment manager for the progress dialog, so the run stops
		// with busy cleared and no listener call.
		if (host == null) { busy = false; return; }

		progressDialog = new ProgressDialogFragment();
		// The string passed here is the fragment tag.
		progressDialog.show(host.getSupportFragmentManager(), context.getString(R.string.title_saving_await));

		String url = ServerConfig.getCityDataUrl(state.cityId);

		ApiRequest request = new ApiRequest(url);

		request.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				onJsonResponse((JSONObject) response);
			}

			public void onJsonResponse(JSONObject response) {
				request.logResponse(response);
				onCityDataReceived(response.toString());
			}

		});

		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.handleError(error);
				finishWithError();
			}
		});

		request.send(context, className, false);

	}

	private void onCityDataReceived(String data) {

		state.cityJson = data;
		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "progresoDescarga.UpdateFinished - trasObtener_CityData");

		fetchExperiences();
	}

	private void fetchExperiences() {

		if (AppConfig.debug) Log.d("cityss", "progresoDescarga.UpdateFinished - obtener_Experiencias_y_Trazados");
		// Phase 0 is done: bar 0 fills and bar 1 pulses.
		progressDialog.setProgress(0, context.getString(R.string.title_obteniendo_experiencias));

		String url = ServerConfig.getExperiencesUrl(state.cityId);

		ApiRequest request = new ApiRequest(url);

		request.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				onJsonResponse((JSONObject) response);
			}

			public void onJsonResponse(JSONObject response) {
				onExperiencesReceived(response.toString());
			}

		});

		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.handleError(error);
				abortDownload();
			}
		});

		// The request is sent 500 ms later on the main thread, so the updated progress is on
		// screen before the next step starts.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				request.send(context, className, false);
			}
		}, 500);
	}

	private void onExperiencesReceived(String data) {
		state.experiencesJson = data;
		if (AppConfig.debug) Log.d("cityss", "progresoDescarga.UpdateFinished - TrasObtener_Experiencias");
		progressDialog.setProgress(1, context.getString(R.string.title_obteniendo_experiencias_ok));

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				loadRouteList();
			}
		}, 500);
	}

	private void loadRouteList() {
		routes.clear();
		// Lines are parsed from the saved city JSON under the key "lineas"; a null result ends the
		// run with Error.
		Map <String, CityData.LineInfo> parsedLines = CityData.parseLineList(state.cityJson, "lineas");
		if (parsedLines == null) {
			finishWithError();
			return;
		}
		for (java.util.Map.Entry<String, CityData.LineInfo> entry : parsedLines.entrySet()) {
			// Only lines flagged trazable get an entry, so only those routes are ever fetched.
			if (entry.getValue().trazable) {
				routes.put(entry.getKey(), null);
			}
		}
		if (routes.size() > 0) {
			fetchPendingRoutes();
		} else {
			// With no traceable line, publishing goes ahead with empty maps.
			publishRoutes();
		}
	}

	/**
	 * Fetches the first key, in sorted order, whose entry is still null. Each successful fetch
	 * calls back here, so routes load one at a time. Example: with keys A, B and C, once A is
	 * stored, B is the first null key, then C, and then publishing starts.
	 */
	private void fetchPendingRoutes() {
		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ComprobarTrazadosDescargar ");
		retryCount = 0;
		for (java.util.Map.Entry<String, RouteEntry> entry : routes.entrySet()) {
			if (entry.getValue() == null) {
				fetchRoute(entry.getKey(), "1");
				return;
			}
		}
		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "No queda trazado por decargar");
		if (routes.size() > 0) {
			publishRoutes();
		} else {
			finishWithError();
		}
	}

	private void fetchRoute(String lineId, String variant) {

		ApiRequest request = new ApiRequest(ServerConfig.getRouteUrl(state.cityId, lineId,variant));

		request.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				onJsonResponse((JSONObject) response);
			}

			public void onJsonResponse(JSONObject response) {

				request.logResponse(response);

				if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": Se obtuvo Respuesta");

				boolean debeCrearTrazado = true;
				Trazado2 trazado = null;
				String routeJson = null;
				try {
					routeJson = response.toString();
					// An empty JSON object counts as no data and takes the retry path.
					if (routeJson.equals("{}")) {
						debeCrearTrazado = false;
						if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": Respuesta == '{}'");
					}
					if (debeCrearTrazado) {
						trazado = Convert_lineasjson2lineas.Json2Trazado(routeJson);
						if (trazado == null) {
							if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": trazadoObj == null");
							debeCrearTrazado = false;
						}
					}
				} catch (Exception e) {
					debeCrearTrazado = false;
					e.printStackTrace();
					if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": ERROR " + e.getMessage());
				}

				// When debeCrearTrazado is still true, trazado is non-null, so the points check
				// runs only on a parsed route. A route with zero points is also treated as empty.
				if (!debeCrearTrazado || (trazado.points.length == 0)) {
					if (AppConfig.debug) Log.e("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": ERROR Datos vacíos");

					// Retry the same route up to three times before giving up
					if (retryCount != 3) {
						if (AppConfig.debug) Log.e("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + ": Reintentar: " + retryCount);
						retryCount++;
						fetchRoute(lineId, "1");
					} else {
						finishWithError();
					}
				} else {
					if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "actualizaTrazado " + lineId);
					// A non-null entry marks this line as done, so fetchPendingRoutes moves on to
					// the next key.
					routes.put(lineId, new RouteEntry(trazado, routeJson));
					fetchPendingRoutes();
				}

			}

		});

		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.handleError(error);
				if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId + " FAILURE");
				// A network error on any route ends the whole download with no retry, and nothing
				// from this run is saved.
				finishWithError();
			}
		});

		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "ObtenerTrazado " + lineId);
		request.send(context, className, false);

	}

	private void publishRoutes() {
		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "TrasObtenerTodosLosTrazados");

		// Every entry is non-null here, because publishing happens only once no null entry is left
		// or when routes is empty. The parsed routes and the JSON texts are split into two maps
		// keyed by line id.
		TreeMap lineas = new TreeMap();
		TreeMap lineasjson = new TreeMap();
		for (java.util.Map.Entry<String, RouteEntry> entry : routes.entrySet()){
			lineas.put(entry.getKey(), entry.getValue().route);
			lineasjson.put(entry.getKey(), entry.getValue().json);
		}

		state.routeObjects = lineas;
		state.routeJsons = lineasjson;

		if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "progresoDescarga.UpdateFinished - TrasObtenerTodosLosTrazados");
		progressDialog.setProgress(2, context.getString(R.string.title_obteniendo_trazados_ok));

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				saveAndFinish();
			}
		}, 500);
	}

	private void saveAndFinish() {
		// LocalStore is cleared first, and then the city data, experiences and routes from this
		// run are saved.
		LocalStore.getInstance().clear();
		MyApplication.saveCityData(state.cityJson, state.experiencesJson, context);
		MyApplication.saveRoutes(state.routeJsons, state.routeObjects);
		// busy is cleared before the listener runs, so the listener may start another download.
		// dismissAllowingStateLoss also works after the host has saved its state.
		busy = false;
		if (listener != null) listener.onResult(DownloadResult.OK);
		if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
	}

	private void finishWithError() {
		// dismiss can throw once the host's state is saved; catching the exception lets busy still
		// be cleared and the listener still receive Error.
		try {
			if (progressDialog != null) progressDialog.dismiss();
			if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "progresoDescarga.dismiss - EsconderPopups");
		} catch (Exception e) {
			if (AppConfig.debug) Log.d("cityssCITYSS_TUR", "EXCEPTION progresoDescarga.dismiss - EsconderPopups");
		}
		busy = false;
		progressDialog = null;
		if (listener != null) listener.onResult(DownloadResult.Error);
	}

	private void abortDownload() {
		finishWithError();
	}

	/**
	 * Holds the results of one run; start creates a new one each time, so nothing carries over
	 * between runs.
	 */
	private class DownloadState {
		final String cityId;
		String cityJson;
		String experiencesJson;
		TreeMap routeObjects;
		TreeMap routeJsons;

		DownloadState(String cityId) { this.cityId = cityId; }
	}

	/**
	 * One downloaded route, kept both as a parsed Trazado2 and as the JSON text it came from.
	 */
	private class RouteEntry {
		final String json;
		final Trazado2 route;

		RouteEntry(Trazado2 route, String json) {
			this.json = json;
			this.route = route;
		}
	}

}
