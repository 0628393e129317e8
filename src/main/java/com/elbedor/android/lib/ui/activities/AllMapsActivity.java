package com.elbedor.android.lib.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.AllMapsListFragment;

/**
 * The map catalogue: continents, countries, states, categories and maps, one level per screen
 * (the AllMapsListFragment reads the level from this activity's intent). Started with
 * ACTION_SEARCH it searches map names, with a search field in the toolbar. Each level is started
 * for a result; a map chosen for download comes back as RESULT_OK and is handed on down to the
 * screen that opened the catalogue.
 */
public class AllMapsActivity extends InAppPurchaseActivity {

	private static final int REQUEST_DOWNLOAD_MAP = 111;

	private SearchView searchField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toolbar toolbar = ScreenViews.setToolbarContent(this);

		final AllMapsListFragment fragment;
		if (savedInstanceState == null) {
			fragment = new AllMapsListFragment();
			getSupportFragmentManager().beginTransaction().add(ScreenViews.CONTAINER_ID, fragment).commitNow();
		} else {
			fragment = (AllMapsListFragment) getSupportFragmentManager().findFragmentById(ScreenViews.CONTAINER_ID);
		}

		if (Intent.ACTION_SEARCH.equals(getIntent().getStringExtra(SearchManager.ACTION_KEY))) {
			setTitle(null);
			searchField = new SearchView(this);
			searchField.setIconifiedByDefault(false);
			DeviceHelper.styleSearchView(searchField, this);
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			if (query != null) {
				searchField.setQuery(query, false);
			}
			toolbar.addView(searchField, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					closeKeyboard();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					fragment.updateSearchQuery(newText);
					return true;
				}
			});
		}
	}

	public void closeKeyboard() {
		if (searchField != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			}
			searchField.clearFocus();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a deeper level chose a map to download: this level closes with the same answer
		if (requestCode == REQUEST_DOWNLOAD_MAP && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
