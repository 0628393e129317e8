/*
 * Hosts the top places fragment declared in the layout and sends every activity result on to it. A
 * tracking event is tagged on each onCreate, which includes recreation after a configuration
 * change. The extra keys are declared here for other code that builds intents for this screen;
 * this class reads none of them.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class TopPoiActivity extends ElbedorActivity {

    public static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";

	public static final String EXTRA_VISIBLE_MAP_CENTER = "EXTRA_VISIBLE_MAP_CENTER";
	public static final String EXTRA_VISIBLE_MAP_AABB = "EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_top_poi);
		
	        TrackingManager.getInstance().tagEvent("Top_places_screen_shown");
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass handles the result first, then the layout's top places fragment receives
		// it.
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager fragMgr = getSupportFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragment_top_poi);
		frag.onActivityResult(requestCode,resultCode,data);
	}
}
