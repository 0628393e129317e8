/*
 * Hosts the POI search result tabs, one PoiSearchResultListFragment per search mode, with LOCAL,
 * REGION and WORLDWIDE at tab indexes 0, 1 and 2, and the WORLDWIDE tab left out in the guide app.
 * The search query and visible map bounding box are kept here and pushed into each tab fragment
 * that already exists, while tabs created later receive them through getItem. The inner adapter
 * records instantiated tab fragments in registeredFragments and tracks the selected tab. That
 * selection drives the show-on-map button and the saved tab index, and decides which tab receives
 * show-on-map and unsuccessful-search handling.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.overlay.MapAnnotation;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is basically an in-guide poi search tab host.
 */
public class PoiSearchPagerFragment extends ElbedorFragment implements View.OnClickListener {

	private static final String EXTRA_TAB_INDEX = "extra_tab_index";
	private static final String EXTRA_SEARCH_QUERY = "extra_search_query";
	private static final String EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX = "extra_search_visible_map_area_bbox";

	private ImageView btnShowOnMap;
	private String searchQuery;
	private VisibleMapAreaBBox visibleMapBBox;
	private SectionsPagerAdapter mTabPagerAdapter;
	/**
	 * Tab fragments keyed by tab index, filled in instantiateItem and cleared in destroyItem, so
	 * an entry exists only while the pager holds that fragment.
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<>();


	public PoiSearchPagerFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_poi_search_pager, container, false);

		TabLayout tlGuideSearch = (TabLayout) v.findViewById(R.id.tl_guide_search);
		ViewPager mViewPager = (ViewPager) v.findViewById(R.id.pager);

		btnShowOnMap = (ImageView) v.findViewById(R.id.btnShowOnMap);
		btnShowOnMap.setOnClickListener(this);

		//keep all pages around
		mViewPager.setOffscreenPageLimit(3);

		mTabPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mTabPagerAdapter);
		tlGuideSearch.setupWithViewPager(mViewPager);
		// Starts on the REGION tab (index 1); a saved tab index below overrides it.
		mViewPager.setCurrentItem(searchModeToTabIndex(PoiSearchActivity.SearchMode.REGION));

		//restore tab position (e.g. on rotate) and current search query
		if (savedInstanceState != null) {
			// mTabPagerAdapter is already created above, which setSearchQuery needs because it
			// queries the adapter for registered tabs.
			setSearchQuery(savedInstanceState.getString(EXTRA_SEARCH_QUERY));
			visibleMapBBox = savedInstanceState.getParcelable(EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX);
            // The current item is the default, so when no index was saved the REGION tab stays
            // selected.
            mViewPager.setCurrentItem(savedInstanceState.getInt(EXTRA_TAB_INDEX, mViewPager.getCurrentItem()));
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_SEARCH_QUERY, searchQuery);
		outState.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX, visibleMapBBox);
		// Stays -1 until the pager has called setPrimaryItem; in that case no index is saved and
		// restoring falls back to REGION.
		int activeTabIndex = mTabPagerAdapter.getActiveTabIndex();
		if (activeTabIndex >= 0) {
			outState.putInt(EXTRA_TAB_INDEX, activeTabIndex);
		}
	}


	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btnShowOnMap) {
			showOnMap();
		}
	}

	/**
	 * Does nothing when no tab is active or the active tab has no results. Otherwise it marks that
	 * search successful, turns each Place into a MapAnnotation at the same index, tags a tracking
	 * event and opens MapActivity with those pins for the current map id.
	 */
	private void showOnMap() {
		PoiSearchResultListFragment activeFragment = mTabPagerAdapter.getActiveFragment();
		if (activeFragment != null) {
			List<Place> pois = activeFragment.getItems();
			if (pois != null && !pois.isEmpty()) {
				activeFragment.setSuccessful();
				ArrayList<MapAnnotation> annotations = new ArrayList<>(pois.size());
				for (int i = 0; i < pois.size(); ++i) {
					Place poi = pois.get(i);
					annotations.add(i, new MapAnnotation(poi.getUniqueId(), poi.getLat(), poi.getLng(),
							1, poi.getLocalizedName()));
				}
				TrackingManager.getInstance().tagEvent("In_map_search_show_on_map", activeFragment
						.getGenericSearchTrackingAttrs());
				PoiSearchActivity activity = getInGuideSearchActivity();
                Intent intent = MapActivity.getShowPoiPinsIntent(activity, activity.getMapId(), annotations);
                startActivity(intent);
			}
		}
	}

	private PoiSearchActivity getInGuideSearchActivity() {
		return (PoiSearchActivity) getActivity();
	}

	/**
	 * Requires onCreateView to have run, because mTabPagerAdapter is created there; the stored
	 * value also reaches tabs created later through getItem.
	 */
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
		//search query should be updated also in all fragments that are not selected
		if (mTabPagerAdapter.getRegisteredFragment(0) != null) {
			mTabPagerAdapter.getRegisteredFragment(0).setSearchQuery(searchQuery);
		}
		if (mTabPagerAdapter.getRegisteredFragment(1) != null) {
			mTabPagerAdapter.getRegisteredFragment(1).setSearchQuery(searchQuery);
		}
		if (mTabPagerAdapter.getRegisteredFragment(2) != null) {
			mTabPagerAdapter.getRegisteredFragment(2).setSearchQuery(searchQuery);
		}
	}

	/**
	 * Same pattern as setSearchQuery, for the map bounding box: it is stored for tabs not yet
	 * created and pushed to each registered tab fragment.
	 */
	public void setVisibleMapBBox(VisibleMapAreaBBox visibleMapBBox) {
		this.visibleMapBBox = visibleMapBBox;
		if (mTabPagerAdapter.getRegisteredFragment(0) != null) {
			mTabPagerAdapter.getRegisteredFragment(0).setVisibleMapAreaBBox(visibleMapBBox);
		}
		if (mTabPagerAdapter.getRegisteredFragment(1) != null) {
			mTabPagerAdapter.getRegisteredFragment(1).setVisibleMapAreaBBox(visibleMapBBox);
		}
		if (mTabPagerAdapter.getRegisteredFragment(2) != null) {
			mTabPagerAdapter.getRegisteredFragment(2).setVisibleMapAreaBBox(visibleMapBBox);
		}
	}

	/**
	 * Delegates to the selected tab only, so nothing happens before a tab has become active.
	 */
	public void trackUnsuccessfulSearchIfNotSuccessful(String cancelType) {
		PoiSearchResultListFragment activeFragment = mTabPagerAdapter.getActiveFragment();
		if (activeFragment != null) {
			activeFragment.trackUnsuccessfulSearchIfNotSuccessful(cancelType);
		}
	}

	/**
	 * Inverse of tabIndexToSearchMode, and the two must stay in step with the tab order, e.g.
	 * REGION maps to 1 and 1 maps back to REGION.
	 */
	private int searchModeToTabIndex(PoiSearchActivity.SearchMode searchMode) {
		int tabIndex;
		switch (searchMode) {
			case LOCAL:
				tabIndex = 0;
				break;
			case REGION:
				tabIndex = 1;
				break;
			case WORLDWIDE:
				tabIndex = 2;
				break;
			default:
				throw new RuntimeException("SearchMode not handled in switch statement!");
		}
		return tabIndex;
	}

	/**
	 * Throws for any index outside 0 to 2, so getItem and getPageTitle accept only positions in
	 * that range.
	 */
	private PoiSearchActivity.SearchMode tabIndexToSearchMode(int tabIndex) {
		PoiSearchActivity.SearchMode searchMode;
		switch (tabIndex) {
			case 0:
				searchMode = PoiSearchActivity.SearchMode.LOCAL;
				break;
			case 1:
				searchMode = PoiSearchActivity.SearchMode.REGION;
				break;
			case 2:
				searchMode = PoiSearchActivity.SearchMode.WORLDWIDE;
				break;
			default:
				throw new RuntimeException("tabIndex not handled in switch statement!");
		}
		return searchMode;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//propagate to sub fragments too
		for (int i = 0; i < registeredFragments.size(); ++i) {
			registeredFragments.get(i).onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a search result fragment for each search mode tab.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		private int activeTabIndex = -1;

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Two tabs (LOCAL, REGION) in the guide app, otherwise three including WORLDWIDE.
			return ElbedorBuildConfig.isGuideApp() ? 2 : 3;
		}

		@Override
		public Fragment getItem(int tabIndex) {
			// FragmentPagerAdapter calls this only when no fragment for the tab exists yet, so the
			// new tab gets the query and bounding box current at that moment.
			return PoiSearchResultListFragment.newInstance(tabIndexToSearchMode(tabIndex), searchQuery, visibleMapBBox);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int tabIndex) {
			// super returns either a fragment the FragmentManager restored or a new one from
			// getItem; registering here covers both, including after rotation.
			Fragment f = (Fragment) super.instantiateItem(container, tabIndex);
			registeredFragments.put(tabIndex, f);
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int tabIndex, Object object) {
			registeredFragments.remove(tabIndex);
			super.destroyItem(container, tabIndex, object);
		}

		PoiSearchResultListFragment getRegisteredFragment(int tabIndex) {
			return (PoiSearchResultListFragment) registeredFragments.get(tabIndex);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (tabIndexToSearchMode(position)) {
				case LOCAL:
					title = getResources().getString(R.string.search_local);
					break;
				case REGION:
					title = getResources().getString(R.string.search_region);
					break;
				case WORLDWIDE:
					title = getResources().getString(R.string.search_worldwide);
					break;
				default:
					title = "";
					break;
			}
			return title;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Runs on every pager update, so the comparison limits the work to real tab changes;
			// the show-on-map button is hidden on WORLDWIDE and shown on the other tabs.
			if (activeTabIndex != position) {
				activeTabIndex = position;
				//change visibility of button accordingly
				btnShowOnMap.setVisibility(tabIndexToSearchMode(activeTabIndex) == PoiSearchActivity.SearchMode.WORLDWIDE ? View.GONE : View.VISIBLE);
			}
		}

		int getActiveTabIndex() {
			return activeTabIndex;
		}

		PoiSearchResultListFragment getActiveFragment() {
			// Null before any tab has become active, or when the active tab's fragment is not
			// registered.
			return activeTabIndex >= 0 ? getRegisteredFragment(activeTabIndex) : null;
		}
	}


}
