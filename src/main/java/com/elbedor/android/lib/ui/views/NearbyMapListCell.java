/*
 * A list row offering a map that can be downloaded. It shows the map's name and a subtitle
 * combining article count, download size and country name, and a tap hands the AvailableMap to the
 * listener. It reuses the downloaded-map row layout but replaces the icon with a download icon.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.Country;

public class NearbyMapListCell extends RelativeLayout implements View.OnClickListener {

    /**
     * Single callback, raised on a tap on the row.
     */
    public interface NearbyMapListCellListener {
        void onNearbyMapClicked(AvailableMap availableMap);
    }

    private Context context;
    private NearbyMapListCellListener listener;
    private AvailableMap availableMap;
    private Country country;

    private TextView tvTitle;
    private TextView tvSubtitle;

    /**
     * This constructor inflates the layout; call set() to fill it.
     */
    public NearbyMapListCell(Context context) {
        super(context);
        init(context, null, null, null);
    }

    public NearbyMapListCell(Context context, NearbyMapListCellListener listener, AvailableMap availableMap, Country country) {
        super(context);
        init(context, listener, availableMap, country);
    }

    private void init(Context context, NearbyMapListCellListener listener, AvailableMap availableMap, Country country) {
        this.context = context;
        // Same layout as MyMapListCell; the status and options views it contains are left
        // untouched here.
        inflate(getContext(), R.layout.view_drawer_map_list_cell, this);

        ImageView ivIcon = (ImageView) findViewById(R.id.drawer_map_list_cell_iv_icon);
        ivIcon.setImageResource(R.drawable.ic_drawer_download);

        tvTitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_title);
        tvSubtitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle);

        setOnClickListener(this);

        // Binds only when both the map and the country are given; otherwise the listener is not
        // stored either.
        if (availableMap != null && country != null) {
            set(listener, availableMap, country);
        }

        // Runs only once a map and country have been set.
        if (this.availableMap != null && this.country != null) {
            updateUI();
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Receives null if set() was never called.
            listener.onNearbyMapClicked(availableMap);
        }
    }

    public int getMapId() {
        // Returns 0 while the row is unbound.
        return availableMap != null ? availableMap.getId() : 0;
    }

    public NearbyMapListCell set(NearbyMapListCellListener listener, @NonNull AvailableMap availableMap, @NonNull Country country) {
        this.listener = listener;
        this.availableMap = availableMap;
        this.country = country;

        updateUI();

        return this;
    }

    /**
     * Requires availableMap and country to be set. Calling it earlier fails on the null map.
     */
    public void updateUI() {
        tvTitle.setText(availableMap.getNameLocalized());

        Integer numWikiArticlesInteger = availableMap.getWikiArticleLocalized();
        // A null article count is treated as 0, so the plural lookup always gets a number.
        int numWikiArticles = numWikiArticlesInteger != null ? numWikiArticlesInteger : 0;

        AvailableMap.AvailableMapSizeHelper sizeHelper = availableMap.getSizeHelper();

        // The preference decides whether the size shown includes the articles (total size) or
        // covers only the map. The three pieces fill the three-string format in order: the article
        // count, the size, then the country.
        if (PreferenceHelper.getInstance(getContext()).isDownloadWikAlongWithMapEnabled()) {
            tvSubtitle.setText(context.getString(R.string.three_strings_separated_by_comma, getResources().getQuantityString(R.plurals.searchResultArticles, numWikiArticles, numWikiArticles), sizeHelper.getTotalSizeMB(), country.getNameLocalized()));
        } else {
            tvSubtitle.setText(context.getString(R.string.three_strings_separated_by_comma, getResources().getQuantityString(R.plurals.searchResultArticles, numWikiArticles, numWikiArticles), sizeHelper.getMapSizeMB(), country.getNameLocalized()));
        }
    }
}
