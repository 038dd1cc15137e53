package com.taltaro.cityss.actividades.experiencias;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;

/**
 * Single-pane host for ExperienciaFragment. It forwards item_id and the ExperienciasCercanas list
 * from its intent as fragment arguments.
 */
public class ExperienciaDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experiencia_detail);

		// Only on first creation. After recreation the fragment manager restores the existing
		// fragment, and adding again would stack a second one.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			arguments.putStringArrayList("ExperienciasCercanas",
					getIntent().getStringArrayListExtra("ExperienciasCercanas"));

			ExperienciaFragment fragment = new ExperienciaFragment();
			fragment.setArguments(arguments);

			getSupportFragmentManager().beginTransaction().add(R.id.experiencia_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button. Use NavUtils to
			// navigate up to the experience list.
			NavUtils.navigateUpTo(this, new Intent(this, ExperienciaListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_guaguas);
		super.onResume();
	}
	
}
