/*
 * Shows the wiki article of a Place passed in the intent inside a ViewWikiFragment. The fragment
 * is created on first launch and found again in the container after recreation. The activity
 * routes Back through the fragment's own history first. Menu actions open the place on the map, or
 * open a table-of-contents screen whose chosen anchor comes back through onActivityResult and is
 * loaded into the fragment.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewWikiFragment;

public class ViewWikiActivity extends ElbedorActivity {
	/**
	 * Callers must put the Place under this key string; onCreate reads it with getParcelableExtra.
	 */
	public static final String EXTRA_PLACE = "EXTRA_FOCUS_POI_POI";

	public static final String EXTRA_WIKI_ANCHOR = "anchor";

	// Request codes
	public static final int INTENT_SHOWTOC = 5;
	private MenuItem menuShowMap;
	/**
	 * Taken from the intent's place; used to open the map when the fragment has no place.
	 */
	private int mActiveMapId;
	private ViewWikiFragment frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("ViewWikiActivity.onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewwiki);

		// Find the Toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Set the toolbar as the Activity's action bar.
		setSupportActionBar(toolbar);

		Place poi = getIntent().getParcelableExtra(EXTRA_PLACE);
		// Requires the Place extra, since its map id is read at once.
		mActiveMapId = poi.getMapId();
		// The fragment is added only on first creation; after recreation the framework restores
		// it into the container.
		if (savedInstanceState == null) {
			frag = ViewWikiFragment.newInstance(this.mActiveMapId, poi);
			this.getSupportFragmentManager().beginTransaction().add(R.id.viewwiki_container, frag).commit();
		} else {
			frag = (ViewWikiFragment) getSupportFragmentManager().findFragmentById(R.id.viewwiki_container);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("ViewWikiActivity.onActivityResult");
		// Only the table-of-contents result is handled. With RESULT_OK and data present, the
		// returned anchor is loaded into the fragment.
		switch (requestCode) {
		case INTENT_SHOWTOC:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					this.frag.loadAnchor(data.getStringExtra(EXTRA_WIKI_ANCHOR));
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Logger.d("ViewWikiActivity.onBackPressed");
		// Back first walks the fragment's page history; only when it cannot go back does the
		// activity close.
		if (frag != null && frag.canGoBack()) {
			frag.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.d("ViewWikiActivity.onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wiki, menu);

		FrameworkHelper.showAsMenuAction(R.id.menu_frag_showmap, menu);
		FrameworkHelper.showAsMenuAction(R.id.menu_frag_toc, menu);

        menuShowMap = menu.findItem(R.id.menu_frag_showmap);

        // Runs once the show-map item exists, so its visibility matches the fragment's place.
        this.updateOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

	public void updateOptionsMenu() {
        boolean hasPlace = (frag != null && frag.getPlace() != null);
        // menuShowMap is null until the menu is created, so calls made before that do nothing.
        if (menuShowMap != null) {
            menuShowMap.setVisible(hasPlace);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		if (item.getItemId() == R.id.menu_frag_showmap) {
			// Focuses the place when the fragment has one; otherwise it opens the map by the
			// stored map id.
			if (frag != null && frag.getPlace() != null) {
				this.startActivity(MapActivity.getFocusPoiIntent(this, frag.getPlace()));
			} else {
				this.startActivity(MapActivity.getShowMapIntent(this, mActiveMapId));
			}
			bRet = true;
		} else if (item.getItemId() == R.id.menu_frag_toc) {
			boolean activityStarted = false;
			// The contents screen opens only when the fragment has a table of contents and a
			// place. In every other case the error dialog is shown.
			if (frag != null && frag.hasToc()) {
				Place place = frag.getPlace();
				if (place != null) {
					Intent intent = FrameworkHelper.getViewTocIntent(this, frag.getTocHtml(), frag.getPlace().getLocalizedWikiUri());
					this.startActivityForResult(intent, INTENT_SHOWTOC);
					activityStarted = true;
				}
			}
			if (!activityStarted) {
				NotificationHelper.showDialog(ViewWikiActivity.this, R.string.error_no_toc);
			}
		}
		// The contents branch leaves bRet false, so that item, like any unhandled item, also
		// reaches the superclass handler.
		if (!bRet) {
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
}
