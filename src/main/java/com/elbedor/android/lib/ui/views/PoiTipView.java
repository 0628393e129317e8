/*
 * Displays one tip: the author's initial as a placeholder avatar, replaced by the author's photo
 * once it loads, plus the name, post date and tip text. The one-argument constructor only inflates
 * and binds the views. The HubTip constructor also fills them through setData, which needs tip to
 * be set.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubTip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The view to display the Hub tips on the Place detail page
 */
public class PoiTipView extends LinearLayout {

    ImageView ivUserImage;
    TextView tvUserDefaultProfile;
    TextView tvName;
    TextView tvDate;
    TextView tvTip;

    Context mContext;

    HubTip tip;

    public PoiTipView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PoiTipView(Context context, HubTip tip) {
        super(context);
        mContext = context;
        this.tip = tip;
        init();
        setData();
    }

    private void init() {
        inflate(getContext(), R.layout.view_poi_tip, this);

        ivUserImage = (ImageView) findViewById(R.id.iv_user_image);
        tvUserDefaultProfile = (TextView) findViewById(R.id.tv_user_default_profile);
        tvName = (TextView) findViewById(R.id.tv_poi_tips_user_name);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvTip = (TextView) findViewById(R.id.tv_tip);
    }

    private void setData(){
        // Shows the first letter of a non-empty user name; otherwise the text is set to null.
        tvUserDefaultProfile.setText(StringHelper.isNotEmpty(tip.getUserName()) ? tip.getUserName().substring(0, 1) : null);

        if(tip.getUserPhotoUrl() != null) {
            // The listener can be called before the download finishes with no bitmap, so the photo
            // replaces the initial only once a bitmap is present. On error the initial stays.
            ElbedorImageLoader.getInstance().get(tip.getUserPhotoUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        ivUserImage.setImageBitmap(response.getBitmap());
                        tvUserDefaultProfile.setVisibility(GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.i("PoiTipView.onErrorResponse", "volleyError: " + volleyError.getMessage());
                }
            });
        }

        tvName.setText(tip.getUserName());

        Date postDate = tip.getCreatedOn();
        if(postDate != null) {
            // Formats the date as the full month name, two-digit day and four-digit year in US
            // English, computed in GMT so every device shows the same calendar day. Without a date
            // the field keeps its layout text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formattedDate = dateFormat.format(postDate);
            tvDate.setText(formattedDate);
        }

        tvTip.setText(tip.getText());
    }
}
