/*
 * Shows a list of places as rows built from the top_poi_item layout. Each row has the name, the
 * primary category text and icon, an upper-cased location line and a thumbnail cover image.
 * getView reads the place at the given position from the list passed to the constructor and reuses
 * convertView when it is given. loadImage asks the shared image loader for a thumbnail and calls
 * notifyDataSetChanged when the bitmap arrives later, so the rows are drawn again.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.List;

public class AccommodationsListAdapter extends ArrayAdapter<Place> {

    private Context mContext;
    private List<Place> mPois;

    /**
     * Shown as the location line when the place has neither a localized nor a global location
     * description; it is not upper-cased.
     */
    private String fallbackLocationText;

    public AccommodationsListAdapter(Context context, List<Place> pois, String fallbackLocationText) {
        // The resource id -1 is passed because getView inflates its own layout instead of letting
        // ArrayAdapter build rows.
        super(context, -1, pois);
        mContext = context;
        mPois = pois;
        this.fallbackLocationText = fallbackLocationText;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the list given to the constructor, so changes to that
        // list show up after notifyDataSetChanged.
        return mPois.size();
    }

    @Override
    public Place getItem(int position) {
        return mPois.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Place poi = mPois.get(position);

        View topPoiView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout parameters on the row's root element in the
            // XML are not applied.
            topPoiView = inflater.inflate(R.layout.top_poi_item, null);
        } else {
            topPoiView = convertView;
        }

        TextView tvTitle = (TextView) topPoiView.findViewById(R.id.top_poi_title);
        TextView tvCategory = (TextView) topPoiView.findViewById(R.id.top_poi_category);
        TextView tvLocation = (TextView) topPoiView.findViewById(R.id.top_poi_location);
        ImageView ivPoiCategory = (ImageView) topPoiView.findViewById(R.id.iv_top_poi_category);
        ImageView ivPoiImage = (ImageView) topPoiView.findViewById(R.id.iv_top_poi_image);

        tvTitle.setText(poi.getLocalizedName());

        Category category = poi.getPrimaryCategory();

        tvCategory.setVisibility(View.VISIBLE);
        tvCategory.setText(category.getLocalizedName());
        ivPoiCategory.setImageResource(category.getNewCategoryIconDrawableResourceId());
        // Cleared first so a recycled row does not keep the previous place's picture while the new
        // one loads, or when this place has no id.
        ivPoiImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Order of choice: the localized description, then the global description, each
        // upper-cased, and otherwise the fallback text.
        String locationText = fallbackLocationText;
        String locationDescription = poi.getLocalizedLocationDescription();
        if (locationDescription != null) {
            locationText = locationDescription.toUpperCase();
        } else {
            String locationDescriptionGlobal = poi.getLocationDescriptionGlobal();
            if(locationDescriptionGlobal != null){
                locationText = locationDescriptionGlobal.toUpperCase();
            }
        }
        tvLocation.setText(locationText);

        // An id of 0 skips the image lookup and leaves the transparent drawable in place.
        if(poi.getUniqueId() != 0){
            ivPoiImage.setImageBitmap(loadImage(poi.getUniqueId()));
        }

        return topPoiView;
    }

    /**
     * Used to load the image for this view.
     *
     * @param uniqueId    uniqueId of the poi
     */
    private Bitmap loadImage(long uniqueId){
        // The bitmap returned may be null while the image is not yet available. A later,
        // non-immediate response with a bitmap triggers a rebind, so getView runs again and asks
        // for the image anew. Errors are only logged, and the row stays transparent.
        return ElbedorImageLoader.getInstance().getCoverImage(uniqueId, ElbedorImageLoader.Size.THUMB, true, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if(response.getBitmap() != null && !isImmediate ){
                    notifyDataSetChanged();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("AccommodationsListAdapter.loadImage","Image error");
            }

        }).getBitmap();
    }
}
