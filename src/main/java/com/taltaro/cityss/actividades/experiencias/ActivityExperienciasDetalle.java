/*
 * Shows the detail screen for one experience, whose code and title arrive as intent extras.
 * onCreate shows a progress dialog and asks for the map asynchronously. onMapReady stores the map,
 * sends the tagged detail request and centres the camera on the configured city centre. The
 * response reaches fillDetail, which shows the map with a marker at the experience's point and one
 * at a stop, sets the banner image and sets the localized description. Progress is dismissed on
 * success, on error, on pause and on destroy, and onDestroy cancels any request still pending
 * under requestTag.
 */
package com.taltaro.cityss.actividades.experiencias;

import config.AppConfig;

import base.BaseActivity;

import api.RequestManager;
import api.ApiRequest;
import api.ServerConfig;

import app.location.AlertHelper;
import app.map.MapSettings;
import app.map.PointRepository;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;
import com.taltaro.cityss.lineasjson.JsonCityData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityExperienciasDetalle extends BaseActivity implements OnMapReadyCallback {
	private RelativeLayout mapContainer;
	/**
	 * Assigned only in onMapReady; until then any use in showLocation throws, and its outer catch
	 * handles that.
	 */
	private GoogleMap googleMap;
	private ImageView bannerImage;
	private String experienceCode;
	private String experienceTitle;
	private AlertHelper.ProgressHelper progress;
	/**
	 * The class name, used both to tag the detail request and to cancel it in onDestroy.
	 */
	private final String requestTag = getClass().getName();

	/**
	 * Moves the camera to the point at zoom 15. When showMarker is set, it also marks the point
	 * and a stop: the stop given by stopId, or the nearest one within 10000 when stopId is null or
	 * empty. The stop's numeric id selects both the marker icon and the banner icon.
	 */
	private void showLocation(float lat, float lng, boolean showMarker, String stopId) {
		String logMessage = "";
		LatLng latLng = new LatLng(lat, lng);
		// findNearestStop takes a Location, so the same coordinates are also held in this form.
		Location location = new Location("Punto");
		location.setLatitude(lat);
		location.setLongitude(lng);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15.0f);
		try {
			googleMap.moveCamera(cameraUpdate);
			if (showMarker) {
				googleMap.addMarker(new MarkerOptions().position(latLng));
				CityData.NearestStop nearby = (stopId == null || stopId.equals(""))
						? CityData.findNearestStop(location, 10000.0f)
						: CityData.NearestStop.of(stopId, true);
				if (nearby.found) {
					Location stopLocation = nearby.location;
					LatLng stopPos = new LatLng(stopLocation.getLatitude(), stopLocation.getLongitude());

					try {
						// A non-numeric stop id throws here, so the stop marker and the banner
						// icon are skipped while the point marker stays.
						int iconResId = PointRepository.getIconResource(Integer.parseInt(nearby.stopId), this);
						// -1 means there is no drawable resource, so the stop's bitmap is used.
						PointRepository.setIcon(bannerImage, nearby.stopId, this);
						BitmapDescriptor icon = iconResId != -1 ? BitmapDescriptorFactory.fromResource(iconResId)
								: BitmapDescriptorFactory.fromBitmap(PointRepository.getBitmap(Integer.parseInt(nearby.stopId), this));
						MarkerOptions markerOptions = new MarkerOptions().position(stopPos).icon(icon);
						googleMap.addMarker(markerOptions);
					} catch (NumberFormatException nfe) {
						System.out.println("parse value is not valid : " + nfe);
					}
				}
			}
		} catch (Exception e) {
			// Catches any failure, such as the map not yet being assigned, and logs it only in
			// debug builds.
			if (AppConfig.debug) {
				String message = e.getMessage() != null ? e.getMessage() : logMessage;
				Log.e("cityss", message);
			}
		}
	}

	/**
	 * Tagged with requestTag so onDestroy can cancel it. Success goes to fillDetail; errors dismiss
	 * progress and show the default error.
	 */
	private void loadDetail(String code) {
		// The request URL is derived from the experience code passed in the extras.
		final String url = ServerConfig.buildExperienciaUrl(code);
		final ApiRequest apiRequest = new ApiRequest(url);
		apiRequest.setSuccessListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				fillDetail(response);
			}
		});
		apiRequest.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The request's own error handling runs first, then the dialog is dismissed and
				// the default error is shown.
				apiRequest.handleError(error);
				hideProgress();
			}
		});
		apiRequest.send(this, requestTag, false);
	}

	/**
	 * Shared failure path for both the network error and a JSON error in fillDetail: it closes the
	 * dialog and shows the default error.
	 */
	private void hideProgress() {
		progress.dismiss();
		AlertHelper.getInstance().showDefaultError(this);
	}

	/**
	 * Fills the screen from the response: map and markers first, then the banner, then the
	 * description.
	 */
	private void fillDetail(JSONObject json) {
		try {
			String latitude = json.getString("lat");
			String longitude = json.getString("lon");
			// Map stays hidden when both coordinates are empty or both parse to 0. If only one is
			// empty, or one is not a number, parseFloat throws and the map stays hidden too; the
			// banner and the description are still filled.
			try {
				if ((latitude.equals("") && longitude.equals(""))
						|| (Float.parseFloat(latitude) == 0.0f && Float.parseFloat(longitude) == 0.0f)) {
					mapContainer.setVisibility(View.INVISIBLE);
				} else {
					mapContainer.setVisibility(View.VISIBLE);
					// "prd" names the stop to mark; without it the nearest stop is searched for.
					if (json.has("prd")) {
						showLocation(Float.parseFloat(latitude), Float.parseFloat(longitude), true, json.getString("prd"));
					} else {
						showLocation(Float.parseFloat(latitude), Float.parseFloat(longitude), true, null);
					}
				}
			} catch (NumberFormatException nfe) {
				mapContainer.setVisibility(View.INVISIBLE);
			}

			// "img" is required. If it is missing, a JSONException skips the banner and the
			// description and ends in hideProgress, though the map may already be shown.
			String encodedImage = json.getString("img");
			Bitmap bannerBitmap = CityData.decodeBitmap(encodedImage);
			// When decoding yields no bitmap, the shared banner image is used, but only if the
			// image cache is not empty; otherwise a null bitmap is set.
			if (bannerBitmap == null && CityData.images.size() > 0) {
				bannerBitmap = CityData.images.get("exp_banner");
			}
			((ImageView) findViewById(R.id.expdetalle_img)).setImageBitmap(bannerBitmap);

			if (json.has("txt")) {
				JSONArray textArray = json.getJSONArray("txt");
				TextView descriptionView = findViewById(R.id.expdetalle_descripcion);
				JSONArray localizedText = JsonCityData.getTextosIdiomaActual(textArray);
				if (localizedText != null) {
					// Index 1 of the localized array is used as the description text.
					descriptionView.setText(localizedText.getString(1));
				}
			}
			// Reached only when every step above succeeded.
			progress.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
			hideProgress();
		} catch (NumberFormatException nfe) {
			if (AppConfig.debug)
				Log.d("cityss", "error parser time");
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// The map is assigned before the request is sent because fillDetail draws on it through
		// showLocation.
		loadDetail(experienceCode);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		try {
			// setMyLocationEnabled needs the location permission, so it is enabled only when
			// coarse location is granted; a SecurityException is caught regardless.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
			}
		} catch (SecurityException e) {
			if (AppConfig.debug)
				Log.e("cityss", e.getMessage() != null ? e.getMessage() : "");
		}
		map.getUiSettings().setZoomControlsEnabled(true);
		try {
			// Initial view with no marker; fillDetail later moves the camera to the experience's
			// own point.
			showLocation(Float.parseFloat(MapSettings.centerLat), Float.parseFloat(MapSettings.centerLon), false,
					null);
		} catch (NumberFormatException nfe) {
			System.out.println("parse value is not valid : " + nfe);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experiencias_detalle);
		// Created and shown before anything else, because every later path calls dismiss on it.
		progress = AlertHelper.getInstance().createProgressHelper(this);
		progress.show();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// These keys match the extras that ExperienciaFragment puts when a grid cell is
			// clicked.
			experienceCode = extras.getString("ExpDetalleCodigo");
			experienceTitle = extras.getString("ExpDetalleTitulo");
		}
		((TextView) findViewById(R.id.expdetalle_titulo)).setText(experienceTitle);

		bannerImage = findViewById(R.id.expdetalle_banner);
		mapContainer = findViewById(R.id.expdetalle_map_container);
		// The map stays hidden until fillDetail decides whether the coordinates are usable.
		mapContainer.setVisibility(View.INVISIBLE);

		SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager()
				.findFragmentById(R.id.expdetalle_map);
		if (mapFragment != null) {
			// The detail request is sent only from onMapReady, so no request goes out when the map
			// fragment is not found.
			mapFragment.getMapAsync(this);
		}

		// Keep the scroll view from stealing touch gestures meant for the map
		final ScrollView scrollView = findViewById(R.id.expdetalle_scrollViewItem);
		ImageView mapTouchTarget = findViewById(R.id.expdetalle_img_alta);
		mapTouchTarget.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// While the finger is down or moving, the scroll view may not intercept;
					// returning false leaves the event unconsumed so it can reach the views below.
					scrollView.requestDisallowInterceptTouchEvent(true);
					return false;
				case MotionEvent.ACTION_UP:
					// On release, scrolling is allowed to intercept touches again.
					scrollView.requestDisallowInterceptTouchEvent(false);
					return true;
				default:
					return true;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog in case the request never completed.
		progress.dismiss();
		// Cancels a pending detail request so its listeners do not run for a closed screen. It is
		// not cancelled on stop: onMapReady, which sends it, does not run again on return.
		RequestManager.getInstance(this).cancelAll(requestTag);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The Up button behaves like Back.
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Progress is closed when the screen pauses and is not shown again on resume.
		progress.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Rebuilds the bottom navigation on each resume with the same item selected.
		BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_guaguas);
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
