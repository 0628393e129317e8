package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiUserTipsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All user tips of a place (extras "EXTRA_POI_TIPS", "tips_tracking_attrs"), hosting the
 * PoiUserTipsFragment.
 */
public class PoiUserTipsActivity extends ElbedorActivity {

	private static final String EXTRA_POI_TIPS = "EXTRA_POI_TIPS";
	private static final String EXTRA_TRACKING_ATTRS = "tips_tracking_attrs";

	private ArrayList<HubTip> tips;
	private Map<String, Object> trackingAttrs;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		tips = getIntent().getParcelableArrayListExtra(EXTRA_POI_TIPS);
		if (tips == null) {
			tips = new ArrayList<HubTip>();
		}
		trackingAttrs = (Map<String, Object>) getIntent().getSerializableExtra(EXTRA_TRACKING_ATTRS);
		if (trackingAttrs == null) {
			trackingAttrs = new HashMap<String, Object>();
		}
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, new PoiUserTipsFragment()).commit();
		}
	}

	public ArrayList<HubTip> getTips() {
		return tips;
	}

	public Map<String, Object> getTrackingAttrs() {
		return trackingAttrs;
	}
}
