/*
 * Renders a list of user tips as rows, each showing the author's initial, name, creation date, tip
 * text and, when a URL is given, the author's photo. getView inflates view_poi_tip only for rows
 * that have no recycled view, and keeps the child views in a ViewHolder stored as the row's tag.
 * Photos come from the shared ElbedorImageLoader; when a photo arrives later, the listener calls
 * notifyDataSetChanged so getView runs again and asks the loader for the same URL. Tapping the
 * author name opens the tip's URL with ACTION_VIEW and records a tracking event with the
 * attributes given to the constructor.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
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
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PoiUserTipsAdapter extends ArrayAdapter<HubTip> {

    private Context mContext;
    private ArrayList<HubTip> tips;
    private Map<String, Object> trackingAttrs;

    public PoiUserTipsAdapter(Context context, ArrayList<HubTip> tips, Map<String, Object> trackingAttrs) {
        // The tips list is also handed to ArrayAdapter; getView below inflates its own layout, so
        // it does not use the resource id passed here.
        super(context, -1, tips);
        this.mContext = context;
        this.tips = tips;
        this.trackingAttrs = trackingAttrs;
    }

    /**
     * The count comes from the same list object given to super, so changes to that list appear
     * after the next notify call.
     */
    public int getCount() {
        return tips.size();
    }

    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;

        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.view_poi_tip, null);

            viewHolder = new ViewHolder();
            viewHolder.tvUserDefaultProfile = (TextView) view.findViewById(R.id.tv_user_default_profile);
            viewHolder.ivUserImage = (ImageView) view.findViewById(R.id.iv_user_image);
            viewHolder.tvUserName = (TextView) view.findViewById(R.id.tv_poi_tips_user_name);
            viewHolder.tvDate = (TextView) view.findViewById(R.id.tv_date);
            viewHolder.tvTip = (TextView) view.findViewById(R.id.tv_tip);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        HubTip tip = tips.get(position);

        // The author's first character stands in for a missing photo, so "Maria" shows "M"; when
        // isNotEmpty fails, the text is set to null.
        viewHolder.tvUserDefaultProfile.setText(StringHelper.isNotEmpty(tip.getUserName()) ? tip.getUserName().substring(0, 1) : null);
        // Clears any photo left from a recycled row before the new one is requested.
        viewHolder.ivUserImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        viewHolder.tvUserName.setText(tip.getUserName());

        Date createdOn = tip.getCreatedOn();
        if (createdOn != null) {
            // Month name in US English, two-digit day and four-digit year. Formatting in GMT keeps
            // the calendar day from shifting with the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = sdf.format(createdOn);
            viewHolder.tvDate.setText(date);
        }

        viewHolder.tvTip.setText(tip.getText());

        // loadImage returns the bitmap only if the loader has it right away, otherwise null, which
        // leaves the view empty until the listener triggers a rebind.
        if (tip.getUserPhotoUrl() != null) viewHolder.ivUserImage.setImageBitmap(loadImage(tip.getUserPhotoUrl()));

        // The listener is set again on each bind so that it captures this row's position, and it
        // reads the URL from the list only at click time.
        viewHolder.tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = tips.get(position).getUrl();
                if (url != null && !url.isEmpty()) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));
                    mContext.startActivity(myIntent);
                    TrackingManager.getInstance().tagEvent("Tip_reviewer_name_clicked", trackingAttrs);
                }
            }
        });

        return view;
    }

    /**
     * Holds the child views found once at inflation, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder {
        TextView tvUserDefaultProfile;
        ImageView ivUserImage;
        TextView tvUserName;
        TextView tvDate;
        TextView tvTip;
    }

    /**
     * Returns whatever bitmap the container holds at once, which may be null; a later arrival is
     * handled by the listener instead.
     */
    private Bitmap loadImage(String tipUrl) {
        ImageLoader.ImageContainer imageContainer = ElbedorImageLoader.getInstance().get(tipUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    // An immediate response is the bitmap this method already returns to getView.
                    // Rebinding on it would start a new bind on every bind, so only later arrivals
                    // call notifyDataSetChanged.
                    if (isImmediate) return;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the row keeps its transparent image.
                Logger.v("PoiUserTipsAdapter.loadImage", "Image error");
            }
        });

        return imageContainer.getBitmap();
    }
}
