package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.ViewRatingsFragment;

/**
 * The recommendations of a place, grouped by author. The ViewRatingsFragment reads them from this
 * activity's intent extra ViewRatingsFragment.EXTRA_RECOMMENDATIONS ("recommendations").
 */
public class ViewRatingsActivity extends ElbedorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenViews.setToolbarContent(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ScreenViews.CONTAINER_ID, new ViewRatingsFragment()).commit();
        }
    }
}
