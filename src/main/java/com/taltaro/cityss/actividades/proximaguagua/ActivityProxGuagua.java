/*
 * Shows the upcoming buses for the stop held in the shared route state and refreshes the list on a
 * timer. A ProgressTimer runs refreshTask, which skips the run while the activity is paused or a
 * request is in flight; otherwise it shows the progress bar and sends an arrivals request for the
 * current stop through Volley. A success parses the JSON into StopEntry rows through
 * populateStops. Success, failure and a missing stop all end in finishRefresh, which hides the
 * bar, redraws the list, clears the refreshing flag and restarts the timer. The stops list is
 * shared by reference with ProxGuaguaAdapter, so it is changed in place and followed by
 * notifyDataSetChanged. Opening a row's context menu cancels the countdown, and closing it without
 * a choice forces an immediate refresh.
 */
package com.taltaro.cityss.actividades.proximaguagua;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import base.BaseActivity;

import app.location.MessageBanner;
import app.location.ProgressTimer;
import app.map.PointRepository;

import config.AppConfig;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import model.StopEntry;
import model.StopInfo;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.CityManager;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaFinal;
import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Actividad de la lista de próximas guaguas
 */
public class ActivityProxGuagua extends BaseActivity {

	/**
	 * Minimum list length: padStopsToMinimum appends blank StopEntry rows up to this count, while
	 * longer results are kept whole.
	 */
	private final int rowCount = 15; //Cantidad de filas que mantenemos
	/**
	 * Passed to the ProgressTimer as the interval between runs of refreshTask.
	 */
	private final long refreshInterval = 10; // Tiempo de refresco
	private ProxGuaguaAdapter adapter;
	/**
	 * Raw list of StopEntry, cast at each use; the adapter holds this same object, so it must be
	 * refilled in place and never replaced.
	 */
	private final ArrayList stops = new ArrayList();

	private ProgressBar progressBar;
	/**
	 * Set before a request is sent and cleared in finishRefresh and onPause; while it is true,
	 * timer ticks start no second request.
	 */
	private boolean refreshing = false;
	/**
	 * Only created when nearby notices are enabled, so it stays null otherwise, hence the checks
	 * in onPause and onResume.
	 */
	private NearbyNotifier dataLoader;

	private ProgressTimer refreshLoop;

	/**
	 * True from onPause until onResume; refreshTask returns at once while it is set.
	 */
	private boolean paused = false;
	private CityManager vehicleService;
	private ImageView favoriteIcon;
	private final String logTag = this.getClass().getName();

	/**
	 * Null input leaves the list empty (padding fills it later). Empty input yields one "*"
	 * placeholder row, which the adapter draws as the recommendation and the context menu ignores.
	 * Otherwise valid rows are copied and entries with a null or empty lineId are dropped, except
	 * at index 0, which becomes the placeholder: [null, A, B] gives [placeholder, A, B], and [A,
	 * null] gives [A].
	 */
	private void populateStops(Context context, ArrayList paradasTmp) {


		stops.clear();

		if (paradasTmp == null) return;

		if (paradasTmp.size() == 0){
			stops.add(new StopEntry());
			((StopEntry)(stops.get(0))).title = context.getResources().getString(R.string.NoNextBus);
			((StopEntry)(stops.get(0))).message = context.getResources().getString(R.string.Recomendation);
			((StopEntry)(stops.get(0))).lineId = "*";
			return;
		}

		for (int i = 0; i< paradasTmp.size(); i++ ){

			if( paradasTmp.get(i) == null ||
					((StopEntry)(paradasTmp.get(i))).lineId == null	||
					((StopEntry)(paradasTmp.get(i))).lineId.equals("")) {

				//Se muestra el mensaje del titulo y la recomendación
				if(i==0){
					// The list was just cleared, so the row added here sits at index 0 and
					// stops.get(i) reads it.
					stops.add(new StopEntry());

					((StopEntry)(stops.get(i))).title = context.getResources().getString(R.string.NoNextBus);
					((StopEntry)(stops.get(i))).message = context.getResources().getString(R.string.Recomendation);
					((StopEntry) (stops.get(i))).lineId = "*";
				}


			}else{

				// The list holds fresh copies, so updateListView changing highlighted affects only
				// the shown rows.
				stops.add(new StopEntry(
						((StopEntry)(paradasTmp.get(i))).title,
						((StopEntry)(paradasTmp.get(i))).detail,
						((StopEntry)(paradasTmp.get(i))).time,
						((StopEntry)(paradasTmp.get(i))).highlighted,
						((StopEntry)(paradasTmp.get(i))).lineId,
						((StopEntry)(paradasTmp.get(i))).removable,
						((StopEntry)(paradasTmp.get(i))).marker
				));


			}

		}


	}


	/**
	 * Appends blank entries until the size reaches rowCount: with 3 rows, 12 are added; with 15 or
	 * more, nothing changes.
	 */
	private void padStopsToMinimum(){
		if(stops.size()<rowCount){
			for (int i = 0; i < rowCount; i++) {
				if(stops.size()<rowCount)
					stops.add(new StopEntry());
			}
		}
	}




	/**
	 * Stops any earlier notifier before creating a new one; the new one is started by onResume.
	 */
	private void startDataLoader(){
		MessageBanner banner = new MessageBanner(this);
		if (this.dataLoader != null) {
			this.dataLoader.stop(false);
		}
		this.dataLoader = new NearbyNotifier(this, banner);
	}


	private void setFavoriteIcon(boolean isFavorited) {
		if (isFavorited) {
			this.favoriteIcon.setImageResource(R.drawable.ic_star);
		} else {
			this.favoriteIcon.setImageResource(R.drawable.ic_star_outline);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}


	private void setProgressVisible(boolean visible) {
		this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * With no current stop the cycle ends as an error, which shows the lost-connection toast and
	 * restarts the timer.
	 */
	private void requestOnlineInfo() {
		StopInfo currentStop = this.vehicleService.route.getData();
		if (currentStop == null) {
			finishRefresh(true);
			return;
		}

		if (AppConfig.debug) Log.d("cityss", "ObtieneInfoOnlineParada");
		fetchVehicles(currentStop.id);
	}

	private void fetchVehicles(String stopId) {
		if (AppConfig.debug) Log.d("cityss", "PVP " + stopId);

		String url = ServerConfig.buildArrivalsUrl(stopId, "NULO", "NULO");
		final ApiRequest request = new ApiRequest(url);

		// A null response ends the cycle without touching stops, so the previous rows stay on
		// screen.
		request.setSuccessListener(new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				handleResponse((JSONObject) response);
			}

			public void handleResponse(JSONObject response) {
				if (response == null) {
					finishRefresh(false);
				} else {
					parseVehicles(response.toString());
				}
			}
		});

		// The error path clears highlighting on every row and shows the lost-connection toast
		// through finishRefresh(true).
		request.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				request.handleError(error);
				finishRefresh(true);
			}
		});

		// Any earlier request under the same tag is dropped first; onPause cancels with this tag
		// too.
		RequestManager.getInstance(this).cancelAll(this.logTag);
		request.send(this, this.logTag, false);
	}

	/**
	 * Posted to the UI thread because it touches views and the adapter, and refreshTask's catch
	 * block may call it. The flag is cleared before the timer restarts so the next tick is not
	 * skipped.
	 */
	private void finishRefresh(final boolean hasError){
		runOnUiThread(new Runnable(){
			public void run(){
				if(AppConfig.debug) Log.d("cityss", "OnFinalizarSiempre");
				setProgressVisible(false);

				if(hasError)
					updateListView(false,true);
				else
					updateListView(true,false);

				refreshing = false;
				refreshLoop.start(false, false);
			}
		});
	}

	/**
	 * If the conversion returns null, the list stays empty after populateStops clears it and is
	 * then padded with blank rows.
	 */
	private void parseVehicles(String response) {
		ArrayList paradas = Convert_lineasjson2lineas.VehiculosCercanos(response);
		populateStops(this, paradas);
		finishRefresh(false);
	}



	/**
	 * Cancela la cuenta
	 */
	private boolean canStartRefresh() {

		// Returns false while the timer is running, so no context menu opens then; otherwise the
		// countdown is cancelled and true is returned.
		if(this.refreshLoop.isRunning()) {
			return false;
		}else{
			this.refreshLoop.cancelCountdown(true);
			return true;
		}
	}

	/**
	 * Used by onContextMenuClosed to resume refreshing after the menu halted the countdown.
	 */
	private void forceRefresh(){
		//Forzamos a ejecutar ya
		refreshLoop.cancelled = false;
		refreshLoop.start(true, false);
	}





	/**
	 * The error call (false, true) clears highlighting, so rows are drawn in the accent color, and
	 * shows a toast; onResume's call (false, false) does neither. Every call pads the list,
	 * redraws it and syncs the favorite icon with the current stop.
	 */
	private void updateListView(boolean success, boolean sacarMsg) {

		if(!success && sacarMsg)
			for(Object e : stops)
				if( e!= null)
					((StopEntry)e).highlighted = false;


		//Si salgo de forma anormal debe salir un msg
		if(sacarMsg) {
			Resources res = getResources();
			Toast toast = Toast.makeText(this, res.getString(R.string.conexion_perdida), Toast.LENGTH_LONG);
			toast.show();
		}

		padStopsToMinimum();

		adapter.notifyDataSetChanged();

		if (this.vehicleService.route.getData() != null) {
			setFavoriteIcon(this.vehicleService.favorites.hasStop(this.vehicleService.route.getData().id));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// True is returned for every item, so all menu items count as handled, not only home.
		if (menuItem.getItemId() == android.R.id.home) {
			ActivityProxGuagua.this.finish();
		}


		return true;
	}

	/**
	 * menuClosed is false only while a menu opened by onCreateContextMenu is showing, so
	 * onContextMenuClosed acts once per menu.
	 */
	private boolean menuClosed = true;
	private boolean contextItemChosen = false;

	/**
	 * refreshing is set before posting to the UI thread, so a tick that arrives before the posted
	 * work runs is also skipped. If posting throws, finishRefresh(true) resets the flag and
	 * restarts the timer.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (paused || refreshing) {
				return;
			}

			if (AppConfig.debug) Log.d("cityss", "Ejecutando NuevoProcesoPeriodico");


			refreshing = true;

			try{
				runOnUiThread(new Runnable() {
					public void run() {

						if (AppConfig.debug) Log.d("cityss", "Ejecutando...");
						setProgressVisible(true);

						requestOnlineInfo();
					}
				});

			}catch (Exception e){

				if (AppConfig.debug) Log.d("cityss", "Exception:"+(e.getMessage() == null ? "" : e.getMessage()));
				finishRefresh(true);
			}

		}
	};

	public ActivityProxGuagua() {
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);

		if (AppConfig.debug) Log.d("cityss", "CLOSE " + menu.hashCode());

		// A close already handled, or one for a menu that never set menuClosed to false, does
		// nothing.
		if (menuClosed) return;

		if (AppConfig.debug) Log.d("cityss", "NOT ALREADY CLOSED " + menu.hashCode());

		menuClosed = true;

		if (contextItemChosen) return;

		forceRefresh();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Returning before super means no menu is built while the timer is running.
		if (!canStartRefresh()) return;

		super.onCreateContextMenu(menu, v, menuInfo);


		menu.setHeaderTitle(getResources().getString(R.string.ListMenuTitle));

		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// For a position past the list, only the header is set and menuClosed stays true, so
		// closing this menu forces no refresh.
		if (aInfo.position >= stops.size()) return;

		if (stops.get(aInfo.position) != null) {

			String lineId = ((StopEntry)(stops.get(aInfo.position))).lineId;

			// Only real line rows get option 1; the "*" placeholder and blank rows get none.
			if( lineId != null && !lineId.isEmpty() && !lineId.equals("*")) {
				menu.add(0, 1, 0, getResources().getString(R.string.ListMenuOptionLine));
			}
		}

		menuClosed = false;
		contextItemChosen = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		contextItemChosen = false;

		// "Ver la línea" opens the chosen row's line from the stop on screen.
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		StopInfo stop = this.vehicleService.route.getData();
		// Option 1 passes the line code, color and name, the stop id and the stop's coordinates as
		// strings to ActivityProxParadaFinal.
		if (item.getItemId() == 1 && stop != null) {
			String lineId = ((StopEntry) stops.get(aInfo.position)).lineId;
			CityData.LineInfo line = CityData.lines.get(lineId);
			Intent intent = new Intent(this, ActivityProxParadaFinal.class);
			intent.putExtra("ComercialCodigo", lineId);
			intent.putExtra("ComercialColor", line.color);
			intent.putExtra("LineaCodigo", lineId);
			intent.putExtra("LineaDescrp", line.name);
			intent.putExtra("CodigoParada", stop.id);
			// The route keeps no position for a stop chosen from a list, so it comes from the city data.
			Location at = CityData.stopLocations.get(stop.id);
			intent.putExtra("UltimoLat", String.valueOf(at.getLatitude()));
			intent.putExtra("UltimoLon", String.valueOf(at.getLongitude()));
			startActivity(intent);
		}

		return true;
	}

	/**
	 * Llamado al crear la actividad
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MyApplication.init must run before AppState is read, and storage is initialized before
		// the favorite icon or the list uses it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prox_guagua);

		MyApplication.init(getApplication());
		this.vehicleService = MyApplication.AppState;
		this.vehicleService.initStorage(this);

		this.progressBar = findViewById(R.id.progressBar);
		this.progressBar.setVisibility(View.INVISIBLE);

		TextView routeName = (TextView) findViewById(R.id.route_name);
		routeName.setText("");

		final ListView mainListView = findViewById(R.id.list);
		// The adapter gets the same stops object that populateStops and padStopsToMinimum change.
		this.adapter = new ProxGuaguaAdapter(this, stops);
		mainListView.setAdapter(this.adapter);

		/**
		 * Coloca el menu contextual sobre la linea donde se le da click
		 */
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				adapter.showContextMenuForChild(view);
			}
		});


		/**
		 * Al presionar el icono se marca o desmarca la parada como favorita
		 */
		this.favoriteIcon = findViewById(R.id.favorite_btn);

		this.favoriteIcon.setTag("0");
		this.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggleStop returns the new state, which sets the icon before the favorites are
				// saved.
				boolean isFavorite = ActivityProxGuagua.this.vehicleService.favorites.toggleStop(ActivityProxGuagua.this.vehicleService.route.getData());
				ActivityProxGuagua.this.setFavoriteIcon(isFavorite);
				ActivityProxGuagua.this.vehicleService.saveFavorites(true);
			}
		});

		ImageView routeIcon = (ImageView) findViewById(R.id.menu_favorite_route_icon);


		if(this.vehicleService!=null)	{
			PointRepository.setIcon(routeIcon, this.vehicleService.getRouteId(), this);
			routeName.setText(this.vehicleService.getRouteName());
		}

		if (AppConfig.nearbyEnabled) {
			this.startDataLoader();
		}

		//actualizacion cada 10
		refreshLoop = new ProgressTimer(null, refreshInterval, refreshTask);


		// Without this registration the showContextMenuForChild call on item click would open no
		// menu.
		registerForContextMenu(mainListView);
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Stops the timer when the activity is destroyed.
		refreshLoop.shutdown();

	}


	@Override
	protected void onPause(){

		super.onPause();

		// The order is: stop the notifier, mark paused, cancel the tagged requests, then halt the
		// countdown, so no tick starts a request after pausing.
		if (this.dataLoader != null) {
			this.dataLoader.stop(false);
		}

		paused = true;
		RequestManager.getInstance(this).cancelAll(this.logTag);
		// A cancelled request never reaches finishRefresh, so its flag is cleared here for the
		// refresh that onResume starts.
		refreshing = false;
		refreshLoop.cancelCountdown(false);

		this.vehicleService.clearStorage();

	}

	private String appVersion;

	@Override
	protected void onResume(){

		super.onResume();

		BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_horarios);

		if (this.dataLoader != null) {
			this.dataLoader.start();
		}

		if (appVersion == null) {
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				appVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Storage is reinitialized only after a pause, because onCreate already did it before the
		// first resume.
		if (paused && this.vehicleService != null) {
			this.vehicleService.initStorage(this);
		}

		paused = false;
		// Redraws rows and the favorite icon from current data before the timer fetches anything.
		updateListView(false,false);

		if(refreshLoop!=null)
			refreshLoop.start(true, true);
	}


	protected void onStop() {
		super.onStop();
		// The debug log is written only when cancelTask returns true.
		if (this.refreshLoop.cancelTask() && AppConfig.debug) {
			Log.d("cityss", "Cancelando Hilo");
		}

	}

}
