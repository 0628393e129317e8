/*
 * Explains that a map has no saved places, naming the map passed in through the arguments set by
 * newInstance, and offers a link to saves worldwide. The global save count is queried from the
 * content resolver when the view is created. When that count is zero the link area is hidden;
 * otherwise the link shows the count in its plural text. Tapping the link asks the hosting
 * SavesActivity to open the worldwide saves screen.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class SavesNoSavesInMapFragment extends ElbedorFragment implements View.OnClickListener {

    private static final String ARG_MAP_NAME = "ARG_MAP_NAME";

    private TextView tvTitle;
    private RelativeLayout rlOtherGuide;
    private TextView tvSummary;
    private TextView tvOtherGuides;

    public static SavesNoSavesInMapFragment newInstance(final String mapName) {
        SavesNoSavesInMapFragment frag = new SavesNoSavesInMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MAP_NAME, mapName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_saves_no_saves_in_map, null);

        tvTitle = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_title);
        tvSummary = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_summary);
        tvOtherGuides = (TextView) v.findViewById(R.id.fragment_saves_no_saves_in_map_other_guides);
        rlOtherGuide = (RelativeLayout) v.findViewById(R.id.rl_saves_no_saves_bottom_view);
        tvOtherGuides.setOnClickListener(this);

        // The arguments are expected to come from newInstance, which stores the map name under
        // ARG_MAP_NAME.
        String mapName = getArguments().getString(ARG_MAP_NAME);
        showData(mapName, PlaceFactory.queryGlobalSaveCount(getActivity().getContentResolver()));

        return v;
    }

    private void showData(String mapName, int globalSavesCount) {

        tvTitle.setText(getString(R.string.saves_no_saved_places_in_city, mapName));
        tvSummary.setText(getString(R.string.saves_there_are_no_saved_places_in_map, mapName));

        if (globalSavesCount == 0) {
            // hide if no global saves
            rlOtherGuide.setVisibility(View.GONE);
        } else {
            // The count picks the plural form and also fills the placeholder; for example, 3
            // selects the form for three and shows 3.
            tvOtherGuides.setText(getResources().getQuantityString(R.plurals.saved_places_worldwide, globalSavesCount, globalSavesCount));

        }
    }

    private SavesActivity getSavesActivity() {
        return (SavesActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        // The id check ensures only the other-guides text, the one view registered with this
        // listener, triggers the action.
        if (v.getId() == R.id.fragment_saves_no_saves_in_map_other_guides) {
            getSavesActivity().startSavesWorldwideActivity();
        }
    }


}
