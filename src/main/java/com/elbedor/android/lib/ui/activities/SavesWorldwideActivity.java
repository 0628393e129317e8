/*
 * Shows all saved places grouped by the displayable downloaded map closest to each one. Places
 * with no such map are grouped under id 0. The fragment comes from the layout and is looked up
 * once in onCreate. Each resume regroups the data on a pool thread and hands the result to that
 * fragment in onPostExecute, unless the activity is finishing.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SavesWorldwideFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SavesWorldwideActivity extends ElbedorActivity {

	public static Intent getShowWorldwideSavesIntent(Context ctx)
	{
		return new Intent(ctx,SavesWorldwideActivity.class);
	}

	private SavesWorldwideFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saves_worldwide);

        // Find the Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Set the toolbar as the Activity's action bar.
        setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		fragment = (SavesWorldwideFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_saves_worldwide);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshData();
	}
	
	private void refreshData() {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// Keyed by map id. For example, places A and B in map 3 plus C in no map give {3: [A,
			// B], 0: [C]}. It stays null when no content resolver is available.
			private SparseArray<List<Place>> savesWorldWide;

			@Override
			protected Void doInBackground(Void... params1) {
				ContentResolver cr = getContentResolver();
				MapManager mapManager = MapManager.getInstance();
				if (cr != null) {
					Collection<Place> globalSaves = PlaceFactory.querySaved(cr); 
					savesWorldWide = new SparseArray<List<Place>>();
					for (Place p : globalSaves) {
						// Uses the same closest-map lookup as SavesActivity, so a place lands in
						// the group whose map screen lists it.
						DownloadedMap coveringMap = mapManager.getUIDisplayableDownloadedMapClosestTo(p.getGeoPoint());
						int coveringMapId = ((coveringMap != null) ? coveringMap.getId() : 0);
						List<Place> mapSaves = savesWorldWide.get(coveringMapId);
						// The first place seen for a map id creates that id's list.
						if (mapSaves == null) {
							mapSaves = new ArrayList<Place>();
							savesWorldWide.put(coveringMapId, mapSaves);
						}
						mapSaves.add(p);
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Locks the activity as SavesActivity does while delivering results.
				synchronized (SavesWorldwideActivity.this) {
					if (!isFinishing()) {
						// The fragment is null when the layout has no fragment with this id;
						// delivery is then skipped.
						if (fragment != null) {
							fragment.set(savesWorldWide);
						}
					}
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass handles the result first, then it is forwarded to the layout's fragment.
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager fragMgr = getSupportFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.fragment_saves_worldwide);
		frag.onActivityResult(requestCode,resultCode,data);
	}


}
