/*
 * Shows the user's saved places grouped per map in a list, with a placeholder scroll view when
 * there are none, and sets the host activity's title to a pluralized total. set() receives places
 * keyed by map id, turns each group into a SavesMapData row, sorts the rows by name, puts the
 * group with a non-positive key first, then refreshes the adapter and calls updateUi. onResume
 * calls updateUi again with the count kept from the last set(). Both need onCreateView to have run
 * first, because they use the adapter and placeholder view it creates.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.activities.SavesWorldwideActivity;
import com.elbedor.android.lib.ui.adapters.SavesListWorldwideAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SavesWorldwideFragment extends ElbedorFragment implements SavesListWorldwideAdapter.OnSaveListClickListener, SavesListWorldwideAdapter.OnSaveListCoverImageListener {
    /**
     * The call in onItemClick goes through the activity, so a result with this code reaches the
     * activity's onActivityResult, not this fragment's.
     */
    private static final int REQUEST_CODE_SAVES = 100;

    /**
     * Assigned in onAttach, so onCreateView can pass it to the layout manager and the adapter.
     */
    Context mContext;

    private RecyclerView listView;
    private SavesListWorldwideAdapter mAdapter;
    private ScrollView svNoWorldwideSave;
    /**
     * Total number of places from the last set() call. It stays zero until then, so the
     * placeholder shows first.
     */
    private int savesCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saves_worldwide, null);
        listView = (RecyclerView) view.findViewById(R.id.fragment_saves_lv);
        listView.setLayoutManager(new LinearLayoutManager(mContext));

        svNoWorldwideSave = (ScrollView) view.findViewById(R.id.sv_no_worldwide_save);
        // The adapter starts with no list until set() supplies one. This fragment is passed as
        // both the row-click listener and the cover-image listener.
        mAdapter = new SavesListWorldwideAdapter(mContext, null, this, this);
        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    public void updateUi() {
        if(savesCount > 0) {
            svNoWorldwideSave.setVisibility(View.GONE);
        } else {
            svNoWorldwideSave.setVisibility(View.VISIBLE);
        }

        SavesWorldwideActivity activity = getSavesWorldwideActivity();
        if(activity != null) {
            // getQuantityString picks the plural form from savesCount and also formats the number
            // into it, so 1 and 3 get different wording.
            activity.setTitle(getResources().getQuantityString(R.plurals.saved_places_worldwide, savesCount, savesCount));
        }
    }

    /**
     * Returns the host only when it is a SavesWorldwideActivity, otherwise null, so updateUi
     * retitles only that activity.
     */
    private SavesWorldwideActivity getSavesWorldwideActivity() {
        Activity activity = getActivity();
        if (activity instanceof SavesWorldwideActivity) {
            activity = (SavesWorldwideActivity) activity;
        } else {
            activity = null;
        }
        return (SavesWorldwideActivity) activity;
    }

    /**
     * Example: keys {0: 2 places, 7: 3 places, 4: 1 place}, with map 7 named Rome and map 4 named
     * Berlin, give rows [Worldwide Saves, Berlin, Rome] and a count of 6. A null input hands the
     * adapter a null list and sets the count to 0.
     */
    public void set(SparseArray<List<Place>> savesWorldWide) {
        List<SavesMapData> savesMapDataList = null;
        SavesMapData worldwide = null;
        // This local shadows the field. The field is written only after the adapter has been
        // updated.
        int savesCount = 0;
        if (savesWorldWide != null)
        {
            savesMapDataList = new ArrayList<SavesMapData>();
            for (int i = 0; i < savesWorldWide.size(); i++) {
                int mapId = savesWorldWide.keyAt(i);
                List<Place> saves = savesWorldWide.valueAt(i);
                // Places are counted before the map lookup, so a group whose map is not found
                // still adds to the total even though it gets no row.
                savesCount += saves.size();

                // Any key of zero or below becomes the single worldwide row with id -1. If several
                // such keys exist, the last one iterated replaces the earlier ones.
                if (mapId > 0) {
                    DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(mapId);

                    if (map != null) {
                        String name = map.getNameLocalized();
                        savesMapDataList.add(new SavesMapData(mapId, name, saves));
                    }
                } else {
                    worldwide = new SavesMapData(-1, "Worldwide Saves", saves);
                }
            }

            // The sort uses SavesMapData.compareTo, which orders by name ignoring case. The
            // worldwide row is inserted afterwards at index 0, so it stays on top whatever its
            // name.
            Collections.sort(savesMapDataList);
            if (worldwide != null) {
                savesMapDataList.add(0, worldwide);
            }
        }

        mAdapter.setSavesList(savesMapDataList);
        mAdapter.notifyDataSetChanged();
        this.savesCount = savesCount;

        updateUi();
    }

    @Override
    public void onItemClick(int position) {
        SavesMapData savesMapData = mAdapter.getItem(position);
        Activity activity = getActivity();
        if(activity != null) {
            int mapId = savesMapData.getMapId();
            // A positive map id passes the id and true. The worldwide row (-1) passes null and
            // false.
            activity.startActivityForResult(SavesActivity.getShowSavesIntent(activity, mapId > 0 ? Integer.valueOf(mapId) : null, mapId > 0), REQUEST_CODE_SAVES);
        }
    }

    @Override
    public void onImageLoaded(int position) {
        if (mAdapter != null) {
            // RecyclerView throws IllegalStateException if the adapter is notified while it
            // computes layout, so in that case this refresh is skipped.
            if (!listView.isComputingLayout()) {
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * One list row: a map id, a display name and that map's places. The list is held by reference,
     * not copied.
     */
    public class SavesMapData implements Comparable<SavesMapData> {
        private int mapId;
        private String name;
        private List<Place> saves;

        SavesMapData(int mapId, String name, List<Place> saves) {
            this.mapId = mapId;
            this.name = name;
            this.saves = saves;
        }

        public int getCount() {
            return saves.size();
        }

        public List<Place> getSaves() {
            return saves;
        }

        public int getMapId() {
            return mapId;
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(@NonNull SavesMapData o) {
            // Used only by the sort in set(). Names that differ only in case compare as equal.
            return name.compareToIgnoreCase(o.name);
        }
    }
}
