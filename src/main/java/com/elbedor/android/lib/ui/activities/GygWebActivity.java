package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.WebViewFragment;

/**
 * Shows a tours campaign page (extra "EXTRA_GYG_URL") for a map, opened from the view named by
 * "EXTRA_INTERACTION" for the campaign "EXTRA_GYG_CAMPAIGN".
 */
public class GygWebActivity extends ElbedorActivity {

	private static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";
	private static final String EXTRA_INTERACTION = "EXTRA_INTERACTION";
	private static final String EXTRA_GYG_URL = "EXTRA_GYG_URL";
	private static final String EXTRA_GYG_CAMPAIGN = "EXTRA_GYG_CAMPAIGN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);
		Logger.v("GygWebActivity.onCreate", "map " + getIntent().getIntExtra(EXTRA_MAP_ID, 0)
				+ ", from " + getIntent().getStringExtra(EXTRA_INTERACTION)
				+ ", campaign " + getIntent().getStringExtra(EXTRA_GYG_CAMPAIGN));
		if (savedInstanceState == null) {
			WebViewFragment fragment = new WebViewFragment();
			fragment.setArguments(getIntent().getStringExtra(EXTRA_GYG_URL), false);
			getSupportFragmentManager().beginTransaction().add(ScreenViews.CONTAINER_ID, fragment).commit();
		}
	}
}
