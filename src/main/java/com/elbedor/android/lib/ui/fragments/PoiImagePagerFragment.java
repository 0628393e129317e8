/*
 * Shows a swipeable gallery of a place's images. It takes the image list and the starting index
 * from its host PoiImagePagerActivity when the view is created, and reports which page is
 * currently shown.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.PoiImagePagerActivity;
import com.elbedor.android.lib.ui.adapters.PoiImagePagerAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.TouchImageViewPager;

public class PoiImagePagerFragment extends ElbedorFragment {

    private TouchImageViewPager mViewPager;
    private PoiImagePagerAdapter mAdapter;

    public PoiImagePagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poi_image_pager, container, false);
        mViewPager = (TouchImageViewPager) root.findViewById(R.id.pager);
        mAdapter = new PoiImagePagerAdapter(getActivity(), ((PoiImagePagerActivity) getActivity()).getImages());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(((PoiImagePagerActivity) getActivity()).getPosition());
        return root;
    }

    public int getPagerPosition() {
        // Returns 0 before onCreateView has created the pager; otherwise returns the index of the
        // current page.
        return mViewPager == null ? 0 : mViewPager.getCurrentItem();
    }
}
