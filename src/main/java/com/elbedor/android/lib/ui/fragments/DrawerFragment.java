/*
 * Builds the navigation drawer beside the map screen. It has buttons for discover, saved places,
 * settings, search and browse, a list of the user's downloaded maps, and a list of nearby maps
 * fetched from the hub for a given location. onCreateView inflates the layout, wires the listeners
 * and creates the two adapters. It then fills the my-maps list through updateMapLists and
 * registers a local broadcast receiver and a content observer, which onDestroyView unregisters.
 * Every map shown under my maps is handed to the nearby adapter as hidden, so it is not offered
 * again. Deletion goes through an undo bar: the map is marked for deletion at once, then removed
 * in onHide or given back its earlier status in onUndo.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allavel.libs.undobar.UndoBar;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;
import com.elbedor.android.lib.hub.requests.MapsNearbyRequest;
import com.elbedor.android.lib.hub.responses.MapsNearbyResponse;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.SavesWorldwideActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.layouts.AdapterLinearLayout;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for every my-maps cell, every nearby-map cell, the undo bar and several
 * drawer buttons, so those components call back into this one object.
 */
public class DrawerFragment extends ElbedorFragment implements MyMapListCell.MyMapListCellListener, NearbyMapListCell.NearbyMapListCellListener, UndoBar.Listener, View.OnClickListener {

    //extras
    public static final String EXTRA_LOAD_MAP = "extra_load_map";
    public static final String EXTRA_LOAD_WIKI = "extra_load_wiki";

    /**
     * Created in onCreateView and unregistered in onDestroyView; it only reacts to the
     * displayable-maps-changed action.
     */
    private BroadcastReceiver broadcastReceiver;

    private LinearLayout llNearbyMaps;
    private LinearLayout btnMoreNearbyMaps;
    private LinearLayout btnUpsell;
    private LinearLayout btnRedeem;

    private TextView tvUpgradeTitle;
    /**
     * Read once per view creation; in a guide build it hides search, browse, upsell and redeem,
     * and the update methods below skip their work.
     */
    private boolean isGuideApp;

    /**
     * Starting cap on visible nearby maps; each NearbyMapsAdapter copies it into maxMapsToShow
     * when it is constructed.
     */
    public static int MIN_NEARBY_MAPS_VISIBLE = 3;
    /**
     * Cap applied when the more-nearby button is clicked; the adapter stops at the first visible
     * item beyond it and reports that more exist.
     */
    public static int MAX_NEARBY_MAPS_VISIBLE = 25;
    private NearbyMapsAdapter nearbyMapsAdapter;

    private LinearLayout llMyMaps;
    private MyMapsAdapter myMapsAdapter;

    /**
     * Recounts unseen hub messages whenever either message table changes, so the discover badge
     * stays current while the drawer is open.
     */
    private ContentObserver discoverMessageCountContentObserver;

    private TextView tvNumOfNewMsg;
    /**
     * Assigned in onAttach, which runs before onCreateView; the view setup, the adapters and the
     * message count all read it.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained across configuration changes the fields survive, but
        // onCreateView still runs again, creating new adapters and registering a new receiver and
        // observer.
        setRetainInstance(true);

        // Cached in a field because the resume-time update methods check it again later.
        isGuideApp = ElbedorBuildConfig.isGuideApp();
        // The layout is inflated using the container for layout parameters only. The returned view
        // is the layout root, and the lookups below search within it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_drawer, container, false);

        if(!"release".equals("release")) {
            View logo = v.findViewById(R.id.drawer_elbedor_logo);
            if (logo != null) {
                logo.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                        if (iapHandler != null) {
                            Toast.makeText(mContext, "Consuming all Purchases", Toast.LENGTH_LONG).show();
                            iapHandler.consumeAllPurchases();
                        }
                        return true;
                    }
                });
            }
        }

        // all maps (discover) button + tv number of new message (discover)
        LinearLayout btnDiscover = (LinearLayout) v.findViewById(R.id.drawer_btn_discover);
        // Badge for the unseen-message count; updateNumberOfNewMessage sets its text and
        // visibility.
        tvNumOfNewMsg = (TextView) v.findViewById(R.id.tv_number_new_discover_msg);




        // saved places button
        LinearLayout btnAllSaves = (LinearLayout) v.findViewById(R.id.drawer_btn_all_saved_places);
        // settings button
        LinearLayout btnSettings = (LinearLayout) v.findViewById(R.id.drawer_btn_settings);
        // search button
        LinearLayout btnSearch = (LinearLayout) v.findViewById(R.id.drawer_btn_search);
        LinearLayout btnBrowse = (LinearLayout) v.findViewById(R.id.drawer_btn_browse);


        llMyMaps = (LinearLayout) v.findViewById(R.id.drawer_ll_my_maps);
        AdapterLinearLayout lvAllMyMaps = (AdapterLinearLayout) v.findViewById(R.id.drawer_lv_my_maps_list);

        llNearbyMaps = (LinearLayout) v.findViewById(R.id.drawer_ll_nearby_maps);
        AdapterLinearLayout llNearbyMapsList = (AdapterLinearLayout) v.findViewById(R.id.drawer_ll_nearby_maps_list);
        btnMoreNearbyMaps = (LinearLayout) v.findViewById(R.id.drawer_btn_more_nearby_maps);
        btnUpsell = (LinearLayout) v.findViewById(R.id.drawer_btn_upsell);
        btnRedeem = (LinearLayout) v.findViewById(R.id.drawer_btn_redeem);
        tvUpgradeTitle = (TextView) v.findViewById(R.id.drawer_tv_upgrade_title);




        // Starts the map management service whenever the view is built; starting a service that is
        // already running delivers another start command instead of creating a second instance.
        mContext.startService(new Intent(mContext, MapManageService.class));


        // Guide builds strip the drawer down to the entries that make sense for a single bundled
        // guide.
        if(isGuideApp){
            //hide Search and Browse
            btnSearch.setVisibility(View.GONE);
            btnBrowse.setVisibility(View.GONE);
            //hide my maps header
            View vMyMapsSeparator = v.findViewById(R.id.v_my_maps_separator);
            vMyMapsSeparator.setVisibility(View.GONE);
            View tvMyMapHeader = v.findViewById(R.id.drawer_tv_header_my_maos);
            tvMyMapHeader.setVisibility(View.GONE);
            //hide more separator and upgrade title
            View vMoreSeparator = v.findViewById(R.id.v_more_separator);
            vMoreSeparator.setVisibility(View.GONE);
            tvUpgradeTitle.setVisibility(View.GONE);
            //hide upsell
            btnUpsell.setVisibility(View.GONE);
            //hide redeem
            btnRedeem.setVisibility(View.GONE);
            // update map description
            TextView tvMapDescription = (TextView) v.findViewById(R.id.tv_map_description);
            tvMapDescription.setText(Html.fromHtml(getString(R.string.guide_app_upsell_description)));

            // The guide upgrade panel appears only when the upsell application is not installed on
            // the device; otherwise it keeps its layout-defined visibility.
            if(!DeviceHelper.isAppInstalled(mContext, ElbedorBuildConfig.getUpsellApplicationId())){
                //show guide app upgrade
                LinearLayout llGuideAppUpgrade = (LinearLayout) v.findViewById(R.id.ll_guide_app_upgrade);
                llGuideAppUpgrade.setVisibility(View.VISIBLE);
                // Clicks on this panel are routed to this fragment's onClick, which tells it apart
                // by view id.
                llGuideAppUpgrade.setOnClickListener(this);
            }
        }else{
            // The upsell and more-nearby buttons share the fragment-level onClick, which tells
            // them apart by view id.
            btnUpsell.setOnClickListener(this);
            btnMoreNearbyMaps.setOnClickListener(this);
            btnBrowse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBrowseByCountryActivity();
                }
            });

            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearchActivity();
                }
            });

            btnSearch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean consumed = false;
                    if("debug".equals("release")) {
                        DrawerFragment.this.startFakeMapDownload();
                        consumed = true;
                    }
                    return consumed;
                }
            });
        }


        btnDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscoverActivity();
            }
        });


        btnAllSaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAllSavesActivity();
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                DrawerFragment.this.startActivity(intent);
            }
        });

        // Discover is shown only when the device helper reports support; both branches set
        // visibility explicitly so a reused layout cannot keep a stale state.
        if (!DeviceHelper.supportsDiscover()) {
            btnDiscover.setVisibility(View.GONE);
        } else {
            btnDiscover.setVisibility(View.VISIBLE);
        }

        // Both adapters must exist before updateMapLists, which writes into them and reads hasMore
        // from the nearby adapter.
        myMapsAdapter = new MyMapsAdapter(mContext);
        lvAllMyMaps.setAdapter(myMapsAdapter);

        nearbyMapsAdapter = new NearbyMapsAdapter(mContext);
        llNearbyMapsList.setAdapter(nearbyMapsAdapter);

        // Fills the my-maps list and gives the nearby adapter its hidden set. Nearby rows still
        // stay empty until a location arrives and loadNearbyMaps supplies all items.
        updateMapLists();

        //broadcast receiver to refresh the map lists when the displayable maps change
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if(action != null) {
                        switch (action) {
                            case "uiDisplayableMapsChanged":
                                DrawerFragment.this.updateMapLists();
                                break;
                        }
                    }
                }
            }
        };

        // The Handler is bound to the thread running onCreateView, the main thread, so onChange
        // may update the badge view directly.
        discoverMessageCountContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateNumberOfNewMessage();
            }
        };

        // Registrations are guarded by the context check and undone by the same check in
        // onDestroyView.
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("uiDisplayableMapsChanged");

            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, filter);

            // The true flag makes changes to any URI under each table also trigger the observer.
            mContext.getContentResolver().registerContentObserver(HubContract.Messages.getContentUri(), true, discoverMessageCountContentObserver);
            mContext.getContentResolver().registerContentObserver(HubContract.UserMessages.getContentUri(), true, discoverMessageCountContentObserver);
        }

        return v;
    }

    /**
     * Pairs each displayable downloaded map with its catalogue entry. For example, three downloads
     * where one id has no available map give two rows and a hidden set of two. An empty or null
     * collection clears both adapters and hides the my-maps section.
     */
    private void updateMapLists() {
        MapManager mapManager = MapManager.getInstance();
        Collection<DownloadedMap> maps = MapManager.getInstance().getUIDisplayableDownloadedMaps();

        if(maps != null && !maps.isEmpty()) {
            Set<AvailableMap> hiddenFromNearby = new HashSet<>();
            List<Pair<AvailableMap,DownloadedMap>> pairs = new ArrayList<>(maps.size());
            for(DownloadedMap dlMap : maps) {
                AvailableMap avMap = mapManager.getAvailableMap(dlMap.getId());
                if(avMap != null) {
                    pairs.add(new Pair<>(avMap, dlMap));
                    // Maps the user already has are excluded from the nearby suggestions by the
                    // nearby adapter's update.
                    hiddenFromNearby.add(avMap);
                }
            }
            myMapsAdapter.setData(pairs);
            nearbyMapsAdapter.setHiddenItems(hiddenFromNearby);
            llMyMaps.setVisibility(View.VISIBLE);
        } else {
            myMapsAdapter.setData(new ArrayList<Pair<AvailableMap, DownloadedMap>>());
            nearbyMapsAdapter.setHiddenItems(new HashSet<AvailableMap>());
            llMyMaps.setVisibility(View.GONE);
        }
        // Hiding items changes how many nearby maps pass the cap, so the more button is
        // re-evaluated after every list change.
        btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so purchases or redemptions finished in another screen show up
        // when the user returns.
        refreshUI();
    }

    /**
     * updateUpgrade reads the visibility set by updateUpselling and updateRedeemView, so it must
     * run after both.
     */
    public void refreshUI() {
        updateUpselling();
        updateRedeemView();
        updateUpgrade();
        updateNumberOfNewMessage();
    }

    /**
     * A count of zero hides the badge. Any other count, say 4, is joined with the localized "new"
     * word through the two-strings resource.
     */
    private void updateNumberOfNewMessage() {
        int numOfNewMsg = HubMessage.queryNumberOfUnseenMessages(mContext.getContentResolver());
        if(numOfNewMsg == 0) {
            tvNumOfNewMsg.setVisibility(View.GONE);
        }
        else {
            tvNumOfNewMsg.setText(getString(R.string.two_strings_separated_by_space, numOfNewMsg, getString(R.string.discover_item_new)));
            tvNumOfNewMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from outside with the latest location; guide builds and a null location skip the hub
     * request entirely.
     */
    public void updateNearbyMaps(Location loc) {
        if (!isGuideApp && loc != null)
            loadNearbyMaps(loc);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registrations in onCreateView so the receiver and observer do not outlive
        // the view.
        if(mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
            mContext.getContentResolver().unregisterContentObserver(discoverMessageCountContentObserver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, which relies on it for the service start and the
        // adapters.
        this.mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Compares the drawer content height with the screen height. For example, 10 maps at 48 px
     * each give 480 px, plus 5 × 48 = 240 px padding and a 56 px action bar, which is 776 px; on a
     * 720 px display that returns true.
     */
    public boolean getShowAddMapInActionBar() {
        // check if my maps list is long
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // get display height
        double displayHeight = size.y;

        // get my maps view height
        double myMapsListHeight = myMapsAdapter.getCount() *
                getActivity().getResources().getDimension(R.dimen.drawer_my_map_item_height);

        // get drawer height size
        double myMapsListPadding = getActivity().getResources().getDimension(R.dimen.drawer_my_map_item_height) * 5f;


        // action bar height
        double actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, the action bar height stays 0 in the sum.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        if (myMapsListHeight + myMapsListPadding + actionBarHeight > displayHeight)
            return true;
        else return false;
    }

    /**
     * Sends a hub request for maps near the location. The Volley success callback hands the
     * response to a thread-pool task that sorts and resolves entries off the main thread.
     * onPostExecute then updates the adapter on the main thread. Failures are only logged, and an
     * empty result leaves the current nearby list untouched.
     */
    private void loadNearbyMaps(Location loc) {
        Logger.i("DrawerFragment", "loadNearbyMaps");
        MapsNearbyRequest request = new MapsNearbyRequest(loc.getLatitude(), loc.getLongitude(),
                new Response.Listener<MapsNearbyResponse>() {
                    @Override
                    public void onResponse(final MapsNearbyResponse mapsNearbyResponse) {
                        new AsyncTask<Void, Void, Collection<Pair<AvailableMap, Country>>>() {
                            @Override
                            protected Collection<Pair<AvailableMap, Country>> doInBackground(Void... params) {
                                if (mapsNearbyResponse != null) {
                                    ArrayList<HubNearbyMap> hubNearbyMaps = mapsNearbyResponse.getNearbyMaps();
                                    if (hubNearbyMaps != null && !hubNearbyMaps.isEmpty()) {
                                        // Sorts ascending by distance; entries whose distance is
                                        // null are pushed after those that have one.
                                        Collections.sort(hubNearbyMaps, new Comparator<HubNearbyMap>() {
                                            @Override
                                            public int compare(HubNearbyMap lhs, HubNearbyMap rhs) {
                                                return rhs.getDistance() == null ? -1 : lhs.getDistance() == null ? 1 : lhs.getDistance().compareTo(rhs.getDistance());
                                            }
                                        });

                                        Collection<Pair<AvailableMap, Country>> collection = new ArrayList<>();
                                        MapManager mapManager = MapManager.getInstance();
                                        for (HubNearbyMap hnm : hubNearbyMaps) {
                                            // Hub entries whose id is unknown to the local map
                                            // catalogue are dropped.
                                            AvailableMap map = mapManager.getAvailableMap(hnm.getMapId());
                                            if (map != null) {
                                                List<Country> countries = mapManager.getCountriesForAvailableMap(hnm.getMapId());
                                                if (countries != null && !countries.isEmpty()) {
                                                    // Only the first country of a map is kept for
                                                    // display, and maps with no country are dropped.
                                                    Country country = countries.get(0);
                                                    collection.add(new Pair(map, country));
                                                }
                                            }
                                        }
                                        return collection;
                                    }
                                }
                                // Null tells onPostExecute there is nothing to show, so an empty
                                // or missing response does not clear an earlier list.
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Collection<Pair<AvailableMap, Country>> pairs) {
                                if (pairs != null && !pairs.isEmpty()) {
                                    // setAllItems reapplies the hidden set and the cap, so hasMore
                                    // is current when the button visibility is read on the next
                                    // line.
                                    nearbyMapsAdapter.setAllItems(pairs);
                                    btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
                                    llNearbyMaps.setVisibility(View.VISIBLE);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.i("DrawerFragment", "failed to load nearbyMaps");
                    }
                }
        );

        // The request is queued and this method returns at once; results arrive through the
        // listeners above.
        ElbedorHub.getInstance().query(request);
    }

    /**
     * The upgrade header is shown only while at least one of the upsell or redeem buttons is
     * visible.
     */
    private void updateUpgrade() {
        if(!isGuideApp) {
            if (btnUpsell.getVisibility() == View.GONE && btnRedeem.getVisibility() == View.GONE) {
                tvUpgradeTitle.setVisibility(View.GONE);
            } else {
                tvUpgradeTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateUpselling() {
        if(!isGuideApp) {
            // Upsell needs a purchase path (an in-app store or an upsell app id), a user without
            // the pro product, and at least one downloaded map in the list.
            if ((ElbedorBuildConfig.getIapStore() != null || ElbedorBuildConfig.getUpsellApplicationId() != null)
                    && !AppFeatureManager.getInstance().hasProductPro()
                    && !myMapsAdapter.isEmpty()) {
                btnUpsell.setVisibility(View.VISIBLE);
            } else {
                btnUpsell.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMyMapRetryDownload(final DownloadedMap map) {
        // Retries with the map, the wiki only if the map was meant to include one, limit checks
        // on, and the "retry" channel.
        sendStartDownloadRequestToService(map.getId(), true, map.isWikiIntended(), true, "retry");
    }

    @Override
    public void onMyMapClick(DownloadedMap map) {
        // Only renderable maps open. The drawer is closed before the map intent starts, and other
        // statuses get an error dialog instead.
        if (map.getStatus().isRenderable()) {
            MapActivity a = getMapActivity();
            if (a != null) {
                a.closeDrawer();
                startActivity(MapActivity.getShowMapIntent(a, map.getId()));
            }
        } else {
            Logger.d("MyMapsListFragment.onListItemClick", "map " + map.getId() + " is not renderable");
            NotificationHelper.showDialog(getActivity(), R.string.error_map_not_available);
        }
    }

    /**
     * Shows an undo bar for 5 seconds and marks the map for deletion on a background thread. The
     * undo token captures the status before the change: getStatus runs while the builder is set
     * up, ahead of the task that overwrites it. onUndo uses that saved status to restore the map.
     */
    @Override
    public void onMyMapDelete(final DownloadedMap map) {
        (new UndoBar.Builder(getActivity()))
                .setMessage(getString(R.string.drawer_toast_undo_deleted, map.getNameLocalized()))
                .setListener(this)
                .setUndoToken(new Pair(map, map.getStatus()))
                .setDuration(5000) // 5 seconds
                .show();

        (new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // getContext is null once the fragment has detached, and then the status is left
                // unchanged.
                Context context = DrawerFragment.this.getContext();
                if(context != null) {
                    map.setStatus(DownloadedMap.Status.WAITING_FOR_DELETION);
                    map.persist(context.getContentResolver(), LocalBroadcastManager.getInstance(context));
                }
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onNearbyMapClicked(AvailableMap map) {
        Logger.i("DrawerFragment", "onNearbyMapClicked-mapId: " + map.getId());
        startMapDownload(map.getId(), "nearby");
    }

    @Override
    public void onMyMapUpdate(final AvailableMap map, final boolean loadMap, final boolean loadWiki, final boolean sizeExceedsThreshold) {
        // When the user asked for both map and wiki and the size passes the threshold, a dialog
        // lets them choose. The first list position downloads both and any other downloads the map
        // alone. Updates skip limit checks.
        Runnable downloadWithSizeDialog = new Runnable() {

            @Override
            public void run() {
                if (loadMap && loadWiki && sizeExceedsThreshold) {
                    DeviceHelper.showChooseMapAndWikiDialog(getActivity(), map.getId(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (selectedPosition == 0) {
                                sendStartDownloadRequestToService(map.getId(), true, true, false, "contextual_menu");
                            } else {
                                sendStartDownloadRequestToService(map.getId(), true, false, false, "contextual_menu");
                            }
                        }
                    });
                } else {
                    sendStartDownloadRequestToService(map.getId(), loadMap, loadWiki, false, "contextual_menu");
                }
            }
        };

        // The runnable runs at once on the calling thread; it only groups the branching.
        downloadWithSizeDialog.run();
    }

    @Override
    public void onMyMapCancelDownload(final DownloadedMap map) {
        sendCancelDownloadRequestToService(map.getId());
    }

    @Override
    public void onMyMapDownloadWiki(final DownloadedMap map) {
        // Wiki-only download with limit checks on.
        sendStartDownloadRequestToService(map.getId(), false, true, true, "contextual_menu");
    }

    /**
     * Cancellation goes out as a local broadcast carrying the map id, so whatever receiver handles
     * downloads can act on it.
     */
    private void sendCancelDownloadRequestToService(int mapId){
        Intent intent = new Intent("cancel_download");
        intent.putExtra("map_id", mapId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    /**
     * Highlights the cell of the current map; see setSelectedMapId for when the choice is
     * remembered.
     */
    public void setSelectedMap(int mapId) {
        Logger.i("DrawerFragment.setSelectedMap", "mapid: " + mapId);
        myMapsAdapter.setSelectedMapId(mapId);
    }

    /**
     * Runs when the undo bar times out: the marked map is really deleted. If no renderable maps
     * remain, the activity is told, and guide builds also show their no-map startup dialog.
     */
    @Override
    public void onHide(Object token) {
        if (token != null) {
            MapManager mapManager = MapManager.getInstance();

            mapManager.deleteDownloadedMap(((Pair<DownloadedMap, DownloadedMap.Status>) token).first);
            // check: if there is any map left after deleting.
            if (mapManager.getRenderableDownloadedMaps().isEmpty()) {
                Activity a = getActivity();
                if (a instanceof MapActivity){
                    ((MapActivity) a).onLastMapDeleted();
                    if(isGuideApp){
                        ((MapActivity) a).showGuideAppWithoutMapStartupDialog();
                    }
                }
            }
        }
    }

    /**
     * Puts back the status saved in the token and persists it on a background thread; persisting
     * also broadcasts through LocalBroadcastManager.
     */
    @Override
    public void onUndo(Object token) {
        if (token != null) {
            final Pair<DownloadedMap, DownloadedMap.Status> pair = (Pair<DownloadedMap, DownloadedMap.Status>) token;
            (new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Context context = DrawerFragment.this.getContext();
                    if(context != null) {
                        pair.first.setStatus(pair.second);
                        pair.first.persist(context.getContentResolver(), LocalBroadcastManager.getInstance(context));
                    }
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void startDiscoverActivity() {
        Intent intent = new Intent(getActivity(), DiscoverActivity.class);
        getActivity().startActivity(intent);
    }

    private void startAllSavesActivity() {
        MapActivity a = getMapActivity();
        if (a != null) {
            a.startActivity(SavesWorldwideActivity.getShowWorldwideSavesIntent(a));
        }
    }

    /**
     * Request code for browse and search; the result goes to the host activity because
     * startActivityForResult is called on it.
     */
    private static final int REQUEST_DOWNLOAD_MAP = 111;
    private void startBrowseByCountryActivity() {
        Intent menuCountryIntent = new Intent(getActivity(), AllMapsActivity.class);
        menuCountryIntent.putExtra("download_map.discover_channel", "country_list");
        getActivity().startActivityForResult(menuCountryIntent, REQUEST_DOWNLOAD_MAP);
    }

    /**
     * Opens map search with an empty query and tags the discovery channel so the later download
     * can be attributed.
     */
    public void startSearchActivity() {
        Intent searchIntent = new Intent(getActivity(), AllMapsActivity.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.ACTION_KEY, Intent.ACTION_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, "");
        searchIntent.putExtra("download_map.discover_channel", "search_map_name");
        getActivity().startActivityForResult(searchIntent, REQUEST_DOWNLOAD_MAP);
    }


    private void startFakeMapDownload(){
        startMapDownload(1, "fake");
        startMapDownload(2, "fake");
        startMapDownload(3, "fake");
        startMapDownload(4, "fake");
        startMapDownload(5, "fake");
        startMapDownload(6, "fake");
        startMapDownload(7, "fake");
        startMapDownload(8, "fake");
        startMapDownload(9, "fake");
        startMapDownload(10, "fake");
        startMapDownload(11, "fake");
        startMapDownload(12, "fake");
        startMapDownload(13, "fake");
        startMapDownload(14, "fake");
        startMapDownload(15, "fake");
    }

    /**
     * Always downloads the map; the wiki comes along only when the user's preference enables it.
     */
    public void startMapDownload(int mapId, String mapDiscoverChannel) {
        startMapDownload(mapId, true, PreferenceHelper.getInstance(getActivity()).isDownloadWikAlongWithMapEnabled(), mapDiscoverChannel);
    }

    public void startMapDownload(final int mapId, boolean loadMap, boolean loadWiki, final String mapDiscoverChannel) {
        // Maps already in the my-maps list are ignored, which keeps a second download of the same
        // id from starting.
        if (myMapsAdapter.hasMapId(mapId)) {
            Logger.i("DrawerFragment", "startMapDownload: mapid already existing!");
        } else {
            AvailableMap map = MapManager.getInstance().getAvailableMap(mapId);
            // Unknown ids do nothing. For a known id the download request goes out, then users
            // without pro see a soft upsell dialog whose positive button opens the upsell flow.
            if (map != null) {
                sendStartDownloadRequestToService(mapId, loadMap, loadWiki, true, mapDiscoverChannel);
                final MapActivity mapActivity = getMapActivity();
                if(mapActivity != null && !AppFeatureManager.getInstance().hasProductPro()) {
                    AlertDialog dlg = (new AlertDialog.Builder(mapActivity))
                            .setTitle(R.string.soft_upsell_alert_title)
                            .setMessage(R.string.soft_upsell_alert_message)
                            .setPositiveButton(R.string.soft_upsell_alert_response_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mapActivity.upsellLiteToProOrGuidesToLite(null, "map_download_soft_upgrade_reminder", false);
                                }
                            })
                            .setNegativeButton(R.string.nothanks, null)
                            .create();
                    dlg.show();
                }
            }
        }
    }


    /**
     * The boolean comes straight from the device helper; checkLimits tells it whether to enforce
     * download limits.
     */
    private boolean sendStartDownloadRequestToService(int mapId, boolean loadMap, boolean loadWiki, boolean checkLimits, String mapDiscoverChannel) {
        Logger.i("DrawerFragment", "startMapDownload()");
        return DeviceHelper.startMapDownload(getActivity(), mapId, loadMap, loadWiki, checkLimits, mapDiscoverChannel);
    }

    /**
     * Handles clicks from the upsell, guide-upgrade, redeem and more-nearby views, told apart by
     * id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.drawer_btn_upsell){
            ((InAppPurchaseActivity)getActivity())
                .upsellLiteToProOrGuidesToLite(R.string.buy_plus_banner_text);
            ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
            if (iapHandler != null) {
                String sku = iapHandler.getSkuForProduct(ElbedorProduct.PRO);
                String store;
                // The tracking store is the in-app store when one is configured, else the review
                // store. The price is sent only for "play", and other stores are not tagged.
                if (ElbedorBuildConfig.getIapStore() != null)
                    store = ElbedorBuildConfig.getIapStore();
                else
                    store = ElbedorBuildConfig.getReviewStore();

                if ("play".equals(store)) {
                    TrackingManager.getInstance().tagEvent("In_app_purchase_open_drawer_banner", "in_app_purchase_name", sku,
                            "app_store", store,
                            "price", iapHandler.getPrice(sku),
                            "trigger", "generic");
                } else if ("samsung".equals(store)) {
                    TrackingManager.getInstance().tagEvent("In_app_purchase_open_drawer_banner", "in_app_purchase_name", sku,
                            "app_store", store,
                            "trigger", "generic");
                }
            }
        }else if (v.getId() == R.id.ll_guide_app_upgrade){
            MapActivity a = getMapActivity();
            if (a != null) {
                a.upsellLiteToProOrGuidesToLite(null, "single_guide_upsell_drawer", false);
            }
        }else if (v.getId() == R.id.drawer_btn_redeem) {
            showRedeemDialog();
        }else if (v.getId() == R.id.drawer_btn_more_nearby_maps) {
            // Raising the cap shows up to 25 visible nearby maps; the button stays only if more
            // remain beyond that.
            nearbyMapsAdapter.setMaxNearbyMapsToShow(MAX_NEARBY_MAPS_VISIBLE);
            btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Casts the attached context, so callers get the hosting MapActivity.
     */
    private MapActivity getMapActivity() {
        return (MapActivity)mContext;
    }


    /**
     * Redeem is offered to everyone not holding the premium product; the listener is attached
     * again on each refresh.
     */
    private void updateRedeemView() {
        if (!isGuideApp && btnRedeem != null) {
            btnRedeem.setOnClickListener(this);
            int visibility = AppFeatureManager.getInstance().hasProductPremium() ? View.GONE : View.VISIBLE;
            btnRedeem.setVisibility(visibility);
        }
    }

    /**
     * Asks for a code and passes it to the promotion helper with the activity as both context and
     * callback, then shows the activity's progress dialog while the redemption runs.
     */
    public void showRedeemDialog(){
        final MapActivity activity = getMapActivity();
        if(activity != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.redeem);


            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_redeem, null);
            final EditText et = (EditText) v.findViewById(R.id.et);

            alert.setView(v);

            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The code is taken as typed, with no trimming or empty check here.
                    final String code = et.getText().toString();
                    PromotionHelper.redeemCode(activity, activity, code);
                    activity.showRedeemProgressDialog();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
    }

    /**
     * Keeps the full sorted nearby list apart from the rows shown, so the hidden set and the cap
     * can be changed and reapplied without a new request.
     */
    private class NearbyMapsAdapter extends ArrayAdapter<Pair<AvailableMap, Country>> {
        private Collection<Pair<AvailableMap, Country>> allItems;
        private Set<AvailableMap> hiddenItems;
        private int maxMapsToShow = MIN_NEARBY_MAPS_VISIBLE;
        private boolean hasMore;

        NearbyMapsAdapter(Context context) {
            // The resource id is unused (-1) because getView builds its own cells.
            super(context, -1);
        }

        void setAllItems(Collection<Pair<AvailableMap, Country>> allItems) {
            this.allItems = allItems;
            update();
        }

        void setHiddenItems(Set<AvailableMap> hiddenItems) {
            this.hiddenItems = hiddenItems;
            update();
        }

        void setMaxNearbyMapsToShow(int maxMapsToShow) {
            // A negative cap means unlimited and is stored as Integer.MAX_VALUE.
            this.maxMapsToShow = maxMapsToShow < 0 ? Integer.MAX_VALUE : maxMapsToShow;
            update();
        }

        boolean hasMore() {
            return hasMore;
        }

        /**
         * Nothing happens until both all items and hidden items are set. Hidden maps do not count
         * toward the cap. For example, items A–E with B hidden and a cap of 3 show A, C and D; E
         * is the fourth visible item, so hasMore becomes true and the loop stops.
         */
        private void update() {
            if(allItems != null && hiddenItems != null) {
                List<Pair<AvailableMap,Country>> shownItems = new ArrayList<>();

                hasMore = false;
                int i = 0;
                for(Pair<AvailableMap,Country> item : allItems) {
                    if(!hiddenItems.contains(item.first)) {
                        i++;
                        if(i > maxMapsToShow) {
                            hasMore = true;
                            break;
                        }
                        shownItems.add(item);
                    }
                }
                // Clearing and re-adding lets ArrayAdapter notify the list layout of the new rows.
                clear();
                if(!shownItems.isEmpty()) {
                    addAll(shownItems);
                }
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            @SuppressWarnings("unchecked")
            Pair<AvailableMap,Country> item = getItem(position);

            if(item == null) {
                item = new Pair<>(null, null);
            }

            NearbyMapListCell result;

            // A recycled nearby cell is rebound with set; otherwise a new cell is built with this
            // fragment as its listener.
            if(convertView instanceof NearbyMapListCell) {
                result = ((NearbyMapListCell)convertView).set(DrawerFragment.this, item.first, item.second);
            } else {
                result = new NearbyMapListCell(mContext, DrawerFragment.this, item.first, item.second);
            }

            return result;
        }
    }

    /**
     * Rows pair a catalogue entry with its download record. Live cells are tracked by map id
     * through weak references, so selection can be pushed to them without keeping discarded cells
     * alive.
     */
    private class MyMapsAdapter extends ArrayAdapter<Pair<AvailableMap, DownloadedMap>> {
        private SparseArray<WeakReference<MyMapListCell>> views = new SparseArray<>();
        /**
         * 0 stands for no selection; setSelectedMapId resets it before searching.
         */
        private int selectedMapId = 0;

        MyMapsAdapter(Context context) {
            super(context, -1);
        }

        /**
         * Replaces every row; the overridden clear also empties the cell map.
         */
        public void setData(Collection<Pair<AvailableMap,DownloadedMap>> maps) {
            this.clear();
            this.addAll(maps);
        }

        /**
         * Linear scan over the current rows comparing catalogue ids.
         */
        boolean hasMapId(int mapId) {
            boolean result = false;

            for(int i = 0; i < getCount(); i++) {
                @SuppressWarnings("unchecked")
                Pair<AvailableMap,DownloadedMap> item = getItem(i);
                if(item != null && item.first.getId() == mapId) {
                    result = true;
                    break;
                }
            }

            return result;
        }

        /**
         * Overload keyed by map id rather than position; it returns null if no cell was built for
         * that map or the cell has been collected.
         */
        public MyMapListCell getView(int mapId) {
            MyMapListCell result = null;
            WeakReference<MyMapListCell> wrView = views.get(mapId);
            if(wrView != null) {
                result = wrView.get();
            }
            return result;
        }

        /**
         * Updates only cells that are still alive. selectedMapId stays 0 unless one of them
         * carries the given id, and getView later uses it to highlight rebound cells.
         */
        void setSelectedMapId(int mapId) {
            selectedMapId = 0;
            for(int i = 0; i < views.size(); i++) {
                MyMapListCell cell = views.valueAt(i).get();
                if(cell != null) {
                    if(cell.getMapId() == mapId) {
                        cell.setSelected(true);
                        selectedMapId = mapId;
                    } else {
                        cell.setSelected(false);
                    }
                }
            }
        }

        /**
         * Keeps the weak cell map in step with the rows, so cells from a replaced list are not
         * targeted by selection.
         */
        @Override
        public void clear() {
            super.clear();
            views.clear();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            @SuppressWarnings("unchecked")
            Pair<AvailableMap,DownloadedMap> item = getItem(position);

            if(item == null) {
                item = new Pair<>(null, null);
            }

            MyMapListCell result;

            if(convertView instanceof MyMapListCell) {
                result = ((MyMapListCell)convertView).set(DrawerFragment.this, item.first, item.second);
            } else {
                result = new MyMapListCell(mContext, DrawerFragment.this, item.first, item.second);
            }

            // Reapplies selection on every bind, because a recycled cell may carry another map's
            // highlight.
            result.setSelected(item.first.getId() == selectedMapId);

            // Registers the cell under its map id so later selection changes can reach it.
            views.put(item.first.getId(), new WeakReference<>(result));

            return result;
        }
    }
}
