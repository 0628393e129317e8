package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;

/**
 * The view to display the recommendation in the Place detail page
 */
public class PoiRecommendationView extends RelativeLayout {

    /**
     * Shows one recommendation: an avatar, a title and a text.
     */
    private ImageView ivAvatar;
    private TextView tvTitle;
    private TextView tvText;

    public PoiRecommendationView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public PoiRecommendationView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_poi_recommendation, this);

        ivAvatar = (ImageView)findViewById(R.id.view_poi_recommendation_iv_avatar);
        tvTitle = (TextView)findViewById(R.id.view_poi_recommendation_tv_title);
        tvText = (TextView)findViewById(R.id.view_poi_recommendation_tv_text);
    }

    /**
     * set the data into views.<br/>
     * Avatar id, title and text
     *
     * @param avatar an unique id for a avatar image
     * @param title
     * @param text
     */
    public void setData(int avatar, String title, String text){
        ivAvatar.setImageResource(ResourcesHelper.getAvatarResource(avatar));
        tvTitle.setText(title);
        tvText.setText(text);
    }

}
