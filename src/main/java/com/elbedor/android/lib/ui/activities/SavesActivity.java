/*
 * Lists the saved places that belong to one downloaded map. When the map looked up from the intent
 * is null, it lists the places whose closest displayable map resolves to id 0 instead. Each resume
 * calls refreshData, which queries every saved place on a pool thread and keeps the matches in
 * task-local fields. onPostExecute then publishes them into the activity under the activity's
 * lock, and refreshUI picks either SavesFragment or the empty-state fragment for the container.
 * The public getters take the same lock. Results from screens started here are forwarded to
 * whichever fragment currently fills the container.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SavesFragment;
import com.elbedor.android.lib.ui.fragments.SavesNoSavesInMapFragment;

import java.util.ArrayList;
import java.util.Collection;

public class SavesActivity extends ElbedorActivity {

	/**
	 * Intent extra keys, read back in onCreate; getShowSavesIntent is the only writer here.
	 */
	private static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";
	private static final String EXTRA_SHOW_WORLDWIDE_FOOTER = "EXTRA_SHOW_WORLDWIDE_FOOTER";
	/**
	 * Request code for the worldwide screen; its result reaches the container fragment through
	 * onActivityResult.
	 */
	public static final int REQUEST_SAVES_WORLDWIDE = 77;

	/**
	 * Null selects worldwide mode in the background filter and makes the app name replace the map
	 * name in titles.
	 */
	private DownloadedMap map;
	private ArrayList<Place> saves;
	/**
	 * Counts every saved place, not only the kept ones. For example, 5 saved places with 2 in this
	 * map gives saves of size 2 and a count of 5.
	 */
	private int globalSavesCount;
	private boolean showWorldwideFooter;

	/**
	 * Set only when refreshUI picks the list fragment. It keeps pointing at that instance after an
	 * empty-state fragment replaces it, which is why refreshData also checks isAdded.
	 */
	private SavesFragment savesFragment;

	/**
	 * Null arguments leave the extra out, so onCreate falls back to map id 0 and a shown footer.
	 */
	public static Intent getShowSavesIntent(final Context ctx, final Integer mapId, final Boolean showWorldwideFooter) {
		final Intent intent = new Intent(ctx, SavesActivity.class);
		if (mapId != null) {
			intent.putExtra(EXTRA_MAP_ID, mapId);
		}
		if (showWorldwideFooter != null) {
			intent.putExtra(EXTRA_SHOW_WORLDWIDE_FOOTER, showWorldwideFooter);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_saves);

        // Find the Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Set the toolbar as the Activity's action bar.
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if(intent != null)
        {
        	// A missing extra reads as 0, and that id is passed to getDownloadedMap as is.
        	int mapId = intent.getIntExtra(EXTRA_MAP_ID, 0);
        	map = MapManager.getInstance().getDownloadedMap(mapId);
        	showWorldwideFooter = intent.getBooleanExtra(EXTRA_SHOW_WORLDWIDE_FOOTER, true);
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Passing false makes every resume rebuild the container fragment from fresh data.
		refreshData(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu stays empty.
		return true;
	}

	/**
	 * Synchronized on the activity, the same monitor onPostExecute holds while replacing these
	 * fields.
	 */
	public synchronized ArrayList<Place> getSaves() {
		return saves;
	}
	
	public synchronized int getGlobalSavesCount() {
		return globalSavesCount;
	}

	public boolean shouldShowWorldwideFooter() {
		return showWorldwideFooter;
	}
	/**
	 * Loads saved places off the main thread, then swaps them into the activity and rebuilds the
	 * fragment; pass true to push the new data into the current SavesFragment instead, when one is
	 * shown.
	 */
	public void refreshData(final boolean callFragmentOnFinish) {
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// Results are kept on the task so the pool thread never writes the activity's fields;
			// they are copied over on the main thread afterwards.
			private ArrayList<Place> saves;
			private boolean showWorldwideFooter;
			private int globalSavesCount;

			@Override
			protected Void doInBackground(Void... params1) {
				ContentResolver cr = getContentResolver();
				MapManager mapManager = MapManager.getInstance();
				if (cr != null) {
					// Reads the activity's map from the pool thread; null means worldwide
					// filtering.
					boolean worldwide = ((map == null) ? true : false);
					Collection<Place> globalSaves = PlaceFactory.querySaved(cr); 
					saves = new ArrayList<Place>();
					globalSavesCount = 0;
					for (Place p : globalSaves) {
						DownloadedMap coveringMap = mapManager.getUIDisplayableDownloadedMapClosestTo(p.getGeoPoint());
						// A place with no displayable covering map is treated as map 0.
						int coveringMapId = ((coveringMap != null) ? coveringMap.getId() : 0);
						// Worldwide mode keeps only map-0 places, while map mode keeps places
						// whose closest map has this map's id.
						if ((worldwide && coveringMapId == 0) ||  (!worldwide && coveringMapId == map.getId())) {
							saves.add(p);
						}
						// Incremented for every place, whether or not it was kept.
						globalSavesCount++;
					}
					// Worldwide mode hides the footer; otherwise the value read from the intent is
					// carried over.
					showWorldwideFooter = ((worldwide) ? false : SavesActivity.this.showWorldwideFooter);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				synchronized (SavesActivity.this) {
					// Skips publishing and fragment changes once the activity is finishing.
					if (!isFinishing()) {
						SavesActivity.this.saves = saves;
						SavesActivity.this.globalSavesCount = globalSavesCount;
						SavesActivity.this.showWorldwideFooter = showWorldwideFooter;
						// A refresh for the shown list keeps its fragment, which listens for the undo.
						if (!callFragmentOnFinish || savesFragment == null || !savesFragment.isAdded()) {
							refreshUI();
						}
						// When refreshUI ran just before, this pushes the data into the
						// SavesFragment it may have just created.
						if (callFragmentOnFinish && savesFragment != null) {
							savesFragment.set(saves, globalSavesCount, showWorldwideFooter);
						}
					}
				}
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void refreshUI() {
		setTitle(getString(R.string.saves_title_saved_places_in_map, getMapOrAppName()));

		Fragment fragment = null;

		// A null list, left when no content resolver was available, shows the empty state just
		// like an empty list.
		if (saves != null && !saves.isEmpty()) {
			savesFragment = SavesFragment.newInstance();
			fragment = savesFragment;
		} else {
			fragment = SavesNoSavesInMapFragment.newInstance(getMapOrAppName());
		}

		showFragment(fragment);
	}

	private void showFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.rlContainer, fragment );
		// Allowing state loss keeps the commit from throwing when a refresh finishes after the
		// activity state was saved.
		transaction.commitAllowingStateLoss();
	}

	public void startSavesWorldwideActivity() {
		Intent intent = new Intent(getApplicationContext(), SavesWorldwideActivity.class);
		// If the worldwide screen is already in the task, the activities above it are cleared
		// rather than a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_SAVES_WORLDWIDE);
	}
	private String getMapOrAppName() {
		// Used both for the title and for the empty-state fragment's text.
		return map !=null ? map.getNameLocalized() : ElbedorRuntimeHelper.getAppName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the fragment now in the container before the superclass handles
		// it.
		FragmentManager fragMgr = getSupportFragmentManager();
		Fragment frag = fragMgr.findFragmentById(R.id.rlContainer);
		frag.onActivityResult(requestCode,resultCode,data);
		super.onActivityResult(requestCode, resultCode, data);
	}

}
