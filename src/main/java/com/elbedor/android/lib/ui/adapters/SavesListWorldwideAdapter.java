/*
 * Shows groups of saved places in a RecyclerView, each card with the group name, a pluralised
 * place count and a large cover image taken from one place in the group.
 * imageTryCountsPerSavesGroup holds, for each group position, the index of the place whose cover
 * is being tried. onBindViewHolder skips places with unique id 0, and loadImage's error handler
 * moves on to the next place and requests again. Covers that arrive later are reported through
 * OnSaveListCoverImageListener with the group position; card clicks are reported through
 * OnSaveListClickListener.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.fragments.SavesWorldwideFragment;

import java.util.ArrayList;
import java.util.List;

public class SavesListWorldwideAdapter extends RecyclerView.Adapter<SavesListWorldwideAdapter.ViewHolder> {
    private Context mContext;
    private List<SavesWorldwideFragment.SavesMapData> items;
    /**
     * One counter per group, indexed by the same position as items.
     */
    private List<Integer> imageTryCountsPerSavesGroup;
    private OnSaveListClickListener onSaveListClickListener;
    private OnSaveListCoverImageListener onSaveListCoverImageListener;

    public interface OnSaveListClickListener {
        void onItemClick(int position);
    }

    public interface OnSaveListCoverImageListener {
        void onImageLoaded(int position);
    }

    public SavesListWorldwideAdapter(Context context, List<SavesWorldwideFragment.SavesMapData> items,
                                     OnSaveListClickListener onSaveListClickListener,
                                     OnSaveListCoverImageListener onSaveListCoverImageListener) {
        this.mContext = context;
        setSavesList(items);
        this.onSaveListClickListener = onSaveListClickListener;
        this.onSaveListCoverImageListener = onSaveListCoverImageListener;
    }

    public void setSavesList(List<SavesWorldwideFragment.SavesMapData> items) {
        this.items = items;
        // A new list of zeros is built on every call, so a new list starts the cover search again
        // from the first place; a null list leaves the counters empty.
        imageTryCountsPerSavesGroup = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                imageTryCountsPerSavesGroup.add(0);
            }
        }
    }

    public SavesWorldwideFragment.SavesMapData getItem(int position) {
        return items.get(position);
    }

    @Override
    public SavesListWorldwideAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_list_saves_worldwide, null);
        // The wrapper checks the outer listener for null on each click, so a null listener given
        // to the constructor just makes clicks do nothing.
        ViewHolder viewHolder = new ViewHolder(v, new OnSaveListClickListener() {
            @Override
            public void onItemClick(int position) {
                if (onSaveListClickListener != null) {
                    onSaveListClickListener.onItemClick(position);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SavesListWorldwideAdapter.ViewHolder holder, final int position) {
        final SavesWorldwideFragment.SavesMapData savesGroup = items.get(position);

        // The position is stored as the row's tag on every bind, so a recycled holder reports its
        // current position to ViewHolder.onClick.
        holder.rlItem.setTag(position);
        holder.tvName.setText(savesGroup.getName());
        // The count picks the plural form and is also the format argument, so 1 and 3 choose
        // different forms of saved_places.
        holder.tvCount.setText(mContext.getResources().getQuantityString(R.plurals.saved_places, savesGroup.getCount(), savesGroup.getCount()));
        // This colour shows behind the cover while no bitmap is set.
        holder.ivCover.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_poi_accommodation_cover));

        List<Place> pois = savesGroup.getSaves();
        if (pois != null && pois.size() > 0) {
            // Example: unique ids [0, 0, 42] with counter 0 store 1, then 2, then request id 42
            // and break with the counter at 2; later binds start from 2. If every id is 0, the
            // counter reaches the size and no image is requested.
            int trycount = imageTryCountsPerSavesGroup.get(position);
            while (trycount < pois.size()) {
                long uniqueIdToTry = pois.get(trycount).getUniqueId();
                if (uniqueIdToTry != 0) {
                    holder.ivCover.setImageBitmap(loadImage(uniqueIdToTry, position, pois));
                    break;
                }
                imageTryCountsPerSavesGroup.set(position, ++trycount);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnSaveListClickListener listener;
        RelativeLayout rlItem;
        ImageView ivCover;
        TextView tvName;
        TextView tvCount;

        public ViewHolder(View itemView, OnSaveListClickListener listener) {
            super(itemView);
            this.listener = listener;
            rlItem = (RelativeLayout) itemView.findViewById(R.id.rl_item);
            ivCover = (ImageView) itemView.findViewById(R.id.item_list_saves_worldwide_iv_cover);
            tvName = (TextView) itemView.findViewById(R.id.item_list_saves_worldwide_tv_name);
            tvCount = (TextView) itemView.findViewById(R.id.item_list_saves_worldwide_tv_count);
            rlItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (this.listener != null) {
                // The tag is the Integer position set in onBindViewHolder.
                this.listener.onItemClick((Integer) view.getTag());
            }
        }
    }

    /**
     * Requests the LARGE cover for one place and returns the bitmap only if it is available at
     * once, otherwise null; the listener handles later results and failures for this group
     * position.
     */
    private Bitmap loadImage(final long uniqueId, final int position, final List<Place> pois) {
        ImageLoader.ImageContainer imageContainer = ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    if (onSaveListCoverImageListener != null) {
                        // Immediate bitmaps were already handed to onBindViewHolder, so only later
                        // arrivals notify the listener, and only when one is set.
                        if (isImmediate) return;
                        onSaveListCoverImageListener.onImageLoaded(position);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("SavesListWorldwideAdapter#loadImage", "Image error");
                retry();
            }

            // Advances this group's counter and tries the next place. A unique id of 0 is skipped
            // by recursing. Once the counter would reach the list size, the search stops with the
            // counter left at the last index tried; with 3 places and counter 2, newTryCount 3
            // ends it.
            private void retry() {
                int newTryCount = imageTryCountsPerSavesGroup.get(position) + 1;
                if (newTryCount < pois.size()) {
                    imageTryCountsPerSavesGroup.set(position, newTryCount);
                    long nextUniqueId = pois.get(newTryCount).getUniqueId();
                    if (nextUniqueId != 0) {
                        loadImage(nextUniqueId, position, pois);
                    } else {
                        retry();
                    }
                }
            }
        });

        return imageContainer.getBitmap();
    }
}
