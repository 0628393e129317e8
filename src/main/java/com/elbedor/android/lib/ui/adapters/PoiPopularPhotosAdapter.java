/*
 * Feeds a list of place photos, either as a short preview or as the full set. In preview mode at
 * most three square cells are shown, using small image URLs, and the third cell is darkened with a
 * "+N" label counting the hidden photos. Full mode shows every photo at a 0.75 ratio using large
 * URLs. Views are recycled through a tag-held ViewHolder, and a bitmap that arrives after getView
 * returns triggers notifyDataSetChanged so the cell is drawn again.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.ui.views.AspectRatioImageView;

import java.util.List;

public class PoiPopularPhotosAdapter extends BaseAdapter {

    /**
     * Preview cap; it also picks which cell carries the "+N" label (index 2).
     */
    private static final int MAX_PREVIEW_COUNT = 3;

    /**
     * Stored on the row as its tag; tvMore stays null until the cell is first used as the label
     * cell.
     */
    class ViewHolder {
        AspectRatioImageView ivPhoto;
        TextView tvMore;
    }

    Context mContext;
    /**
     * Chooses small or large URLs, the aspect ratio, and whether the count is capped.
     */
    boolean isPreview;

    List<ImageObject> images;

    LayoutInflater inflater;

    public PoiPopularPhotosAdapter(Context context, List<ImageObject> photos, boolean isPreview) {
        this.mContext = context;
        this.images = photos;
        this.isPreview = isPreview;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // With preview on and 7 images this returns 3, and with 2 images it returns 2; with
        // preview off and 7 images it returns all 7.
        return (!isPreview || images.size() <= MAX_PREVIEW_COUNT) ? images.size() : MAX_PREVIEW_COUNT;
    }

    /**
     * getView reads images by position directly, so no item object or stable id is offered.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View row = v;
        final PoiPopularPhotosAdapter.ViewHolder holder;
        // A null convert view means a fresh inflate; otherwise the holder comes from the row's
        // tag.
        if(row == null) {
            row = inflater.inflate(R.layout.view_poi_popular_photo, null);
            holder = new PoiPopularPhotosAdapter.ViewHolder();
            holder.ivPhoto = (AspectRatioImageView) row.findViewById(R.id.ariv_photo);
            row.setTag(holder);
        } else {
            holder = (PoiPopularPhotosAdapter.ViewHolder) row.getTag();
        }
        final ImageObject image = images.get(position);

        // A placeholder color comes first, so a recycled row does not show the previous photo
        // while the new one loads.
        holder.ivPhoto.setImageDrawable(new ColorDrawable(mContext.getResources().getColor
                (R.color.color_poi_accommodation_cover)));

        String url;
        if (isPreview) {
            url = image.getSmallImage();
        } else {
            url = image.getLargeImage();
        }
        if (StringHelper.isNotEmpty(url)) {
            // Sets whatever the loader returns now; a later arrival is handled by the listener's
            // refresh.
            holder.ivPhoto.setImageBitmap(loadImage(url));
        }
        // A recycled cell may have been the darkened "+N" cell.
        holder.ivPhoto.clearColorFilter();
        // Hides the label on every bind; only the label cell turns it back on below.
        if (holder.tvMore != null) {
            holder.tvMore.setVisibility(View.GONE);
        }
        if (!isPreview) {
            // Full mode uses a 0.75 ratio and preview uses square cells.
            holder.ivPhoto.setRatio(0.75f);
        } else {
            holder.ivPhoto.setRatio(1f);
            // The last preview cell is darkened and gets a "+N" label when more images are left; with
            // 7 images it reads "+4".
            if (position == MAX_PREVIEW_COUNT - 1 && images.size() > MAX_PREVIEW_COUNT) {
                final String DARK = "#80000000";
                // SRC_ATOP paints the color only over the photo's drawn pixels.
                holder.ivPhoto.setColorFilter(Color.parseColor(DARK), PorterDuff.Mode.SRC_ATOP);

                // The label is built only the first time this cell is the label cell; later binds
                // reuse it.
                if (holder.tvMore == null) {
                TextView tvMore = new TextView(mContext);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                tvMore.setLayoutParams(params);
                tvMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                tvMore.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                tvMore.setTextColor(Color.WHITE);

                RelativeLayout rlPhoto = (RelativeLayout) row.findViewById(R.id.rl_photo);
                // The label is added once per cell and kept in its holder.
                rlPhoto.addView(tvMore);
                holder.tvMore = tvMore;
                }
                // Counts the images beyond the three shown.
                holder.tvMore.setText("+" + (images.size() - MAX_PREVIEW_COUNT));
                holder.tvMore.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }

    /**
     * Only late responses notify, since an immediate bitmap already goes back to getView through
     * getBitmap.
     */
    private Bitmap loadImage(String url) {
        return ElbedorImageLoader.getInstance().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null && !isImmediate) {
                    // Rebinds the visible cells so the newly arrived bitmap is set on its view.
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiPopularPhotosAdapter.loadImage", "Image error");
            }
        }).getBitmap();
    }
}
