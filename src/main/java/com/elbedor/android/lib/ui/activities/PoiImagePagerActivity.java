package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiImagePagerFragment;

import java.util.ArrayList;

/**
 * Full-screen photos of a place (extra EXTRA_IMAGES), opened at EXTRA_POSITION, hosting the
 * PoiImagePagerFragment.
 */
public class PoiImagePagerActivity extends ElbedorActivity {

	public static final String EXTRA_IMAGES = "EXTRA_POPULAR_PHOTOS";
	public static final String EXTRA_POSITION = "EXTRA_POSITION";

	private static final String STATE_POSITION = "state_position";

	private ArrayList<ImageObject> images;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
		if (images == null) {
			images = new ArrayList<ImageObject>();
		}
		position = savedInstanceState != null ? savedInstanceState.getInt(STATE_POSITION)
				: getIntent().getIntExtra(EXTRA_POSITION, 0);
		super.onCreate(savedInstanceState);
		ScreenViews.setContainerContent(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(ScreenViews.CONTAINER_ID, new PoiImagePagerFragment()).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PoiImagePagerFragment fragment = (PoiImagePagerFragment) getSupportFragmentManager().findFragmentById(ScreenViews.CONTAINER_ID);
		outState.putInt(STATE_POSITION, fragment != null ? fragment.getPagerPosition() : position);
	}

	public ArrayList<ImageObject> getImages() {
		return images;
	}

	public int getPosition() {
		return position;
	}
}
