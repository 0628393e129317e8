/*
 * Shows a paged list of place search results for one search mode (local, region or worldwide), fed
 * by the hosting activity through setSearchQuery and setVisibleMapAreaBBox. A search starts only
 * while isVisibleToUser is set. onCreateView rebuilds state from saved state or arguments,
 * reloading earlier results on a background task and searching again if that fails. Stale results
 * are dropped by comparing query strings or result objects. onScroll pulls further pages near the
 * end, and onItemClick opens a place. Fields such as trigger, start time, longest query, scrolled
 * and successful feed the tracking attributes and the unsuccessful-search event sent when the user
 * switches range.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiSearchActivity;
import com.elbedor.android.lib.ui.adapters.InGuideSearchResultListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiSearchResultListFragment extends ElbedorFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * The same keys are read from either the arguments or the saved state in onCreateView, so
	 * newInstance and onSaveInstanceState must write matching keys.
	 */
	private static final String EXTRA_SEARCH_MODE = "extra_search_mode";
	private static final String EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX = "extra_search_visible_map_area_bbox";
	private static final String EXTRA_SEARCH_QUERY = "extra_search_query";
	private static final String EXTRA_SEARCH_LAST_RESULT = "extra_search_last_result";
	private static final String EXTRA_SEARCH_HAS_SCROLLED = "extra_search_has_scrolled";
	private static final String EXTRA_SEARCH_TRIGGER = "extra_search_trigger";
	private static final String EXTRA_SEARCH_LAST_START_TIME = "extra_search_last_start_time";
	private static final String EXTRA_SEARCH_SUCCESSFUL = "extra_search_successful";
	private static final String EXTRA_SEARCH_LONGEST_QUERY = "extra_search_longest_query";
	private static final String EXTRA_SEARCH_RESULT_LIST_VIEW_STATE = "extra_search_result_list_view_state";

	private ListView listView;
	private ProgressBar pbEmpty;
	private TextView tvEmpty;
	private TextView tvOffline;
	/**
	 * Built in onCreateView from mContext, so onAttach must already have run.
	 */
	private InGuideSearchResultListAdapter mAdapter;
	private Context mContext;

	private PoiSearchActivity.SearchMode searchMode;
	private String searchQuery;
	/**
	 * Keeps the query from before characters were deleted, so "berlin" followed by "berl" still
	 * reports "berlin". A query that is not a prefix of the previous one replaces it.
	 */
	private String longestSearchQuery;
	private VisibleMapAreaBBox visibleMapAreaBBox;
	private ElbedorSearchResult lastSearchResult;
	/**
	 * Allows only one next-page request at a time; cleared on both result and error.
	 */
	private boolean nextPageRequestInProgress;
	private SearchManager searchManager;
	private boolean isVisibleToUser;
	/**
	 * Set when a place is opened or setSuccessful is called. Cleared by reset or by a non-prefix
	 * query. While set, the unsuccessful-search event is skipped.
	 */
	private boolean successful;
	/**
	 * Held until onActivityResult so the opened place can be reloaded after returning.
	 */
	private Place lastOpenedPoi;
	private boolean hasScrolled = false;
	private String searchTrigger;
	private long lastSearchStartTime;
	/**
	 * Kept so a newer search can cancel a still-running older one.
	 */
	private AsyncTask lastSearchTask;

	/**
	 * Only mode, box and query go into the arguments. Results and list position travel through
	 * onSaveInstanceState instead.
	 */
	public static PoiSearchResultListFragment newInstance(PoiSearchActivity.SearchMode searchMode, String searchQuery, VisibleMapAreaBBox visibleMapAreaBBox) {
		PoiSearchResultListFragment f = new PoiSearchResultListFragment();

		Bundle args = new Bundle();
		args.putSerializable(EXTRA_SEARCH_MODE, searchMode);
		args.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX, visibleMapAreaBBox);
		args.putString(EXTRA_SEARCH_QUERY, searchQuery);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_poi_search_result_list, container, false);

		// Listview
		listView = (ListView) v.findViewById(R.id.list);
		RelativeLayout rlEmpty = (RelativeLayout) v.findViewById(R.id.empty);
		pbEmpty = (ProgressBar) v.findViewById(R.id.pbEmpty);
		tvEmpty = (TextView) v.findViewById(R.id.tvEmpty);
		tvOffline = (TextView) v.findViewById(R.id.tvOffline);
		searchManager = SearchManager.getInstance();

		// The empty view is shown while the adapter has no rows. Its progress bar and two texts
		// are switched by the show helpers.
		listView.setEmptyView(rlEmpty);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		mAdapter = new InGuideSearchResultListAdapter(mContext);
		listView.setAdapter(mAdapter);

		// Empty search result UI
		showEmptyResult();

		Bundle args;

		// saved instance state?
		if (savedInstanceState != null) {
			args = savedInstanceState;
		} else {
			// no, maybe set by new instance?
			args = getArguments();
		}

		if (args != null) {
			searchMode = (PoiSearchActivity.SearchMode) args.getSerializable(EXTRA_SEARCH_MODE);
			visibleMapAreaBBox = args.getParcelable(EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX);
			// Passing the current field as the default keeps its value when the key is absent.
			searchQuery = args.getString(EXTRA_SEARCH_QUERY, searchQuery);
			lastSearchResult = args.getParcelable(EXTRA_SEARCH_LAST_RESULT);
			hasScrolled = args.getBoolean(EXTRA_SEARCH_HAS_SCROLLED, hasScrolled);
			searchTrigger = args.getString(EXTRA_SEARCH_TRIGGER, searchTrigger);
			lastSearchStartTime = args.getLong(EXTRA_SEARCH_LAST_START_TIME, lastSearchStartTime);
			successful = args.getBoolean(EXTRA_SEARCH_SUCCESSFUL, successful);
			longestSearchQuery = args.getString(EXTRA_SEARCH_LONGEST_QUERY, longestSearchQuery);

			final Parcelable listInstanceState = args.containsKey(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE)
					? args.getParcelable(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE) : null;

			if (lastSearchResult != null) {
				showLoading();

				// Restoring results runs off the main thread. Any exception turns into a null
				// list, which onPostExecute treats as "search again".
				new AsyncTask<Void, Void, List<Place>>() {
					@Override
					protected List<Place> doInBackground(final Void... params) {
						List<Place> searchResults = null;
						try {
							searchResults = lastSearchResult.restoreResults();
						} catch (Exception e) {
							Logger.e("PoiSearchResultListFragment.onCreateView.doInBackground", e);
							searchResults = null;
						}
						return searchResults;
					}

					@Override
					protected void onPostExecute(final List<Place> results) {
						if (results != null) {
							// Fill list view
							mAdapter.setItems(results);
							// List position is restored only after the items are set, so the saved
							// scroll offset has rows to land on.
							if (listInstanceState != null) {
								listView.onRestoreInstanceState(listInstanceState);
							}

							// Update UI
							updateEmptySearchUi();
						} else {
							// Restored results are unavailable, so search again
							String query = searchQuery;
							if (query != null) {
								// reset clears searchQuery first; otherwise setSearchQuery would
								// ignore the unchanged query and never search. It still searches
								// only if the query has at least 2 characters and the fragment is
								// visible.
								reset();
								setSearchQuery(query);
							}
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		// initial search if visible
		if (lastSearchResult == null && isVisibleToUser && searchQuery != null && !searchQuery.isEmpty()) {
			search();
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(EXTRA_SEARCH_MODE, searchMode);
		outState.putParcelable(EXTRA_SEARCH_VISIBLE_MAP_AREA_BBOX, visibleMapAreaBBox);
		outState.putString(EXTRA_SEARCH_QUERY, searchQuery);
		outState.putParcelable(EXTRA_SEARCH_LAST_RESULT, lastSearchResult);
		outState.putBoolean(EXTRA_SEARCH_HAS_SCROLLED, hasScrolled);
		outState.putString(EXTRA_SEARCH_TRIGGER, searchTrigger);
		outState.putLong(EXTRA_SEARCH_LAST_START_TIME, lastSearchStartTime);
		outState.putBoolean(EXTRA_SEARCH_SUCCESSFUL, successful);
		outState.putString(EXTRA_SEARCH_LONGEST_QUERY, longestSearchQuery);

		// listView is null if the view was never created, and then no list position is saved.
		if (listView != null) {
			outState.putParcelable(EXTRA_SEARCH_RESULT_LIST_VIEW_STATE, listView.onSaveInstanceState());
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Logger.v("PoiSearchResultListFragment.setUserVisibleHint", "Fragment with search mode " + searchMode + ": isVisibleToUser=" + isVisibleToUser);
		// Is this range screen being left?
		if (this.isVisibleToUser && !isVisibleToUser) {
			trackUnsuccessfulSearchIfNotSuccessful("range_switch");
		}

		this.isVisibleToUser = isVisibleToUser;

		if (isVisibleToUser && searchQuery != null && (lastSearchResult == null || !searchQuery.equals(lastSearchResult.getSearchQuery().getQuery()))) {
			searchTrigger = "range_switch";
			// new query!
			search();
		}
	}

	/**
	 * Clears query, result, tracking flags and list rows, then shows the empty-result text.
	 */
	private void reset() {
		searchQuery = null;
		longestSearchQuery = null;
		lastSearchResult = null;
		lastOpenedPoi = null;
		hasScrolled = false;

		mAdapter.setItems(null);
		successful = false;

		// Show "no" search results
		showEmptyResult();
	}

	/**
	 * Needs searchMode and visibleMapAreaBBox to be set; the box center becomes the search
	 * location in every mode.
	 */
	private void search() {
		Logger.v("PoiSearchResultListFragment.search", "(" + searchMode + ") " + searchQuery);

		// cancel previous ongoing search
		if (lastSearchTask != null && lastSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			lastSearchTask.cancel(true);
		}

		// Show loading
		showLoading();

		// Get search type
		ElbedorSearchQuery.SearchType searchType = null;
		// Radius and precision stay null for worldwide searches.
		Integer radius = null, precision = null;

		switch (searchMode) {
			case LOCAL:
				searchType = ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE;
				// Fixed radius of 10 * 1000 = 10000, in the same unit as the region radius, which
				// is measured in meters.
				radius = 10 * 1000;
				precision = 1;
				break;

			case REGION:
				searchType = ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION;
				radius = calculateRegionSearchRadius();
				// Precision is a third of the radius, for example 90000 / 3 = 30000.
				precision = radius / 3;
				break;

			case WORLDWIDE:
				searchType = ElbedorSearchQuery.SearchType.SEARCH_TYPE_WORLDWIDE;
				break;
		}

		// Start the search
		lastSearchStartTime = System.currentTimeMillis();
		// Captured so onError can tell whether the query changed while the search ran.
		final String requestedQuery = searchQuery;
		lastSearchTask = searchManager.search(new ElbedorSearchQuery(searchQuery)
				.setSearchType(searchType)
				.setLocation(new GeoPoint(visibleMapAreaBBox.getCenterLat(), visibleMapAreaBBox.getCenterLng()))
				.setRadius(radius)
				.setPrecision(precision)
				.setVisibleMapAreaBBox(visibleMapAreaBBox)
				.setOnlineTimeLimit(3000L), new SearchResultListener() {

			@Override
			public void onResult(ElbedorSearchResult result) {
				Logger.v("PoiSearchResultListFragment.SearchResultListener.onResult", "(" + searchMode + ") this.searchQuery=" + searchQuery + ", result.getSearchQuery().getQuery()=" + result.getSearchQuery().getQuery());
				// A result counts only while the fragment is resumed and its query still equals
				// the current one; older answers are discarded.
				if (isResumed() && searchQuery != null && searchQuery.equals(result.getSearchQuery().getQuery())) {
					lastSearchResult = result;
					// Worldwide results that did not come from an online search are not shown. The
					// list is cleared and the offline notice appears instead.
					if (isResultDisplayAllowed()) {
						mAdapter.setItems(result.getSearchResults());
					} else {
						mAdapter.clear();
					}
					updateEmptySearchUi();
				}
			}

			@Override
			public void onError(Exception error) {
				Logger.w("PoiSearchResultListFragment.search", "(" + searchMode + ") Search failed", error);
				if (isResumed() && requestedQuery != null && requestedQuery.equals(searchQuery)) {
					showEmptyResult();
				}
			}
		});
	}

	/**
	 * Picks one of three states: offline notice, empty text, or just the list.
	 */
	private void updateEmptySearchUi() {
		if (isResultDisplayAllowed()) {
			if (mAdapter.isEmpty()) {
				showEmptyResult();
			} else {
				showResults();
			}
		} else {
			showWorldwideNotAvailableOffline();
		}
	}

	private boolean isResultDisplayAllowed() {
		// lastSearchResult is read only in worldwide mode and must be non-null there. Every caller
		// sets it before calling.
		return searchMode != PoiSearchActivity.SearchMode.WORLDWIDE || lastSearchResult.isOnlineSearch();
	}

	public void setSearchQuery(String searchQuery) {
		// An unchanged query is ignored, and null resets everything. A one-character query is
		// ignored as well, so the previous query stays in place and no search runs.
		if (this.searchQuery == null || !this.searchQuery.equals(searchQuery)) {
			if (searchQuery == null) {
				// reset
				reset();
			} else if (searchQuery.length() >= 2) {
				// Example: old "berlin", new "berl" gives a substring "berl" that matches, so the
				// typing run continues. New "berlinx" gives "berlin", which does not match, so
				// longestSearchQuery becomes "berlinx" and successful is cleared.
				if (this.searchQuery == null ||
						// query is not a prefix of the previous query
						!(this.searchQuery.substring(0, Math.min(this.searchQuery.length(), searchQuery.length())).equals(searchQuery))) {
					successful = false;
					longestSearchQuery = searchQuery;
				}
				this.searchQuery = searchQuery;
				if (isVisibleToUser) {
					// new query!
					searchTrigger = "change_of_search_term";
					search();
				}
			}
		}
	}

	public void setVisibleMapAreaBBox(VisibleMapAreaBBox visibleMapAreaBBox) {
		this.visibleMapAreaBBox = visibleMapAreaBBox;
	}

	public void setSuccessful() {
		successful = true;
	}

	public List<Place> getItems() {
		return mAdapter.getItems();
	}

	private void showResults() {
		pbEmpty.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.GONE);
		tvOffline.setVisibility(View.GONE);
	}

	private void showLoading() {
		pbEmpty.setVisibility(View.VISIBLE);
		tvEmpty.setVisibility(View.GONE);
		tvOffline.setVisibility(View.GONE);
	}

	private void showEmptyResult() {
		pbEmpty.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.VISIBLE);
		tvOffline.setVisibility(View.GONE);
	}

	private void showWorldwideNotAvailableOffline() {
		pbEmpty.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.GONE);
		tvOffline.setVisibility(View.VISIBLE);
	}

	private int calculateRegionSearchRadius() {
		GeoPoint center = new GeoPoint(visibleMapAreaBBox.getCenterLat(), visibleMapAreaBBox.getCenterLng());
		// Takes the larger latitude and longitude of the two box points, giving the north-east
		// corner.
		GeoPoint corner = new GeoPoint(Math.max(visibleMapAreaBBox.getP1Lat(), visibleMapAreaBBox.getP2Lat()), Math.max(visibleMapAreaBBox.getP1Lng(), visibleMapAreaBBox.getP2Lng()));
		double radius = center.distanceToMeters(corner);
		// At least 60 * 1000 = 60000. Example: a 30000 center-to-corner distance gives 45000,
		// raised to 60000, while 50000 gives 75000.
		return (int) Math.max(60 * 1000, radius * 1.5);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		PoiSearchActivity activity = getInGuideSearchActivity();
		if (activity != null) {
			activity.closeKeyboard();
		}

		// Any scroll state change marks the search as scrolled for tracking and also closes the
		// keyboard.
		hasScrolled = true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

		// No paging before the first result, after the last page, or while a request is pending.
		if (nextPageRequestInProgress || lastSearchResult == null || lastSearchResult.isLastPage()) {
			return;
		}

		// Prefetches when the last visible row is within 25 rows of the end. Example: 40 rows with
		// rows 10 to 19 visible gives 19 > 15, so the next page is requested.
		if (totalItemCount > 0 && lastVisibleItem > totalItemCount - 25) {
			nextPageRequestInProgress = true;

			final ElbedorSearchResult previousPage = lastSearchResult;
			searchManager.search(lastSearchResult.getNextSearchCallable(), new SearchResultListener() {
				@Override
				public void onResult(ElbedorSearchResult result) {
					// An identity check drops the page if a new search replaced lastSearchResult
					// in the meantime. The flag is still cleared so paging can resume.
					if (lastSearchResult == previousPage) {
						lastSearchResult = result;
						List<Place> pois = result.getSearchResults();
						mAdapter.addItems(pois);
					}
					nextPageRequestInProgress = false;
				}

				@Override
				public void onError(Exception error) {
					Logger.w("PoiSearchResultListFragment.onScroll", "Getting next page failed", error);
					nextPageRequestInProgress = false;
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// A null item is logged and ignored.
		lastOpenedPoi = mAdapter.getItem(position);

		if (lastOpenedPoi == null) {
			Logger.e("OnPoiClickListener.onItemClick", "poi was null");
			return;
		}

		final PoiSearchActivity searchActivity = getInGuideSearchActivity();
		if (searchActivity == null) {
			return;
		}

		// Track
		final Map<String, Object> attrs = getGenericSearchTrackingAttrs();
		attrs.put("unique_id", lastOpenedPoi.getUniqueId());
		attrs.put("found_item_list_position", position);
		final Place place = lastOpenedPoi;
		// Location lookup, category attributes and event sending run on the thread pool, off the
		// main thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int mapId = place.getMapId();

				// Get distance from user
				String distanceFromUser = null;
				LocationEngine locationEngine = LocationEngine.getInstance(searchActivity);
				if (locationEngine != null) {
					// Accepts only a location no older than 15 * 60 * 1000 ms, which is 15
					// minutes. Without one, the distance stays null.
					Location location = locationEngine.getRecentLocation(15 * 60 * 1000);
					if (location != null) {
						// The place distance is divided by 1000 and formatted with at most one
						// decimal.
						distanceFromUser = TrackingManager.formatDoubleWithPattern(place.getDistance(location) / 1000.0, "0.#");
					}
				}

				attrs.putAll(TrackingHelper.getAllCategoryParentsAttrs(place));
				attrs.put("map_id", mapId);
				// A map id of 0 is reported as "no".
				attrs.put("user_has_map", mapId != 0 ? "yes" : "no");
				attrs.put("distance_from_user", distanceFromUser);
				TrackingManager.getInstance().tagEvent("In_map_search_found_object", attrs);
			}
		});

		// Successful!
		successful = true;

		// Start
		FrameworkHelper.startViewPoiActivity(searchActivity, lastOpenedPoi, "search");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Refresh possibly updated poi data
		if (lastOpenedPoi != null) {
			// Reloads the opened place from the local database so the list reflects any edits. It
			// is then cleared so the reload happens once per opening.
			lastOpenedPoi.loadFromLocalDb(mContext.getContentResolver());
			lastOpenedPoi = null;
		}
	}

	private PoiSearchActivity getInGuideSearchActivity() {
		return (PoiSearchActivity) getActivity();
	}

	Map<String, Object> getGenericSearchTrackingAttrs() {
		return getGenericSearchTrackingAttrs(false);
	}

	/**
	 * The unsuccessful event passes true so it reports the longest typed query rather than a
	 * shortened one. search_type is null until a result exists, and duration counts seconds since
	 * the last search started.
	 */
	Map<String, Object> getGenericSearchTrackingAttrs(boolean useLongestQuery) {
		final Map<String, Object> attrs = new HashMap<>();
		String query = useLongestQuery ? longestSearchQuery : searchQuery;
		if (query != null) {
			attrs.put("search_term", query);
			attrs.put("search_term_length", query.length());
		}

		attrs.put("search_range", searchMode == PoiSearchActivity.SearchMode.LOCAL ? "local" : searchMode == PoiSearchActivity.SearchMode.REGION ? "region" : "worldwide");
		attrs.put("new_search_trigger", searchTrigger);
		attrs.put("duration", TrackingManager.formatDoubleWithPattern((System.currentTimeMillis() - lastSearchStartTime) / 1000.0, "0.#"));
		attrs.put("search_type", lastSearchResult != null ? (lastSearchResult.isOnlineSearch() ? "search_online" : "search_offline") : null);
		attrs.put("scrolled", hasScrolled ? "yes" : "no");
		attrs.put("number_of_results", mAdapter.getCount());

		return attrs;
	}

	/**
	 * Sends the event only if no place was opened and setSuccessful was not called. The caller
	 * supplies the reason, such as "range_switch" from setUserVisibleHint.
	 */
	void trackUnsuccessfulSearchIfNotSuccessful(String cancelType) {
		if (!successful) {
			final Map<String, Object> attrs = getGenericSearchTrackingAttrs(true);
			attrs.put("cancel_type", cancelType);
			TrackingManager.getInstance().tagEvent("In_map_search_unsuccessful", attrs);
		}
	}
}
