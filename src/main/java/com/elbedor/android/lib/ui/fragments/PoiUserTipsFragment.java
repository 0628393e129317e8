/*
 * Lists a place's user tips. Both the tips and the tracking attributes are read from the hosting
 * PoiUserTipsActivity when the view is created and handed together to a PoiUserTipsAdapter. The
 * host must be that activity type, and onAttach stores it before onCreateView casts it.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.ui.activities.PoiUserTipsActivity;
import com.elbedor.android.lib.ui.adapters.PoiUserTipsAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.ArrayList;
import java.util.Map;

public class PoiUserTipsFragment extends ElbedorFragment {

    Context mContext;
    View rootView;

    ArrayList<HubTip> tips;
    PoiUserTipsAdapter adapter;
    ListView lvPoiTips;
    Map<String, Object> attrs;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_poi_user_tips,
                                    null);

        // The tips and attributes are read once per view creation. The adapter is built from those
        // references.
        tips = ((PoiUserTipsActivity) mContext).getTips();
        attrs = ((PoiUserTipsActivity) mContext).getTrackingAttrs();

        lvPoiTips = (ListView) rootView.findViewById(R.id.lv_poi_tips);
        adapter = new PoiUserTipsAdapter(mContext, tips, attrs);

        lvPoiTips.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the casts in onCreateView, which run after attach.
        mContext = context;
    }


}
