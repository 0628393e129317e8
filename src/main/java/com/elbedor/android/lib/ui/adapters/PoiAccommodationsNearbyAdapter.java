/*
 * Binds a list of places into recycler rows showing name, price, location, star rating and a cover
 * image, and opens a booking web page when a row is tapped. Cover bitmaps come from the shared
 * image loader. A bitmap available at bind time is set directly, while one that arrives later is
 * reported to the host through OnSetImageListener with the row position. Each row stores its
 * position as the tag of its root layout, and the holder's click handler reads it back to find the
 * place for onBookNowClicked.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.fragments.PoiFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiAccommodationsNearbyAdapter extends RecyclerView.Adapter<PoiAccommodationsNearbyAdapter.ViewHolder> {

    /**
     * Told the position of a row whose cover finished loading after binding, so the host can
     * refresh that row.
     */
    public interface OnSetImageListener {
        void onCoverSetImage(int position);
    }

    public interface PoiClickListener {
        void onItemClick(int position);
    }

    /**
     * When a row is tapped this must be a PoiActivity, since onBookNowClicked casts it.
     */
    Context mContext;
    List<Place> pois;
    OnSetImageListener mOnSetImageListener;

    public PoiAccommodationsNearbyAdapter(Context context, List<Place> pois, OnSetImageListener onSetImageListener) {
        this.mContext = context;
        this.pois = pois;
        this.mOnSetImageListener = onSetImageListener;
    }

    @Override
    public PoiAccommodationsNearbyAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.item_poi_accommodation, null);
        // One listener per holder; it turns the tapped position back into a place from the current
        // list.
        ViewHolder viewHolder = new ViewHolder(itemView, new PoiClickListener() {
            @Override
            public void onItemClick(int position) {
                onBookNowClicked(pois.get(position));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PoiAccommodationsNearbyAdapter.ViewHolder viewHolder, int position) {
        Place poi = pois.get(position);
        viewHolder.tvName.setText(poi.getLocalizedName());
        Float bookingPriceMin = poi.getBookingPriceMin();
        // Price is shown only for a positive value and is cut to a whole number, so 89.9 shows as
        // 89 in the localized format with the currency.
        if (bookingPriceMin != null && bookingPriceMin > 0f) {
            viewHolder.tvPrice.setText(Html.fromHtml(String.format(mContext.getString(R.string.booking_price_from),
                    poi.getBookingCurrency(), (int) bookingPriceMin.floatValue())));
            viewHolder.tvPrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvPrice.setVisibility(View.GONE);
        }
        // Read back in ViewHolder.onClick; rebinding a recycled holder overwrites it with the new
        // position.
        viewHolder.llItem.setTag(position);
        String location = poi.getLocalizedLocationDescription();
        // Falls back to the global description when the localized one is empty.
        if (StringHelper.isEmpty(location)) {
            location = poi.getLocationDescriptionGlobal();
        }
        viewHolder.tvLocation.setText(location);

        Float stars = poi.getBookingRating();
        // The stars label is only shown when a rating exists; otherwise it is hidden.
        if (stars != null && stars > 0f) {
            // The rating is truncated and written as a number and a dash, so 4.5 becomes "4-"
            // followed by the localized stars text.
            String starsLabel = String.format("%d-" + mContext.getString(R.string.poi_booking_stars), (int) stars.floatValue());
            viewHolder.tvStars.setText(starsLabel);
            viewHolder.tvStars.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvStars.setVisibility(View.GONE);
        }
        // Reset on each bind; only an immediately available cover turns the gradient back on.
        viewHolder.vGradient.setVisibility(View.GONE);

        // A plain color placeholder comes first, so a recycled row never keeps the previous
        // place's cover while the new one loads.
        viewHolder.ivCover.setImageDrawable(new ColorDrawable(mContext.getResources().getColor
                (R.color.color_poi_accommodation_cover)));

        // A zero id skips the lookup and leaves the placeholder in place.
        if (poi.getUniqueId() != 0) {
            viewHolder.ivCover.setImageBitmap(loadImage(poi.getUniqueId(), position, viewHolder.vGradient));
        }
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }

    /**
     * Returns whatever bitmap the loader hands back at request time; a later arrival goes to the
     * listener instead of this return value.
     */
    private Bitmap loadImage(long uniqueId, final int position, final View vGradient) {
        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.SMALL, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // Both branches require a host listener, so without one the gradient stays hidden
                // even when a bitmap is present.
                if (response.getBitmap() != null && mOnSetImageListener != null) {
                    // An immediate response comes during binding, so the gradient can be shown on
                    // this row now. A late one only notifies the host, whose rebind can then pick
                    // the bitmap up.
                    if (isImmediate) {
                        vGradient.setVisibility(View.VISIBLE);
                    } else {
                        mOnSetImageListener.onCoverSetImage(position);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiAccommodationsNearbyAdapter.loadImage", "Image error");
            }
        }).getBitmap();
    }

    /**
     * Only places with booking data open a page; the rest are just logged.
     */
    private void onBookNowClicked(Place place) {
        if (place.hasBooking()) {
            // add booking clicked analytics
            Map<String, Object> map = new HashMap<>();
            // Needs mContext to be a PoiActivity for the came-from attribute; booking and generic
            // place attributes are merged into one map before a single event is sent.
            map.putAll(TrackingHelper.getBookingWebAttrs(place, ((PoiActivity) mContext).getCameFrom(),
                    "banner_accommodation_nearby"));
            map.putAll(TrackingHelper.getGenericPlaceAttrs(mContext, place));

            TrackingManager.getInstance().tagEvent("Hotel_booking_web", map);

            String tablet = "Android_Phone";
            String scheme = PoiFragment.getBookingDomain(mContext);

            // Built as the booking domain, then "hotel/" and the place's booking path, then a
            // query with the affiliate id and the fixed label. A booking path "abc" gives the
            // domain followed by "hotel/abc?aid=...&label=Android_Phone".
            String url = scheme + "hotel/" + place.getBookingUrl() + "?aid=BOOKING_AFFILIATE_ID&label=" + tablet;
            Logger.d("PoiAccommodationsNearbyAdapter.book.onClick", "opening url:" + url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(browserIntent);
        } else {
            Logger.e("PoiAccommodationsNearbyAdapter.book.onClick", "url was null:" + place);
        }
    }

    /**
     * Holds the row's views; clicks on the root layout are routed to the adapter's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llItem;
        ImageView ivCover;
        View vGradient;
        TextView tvName;
        TextView tvPrice;
        TextView tvLocation;
        TextView tvStars;
        TextView tvScore;
        TextView tvReviewCount;
        PoiClickListener mListener;

        public ViewHolder(View itemView, PoiClickListener listener) {
            super(itemView);
            mListener = listener;
            llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
            ivCover = (ImageView) itemView.findViewById(R.id.iv_cover);
            vGradient = itemView.findViewById(R.id.view_gradient);
            tvName = (TextView) itemView.findViewById(R.id.tv_hotel_name);
            tvStars = (TextView) itemView.findViewById(R.id.tv_hotel_stars);
            tvLocation = (TextView) itemView.findViewById(R.id.tv_hotel_location);
            tvScore = (TextView) itemView.findViewById(R.id.tv_hotel_score);
            tvReviewCount = (TextView) itemView.findViewById(R.id.tv_hotel_review_count);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_hotel_price);
            llItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only the root layout has this handler, and its tag holds the position set in
            // onBindViewHolder.
            if (v.getId() == R.id.ll_item) {
                mListener.onItemClick((Integer) v.getTag());
            }
        }
    }
}
