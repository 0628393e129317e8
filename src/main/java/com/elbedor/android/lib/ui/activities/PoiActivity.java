package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiFragment;

/**
 * The page of one place (extras "EXTRA_FOCUS_POI_POI", "EXTRA_CAME_FROM" and, when opened as a
 * recommendation of another place, "EXTRA_NUM_POI_RECOMMENDATION_HOPS"), hosting the PoiFragment.
 * Callers start it for request 222 and reload the place when it returns.
 */
public class PoiActivity extends ElbedorActivity {

	private static final String EXTRA_PLACE = "EXTRA_FOCUS_POI_POI";
	private static final String EXTRA_CAME_FROM = "EXTRA_CAME_FROM";
	private static final String EXTRA_NUM_POI_RECOMMENDATION_HOPS = "EXTRA_NUM_POI_RECOMMENDATION_HOPS";

	private static final int REQUEST_VIEW_POI = 222;
	private static final int REQUEST_ACCOMMODATIONS = 1;

	private Place place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		place = getIntent().getParcelableExtra(EXTRA_PLACE);
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, new PoiFragment()).commit();
		}
	}

	public Place getPlace() {
		return place;
	}

	public String getCameFrom() {
		return getIntent().getStringExtra(EXTRA_CAME_FROM);
	}

	/** The hops from the first place page to this one, or null when this page was not a recommendation. */
	public Integer getNumPoiRecommendationHops() {
		return getIntent().hasExtra(EXTRA_NUM_POI_RECOMMENDATION_HOPS)
				? Integer.valueOf(getIntent().getIntExtra(EXTRA_NUM_POI_RECOMMENDATION_HOPS, 0)) : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// pages the adapters open through this activity: let the place page refresh
		if (requestCode == REQUEST_VIEW_POI || requestCode == REQUEST_ACCOMMODATIONS) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(ScreenViews.CONTAINER_ID);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
