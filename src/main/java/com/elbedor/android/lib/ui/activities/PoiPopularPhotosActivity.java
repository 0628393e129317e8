package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.PoiPopularPhotosAdapter;

import java.util.ArrayList;

/**
 * All popular photos of a place (extra "EXTRA_POPULAR_PHOTOS") in a grid; a photo opens the
 * full-screen pager at that photo.
 */
public class PoiPopularPhotosActivity extends ElbedorActivity implements AdapterView.OnItemClickListener {

	private static final String EXTRA_POPULAR_PHOTOS = "EXTRA_POPULAR_PHOTOS";

	private ArrayList<ImageObject> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenViews.setToolbarContent(this);

		images = getIntent().getParcelableArrayListExtra(EXTRA_POPULAR_PHOTOS);
		if (images == null) {
			images = new ArrayList<ImageObject>();
		}

		GridView grid = new GridView(this);
		grid.setNumColumns(2);
		grid.setAdapter(new PoiPopularPhotosAdapter(this, images, false));
		grid.setOnItemClickListener(this);
		((FrameLayout) findViewById(ScreenViews.CONTAINER_ID)).addView(grid);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PoiImagePagerActivity.class);
		intent.putParcelableArrayListExtra(PoiImagePagerActivity.EXTRA_IMAGES, images);
		intent.putExtra(PoiImagePagerActivity.EXTRA_POSITION, position);
		startActivity(intent);
	}
}
