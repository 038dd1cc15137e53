/*
 * Lists the experiences loaded into the shared ExperienciaRepository from CityData.expdJson. Rows
 * that contain any of the "ExperienciasCercanas" ids get a check icon. onCreate loads the data,
 * shows the list or an empty message, and detects two-pane mode from the presence of a detail
 * container. A tap on a row either places an ExperienciaFragment in that container or starts
 * ExperienciaDetailActivity; both get the row's id and the id list. The data is reloaded on each
 * resume except the first, and onDestroy clears the repository, which the fragments depend on.
 */
package com.taltaro.cityss.actividades.experiencias;

import config.AppConfig;

import base.BaseActivity;

import app.location.AlertHelper;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * An activity representing a list of Experiencias. When the layout contains a
 * detail container, the activity presents the list of items and item details
 * side-by-side; otherwise touching an item leads to a
 * {@link ExperienciaDetailActivity} representing item details.
 */
public class ExperienciaListActivity extends BaseActivity {
	/**
	 * Replaced by the extras list in onCreate; a null list is passed on as is, and loading is then
	 * skipped.
	 */
	private ArrayList experienceIds = new ArrayList<>();
	private boolean isTwoPane;
	private TextView emptyView;

	/**
	 * loadExperiences() is invoked in both onCreate() and onResume(). This flag
	 * skips the reload in the first onResume() that follows onCreate().
	 */
	private boolean skipReload = false;

	/**
	 * Fills the shared repository unless this call comes from the onResume that directly follows
	 * onCreate.
	 */
	private void loadExperiences() {
		// If called from onResume right after onCreate, skip first time
		if (skipReload) {
			skipReload = false;
			return;
		}
		
		try {
			if (experienceIds != null) {
				// loadFromJson clears and refills the same static list and map that the adapter
				// and the fragments read.
				ExperienciaRepository.loadFromJson(experienceIds);
			}
		} catch (JSONException e) {
			// On a parse error, the repository keeps the experiences parsed before the failure.
			e.printStackTrace();
		}
	}

	private void setupList(RecyclerView recyclerView) {
		// Check if there are experiences to show
		if (CityData.expdObjects.size() == 0) {
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			// The adapter holds the repository's list object itself, so it sees whatever the most
			// recent load put there.
			recyclerView.setAdapter(new ExperienciaAdapter(ExperienciaRepository.experiences));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experiencia_list);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			experienceIds = extras.getStringArrayList("ExperienciasCercanas");
		}
		
		// Load experiences from memory
		loadExperiences();
		// Skip the reload in the onResume that follows
		skipReload = true;

		// The list and the empty message are looked up before setupList, which toggles between
		// them.
		RecyclerView recyclerView = findViewById(R.id.experiencia_list);
		emptyView = findViewById(R.id.empty_experiences_message);

		// Set up empty state view if needed
		setupList(recyclerView);

		// Only layouts that have a detail container put the activity in two-pane mode.
		if (findViewById(R.id.experiencia_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			isTwoPane = true;
		}

		if (AppConfig.experienceButtons) {
			ExperienceButtons.setupFirstButton(this);
			ExperienceButtons.setupSecondButton(this);
		}
	}

	public class ExperienciaAdapter extends RecyclerView.Adapter<ExperienciaAdapter.ExperienciaViewHolder> {

		/**
		 * An untyped list; bind casts each element to Experiencia.
		 */
		private final List experiences;

		ExperienciaAdapter(List experiences) {
			this.experiences = experiences;
		}

		@Override
		public ExperienciaAdapter.ExperienciaViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_experiencia_list, viewGroup,
					false);
			return new ExperienciaViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ExperienciaViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public int getItemCount() {
			return experiences.size();
		}

		class ExperienciaViewHolder extends RecyclerView.ViewHolder {
			final View rootView;
			final TextView countText;
			final TextView durationText;
			final TextView nameText;
			final TextView labelText;
			final TextView priceText;
			final ImageView thumbnail;
			final ImageView checkIcon;

			ExperienciaViewHolder(View view) {
				super(view);
				rootView = view;
				countText = view.findViewById(R.id.experiencia_list_item_cantfechas);
				durationText = view.findViewById(R.id.experiencia_list_item_duraciontv);
				nameText = view.findViewById(R.id.experiencia_list_item_nombre);
				labelText = view.findViewById(R.id.experiencia_list_item_label);
				priceText = view.findViewById(R.id.experiencia_list_item_precio);
				thumbnail = view.findViewById(R.id.experiencia_list_item_img);
				checkIcon = view.findViewById(R.id.experiencia_list_item_recomendado);
			}

			/**
			 * Set on every bind, so the click listener of a recycled row uses the experience
			 * currently shown in it.
			 */
			ExperienciaRepository.Experiencia experience;

			void bind(int position) {
				final ExperienciaRepository.Experiencia exp = (ExperienciaRepository.Experiencia) experiences
						.get(position);
				experience = exp;

				// The row count shown is the number of dates of the experience.
				countText.setText(String.format(getString(R.string.s_expListRows), String.valueOf(exp.dates.length)));

				// Days are shown when present and non-empty; otherwise hours are shown.
				if (exp.days == null || exp.days.isEmpty()) {
					durationText.setText(String.format(getString(R.string.s_expListHours), exp.hours));
				} else {
					durationText.setText(String.format(getString(R.string.s_expListDays), exp.days));
				}
				nameText.setText(exp.name);
				labelText.setText(R.string.s_expListLabel);

				SpannableString spannable = AlertHelper.getInstance().createDecimalSpan(
						String.format(getString(R.string.s_expListPriceSpan), exp.price), 0.50f);
				priceText.setText(spannable);

				Bitmap bitmap;
				// When the image cache is empty, the thumbnail is left unchanged; a missing key
				// falls back to the shared banner.
				if (CityData.images.size() > 0) {
					bitmap = CityData.images.get(exp.imageKey);
					if (bitmap == null) {
						bitmap = CityData.images.get("exp_banner");
					}
					thumbnail.setImageBitmap(bitmap);
				}

				// The flag is computed by the repository from the id list passed at load time.
				checkIcon.setVisibility(exp.matchesFilter ? View.VISIBLE : View.INVISIBLE);

				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Two-pane mode swaps the fragment in place; otherwise a separate detail
						// activity starts with the same id and list.
						if (isTwoPane) {
							Bundle args = new Bundle();
							args.putString("item_id", experience.id);
							args.putStringArrayList("ExperienciasCercanas", experienceIds);
							ExperienciaFragment fragment = new ExperienciaFragment();
							fragment.setArguments(args);
							ExperienciaListActivity.this.getSupportFragmentManager().beginTransaction()
									.replace(R.id.experiencia_detail_container, fragment).commit();
						} else {
							Context context = v.getContext();
							Intent intent = new Intent(context, ExperienciaDetailActivity.class);
							intent.putExtra("item_id", experience.id);
							intent.putStringArrayListExtra("ExperienciasCercanas", experienceIds);

							context.startActivity(intent);
						}
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties the shared repository, so detail fragments created afterwards find no
		// experience.
		ExperienciaRepository.clearAll();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Navigates up to the parent declared for this activity in the same task.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	 public void onResume() {
      BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_guaguas);
      // Reload experiences in case we return from the detail screen
      loadExperiences();
      super.onResume();
 }
}
