package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.AccommodationsListAdapter;

import java.util.ArrayList;

/**
 * All accommodations near a place (extra "extra_accommodations_nearby"); a row opens that place's
 * page. Started for a result, so the caller refreshes what the opened pages changed.
 */
public class PoiAccommodationsActivity extends ElbedorActivity implements AdapterView.OnItemClickListener {

	private static final String EXTRA_ACCOMMODATIONS = "extra_accommodations_nearby";

	private AccommodationsListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);

		ArrayList<Place> places = getIntent().getParcelableArrayListExtra(EXTRA_ACCOMMODATIONS);
		if (places == null) {
			places = new ArrayList<Place>();
		}
		ListView list = new ListView(this);
		adapter = new AccommodationsListAdapter(this, places, "");
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		((FrameLayout) findViewById(ScreenViews.CONTAINER_ID)).addView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FrameworkHelper.startViewPoiActivity(this, adapter.getItem(position), "accommodations_nearby");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a place page may have changed a save: reload the places shown
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getItem(i).loadFromLocalDb(getContentResolver());
		}
		adapter.notifyDataSetChanged();
	}
}
