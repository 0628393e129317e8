/*
 * Supplies a three-page onboarding pager: two image-and-caption pages followed by a tag selector
 * page. The adapter also acts as the tag selector's listener. When the user finishes choosing
 * tags, it forwards that to the hosting launch activity, which ends onboarding.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.fragments.OnboardingImageFragment;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

public class OnboardingAdapter extends FragmentStatePagerAdapter implements OnTagSelectedListener {

    private Context mContext;

    /**
     * Must match the cases in getItem, where positions 0 to 2 each map to one page.
     */
    private final int PAGES = 3;

    public OnboardingAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        ElbedorFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new OnboardingImageFragment(R.drawable.onboarding_1, mContext.getString(R.string.onboarding_1));
                break;
            case 1:
                fragment = new OnboardingImageFragment(R.drawable.onboarding_2, mContext.getString(R.string.onboarding_2));
                break;
            case 2:
                // Passes itself as the listener, which is how tagSelectionFinished below gets
                // called.
                fragment = new TagSelectorFragment(this, HubUserTag.UserTagUpdateSource.OnboardingScreen);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGES;
    }

    /**
     * The context given to the constructor must be an AppLaunchActivity, or this cast throws
     * ClassCastException.
     */
    @Override
    public void tagSelectionFinished() {
        ((AppLaunchActivity) mContext).notifyOnboardingFinished();
    }

    /**
     * Single selections need no action here; only the finish event matters.
     */
    @Override
    public void tagSelected(HubTag tag) {
    }
}
