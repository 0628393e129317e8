package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiSearchCategoriesFragment;
import com.elbedor.android.lib.ui.fragments.PoiSearchPagerFragment;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

/**
 * Place search of the map screen. The map screen passes its map (EXTRA_MAP_ID) and the visible
 * area (EXTRA_VISIBLE_MAP_AABB). A search field sits in the toolbar: with no query the category
 * shortcuts show, with a query the result tabs (local, region, worldwide) show it.
 */
public class PoiSearchActivity extends ElbedorActivity {

	public enum SearchMode {
		LOCAL, REGION, WORLDWIDE
	}

	public static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";
	public static final String EXTRA_VISIBLE_MAP_AABB = "EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX";

	private static final String TAG_CATEGORIES = "poi_search_categories";
	private static final String TAG_PAGER = "poi_search_pager";

	private SearchView searchField;
	private PoiSearchCategoriesFragment categoriesFragment;
	private PoiSearchPagerFragment pagerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toolbar toolbar = ScreenViews.setToolbarContent(this);
		setTitle(null);

		searchField = new SearchView(this);
		searchField.setIconifiedByDefault(false);
		DeviceHelper.styleSearchView(searchField, this);
		toolbar.addView(searchField, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			categoriesFragment = new PoiSearchCategoriesFragment();
			pagerFragment = new PoiSearchPagerFragment();
			// both stay added: the result pages live in the pager's child fragment manager and
			// go away with it
			fm.beginTransaction()
					.add(ScreenViews.CONTAINER_ID, categoriesFragment, TAG_CATEGORIES)
					.add(ScreenViews.CONTAINER_ID, pagerFragment, TAG_PAGER)
					.hide(pagerFragment)
					.commitNow();
		} else {
			categoriesFragment = (PoiSearchCategoriesFragment) fm.findFragmentByTag(TAG_CATEGORIES);
			pagerFragment = (PoiSearchPagerFragment) fm.findFragmentByTag(TAG_PAGER);
		}

		searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				closeKeyboard();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				onQueryChanged(newText);
				return true;
			}
		});
	}

	private void onQueryChanged(String query) {
		String trimmed = query.trim();
		FragmentManager fm = getSupportFragmentManager();
		if (trimmed.isEmpty()) {
			if (pagerFragment.isVisible()) {
				pagerFragment.trackUnsuccessfulSearchIfNotSuccessful("clear");
			}
			fm.beginTransaction().hide(pagerFragment).show(categoriesFragment).commitNow();
		} else {
			if (!pagerFragment.isVisible()) {
				fm.beginTransaction().hide(categoriesFragment).show(pagerFragment).commitNow();
			}
			pagerFragment.setVisibleMapBBox((VisibleMapAreaBBox) getIntent().getParcelableExtra(EXTRA_VISIBLE_MAP_AABB));
			pagerFragment.setSearchQuery(trimmed);
		}
	}

	public int getMapId() {
		return getIntent().getIntExtra(EXTRA_MAP_ID, 0);
	}

	/** A category shortcut searches for the category's name. */
	public void searchForCategory(Category category) {
		searchField.setQuery(category.getLocalizedName(), false);
		closeKeyboard();
	}

	public void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
		searchField.clearFocus();
	}

	@Override
	public void onBackPressed() {
		if (pagerFragment.isVisible()) {
			pagerFragment.trackUnsuccessfulSearchIfNotSuccessful("back");
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// place pages are started by this activity for the result pages: hand the result on
		pagerFragment.onActivityResult(requestCode, resultCode, data);
	}
}
