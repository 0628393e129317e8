/*
 * Lists the places of a POI story in a ListView, one row per entry of the place list and in that
 * list's order. Rows are reused through convertView, and every field is set again each time so
 * that a recycled row never keeps the previous place's data. Cover thumbnails come from the image
 * loader. A bitmap available at once is set directly, and a later arrival calls
 * notifyDataSetChanged so getView runs again and asks for the image once more. refreshPoiData
 * reloads each place from the local database in place but does not notify the list itself.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubPoiStory;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

/**
 * Rows of a discover POI story: one per place found for the story, in the story's order, with
 * cover, name, category and location.
 */
public class PoiStoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<HubPoiStory> mStories;
    private final List<Place> mPlaces;

    public PoiStoryAdapter(Context context, List<HubPoiStory> stories, List<Place> places) {
        this.mContext = context;
        this.mStories = stories;
        this.mPlaces = places;
    }

    @Override
    public int getCount() {
        // size() is called directly, so the place list must not be null.
        return mPlaces.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlace(position);
    }

    public Place getPlace(int position) {
        return mPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The place's unique id serves as the row id, so a row keeps its id when rows shift.
        return mPlaces.get(position).getUniqueId();
    }

    /** Reloads the places from the local database, e.g. after the place page changed a save. */
    public void refreshPoiData() {
        ContentResolver contentResolver = mContext.getContentResolver();
        for (Place place : mPlaces) {
            // Updates the existing Place objects, so the list keeps its order and size.
            place.loadFromLocalDb(contentResolver);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A row is inflated only when no recycled row is passed in.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_list_poi, parent, false);
        }
        Place place = mPlaces.get(position);

        ((TextView) v.findViewById(R.id.item_list_save_tv_title)).setText(place.getLocalizedName());
        ((TextView) v.findViewById(R.id.item_list_save_tv_location)).setText(place.getLocalizedLocationDescription());
        // Story rows show no score, price level or distance, so these parts of the shared list
        // layout are hidden or emptied every time.
        v.findViewById(R.id.item_list_tv_score).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.item_list_save_tv_price_level)).setText(null);
        ((TextView) v.findViewById(R.id.item_list_save_tv_distance)).setText(null);

        Category category = place.getPrimaryCategory();
        TextView tvCategory = (TextView) v.findViewById(R.id.item_list_save_tv_category);
        ImageView ivCategory = (ImageView) v.findViewById(R.id.iv_save_list_category);
        // Without a primary category, both the text and the icon are cleared, so nothing from a
        // recycled row remains.
        if (category != null) {
            tvCategory.setText(category.getLocalizedName());
            ivCategory.setImageResource(category.getNewCategoryIconDrawableResourceId());
        } else {
            tvCategory.setText(null);
            ivCategory.setImageDrawable(null);
        }

        ImageView ivImage = (ImageView) v.findViewById(R.id.iv_save_list_image);
        // Set to transparent first, so a recycled row does not show another place's cover while
        // this one loads.
        ivImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A place with unique id 0 gets no cover request and keeps the transparent image.
        if (place.getUniqueId() != 0) {
            // loadImage returns null when nothing is available yet; the row then stays empty until
            // the late response triggers a redraw.
            ivImage.setImageBitmap(loadImage(place.getUniqueId()));
        }
        return v;
    }

    private Bitmap loadImage(long uniqueId) {
        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Only a late, non-immediate response refreshes the list. An immediate one happens
                // inside getView, which already uses the returned bitmap, and notifying from there
                // would start getView again in a loop.
                if (response.getBitmap() != null && !isImmediate) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiStoryAdapter.loadImage", "Image error");
            }
        }).getBitmap();
    }
}
