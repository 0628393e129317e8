/*
 * Map screen fragment that hosts the GL map view, the pin layer and the place callout, and joins
 * them to the location engine. Location fixes flow from the engine into onLocationUpdate, which
 * draws the user marker using the lock mode held in locationLock. Touched map items are resolved
 * to a Place on a background task and then shown in the callout. The camera of the centred
 * downloaded map is saved on pause and restored by showMap, and a local "renderableMapsChanged"
 * broadcast can switch the centred map. Listeners are registered in onAttach and onResume and
 * released in onPause, onStop and onDetach.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.JNICallback;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.overlay.PinsLayer;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.lib.ui.views.PlaceCalloutView;
import com.elbedor.android.maprenderergl.Defaults;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.MapInCenterListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;
import com.elbedor.android.maprenderergl.views.GLMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

/**
 * One object serves as the listener for map touches, zoom, pin drops, lock breaks and location and
 * compass updates. The map view gets it in onResume and the location engine in onAttach and
 * startLocating, so every callback lands in the same fields.
 */
public class MapFragment extends ElbedorFragment implements OverlayDisplay, LocationLockBrokenListener, NewUserPinListener, TouchableItemTouchListener, ZoomListener, TouchNotifiable, LocationEngine.LocationStatusListener, LocationEngine.LocationUpdateListener, View.OnClickListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String EXTRA_LOCATIONLOCK = "locationlock";
    private static final String EXTRA_SELECTED_PLACE = "extra_selected_place";
    /**
     * Static, so it is shared by every instance in the process. Once it is true, onLocationUpdate
     * sends no further IAmOnLocation request until the process restarts.
     */
    private static boolean iamonlocationRequestDone = false;

    private GLMapView mapView;
    private ImageView ivLocationButton;
    private PlaceCalloutView calloutView;
    private Context mContext;
    /**
     * Lock mode: 0 is off, and 1 and 2 are the two lock modes that updateLocationIcon and
     * setLocationLock handle. toggleLocationLock only moves between 0 and 1. A value of 2 can
     * arrive only through setLocationLock or a restored bundle.
     */
    private int locationLock = 0;
    private PinsLayer pinsLayer;
    private Vibrator vib;
    /**
     * May be null when getInstance returns null, so every use below checks it first.
     */
    private LocationEngine locationEngine;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        pinsLayer = new PinsLayer(context, this);
        locationEngine = LocationEngine.getInstance(context);
        if (locationEngine != null) {
            locationEngine.registerLocationStatusListener(MapFragment.this);
            locationEngine.registerLocationUpdateListener(MapFragment.this);
        }

        IntentFilter filter = new IntentFilter();
        // The action must equal the string used by whoever sends this local broadcast, or
        // broadcastReceiver never fires.
        filter.addAction("renderableMapsChanged");

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("MapFragment.onCreateView", "inflating R.layout.viewmap");
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_map, container, false);
        mapView = (GLMapView) rootView.findViewById(R.id.view_map_map);
        ivLocationButton = (ImageView) rootView.findViewById(R.id.ivLocationButton);
        ivLocationButton.setOnClickListener(this);
        calloutView = (PlaceCalloutView) rootView.findViewById(R.id.smallDetailView);
        calloutView.setOnDetailClickListener(this);
        calloutView.setOnHideClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("MapFragment.onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // setLocationLock ignores the value entirely if there is no location engine, so the
            // restored lock may not stick.
            setLocationLock(savedInstanceState.getInt(EXTRA_LOCATIONLOCK, 0));
            if (savedInstanceState.containsKey(EXTRA_SELECTED_PLACE)) {
                Place poi = savedInstanceState.getParcelable(EXTRA_SELECTED_PLACE);
                showPlaceInfo(poi);
            }
        } else {
            setLocationLock(0);
        }
    }

    @Override
    public void onStart() {
        Logger.d("MapFragment.onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        calloutView.reloadPlace();
        Activity activity = getActivity();
        if (activity != null) {
            if (mapView != null) {
                mapView.onResume(activity);
                mapView.setZoomListener(this);
                mapView.setLocationLockBrokenListener(this);
                mapView.setNewUserPinListener(this);
                mapView.setTouchableItemTouchListener(this);
                mapView.setTouchNotifiable(this);
                if (activity instanceof MapInCenterListener) {
                    mapView.setMapInCenterListener((MapInCenterListener) activity);
                }
                mapView.setVisibility(View.VISIBLE);
            }
        }
        if (locationEngine != null) {
            locationEngine.start();
        }
        // Pins are reloaded for whichever map is centred now. That id is 0 when no map view exists
        // or nothing is centred.
        pinsLayer.clearAndReload(getCenterMapId(), false);
        updateLocationIcon();
    }

    @Override
    public void onPause() {
        Logger.v("MapFragment.onPause");

        if (mapView != null) {
            int mapID = mapView.getCenterMapID();
            if (mapID != 0) {
                CamProperties camProperties = mapView.getCam();
                try {
                    Logger.d("MapFragment.onPause", "storing map state");
                    DownloadedMap map = MapManager.getInstance().getDownloadedMap(mapID);
                    if (map != null) {
                        map.setLastLat(camProperties.getLat());
                        map.setLastLng(camProperties.getLon());
                        map.setLastZoom((double) camProperties.getZoom());
                        map.setLastAzi((double) camProperties.getAzimuth());
                        map.setLastEle((double) camProperties.getElevation());
                        Context ctx = getActivity();
                        if (ctx != null) {
                            // Persisting needs a content resolver, so the state is kept only in
                            // memory when the activity is already gone.
                            map.persist(ctx.getContentResolver(), null);
                        }
                    }
                } catch (Exception e) {
                    GoogleAnalyticsTracking.exception(e, false);
                    Logger.d("MapFragment.onPause", "don't store map state");
                }
            }
        }
        Activity activity = getActivity();
        if (mapView != null && activity != null) {
            mapView.onPause(activity);
        }
        if (locationEngine != null) {
            locationEngine.stop();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.d("MapFragment.onSaveInstanceState");

        savedInstanceState.putInt(EXTRA_LOCATIONLOCK, locationLock);
        if (calloutView.getSelectedPlace() != null) {
            savedInstanceState.putParcelable(EXTRA_SELECTED_PLACE, calloutView.getSelectedPlace());
        }
    }

    @Override
    public void onStop() {
        Logger.d("MapFragment.onStop");
        super.onStop();
        if (locationEngine != null) {
            locationEngine.stop();
        }
    }

    @Override
    public void onDestroy() {
        Logger.v("MapFragment.destroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Context ctx = getContext();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        if (pinsLayer != null) {
            pinsLayer.destroy();
        }
        if (locationEngine != null) {
            locationEngine.unregisterLocationStatusListener(MapFragment.this);
            locationEngine.unregisterLocationUpdateListener(MapFragment.this);
        }
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivLocationButton) {
            if (RuntimePermissionHelper.requestLocationPermission((MapActivity) getActivity())) {
                startLocating();
            }
        } else if (v == calloutView) {
            FrameworkHelper.startViewPoiActivity(getActivity(), calloutView.getSelectedPlace(), "map");
        } else if (v.getId() == R.id.llBtnSave) {
            hidePlaceInfo();
        }
    }

    /**
     * Starts finding location
     */
    public void startLocating() {
        Logger.i("RuntimePermissionHelper", "find my location");

        locationEngine = LocationEngine.getInstance(mContext);
        if (locationEngine != null) {
            locationEngine.registerLocationStatusListener(MapFragment.this);
            locationEngine.registerLocationUpdateListener(MapFragment.this);
            int oldLocationLock = toggleLocationLock();
            // Only when switching on from 0, and only if GPS or network location exists but is
            // turned off, a non-cancelable dialog offers to open the system location settings.
            // Cancel just closes the dialog.
            if (oldLocationLock == 0) {
                if (locationEngine.isGpsAvailableButDisabled() || locationEngine.isNetworkServiceAvailableButDisabled()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final DialogInterface.OnClickListener clickAction = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            MapFragment.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    };

                    String appName = ElbedorRuntimeHelper.getAppName();
                    String msg = getResources().getString(R.string.please_enable_location, appName);
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.please_enable_location_enable, clickAction)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Keeps the callout and the pin layer's selected pin in step. Hiding clears the selection with
     * null.
     */
    public void hidePlaceInfo() {
        calloutView.hidePlaceInfo();
        pinsLayer.setSelectedPoi(null);
    }

    /**
     * Opens the callout for the place and marks its pin as selected in the pin layer.
     */
    public void showPlaceInfo(Place place) {
        calloutView.showPlaceInfo(place);
        pinsLayer.setSelectedPoi(place);
    }

    /**
     * Returns true when the back press was used to close a visible callout, and false to let the
     * caller handle it.
     */
    public boolean onBackPressed() {
        boolean b = false;
        if (calloutView.getVisibility() == View.VISIBLE) {
            hidePlaceInfo();
            b = true;
        }
        return b;
    }

    /**
     * Picks the button icon from the lock mode and whether the engine status is 2, which counts as
     * a fix. For example, lock 1 with status 1 shows the searching icon, and lock 2 with status 2
     * shows the avatar drawable. The button is visible only while a map is centred and, when an
     * engine exists, only if it is started.
     */
    public void updateLocationIcon() {
        if (locationEngine != null) {
            boolean hasFix = locationEngine.getStatus() == 2;

            int locationIcon;
            switch (locationLock) {
                case 0:
                    locationIcon = R.drawable.ic_action_location_found;
                    break;
                case 1:
                    if (!hasFix) {
                        locationIcon = R.drawable.ic_action_location_searching;
                    } else {
                        locationIcon = R.drawable.ic_action_location_active;
                    }
                    break;
                case 2:
                    if (!hasFix) {
                        locationIcon = R.drawable.ic_action_location_searching;
                    } else {
                        locationIcon = R.drawable.avatar_109;
                    }
                    break;
                default:
                    locationIcon = R.drawable.ic_action_location_found;
            }
            ivLocationButton.setImageResource(locationIcon);
            if (isMapBeingDisplayed() && locationEngine.isStarted()) {
                ivLocationButton.setVisibility(View.VISIBLE);
            } else {
                ivLocationButton.setVisibility(View.GONE);
            }
        } else {
            if (isMapBeingDisplayed()) {
                ivLocationButton.setVisibility(View.VISIBLE);
            } else {
                ivLocationButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A centre map id of 0 means no map is shown.
     */
    public boolean isMapBeingDisplayed() {
        return getCenterMapId() != 0;
    }

    /**
     * Does nothing for ids of 0 or below, when there is no map view, or when that map is already
     * centred. Before moving, it clears search pins, the callout and the lock. The camera uses the
     * values stored in onPause and falls back per field to the map centre or the renderer
     * defaults. For example, a map never shown before has a null last latitude and so opens at its
     * centre latitude with the default zoom.
     */
    public void showMap(int mapID) {
        if (mapID > 0 && mapView != null && getCenterMapId() != mapID) {
            clearSearchResultPins();
            hidePlaceInfo();
            setLocationLock(0);
            try {
                DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(mapID);
                // A null result means the map cannot be rendered, so the user gets an error dialog
                // and the camera is left as it is.
                if (map == null) {
                    NotificationHelper.showDialog(getActivity(), R.string.error_map_not_available);
                } else {
                    CamProperties camProperties = new CamProperties(
                            map.getLastLat() != null ? map.getLastLat() : map.getCenterLat(),
                            map.getLastLng() != null ? map.getLastLng() : map.getCenterLng(),
                            map.getLastZoom() != null ? map.getLastZoom().floatValue() : Defaults.DEFAULT_CAM_PROPERTIES.getZoom(),
                            map.getLastAzi() != null ? map.getLastAzi().floatValue() : Defaults.DEFAULT_CAM_PROPERTIES.getAzimuth(),
                            map.getLastEle() != null ? map.getLastEle().floatValue() : Defaults.DEFAULT_CAM_PROPERTIES.getElevation()
                    );
                    mapView.setCam(camProperties);
                    GoogleAnalyticsTracking.event("log", "showMap", map.getNameEn(), map.getId());
                }
            } catch (Exception ex) {
                GoogleAnalyticsTracking.exception(ex, false);
                Logger.e("showMap", ex);
            }
        }
    }

    public void focusPoi(final Place poi) {
        // Resets pins, callout and lock the same way showMap does before flying to the place.
        if (mapView != null && poi != null) {
            clearSearchResultPins();
            hidePlaceInfo();
            setLocationLock(0);
            // Flies to zoom 18 and opens the callout once the animation ends. The callback comes
            // off the UI thread, so it posts back to it. Nothing is shown if the fragment is no
            // longer attached then.
            mapView.animateCam(poi.getLat(), poi.getLng(), 18f, new JNICallback() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPlaceInfo(poi);
                        }
                    });
                }
            });
        }
    }

    public int getCenterMapId() {
        return mapView != null ? mapView.getCenterMapID() : 0;
    }

    /**
     * set the cam properties of the mapview
     */
    public void setMapViewCamProperties(CamProperties camProps) {
        if (mapView != null) {
            mapView.setCam(camProps);
        }
    }

    /**
     * calls getCam of the uderlying mapView
     */
    public CamProperties getMapViewCamProperties() {
        return mapView != null ? mapView.getCam() : null;
    }

    /**
     * passes mapView.getVisibleMapAreaBBox
     *
     * @return VisibleMapAreaBBox or null
     */
    public VisibleMapAreaBBox getVisibleMapAreaBBox() {
        return mapView != null ? mapView.getVisibleMapAreaBBox() : null;
    }

    /**
     * @return MapActivity
     */
    private MapActivity getMapActivity() {
        return (MapActivity) getActivity();
    }

    /**
     * The value is stored only when an engine exists; otherwise the call does nothing at all. Case
     * 1 has no break, so after its waiting toast it also runs case 2, which feeds the last fix
     * straight into onLocationUpdate so the map follows at once. Values other than 0, 1 and 2 are
     * stored, but only the icon reacts to them, and it shows the default icon.
     */
    public void setLocationLock(int locationLock) {
        if (locationEngine != null) {
            this.locationLock = locationLock;
            boolean hasFix = locationEngine.getStatus() == 2;
            switch (locationLock) {
                case 0:
                    if (mapView != null) {
                        mapView.disableLocationLock();
                    }
                    break;
                case 1:
                    // The toast appears only when there is no fix and getRecentLocation(30000)
                    // returns null.
                    if (!hasFix && locationEngine.getRecentLocation(30000) == null) {
                        Toast.makeText(mContext, getActivity().getString(R.string.waiting_for_location) + "…", Toast.LENGTH_LONG).show();
                    }
                case 2:
                    if (hasFix) {
                        if (mapView != null) {
                            Location loc = locationEngine.getLastLocation();
                            // onLocationUpdate may itself call setLocationLock(0) if this fix lies
                            // outside every renderable map.
                            onLocationUpdate(new GeoPoint(loc.getLatitude(), loc.getLongitude()), loc.getAccuracy());
                        }
                    }
                    break;
            }
            updateLocationIcon();
        }
    }

    /**
     * Returns the mode before the toggle. For example, 0 becomes 1 and returns 0, which
     * startLocating uses to decide on the settings dialog. Mode 2 matches no case and stays 2.
     */
    public int toggleLocationLock() {
        int oldLocationLock = locationLock;
        switch (locationLock) {
            case 0:
                setLocationLock(1);
                break;
            case 1:
                setLocationLock(0);
                break;
        }

        return oldLocationLock;
    }

    /**
     * Does nothing when no map is centred. Otherwise it stores the results for that map id and
     * then reloads the layer so they are drawn.
     */
    public void showSearchResultPins(ArrayList<Overlay> overlays) {

        int mapId = getCenterMapId();
        if (mapId != 0) {
            pinsLayer.setSearchResults(overlays, true, mapId);
            pinsLayer.clearAndReload(mapId, false);
        }
    }

    /**
     * returns if the map is currently showing search results or not
     *
     * @return true if search results are being displayed, false otherwise.
     */
    public boolean isShowingSearchResultPins() {
        return pinsLayer.isDisplayingSearchResults();
    }

    /**
     * Hides every pin in the layer and closes the callout. It does not touch the search results
     * that the layer has stored.
     */
    public void hideAllOverlays() {
        if (pinsLayer != null) {
            pinsLayer.hideAll();
        }
        hidePlaceInfo();
    }

    /**
     * Reloads the pin layer with the clearing flag set for the centred map, then lets the activity
     * update its clear-results button. It reads mapView and casts the activity to MapActivity
     * without checks, so both must exist.
     */
    public void clearSearchResultPins() {
        Logger.v("MapFragment.clearSearchResultPins");
        pinsLayer.clearAndReload(mapView.getCenterMapID(), true);
        MapActivity mapActivity = (MapActivity) getActivity();
        mapActivity.refreshClearSearchResultsButton();
    }

    @Override
    public void displayOverlays(Collection<Overlay> overlays, boolean moveMapToShowOverlays) {
        if (mapView != null) {
            mapView.updateOverlays(overlays);
        }
    }

    @Override
    public CamProperties getCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng) {
        CamProperties camProperties = null;
        if (mapView != null) {
            try {
                camProperties = mapView.getCamPropertiesForRectangleBlocking(minLat, maxLat, minLng, maxLng);
            } catch (NotInitializedException e) {
                e.printStackTrace();
            }
        }
        return camProperties;
    }

    @Override
    public void displayMap(CamProperties camProperties) {
        if (mapView != null) {
            mapView.animateCam(camProperties, null);
        }
    }

    @Override
    public void onLocationLockBroken() {
        setLocationLock(0);
    }

    @Override
    public void onNewUserPinCreated(GeoPoint location) {
        Logger.i("onNewUserPinCreated");

        Collection<DownloadedMap> maps = MapManager.getInstance().getRenderableDownloadedMapsAt(new com.elbedor.android.lib.poi.GeoPoint(location));
        if (maps != null && maps.size() != 0) {
            getVibrator().vibrate(100L);
            clearSearchResultPins();
            Place poi = PlaceFactory.createUserPin(getString(R.string.my_saved_place), location.getLat(), location.getLon());
            poi.persist(getActivity().getContentResolver());
            showPlaceInfo(poi);

            PlaceUtilities.tagSaveEvent(poi, "map_screen_dropped_pin", null);
            GoogleAnalyticsTracking.event("save", "poi", "user pin", 0);
        }
    }

    /**
     * Gets the system vibrator lazily and caches it. The activity must be attached on the first
     * call.
     */
    private Vibrator getVibrator() {
        if (vib == null) {
            vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }

        return vib;
    }

    @Override
    public void onTouchableItemTouched(TouchableItem item) {
        Logger.i("onTouchableItemTouched: " + item.toString());
        final Activity activity = getActivity();
        if (activity != null && pinsLayer != null && activity instanceof ElbedorActivity) {
            new AsyncTask<TouchableItem, Void, Place>() {

                @Override
                protected Place doInBackground(TouchableItem... items) {
                    final Place place;
                    // Zero or several items yield null, which onPostExecute turns into closing the
                    // callout.
                    if (items == null) {
                        place = null;
                    } else if (items.length != 1) {
                        place = null;
                    } else {
                        TouchableItem item = items[0];
                        Place p = null;
                        Integer mapID = null;
                        Long uniqueID = null;

                        if (item.hasID()) {
                            mapID = item.getMapID();
                            uniqueID = item.getId();
                            Logger.d("MapFragment.onTouchableItemTouched", "touched POI with uniqueid: " + uniqueID);
                        } else if (item.hasPinLabel()) {
                            Overlay overlay = pinsLayer.getOverlay(item.getPinLabel());
                            // A label with no overlay, or an overlay that is not clickable, also
                            // yields null and closes the callout.
                            if (overlay == null) {
                                return null;
                            }
                            if (!overlay.isClickable()) {
                                return null;
                            }

                            Logger.d("MapFragment.onTouchableItemTouched", "touched overlay: " + overlay);

                            switch (overlay.getType()) {
                            case POISAVE_CAT_01:
                            case POISAVE_CAT_02:
                            case POISAVE_CAT_03:
                            case POISAVE_CAT_04:
                            case POISAVE_CAT_05:
                            case POISAVE_CAT_06:
                            case POISAVE_CAT_07:
                            case POISAVE_CAT_08:
                            case POISAVE_CAT_09:
                            case POISAVE_CAT_10:
                            case POISAVE_CAT_14:
                            case POISAVE_CAT_15:
                            case POISAVE_CAT_16:
                            case POISAVE_CAT_20100:
                                p = PlaceFactory.queryByLocalId(getActivity().getContentResolver(), overlay.getId(), item.getMapID());
                                Logger.d("MapFragment.onTouchableItemTouched", "touched saved place with uniqueId: " + overlay.getId() + " and name: " + overlay.getName());
                                break;
                            case USERPIN:
                                p = PlaceFactory.queryByLocalId(getActivity().getContentResolver(), overlay.getId(), item.getMapID());
                                Logger.d("MapFragment.onTouchableItemTouched", "touched user pin with id: " + overlay.getId() + " and name: " + overlay.getName());
                                break;
                            case POIPIN:
                                mapID = overlay.getMapID();
                                uniqueID = overlay.getId();
                                Logger.d("MapFragment.onTouchableItemTouched", "touched search result pin with uniqueId: " + overlay.getId() + " and name: " + overlay.getName());
                                break;
                            default:
                                throw new RuntimeException("Unimplemented overlay type not handled in switch! - " + overlay.getType());
                            }
                        }

                        // Lookup order: the offline local database when a map id is known, then a
                        // blocking online object request if that finds nothing.
                        if (p == null && uniqueID != null) {
                            if (mapID != null) {
                                // get Place from local DB
                                p = OfflinePlaceHelper.getPlace(activity, mapID, uniqueID);
                            }

                            if (p == null) {
                                // blocking call to get Place from ONLINE algolia
                                OnlineAlgoliaGetObjectFuture getResultFuture = new OnlineAlgoliaGetObjectFuture();
                                OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueID, getResultFuture);
                                // get() is retried after an interruption until the future reports
                                // done. An ExecutionException is logged and leaves p null, and the
                                // loop then ends because the future is done.
                                do {
                                    try {
                                        p = PlaceFactory.createFromOnlineAlgolia(getResultFuture.get(), activity.getContentResolver());
                                    } catch (InterruptedException e) {
                                        continue;
                                    } catch (ExecutionException e) {
                                        Logger.w("MapFragment.onTouchableItemTouched", "Could not get object from online algolia");
                                    }
                                } while (!getResultFuture.isDone());
                            }
                        }
                        if (p == null) {
                            Logger.w("MapFragment.onTouchableItemTouched", "Could not get a Place for the TouchableItem " + item);
                        }
                        place = p;
                    }
                    return place;
                }

                @Override
                protected void onPostExecute(Place place) {
                    // Runs on the UI thread, so the callout can be changed here. A failed lookup
                    // closes any open callout instead of leaving a stale place shown.
                    if (place == null) {
                        hidePlaceInfo();
                    } else {
                        showPlaceInfo(place);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
        }
    }

    @Override
    public void onChangedZoomlevel(int zoomlevel, double accuracy) {
    }

    @Override
    public void notifyOnTouch() {
    }

    @Override
    public void onLocationStatusChanged(int status) {
        updateLocationIcon();
    }

    @Override
    public void onLocationUpdate(GeoPoint location, float accuracy) {
        MapActivity activity = (MapActivity) getActivity();
        if (activity != null && mapView != null) {
            if (locationLock != 0) {
                Collection<DownloadedMap> mapIdsForLocation = MapManager.getInstance().getRenderableDownloadedMapsAt(new com.elbedor.android.lib.poi.GeoPoint(location));
                if (mapIdsForLocation == null || mapIdsForLocation.size() == 0) {
                    // no map is containing the users location -> switch location lock off and notify the user
                    final String appName = ElbedorRuntimeHelper.getAppName();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationHelper.buildDialog(activity, ElbedorBuildConfig.isGuideApp() ? activity.getString(R.string.error_location_not_in_map) : activity.getString(R.string.location_outside_maps, appName)).show();
                        }
                    });
                    setLocationLock(0);
                }
            }

            mapView.setUserLocation(location.getLat(), location.getLon(), accuracy, locationLock, null);

            // The OR keeps the flag true once set, and the first app start counts as done. So the
            // request goes out at most once per process, never on the first start and never in
            // guide builds.
            iamonlocationRequestDone |= PreferenceHelper.getInstance(getMapActivity()).getNumAppstarts() == 1;
            if (!ElbedorBuildConfig.isGuideApp() && !iamonlocationRequestDone) {
                requestIAmOnLocation(location.getLat(), location.getLon());
                iamonlocationRequestDone = true;
            }


        }
    }

    @Override
    public void onCompassUpdate(float heading) {
        if (mapView != null) {
            mapView.setUserHeading(heading);
        }
    }

    @Override
    public void onLocationClear() {
        if (mapView != null) {
            mapView.clearUserLocation();
        }
    }

    @Override
    public void onCompassClear() {
        if (mapView != null) {
            mapView.clearUserHeading();
        }
    }

    /**
     * When the set of renderable maps changes, the centred map is kept if it is still in the set;
     * otherwise the first map in iteration order is shown. For example, with maps 7 and 12 and map
     * 12 centred, nothing happens, while with map 3 centred, showMap(7) runs. An empty set changes
     * nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Collection<DownloadedMap> maps = MapManager.getInstance().getRenderableDownloadedMaps();
            if (!maps.isEmpty()) {
                int mapId = getCenterMapId();
                int newMapid = 0;
                for (DownloadedMap m : maps) {
                    if (newMapid == 0) {
                        newMapid = m.getId();
                    }
                    if (m.getId() == mapId) {
                        return;
                    }
                }
                showMap(newMapid);
            }
        }
    };

    /**
     * On success it asks the hub to sync and tags the event with "YES"; on error it tags "NO". The
     * caller sets iamonlocationRequestDone right after sending, so a failed request is not sent
     * again.
     */
    private void requestIAmOnLocation(double lat, double lon) {
        ElbedorHub.getInstance().query(
                new IAmOnLocationRequest(lat, lon,
                        new Response.Listener<EmptyHubResponse>() {
                            @Override
                            public void onResponse(EmptyHubResponse iAmOnLocationResponse) {
                                Logger.v("IAmOnLocationRequest.onResponse : " + iAmOnLocationResponse);
                                ElbedorHub.getInstance().requestSync();
                                TrackingManager.getInstance().tagEvent("Geofence_message_request", "success_state", "YES");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.v("IAmOnLocationRequest.onErrorResponse", volleyError.getMessage());
                        TrackingManager.getInstance().tagEvent("Geofence_message_request", "success_state", "NO");
                    }
                }));
    }
}
