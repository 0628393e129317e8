/*
 * Fills a list with up to 25 places found by one region search around the centre of the map box
 * passed in the activity's intent, and opens a place's page when its row is tapped. The fragment
 * and its adapter share one list of places. Search results replace that list's contents and the
 * adapter is told to redraw. A result coming back from a place page reloads every listed place
 * from the local database before one redraw.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.TopPoiActivity;
import com.elbedor.android.lib.ui.adapters.AccommodationsListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment of TopPoiActivity's layout: the best places in the visible map area given by the
 * activity's extras, as rows of the top_poi_item layout; a row opens the place's page.
 */
public class TopPoiFragment extends ElbedorFragment implements AdapterView.OnItemClickListener {

    /**
     * Sent as hits per page, so one search fills at most this many rows.
     */
    private static final int MAX_TOP_PLACES = 25;
    // the smallest radius of the region search of the place search
    private static final int REGION_RADIUS_METERS = 60 * 1000;

    /**
     * Owned by the fragment and handed to the adapter once. It is changed in place and never
     * replaced, so the adapter always sees the current contents.
     */
    private final List<Place> places = new ArrayList<Place>();
    private AccommodationsListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new AccommodationsListAdapter(getActivity(), places, "");
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The search starts each time the view is built, so a recreated view asks again. The list
        // stays empty until the answer arrives.
        search();
        return list;
    }

    private void search() {
        VisibleMapAreaBBox bbox = getActivity().getIntent().getParcelableExtra(TopPoiActivity.EXTRA_VISIBLE_MAP_AABB);
        // Without the box there is no centre to search around, so the list stays empty.
        if (bbox == null) {
            return;
        }
        // Region search centred on the box, with radius 60 000 m and precision 60 000 / 3 = 20 000
        // m, and the box itself passed along with the query.
        ElbedorSearchQuery query = new ElbedorSearchQuery()
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_REGION)
                .setLocation(new GeoPoint(bbox.getCenterLat(), bbox.getCenterLng()))
                .setRadius(REGION_RADIUS_METERS)
                .setPrecision(REGION_RADIUS_METERS / 3)
                .setVisibleMapAreaBBox(bbox)
                .setHitsPerPage(MAX_TOP_PLACES);
        SearchManager.getInstance().search(query, new SearchResultListener() {
            @Override
            public void onResult(ElbedorSearchResult result) {
                // The answer comes after the request. If the view is gone by then, the result is
                // dropped. A null result list leaves the current rows as they are.
                if (getView() != null && result.getSearchResults() != null) {
                    places.clear();
                    places.addAll(result.getSearchResults());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception error) {
                // A failed search only logs, and the rows already shown stay.
                Logger.w("TopPoiFragment.search", "search failed", error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list is built without header rows, so the click position indexes places directly.
        FrameworkHelper.startViewPoiActivity(getActivity(), places.get(position), "top_places");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a place page may have changed a save
        for (Place place : places) {
            // Each place re-reads its stored state, and then a single redraw covers them all.
            place.loadFromLocalDb(getActivity().getContentResolver());
        }
        adapter.notifyDataSetChanged();
    }
}
