/*
 * Binds recommended places into recycler cards showing category, name, distance, a cover and a
 * save toggle. Tapping a card opens that place's screen with a hop count one higher than the
 * current PoiActivity's. Tapping the save icon flips the place's saved flag, writes it through the
 * ContentResolver and reloads every listed place from the local store. Positions travel as view
 * tags from onBindViewHolder to the holder's click handler and back into mPlaces, and covers
 * arriving after binding are reported to the host through OnSetImageListener.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;
import com.elbedor.android.lib.ui.activities.PoiActivity;

import java.util.List;

public class PoiRecommendationAdapter extends RecyclerView.Adapter<PoiRecommendationAdapter.ViewHolder> {

    public interface OnSetImageListener {
        void onCoverSetImage(int position);
    }

    /**
     * onSaveClick also receives the tapped icon so it can be switched without a rebind.
     */
    public interface PoiClickListener {
        void onItemClick(int position);
        void onSaveClick(int position, ImageView ivSave);
    }

    private Context mContext;
    private List<Place> mPlaces;
    private OnSetImageListener mOnSetImageListener;

    public PoiRecommendationAdapter(Context context, List<Place> places, OnSetImageListener onSetImageListener) {
        this.mContext = context;
        this.mPlaces = places;
        this.mOnSetImageListener = onSetImageListener;
    }

    @Override
    public PoiRecommendationAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.item_poi_recommendation, null);
        // Both callbacks look up the place by position in the current mPlaces.
        ViewHolder viewHolder = new ViewHolder(itemView, new PoiClickListener() {
            @Override
            public void onItemClick(int position) {
                // Counts how many recommendation screens deep the user is. If the current
                // PoiActivity reports 2, the new screen gets 3; with no count or another context
                // type it gets 1.
                Integer numHops = null;
                if (mContext instanceof PoiActivity) {
                    numHops = ((PoiActivity) mContext).getNumPoiRecommendationHops();
                }
                if (numHops == null) {
                    numHops = 0;
                }
                numHops++;
                // The context must be an Activity here, or the cast throws.
                FrameworkHelper.startViewPoiActivity((Activity) mContext,
                        mPlaces.get(position), "poi_screen_recommendation", numHops);
                TrackingManager.getInstance().tagEvent("poi_recommendation_open",
                        "num_hops", numHops);
            }

            @Override
            public void onSaveClick(int position, ImageView ivSave) {
                onSaveClicked(mPlaces.get(position), ivSave);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PoiRecommendationAdapter.ViewHolder viewHolder, int position) {
        Place poi = mPlaces.get(position);
        viewHolder.tvName.setText(poi.getLocalizedName());
        viewHolder.tvDistance.setText(getFormattedDistance(poi));
        // Both tags carry the position that ViewHolder.onClick hands to the listener.
        viewHolder.llItem.setTag(position);

        viewHolder.ivSave.setTag(position);
        if (poi.isSaved()) {
            viewHolder.ivSave.setImageResource(R.drawable.ic_discover_saved);
        } else {
            viewHolder.ivSave.setImageResource(R.drawable.ic_discover_save);
        }

        // The primary category is used without a null check, so every place must have one.
        Category primaryCategory = poi.getPrimaryCategory();
        viewHolder.tvCategory.setText(primaryCategory.getLocalizedName());
        // The category placeholder stays shown when the place has no id or the loader has no
        // bitmap yet.
        viewHolder.ivCover.setImageResource(primaryCategory.getPhotoPlaceholderDrawableResourceId());

        if (poi.getUniqueId() != 0) {
            viewHolder.ivCover.setImageBitmap(loadImage(poi.getUniqueId(), position));
        }
    }

    @Override
    public int getItemCount() {
        return mPlaces.size();
    }

    /**
     * Only late responses notify the host; an immediate bitmap is returned through getBitmap to
     * onBindViewHolder.
     */
    private Bitmap loadImage(long uniqueId, final int position) {
        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.SMALL, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && mOnSetImageListener != null && !isImmediate) {
                    mOnSetImageListener.onCoverSetImage(position);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiRecommendationAdapter#loadImage", "Image error");
            }
        }).getBitmap();
    }

    /**
     * Toggles and persists first, then reloads all places, then sets the icon. The save event
     * fires only when the place ends up saved; unsaving just swaps the icon.
     */
    private void onSaveClicked(Place place, ImageView ivSave) {
        place.setSaved(!place.isSaved());
        place.persist(mContext.getContentResolver());

        // Reloads this place too, so the icon and event below follow the state read back from the
        // store.
        refreshPoiData();

        if (place.isSaved()) {
            ivSave.setImageResource(R.drawable.ic_discover_saved);
            PlaceUtilities.tagSaveEvent(place, "poi_screen_recommendations", null);
        } else {
            ivSave.setImageResource(R.drawable.ic_discover_save);
        }
    }

    /**
     * Reloads each place in mPlaces from the local database in place, so n places mean n loads on
     * the calling thread.
     */
    public void refreshPoiData() {
        ContentResolver contentResolver = mContext.getContentResolver();
        for (Place poi : mPlaces) {
            poi.loadFromLocalDb(contentResolver);
        }
    }

    /**
     * Uses a fix no older than 15 minutes (900000 ms). With no engine or no recent fix it returns
     * null, and the distance text is cleared.
     */
    private String getFormattedDistance(Place place) {
        LocationEngine locationEngine = LocationEngine.getInstance(mContext);
        if (locationEngine != null) {
            Location center = locationEngine.getRecentLocation(DateUtils.MINUTE_IN_MILLIS * 15);
            if (center != null) {
                return UnitHelper.getFormattedDistance(mContext, place.getDistance(center));
            }
        }
        return null;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        ImageView ivCover;
        TextView tvCategory;
        TextView tvName;
        ImageView ivSave;
        TextView tvDistance;
        PoiClickListener mListener;

        public ViewHolder(View itemView, PoiClickListener listener) {
            super(itemView);
            mListener = listener;
            llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tvCategory = (TextView) itemView.findViewById(R.id.tv_category);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            ivSave = (ImageView) itemView.findViewById(R.id.iv_save);
            tvDistance = (TextView) itemView.findViewById(R.id.tv_distance);
            llItem.setOnClickListener(this);
            ivSave.setOnClickListener(this);
        }

        /**
         * Dispatches by view id. The position comes from the tag set in onBindViewHolder, and the
         * save icon is passed along so its image can change.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ll_item) {
                mListener.onItemClick((Integer) v.getTag());
            } else if (v.getId() == R.id.iv_save) {
                mListener.onSaveClick((Integer) v.getTag(),(ImageView) v);
            }
        }
    }
}
