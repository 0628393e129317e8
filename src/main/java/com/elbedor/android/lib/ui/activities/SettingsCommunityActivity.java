/*
 * Shows the community settings layout under a toolbar used as the action bar, titled with the
 * community string, with an up arrow and an empty options menu.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class SettingsCommunityActivity extends ElbedorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_community);

		// Find the Toolbar.
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	    // Set the toolbar as the Activity's action bar.
	    setSupportActionBar(toolbar);
	    
	    // Set after setSupportActionBar so the title is applied to the toolbar.
	    setTitle(R.string.elbedor_community);
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items inflated, so no menu entries appear.
		return true;
	}

}
