/*
 * Shows recommendations as one author view per rating. The list comes from saved state, otherwise
 * from the host intent's extra, otherwise it starts empty. Each source is read only while the
 * field is null, so the list is kept once set. onResume groups the ratings by author id and
 * rebuilds the container from scratch.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.Recommendation;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.PoiRecommendationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewRatingsFragment extends ElbedorFragment {

    public final static String EXTRA_RECOMMENDATIONS = "recommendations";

    private ArrayList<Recommendation> ratings = null;

    private LayoutInflater inflater = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("ViewRatingsFragment.onCreateView");
        View v = inflater.inflate(R.layout.viewratings_fragment, container, false);
        if (ratings == null && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_RECOMMENDATIONS)) {
            this.ratings = savedInstanceState.getParcelableArrayList(EXTRA_RECOMMENDATIONS);
        }
        this.inflater = inflater;
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.ratings != null) {
            outState.putParcelableArrayList(EXTRA_RECOMMENDATIONS, this.ratings);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.ratings == null && getActivity().getIntent().hasExtra(EXTRA_RECOMMENDATIONS)) {
            this.ratings = getActivity().getIntent().getParcelableArrayListExtra(EXTRA_RECOMMENDATIONS);
        }

        if (this.ratings == null) {
            this.ratings = new ArrayList<Recommendation>();
        }

        // Groups ratings by author: ratings by authors 5, 8, 5 become {5: [r1, r3], 8: [r2]}.
        // HashMap key order is unspecified, so author groups may appear in any order, while each
        // author's ratings keep their list order.
        Map<Long, List<Recommendation>> ratingsByUser = new HashMap<Long, List<Recommendation>>();
        for (Recommendation rating : this.ratings) {
            long userId = rating.getAuthor_hub_id();
            if (!ratingsByUser.containsKey(userId)) {
                ratingsByUser.put(userId, new ArrayList<Recommendation>());
            }
            ratingsByUser.get(userId).add(rating);
        }

        LinearLayout users = (LinearLayout) getActivity().findViewById(R.id.viewratings_fragment_users);
        // Clearing first stops repeated resumes from adding duplicate views.
        users.removeAllViews();
        for (long userId : ratingsByUser.keySet()) {
            for (Recommendation r : ratingsByUser.get(userId)) {
                PoiRecommendationView v = new PoiRecommendationView(getActivity());
                v.setData(r.getAuthor_picture(), r.getAuthor_name(), r.getMessage());
                users.addView(v);
            }
        }
    }
}
