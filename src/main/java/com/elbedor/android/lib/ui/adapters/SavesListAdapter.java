/*
 * Lists saved places, each row with a category icon, thumbnail, score badge, title, category name,
 * price level, distance and location text. The rows are read from the items field, which remove,
 * addItem and updateSaves change directly before calling a notify method. getView fills a cached
 * ViewHolder, asks the image loader for a thumbnail cover by unique id, and chooses either the
 * Booking score or the place's own score. Distance uses the location engine's recent fix and shows
 * only when the formatted text is non-empty.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

public class SavesListAdapter extends ArrayAdapter<Place> {
    private Context mContext;
    private List<Place> items;

    public SavesListAdapter(Context context, List<Place> items) {
        super(context, 0, 0, items);
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Place getItem(int position) {
        // Reads from the items field rather than ArrayAdapter's own list, so it follows the list
        // set by updateSaves.
        return items.get(position);
    }

    @Override
    public void remove(Place object) {
        items.remove(object);
        // notifyDataSetInvalidated tells observers the current data is no longer valid, unlike the
        // position-based remove below, which calls notifyDataSetChanged.
        notifyDataSetInvalidated();
    }

    /**
     * The position must be a valid index, or the list throws.
     */
    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Inserts before the item now at position; a position equal to the size appends.
     */
    public void addItem(int position, Place object) {
        items.add(position, object);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        Place save = items.get(position);
        Long localId = save.getId();
        // A place with no local id reports 0, so all such places share the same item id.
        return localId != null ? localId : 0;
    }

    public void updateSaves(List<Place> saves) {
        // The caller's list is kept as is, not copied, so the caller's later edits show after the
        // next notify.
        items = saves;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has its ViewHolder as its tag; only a fresh row is inflated and
        // wired here.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_save, null);

            ViewHolder h = new ViewHolder();
            h.ivCategory = (ImageView) convertView.findViewById(R.id.iv_save_list_category);
            h.ivImage = (ImageView) convertView.findViewById(R.id.iv_save_list_image);
            h.tvScore = (TextView) convertView.findViewById(R.id.item_list_tv_score);
            h.tvTitle = (TextView) convertView.findViewById(R.id.item_list_save_tv_title);
            h.tvCategory = (TextView) convertView.findViewById(R.id.item_list_save_tv_category);
            h.tvPriceLevel = (TextView) convertView.findViewById(R.id.item_list_save_tv_price_level);
            h.tvDistance = (TextView) convertView.findViewById(R.id.item_list_save_tv_distance);
            h.tvLocation = (TextView) convertView.findViewById(R.id.item_list_save_tv_location);

            convertView.setTag(h);
        }
        ViewHolder h = (ViewHolder) convertView.getTag();

        Place save = items.get(position);

        Category category = save.getPrimaryCategory();

        h.ivCategory.setImageResource(category.getNewCategoryIconDrawableResourceId());

        h.ivImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A unique id of 0 means no cover is requested, and the transparent drawable above stays
        // so a recycled row does not show the previous place's image.
        if (save.getUniqueId() != 0) {
            h.ivImage.setImageBitmap(loadImage(save.getUniqueId()));
        }

        Float score;
        // The Booking score, on a blue badge, is used only when the place has a booking and the
        // HIDE_BOOKING_COM user property is absent; otherwise the place's own score is used on the
        // score colour.
        if (save.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
            score = save.getBookingReviewsScore();
            h.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_blue));
        } else {
            score = save.getScore();
            h.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_score));
        }
        // A null or zero score hides the badge, so a score of 0.0 is treated the same as a missing
        // one.
        if (score != null && score > 0.0) {
            h.tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
            h.tvScore.setVisibility(View.VISIBLE);
        } else {
            // hide if no score
            h.tvScore.setVisibility(View.GONE);
        }

        h.tvTitle.setText(save.getLocalizedName());
        h.tvCategory.setText(category.getLocalizedName());

        Integer price = save.getPriceLevel();
        if (price != null && price > 0) {
            // The label is prefixed with an em dash and a space and passed through Html.fromHtml,
            // so markup in it is rendered rather than shown as text.
            h.tvPriceLevel.setText(Html.fromHtml("\u2014 " + UnitHelper.getPriceLevelLabel(price)));
            h.tvPriceLevel.setVisibility(View.VISIBLE);
        } else {
            h.tvPriceLevel.setVisibility(View.GONE);
        }

        // Hidden first so a recycled row does not keep a distance when no location is available
        // now.
        h.tvDistance.setVisibility(View.GONE);
        LocationEngine locationEngine = LocationEngine.getInstance(getContext());
        if (locationEngine != null) {
            // 15 * 60 * 1000 is 900000 milliseconds, a 15-minute window. With no location
            // returned, the distance stays hidden.
            Location recentLocation = locationEngine.getRecentLocation(15 * 60 * 1000);
            if (recentLocation != null) {
                String text = UnitHelper.getFormattedDistance(getContext(), save.getDistance(recentLocation));
                // Distance stays hidden unless a non-empty distance text is available.
                if (!text.equals("")) {
                    h.tvDistance.setVisibility(View.VISIBLE);
                    // The trailing " - " separates the distance from the location text that
                    // follows it in the row.
                    h.tvDistance.setText(text + " - ");
                }
            }
        }
        String locationLabel = save.getLocalizedLocationDescription();
        if (StringHelper.isNotEmpty(locationLabel)) {
            h.tvLocation.setText(locationLabel);
        } else {
            // Setting an empty string explicitly clears the text left by a recycled row.
            h.tvLocation.setText("");
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView ivCategory;
        public ImageView ivImage;
        public TextView tvScore;
        public TextView tvTitle;
        public TextView tvCategory;
        public TextView tvPriceLevel;
        public TextView tvDistance;
        public TextView tvLocation;
    }

    /**
     * Requests the THUMB-size cover for the place's unique id. As in getView, the returned bitmap
     * may be null until a later response triggers notifyDataSetChanged.
     */
    private Bitmap loadImage(long uniqueId) {
        ImageLoader.ImageContainer imageContainer = ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    // An immediate response is already returned to getView, so only later arrivals
                    // rebind the list.
                    if (isImmediate) return;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("SavesListAdapter.loadImage", "Image error");
            }
        });

        return imageContainer.getBitmap();
    }
}
