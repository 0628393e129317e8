package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.DiscoverListFragment;
import com.elbedor.android.lib.ui.fragments.MonetizationStoryFragment;
import com.elbedor.android.lib.ui.fragments.PoiStoryFragment;
import com.elbedor.android.lib.ui.fragments.TagSelectorFragment;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

/**
 * The discover feed: the DiscoverListFragment lists the hub's messages; a message opens its story
 * on top of the list (POI story, monetization story, interest selection), a web message opens the
 * web screen and the ad slot's purchase banner starts the upsell. The stories bring their own
 * toolbar, whose navigation button returns to the list.
 */
public class DiscoverActivity extends InAppPurchaseActivity implements DiscoverListFragment.OnDiscoverItemClickListener,
		OnTagSelectedListener {

	private static final String CAME_FROM_DISCOVER = "discover";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setContainerContent(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, new DiscoverListFragment()).commit();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// also after re-creation, when the framework built the fragment without its listener
		if (fragment instanceof TagSelectorFragment) {
			((TagSelectorFragment) fragment).setOnTagSelectedListener(this);
			((TagSelectorFragment) fragment).setSource(HubUserTag.UserTagUpdateSource.InterestRequestMessage);
		}
	}

	@Override
	public void onDiscoverItemClick(HubMessage hubMessage, int position) {
		HubMessage.MessageType type = hubMessage.getType();
		if (type == null) {
			return;
		}
		switch (type) {
			case SinglePoi:
			case MultiPoi:
				showStory(PoiStoryFragment.newInstance(hubMessage.getId(), position));
				break;
			case Monetization:
				showStory(MonetizationStoryFragment.newInstance(hubMessage.getId(), position));
				break;
			case InterestSelection:
				getIntent().putExtra(TagSelectorFragment.EXTRA_CAME_FROM, CAME_FROM_DISCOVER);
				TagSelectorFragment tagSelector = new TagSelectorFragment();
				tagSelector.setArguments(DiscoverStoryFragment.getArguments(hubMessage.getId(), position));
				showStory(tagSelector);
				break;
			case Web:
				FrameworkHelper.startWebViewActivity(this, hubMessage.getTitle(), hubMessage.getUrl());
				break;
			case NativeAd:
				upsellLiteToProOrGuidesToLite(R.string.buy_plus_banner_text, "discover_native_ad");
				break;
			default:
				Logger.d("DiscoverActivity.onDiscoverItemClick", "nothing to open for " + type);
				break;
		}
	}

	private void showStory(Fragment story) {
		getSupportFragmentManager().beginTransaction()
				.replace(ScreenViews.CONTAINER_ID, story)
				.addToBackStack(null)
				.commit();
	}

	/** The navigation button of a story's toolbar: an arrow back to the list. */
	public void setNavigationIcon(Toolbar toolbar) {
		toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
	}

	public void navigateAction(Toolbar toolbar) {
		onBackPressed();
	}

	@Override
	public void tagSelected(HubTag hubTag) {
	}

	@Override
	public void tagSelectionFinished() {
		onBackPressed();
	}
}
