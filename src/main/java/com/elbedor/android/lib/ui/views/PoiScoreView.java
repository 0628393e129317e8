package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.poi.entities.Place;

/**
 * The view to display the specific poi score in the Place detail page and the preview point of interest detail page within a point of interest list
 */
public class PoiScoreView extends LinearLayout {

    private Place poi;
    private TextView tvTitle;
    private ImageView ivType;

    public PoiScoreView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public PoiScoreView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_poi_score, this);

        tvTitle = (TextView)findViewById(R.id.view_poi_score_tv_score);
        ivType = (ImageView)findViewById(R.id.view_poi_score_iv_rating);

        // Stays hidden until setData finds a score above 6.
        setVisibility(GONE);

        // poi is always null at this point because init runs from the constructor before any field
        // assignment. setData therefore returns at once.
        setData(poi);
    }

    /**
     * Set the data to views. If the views are not yet inflated, the place is only stored.<br/>
     * Only if the score is greater than 6 the view will be visible and filled with the given data.
     *
     * @param initialPlace the place which score should be visualized in this view
     */
    public void setData(Place initialPlace){

        // A null place or a unique id of 0 leaves the view unchanged.
        if (initialPlace == null || initialPlace.getUniqueId() == 0) {
            return;
        }

        // views not inflated yet: keep the place for later
        if(ivType == null){
            poi = initialPlace;
        }else{

            // Score priority is booking review score, then the place score, then the wiki score.
            // The first positive value wins.
            float score = 0;

            if(initialPlace.hasBooking() && initialPlace.getBookingReviewsScore() != null && initialPlace.getBookingReviewsScore() > 0){
                score = initialPlace.getBookingReviewsScore();
            }else if(initialPlace.getScore() > 0){
                score = initialPlace.getScore();
            }else if(initialPlace.getWikiScore() != null && initialPlace.getWikiScore() > 0){
                score = initialPlace.getWikiScore();
            }

            // Scores of 6 or below, including the 0 fallback, hide the view. For example 7.5 shows
            // "ok" and 8.5 shows "happy".
            if(score > 6){

                tvTitle.setText(StringHelper.formatToOneDecimalPlace(score));

                // Booking styling wins over the score colour unless the HIDE_BOOKING_COM user
                // property is present.
                if(initialPlace.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
                    tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_booking_blue_light));
                    ivType.setImageResource(R.drawable.ic_poi_rating_booking);
                }else if(score > 8){
                    tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_happy));
                    ivType.setImageResource(R.drawable.ic_poi_rating_happy);
                }else{
                    tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_ok));
                    ivType.setImageResource(R.drawable.ic_poi_rating_ok);
                }

                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }

        }
    }
}
