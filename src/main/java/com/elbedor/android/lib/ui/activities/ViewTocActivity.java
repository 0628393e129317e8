/*
 * Hosts the table-of-contents fragment below the shared toolbar. The fragment is added only on a
 * fresh start, because after re-creation the fragment manager restores the earlier instance
 * itself.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewTocFragment;

/**
 * Table of contents of a wiki article. The ViewTocFragment reads the extras "html" and
 * "wikientry_uri" from this activity's intent and returns the chosen "anchor" as its result.
 */
public class ViewTocActivity extends ElbedorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);
		// Adding the fragment again on re-creation would stack a second one in the same container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, new ViewTocFragment()).commit();
		}
	}
}
