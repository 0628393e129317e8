package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;

/**
 * Detail page of a place (extras "EXTRA_FOCUS_POI_POI", "EXTRA_CAME_FROM", "EXTRA_POI_IMAGE"),
 * hosting the PoiDetailFragment, which brings its own toolbar.
 */
public class PoiDetailActivity extends ElbedorActivity {

	private static final String EXTRA_PLACE = "EXTRA_FOCUS_POI_POI";
	private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";
	private static final String EXTRA_POI_IMAGE = "EXTRA_POI_IMAGE";

	private Place place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		place = getIntent().getParcelableExtra(EXTRA_PLACE);
		super.onCreate(savedInstanceState);
		ScreenViews.setContainerContent(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, PoiDetailFragment.newInstance()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public Place getPlace() {
		return place;
	}

	public String getImage() {
		return getIntent().getStringExtra(EXTRA_POI_IMAGE);
	}

	public String getCameFrom() {
		return getIntent().getStringExtra(EXTRA_CAME_FROM);
	}
}
