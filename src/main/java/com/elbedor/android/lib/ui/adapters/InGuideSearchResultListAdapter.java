/*
 * Shows place search results as rows from item_list_poi and keeps the places in its own list
 * rather than ArrayAdapter's storage. setItems replaces that list, addItems appends to it and
 * clear empties it, and each one notifies the list view. getView reuses rows through a ViewHolder
 * kept in the row's tag and fills in name, category, score, price level, distance and location.
 * Thumbnails load asynchronously through loadImage, which redraws the list once a bitmap arrives.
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
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;
import java.util.Locale;

public class InGuideSearchResultListAdapter extends ArrayAdapter<Place> {

    private List<Place> items;

    private Context mContext;

    public InGuideSearchResultListAdapter(Context context) {
        // This constructor starts ArrayAdapter with an empty list of its own; count, items and ids
        // are served from items instead.
        super(context, 0, 0);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Zero until setItems or addItems supplies a list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Place getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Place poi = items.get(position);
        // The place's unique id also serves as the row id.
        return poi.getUniqueId();
    }

    @Override
    public void clear() {
        // Empties ArrayAdapter's own list, then empties the held list in place, which also empties
        // the list object the caller passed in.
        super.clear();
        if (items != null) {
            items.clear();
            notifyDataSetInvalidated();
        }
    }

    public void setItems(List<Place> items) {
        this.items = items;
        notifyDataSetInvalidated();
    }

    public List<Place> getItems() {
        return items;
    }

    /**
     * Appends into the list held from the first call, so the caller's original list grows too.
     */
    public void addItems(List<Place> items) {
        if (this.items == null) {
            setItems(items);
        } else {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Context ctx = getContext();
        if (v == null) {
            v = LayoutInflater.from(ctx).inflate(R.layout.item_list_poi, null);

            ViewHolder holder = new ViewHolder();
            holder.ivCategory = (ImageView) v.findViewById(R.id.iv_save_list_category);
            holder.ivImage = (ImageView) v.findViewById(R.id.iv_save_list_image);

            holder.tvScore = (TextView) v.findViewById(R.id.item_list_tv_score);
            holder.tvTitle = (TextView) v.findViewById(R.id.item_list_save_tv_title);
            holder.tvCategory = (TextView) v.findViewById(R.id.item_list_save_tv_category);
            holder.tvPriceLevel = (TextView) v.findViewById(R.id.item_list_save_tv_price_level);
            holder.tvDistance = (TextView) v.findViewById(R.id.item_list_save_tv_distance);
            holder.tvLocation = (TextView) v.findViewById(R.id.item_list_save_tv_location);

            // Keeping the holder on the row lets a recycled view skip the findViewById lookups.
            v.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        final Place poi = items.get(position);

        holder.tvTitle.setText(poi.getLocalizedName());

        // Only non-negative distances are written here. Further down, the distance field is hidden
        // again and shown only when a recent device location exists.
        double distance = poi.getDistance();
        // A negative distance means it is unknown, and the text is left as is.
        if (distance >= 0) {
            holder.tvDistance.setText(UnitHelper.getFormattedDistance(ctx, distance));
        }

        // set location
        holder.tvLocation.setText(poi.getLocalizedLocationDescription());

        // set image and category
        Category category = poi.getPrimaryCategory();
        holder.ivCategory.setImageResource(category.getNewCategoryIconDrawableResourceId());
        // Cleared first so a recycled row does not show the previous place's image while this one
        // loads, or when its id is 0.
        holder.ivImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (poi.getUniqueId() != 0) {
            holder.ivImage.setImageBitmap(loadImage(poi.getUniqueId()));
        }

        // set score
        //  hide the reviews score on the list if a special user property is set
        boolean hide_booking_com_scores =  UserPropertyManager.getInstance().has("HIDE_BOOKING_COM");

        final Float score;
        // Places with booking show the booking review score on the blue background unless the
        // HIDE_BOOKING_COM user property is set. All others show the general score on the score
        // colour. The label appears only for scores above 0, with one decimal place.
        if (poi.hasBooking() && !hide_booking_com_scores) {
            score = poi.getBookingReviewsScore();
            holder.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_blue));
        } else {
            score = poi.getScore();
            holder.tvScore.setBackgroundColor(mContext.getResources().getColor(R.color.color_poi_score));
        }

        if (score != null && score > 0) {
            holder.tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
            holder.tvScore.setVisibility(View.VISIBLE);
        } else {
            holder.tvScore.setVisibility(View.GONE);
        }
        holder.tvTitle.setText(poi.getLocalizedName());
        holder.tvCategory.setText(category.getLocalizedName());

        // set price level
        final Integer price = poi.getPriceLevel();
        // Price levels 1 to 4 show that many plain currency symbols after an em dash, followed by
        // the remaining symbols up to four in #EAEAEA. Example with a one-character symbol and
        // level 2: two plain symbols, then two coloured ones. Levels above 4 leave the label
        // empty, so only the dash is shown.
        if (price != null && price > 0) {
            String priceLabel = "";
            String coloredSymbol = "";

            if (price > 0) {
                String currencySymbol = UnitHelper.getCurrencySymbol(UnitHelper.getCurrencyCode(Locale.getDefault()));

                // Symbols longer than one character are replaced by the US dollar symbol so that
                // four of them fit.
                if (currencySymbol.length() > 1)
                    currencySymbol = UnitHelper.getUSDCurrencySymbol(); // avoid too long currency symbols

                switch (price) {
                    case 1:
                        coloredSymbol = "<font color=#EAEAEA>" + currencySymbol + currencySymbol + currencySymbol + "</font>";
                        priceLabel = currencySymbol + coloredSymbol;
                        break;
                    case 2:
                        coloredSymbol = "<font color=#EAEAEA>" + currencySymbol + currencySymbol + "</font>";
                        priceLabel = currencySymbol + currencySymbol + coloredSymbol;
                        break;
                    case 3:
                        coloredSymbol = "<font color=#EAEAEA>" + currencySymbol + "</font>";
                        priceLabel = currencySymbol + currencySymbol + currencySymbol + coloredSymbol;
                        break;
                    case 4:
                        priceLabel = currencySymbol + currencySymbol + currencySymbol + currencySymbol;
                        break;
                }
            }
            holder.tvPriceLevel.setText(Html
                            .fromHtml("\u2014 " + priceLabel)
            );
            holder.tvPriceLevel.setVisibility(View.VISIBLE);
        } else {
            holder.tvPriceLevel.setVisibility(View.GONE);
        }

        // set distance
        holder.tvDistance.setVisibility(View.GONE);
        // The field stays hidden unless location permission is granted and a fix no older than
        // 900000 ms (15 minutes) exists. It then shows the distance to that fix followed by " - ",
        // and only if the formatted text is not empty.
        if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
            LocationEngine locationEngine = LocationEngine.getInstance(ctx);
            if (locationEngine != null) {
                // accept locations up to 15 minutes old
                Location location = locationEngine.getRecentLocation(900000L);
                if (location != null) {
                    String distanceText = UnitHelper.getFormattedDistance(ctx, poi.getDistance(location));

                    if (!distanceText.equals("")) {
                        holder.tvDistance.setVisibility(View.VISIBLE);
                        holder.tvDistance.setText(distanceText + " - ");
                    }

                }
            }
        }

        // set location
        String locationLabel = poi.getLocalizedLocationDescription();
        // Only a non-empty description overwrites the text set earlier in this method.
        if (StringHelper.isNotEmpty(locationLabel)) {
            holder.tvLocation.setText(locationLabel);

        }

        return v;
    }

    /**
     * Row views cached once per inflated row and read back from the row's tag.
     */
    class ViewHolder {
        public TextView tvScore;
        public TextView tvTitle;
        public TextView tvCategory;
        public TextView tvPriceLevel;
        public TextView tvLocation;
        public TextView tvDistance;
        public ImageView ivCategory;
        public ImageView ivImage;
    }

    /**
     * Used to load the image for this view.
     *
     * @param uniqueId    uniqueId of the poi
     */
    private Bitmap loadImage(long uniqueId) {
        // Returns the thumbnail bitmap available now, possibly null. A later, non-immediate
        // response with a bitmap calls notifyDataSetChanged, so getView runs again and asks anew;
        // errors are only logged.
        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if(response.getBitmap() != null && !isImmediate ){
                    notifyDataSetChanged();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("InGuideSearchResultListAdapter.loadImage","Image error");
            }

        }).getBitmap();
    }

}
