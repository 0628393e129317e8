/*
 * Shows a selected place as a small callout with a title, a subtitle of distance plus category, a
 * pin icon and an optional save toggle. showPlaceInfo fills every view from the Place. For places
 * with a hub id it also watches that place's content URI, so database changes trigger reloadPlace,
 * which reloads the Place and shows it again. Location broadcasts refresh only the subtitle while
 * the view is attached. selectedPlace is the shared state: while it is null, the root click, the
 * save toggle and the distance update do nothing, and hidePlaceInfo hides the view, stops the
 * observer and clears it.
 */
package com.elbedor.android.lib.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;

public class PlaceCalloutView extends LinearLayout implements View.OnClickListener {

    private TextView tvTitle;
    private TextView tvSubtitle;

    private ImageView ivIcon;

    private LinearLayout llBtnSave;
    private View vDivider;
    private TextView tvSave;

    /**
     * Called for a tap on the callout body, but only while a place is selected.
     */
    private OnClickListener mClickListener;
    /**
     * Called after un-saving a place that is not public, with the save button as the view
     * argument.
     */
    private OnClickListener mHideClickListener;

    private Place selectedPlace;

    public PlaceCalloutView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public PlaceCalloutView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_place_callout, this);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubtitle = (TextView) findViewById(R.id.tvSubtitle);

        ivIcon = (ImageView) findViewById(R.id.ivIcon);

        llBtnSave = (LinearLayout) findViewById(R.id.llBtnSave);

        vDivider = findViewById(R.id.vDivider);

        tvSave = (TextView) findViewById(R.id.tvBtnSaveTitle);


        // The root gets its own listener because this class's onClick handles only the save
        // button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedPlace != null && mClickListener != null) mClickListener.onClick(v);
            }
        });

        llBtnSave.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("location_update");
        // The receiver stays registered while the view is attached, so updates keep arriving
        // after the callout is hidden.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    public void hidePlaceInfo() {
        setVisibility(GONE);
        // Stops database callbacks so a later change cannot reload and reshow a hidden place.
        getContext().getContentResolver().unregisterContentObserver(observer);
        selectedPlace = null;
    }


    public void showPlaceInfo(Place place) {
        Logger.i("PlaceSmallDetailView.showPlaceInfo", "place id: " + place.getUniqueId());

        // Drops the registration for the previously shown place so the observer follows only the
        // one shown now. It is registered again at the end when the new place has a hub id.
        getContext().getContentResolver().unregisterContentObserver(observer);
        Logger.i("PlaceSmallDetailView.showPlaceInfo", "unregister Observer");

        this.selectedPlace = place;

        tvTitle.setText(selectedPlace.getLocalizedName());
        setSaveSelected(selectedPlace.isSaved());
        // Without location permission the subtitle is not refreshed here and keeps its previous
        // text.
        if(RuntimePermissionHelper.isLocationPermissionEnabled(getContext()))
            updatePlaceDistace(LocationEngine.getInstance(getContext()).getRecentLocation(900000L));

        // Starts from the user pin, and only PUBLIC places replace it: saved ones with their
        // primary category's saved icon, the rest with the POI pin.
        ivIcon.setImageResource(R.drawable.ic_userpin_selected);

        if (selectedPlace.getType().equals(Place.Type.PUBLIC)) {
            if (selectedPlace.isSaved()) ivIcon.setImageResource(selectedPlace.getPrimaryCategory().getSavedPlaceDrawableResourceId());
            else ivIcon.setImageResource(R.drawable.ic_poipin_selected);
        }

        // The save toggle and its divider appear only when the place can be persisted or is
        // already saved, so an unsaved place that cannot be persisted has nothing to toggle.
        if(selectedPlace.isPersistable() || selectedPlace.isSaved()) {
            llBtnSave.setVisibility(VISIBLE);
            vDivider.setVisibility(VISIBLE);
        } else {
            llBtnSave.setVisibility(GONE);
            vDivider.setVisibility(GONE);
        }

        setVisibility(VISIBLE);

        // Only places with a hub id are watched. The URI is built from getId, and passing true
        // also delivers changes to URIs below it.
        if (selectedPlace != null && selectedPlace.getHubId() != null) {
            getContext().getContentResolver().registerContentObserver(HubContract.Places.buildUri(selectedPlace.getId()), true, observer);
            Logger.i("PlaceSmallDetailView.showPlaceInfo", "register Observer for id: " + selectedPlace.getId());
        }
    }

    /**
     * Re-reads the selected place from the local database and redraws it through showPlaceInfo,
     * which also re-registers the observer. Does nothing when no place is shown.
     */
    public void reloadPlace() {
        if (selectedPlace != null) {
            selectedPlace.loadFromLocalDb(getContext().getContentResolver());
            showPlaceInfo(selectedPlace);
        }
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }


    public void setOnDetailClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setOnHideClickListener(OnClickListener clickListener) {
        mHideClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBtnSave) {
            onSaveButtonClick();
        }
    }

    private void onSaveButtonClick() {
        if (selectedPlace != null) {

            // Flips the saved flag and writes it, then reloads only when persist returns a URI.
            boolean saved = !selectedPlace.isSaved();

            selectedPlace.setSaved(saved);
            Uri uri = selectedPlace.persist(getContext().getContentResolver());

            if (uri != null) reloadPlace();


            // Only a save is tagged, not a removal.
            if (saved) PlaceUtilities.tagSaveEvent(selectedPlace, "on_map_name_bubble", null);

            // Un-saving a place that is not public hands control to the hide listener.
            if (!saved && !selectedPlace.isPublic()) {
                if (mHideClickListener != null) mHideClickListener.onClick(llBtnSave);
            }
        }
    }

    private void setSaveSelected(boolean selected) {
        llBtnSave.setSelected(selected);
        // The label names the action a tap would perform: remove when selected, add otherwise.
        tvSave.setText(selected ? R.string.remove_save : R.string.add_save);
    }

    /**
     * On each "location_update" broadcast, refreshes the distance from LocationEngine's recent
     * location, with the same 900000L argument that showPlaceInfo uses.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("location_update")) {
                if(RuntimePermissionHelper.isLocationPermissionEnabled(getContext()))
                    updatePlaceDistace(LocationEngine.getInstance(getContext()).getRecentLocation(900000L));
            }
        }
    };

    private void updatePlaceDistace(Location location) {
        if (selectedPlace != null) {
            // The subtitle reads "distance - category" and falls back to the category name alone
            // when the formatted distance is empty.
            String formatDistance = UnitHelper.getFormattedDistance(getContext(), selectedPlace.getDistance(location));

            if (StringHelper.isEmpty(formatDistance)) {
                tvSubtitle.setText(getCategoryName());
            } else {
                tvSubtitle.setText(formatDistance + " - " + getCategoryName());
            }
        }
    }

    private String getCategoryName() {
        // Gives empty text when no place is selected.
        return selectedPlace != null ? selectedPlace.getPrimaryCategory().getLocalizedName() : "";
    }

    /**
     * The Handler is created on the thread that builds the view, so onChange and the reload run on
     * that thread's looper. Both onChange variants reload the place.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Logger.i("PlaceSmallDetailView.onChange", "selfChange: " + selfChange);
            reloadPlace();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.i("PlaceSmallDetailView.onChange", "selfChange: " + selfChange + ", uri: " + uri);
            reloadPlace();
        }
    };

}
