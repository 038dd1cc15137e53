/*
 * Shows the dated entries of one experience as a grid. onCreate looks up the experience by
 * "item_id" in the shared repository, walks its dates and, for each date with data in
 * CityData.expdObjects, builds an item with its id, localized title, image and type. Each item is
 * marked as selected when its id is in the "ExperienciasCercanas" list. onCreateView fills the
 * header and prices and installs an adapter that reads the same item map. A tap on a cell opens
 * ActivityExperienciasDetalle with the item's id and title. The repository must already be loaded
 * by ExperienciaListActivity, or the lookup finds nothing.
 */
package com.taltaro.cityss.actividades.experiencias;

import app.location.AlertHelper;

import config.AppConfig;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltaro.cityss.lineasjson.JsonCityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single Experiencia detail screen. This fragment is
 * either contained in a {@link ExperienciaListActivity} in two-pane mode or in
 * a {@link ExperienciaDetailActivity}.
 */
public class ExperienciaFragment extends Fragment {
	/**
	 * Null when no "item_id" is passed or the id is not in the repository; in that case the header
	 * stays empty and no adapter is set.
	 */
	private ExperienciaRepository.Experiencia experience;
	/**
	 * Ids of the entries to mark as recommended; when it is null, no cell is marked.
	 */
	private ArrayList experienceIds = null;
	
	/**
	 * Keyed by grid position as a string ("0", "1", …). Dates without data in expdObjects get no
	 * entry and no cell.
	 */
	private final Map<String, ExperienciaItem> items = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			if (getArguments().containsKey("ExperienciasCercanas")) {
				experienceIds = getArguments().getStringArrayList("ExperienciasCercanas");
			}
			if (getArguments().containsKey("item_id")) {
				experience = ExperienciaRepository.experiencesById.get(getArguments().getString("item_id"));
				
				// The map is rebuilt from scratch on every onCreate.
				items.clear();

				try {
					if (experience != null) {
						for (int i = 0; i < experience.dates.length; i++) {
							
							// Each date string of the experience is the key of its entry in the
							// shared JSON cache.
							JSONObject json = CityData.expdObjects.get(experience.dates[i]);
							
							ExperienciaItem item = new ExperienciaItem();

							// Only entries with available data are added
							if (json != null) {
								// "id" is required; a JSONException ends the whole loop, and the
								// items already added stay.
								item.id = json.getString("id");
								item.image = null;
	
								if (json.has("img")) {
									item.imageUrl = json.getString("img");
									// Get thumbnail image
									if (CityData.images.size() > 0) {
										item.image = CityData.images.get(item.imageUrl);
									}
								}
								// Entries without "tipo" count as type "1".
								item.type = json.has("tipo") ? json.getString("tipo") : "1";
	
								if (item.image == null) {
									// No image available, so instead we get the default banner
									if (CityData.images.size() > 0) {
										item.image = CityData.images.get("exp_banner");
									}
								}
								if (experienceIds != null) {
									item.selected = experienceIds.contains(item.id);
								}
								
	
								JSONArray titles = json.getJSONArray("d");
								JSONArray localizedTitles = JsonCityData.getTextosIdiomaActual(titles);
								
								// Index 0 of the localized array is the title.
								item.title = localizedTitles.getString(0);
								// The key is the next free position, so skipped dates leave no gap.
								items.put(String.valueOf(items.size()), item);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.experiencias_detail_fragment, container, false);
		
		GridView gridview = v.findViewById(R.id.experiencedetail_grid);
		
		if (experience != null) {
			((TextView) v.findViewById(R.id.partner_detail_title)).setText(experience.name);
			((TextView) v.findViewById(R.id.experiencia_titulo_hoursText)).setText(getString(R.string.s_hoursText));
			((TextView) v.findViewById(R.id.experiencia_titulo_priceText)).setText(getString(R.string.s_priceText));
			
			// The adult price and the child price are formatted with the same string, each with
			// its own factor passed to the span helper.
			SpannableString spannable = AlertHelper.getInstance().createDecimalSpan(
					String.format(getString(R.string.s_expListPriceSpan), experience.adultPrice), 0.50f);
			((TextView) v.findViewById(R.id.experiencia_titulo_precio)).setText(spannable);
			
			spannable = AlertHelper.getInstance().createDecimalSpan(
					String.format(getString(R.string.s_expListPriceSpan), experience.childPrice), 0.75f);
			((TextView) v.findViewById(R.id.experiencia_textview_adultoPrice)).setText(spannable);
			
			// The adapter builds its cells from the fragment's item map; the experience passed in
			// is only stored.
			gridview.setAdapter(new ExperienciaGridAdapter(getActivity(), experience));
		}
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Grid positions match the map keys, because keys are assigned in order with no
            	// gaps.
            	ExperienciaItem item = items.get(String.valueOf(position));
            	
            	if (item != null) {
	            	Intent intent = new Intent(getActivity(), ActivityExperienciasDetalle.class);
					intent.putExtra("ExpDetalleCodigo", item.id);
					intent.putExtra("ExpDetalleTitulo", item.title);
	
					Context context = getActivity();
					// getActivity is null once the fragment is detached, so the start is skipped
					// then.
					if (context != null) {
						context.startActivity(intent);
					}
            	}
            }
        });
		
		// Extra buttons appear only when the app configuration enables them.
		if (AppConfig.experienceButtons) {
			ExperienceButtons.setupSecondButtonInView(v, getActivity());
		}

		return v;
	}

    class ExperienciaItem {
        String id;
        String title;
        String imageUrl;
        String type;
        boolean selected;
        Bitmap image;
    }

	/**
	 * One cell per loaded item.
	 */
	private class ExperienciaGridAdapter extends BaseAdapter {

		private final Activity context;
		final ExperienciaRepository.Experiencia experience;

		ExperienciaGridAdapter(Activity context, ExperienciaRepository.Experiencia experience) {

			this.context = context;
			this.experience = experience;
		}

		@Override
		public int getCount() {
			// With keys running from 0 to size minus 1, every position in range finds an item.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return ExperienciaFragment.this.items.get(String.valueOf(position));
		}

		@Override
		public long getItemId(int position) {
			// Item ids are parsed as numbers; a non-numeric id throws NumberFormatException.
			return Long.parseLong(((ExperienciaItem) getItem(position)).id);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A recycled cell view is reused; only a new cell is inflated.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.experiencia_gridview_item, parent, false);
			}

			final TextView title = view.findViewById(R.id.experiencedetail_item_title);
			final ImageView thumbnail = view.findViewById(R.id.experiencedetail_item_img);
			final ImageView recommended = view.findViewById(R.id.experiencedetail_item_recommended);
			final TextView type = view.findViewById(R.id.experiencedetail_item_type);

			ExperienciaItem item = (ExperienciaItem) getItem(position);
			title.setText(item.title);

			// INVISIBLE keeps the mark's space, so cells line up whether or not they are marked.
			recommended.setVisibility(
					item.selected ? View.VISIBLE : View.INVISIBLE);
			thumbnail.setImageBitmap(item.image);
			// Type "0" maps to the first label; any other value maps to the second.
			type.setText(item.type.equals("0") ? context.getString(R.string.s_expdetailType0) : context.getString(R.string.s_expdetailType1));
			return view;
		}
	}
}
