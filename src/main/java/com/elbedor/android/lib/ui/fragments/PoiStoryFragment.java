/*
 * Shows the places of one story message: a toolbar with the message title, an optional HTML
 * description and a list of places. Creating the view starts fetchPoiStories, which asks the hub
 * for the message content and looks up each listed place in the local content provider. Only the
 * places not found locally are requested from the hub in a second query, and those that come back
 * are persisted before the adapter is built. If the first query fails, a no-internet panel is
 * shown, and its retry text starts the whole fetch again. Tapping an item opens the place screen,
 * and returning from it refreshes the adapter's place data.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.entities.HubPoiStory;
import com.elbedor.android.lib.hub.requests.MessageContentRequest;
import com.elbedor.android.lib.hub.requests.PoiDataRequest;
import com.elbedor.android.lib.hub.responses.MessageContentResponse;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.PoiStoryAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverStoryFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment to display POI Story
 */
public class PoiStoryFragment extends DiscoverStoryFragment implements
        AdapterView.OnItemClickListener {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView. It serves both as
     * the content resolver source and as the DiscoverActivity and Activity host in the casts
     * below.
     */
    Context mContext;

    ViewGroup mRootView;
    ListView  mPoiStoryList;
    TextView  mPoiStoryDescription;

    PoiStoryAdapter mPoiStoryListAdapter;
    Toolbar         contentToolbar;

    RelativeLayout rlNoInternet;
    TextView       tvRetry;

    /**
     * Packs the message id and the item position into the arguments bundle through the inherited
     * getArguments helper.
     */
    public static PoiStoryFragment newInstance(long messageId,
                                               final int itemPosition) {
        PoiStoryFragment fragment = new PoiStoryFragment();
        fragment.setArguments(getArguments(messageId, itemPosition));
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflated without a parent, so no layout params from a container are applied. The cast
        // requires the layout root to be a RelativeLayout.
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_poi_story,
                                                      null);

        rlNoInternet = (RelativeLayout) mRootView.findViewById(R.id.rl_no_internet);
        tvRetry = (TextView) rlNoInternet.findViewById(R.id.tv_retry);
        // Retrying reruns the full fetch, including the message content request, not just the
        // missing places.
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlNoInternet != null) {
                    fetchPoiStories();
                }
            }
        });

        // The host must be a DiscoverActivity. It supplies the navigation icon and handles
        // navigation taps through navigateAction. The inherited message must already be set here
        // for its title.
        contentToolbar = (Toolbar) mRootView.findViewById(R.id.discover_content_toolbar);
        contentToolbar.setTitle(message.getTitle());
        ((DiscoverActivity) mContext).setNavigationIcon(contentToolbar);
        contentToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DiscoverActivity) mContext).navigateAction(contentToolbar);
            }
        });

        // Initialize list view.
        mPoiStoryList = (ListView) mRootView.findViewById(R.id.poi_story_list);
        // The fragment itself handles item clicks; see onItemClick.
        mPoiStoryList.setOnItemClickListener(this);

        mPoiStoryDescription = (TextView) mRootView.findViewById(R.id.poi_story_description);

        // The fetch completes asynchronously. Its listeners later write into the views found
        // above, which is why they are looked up before this call.
        fetchPoiStories();

        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewCompat.requestApplyInsets(mRootView);
    }

    /**
     * Utility method to fetch PoiStories from hub
     */
    private void fetchPoiStories() {

        // The success listener receives the message content; the error listener only shows the
        // no-internet panel. The message id is the last constructor argument.
        ElbedorHub.getInstance().query(new MessageContentRequest(new Response.Listener<MessageContentResponse>() {
            @Override
            public void onResponse(final MessageContentResponse response) {
                Logger.v("Poi Stories Response", response.toString());
                // The resolver and UI language are resolved once and captured by the nested
                // listeners and the Runnable below.
                final ContentResolver cr = mContext.getContentResolver();
                final String language = DeviceHelper.getCurrentLanguage().getUiLang();
                final List<HubPoiStory> hubStoryPois = response.getPois();

                // poiMap collects places from both the local store and the hub, keyed by unique
                // id. idsToRequest holds only the ids with no local row.
                final HashMap<Long, Place> poiMap = new HashMap<Long, Place>();
                ArrayList<Long> idsToRequest = new ArrayList<Long>();

                for (HubPoiStory hubPoi : hubStoryPois) {
                    // A null result means the place is not stored locally, so its id goes to the
                    // hub request.
                    Place poi = PlaceFactory.queryByUniqueId(cr, hubPoi.getUniqueId(), null);
                    if (poi != null) {
                        poiMap.put(poi.getUniqueId(), poi);
                    } else {
                        idsToRequest.add(hubPoi.getUniqueId());
                    }
                }

                // Shared by both paths, so the list is built exactly once, either right away or
                // after the hub answered for the missing places.
                final Runnable processFinalPois = new Runnable() {
                    @Override
                    public void run() {
                        // we have finally all pois:
                        List<Place> pois = new ArrayList<Place>();
                        // Walks the hub's story list, so the shown order follows the hub and not
                        // the map. A place found neither locally nor from the hub is skipped, so
                        // pois can be shorter than hubStoryPois; the adapter receives both lists.
                        for (HubPoiStory storyPoi : hubStoryPois) {
                            Place poi = poiMap.get(storyPoi.getUniqueId());
                            if (poi != null) {
                                pois.add(poi);
                            }
                        }
                        // An empty text for the UI language hides the description view; otherwise
                        // the text is rendered as HTML.
                        if (response.getText(language).length() > 0) {
                            mPoiStoryDescription.setText(Html.fromHtml(response.getText(language)));
                        } else {
                            mPoiStoryDescription.setVisibility(View.GONE);
                        }

                        mPoiStoryListAdapter = new PoiStoryAdapter(mContext, hubStoryPois, pois);
                        mPoiStoryList.setAdapter(mPoiStoryListAdapter);

                    }
                };

                // When every place is local, no second query is made and the list is built at
                // once. The panel is hidden in case it was shown by an earlier failure.
                if (idsToRequest.isEmpty()) {
                    rlNoInternet.setVisibility(View.GONE);
                    processFinalPois.run();
                } else {
                    Logger.d("Requesting " + idsToRequest.size() + " pois from the hub");
                    ElbedorHub.getInstance().query(new PoiDataRequest(idsToRequest, new Response.Listener<PoiDataResponse>() {
                        @Override
                        public void onResponse(final PoiDataResponse poiDataResponse) {

                            // Hidden here as well, because this success may follow a retry.
                            rlNoInternet.setVisibility(View.GONE);

                            if (poiDataResponse != null) {
                                List<HubPlace> hubPois = poiDataResponse.getPois();
                                if (hubPois != null && hubPois.size() > 0) {
                                    // One timestamp is shared by every place persisted in this
                                    // batch.
                                    Date now = new Date();
                                    for (HubPlace hubPoi : poiDataResponse.getPois()) {
                                        // A null conversion is skipped, so that place will be
                                        // missing from the list.
                                        Place poi = PlaceFactory.createFromHubPlace(hubPoi, cr);
                                        if (poi != null) {
                                            poi.persist(cr, now);
                                            poiMap.put(poi.getUniqueId(), poi);
                                        }
                                    }
                                }
                            }
                            // Also with no places from the hub, the places already local are shown.
                            processFinalPois.run();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError volleyError) {
                            // If the second query fails, the list still shows the places that were
                            // found locally, and the no-internet panel stays as it was.
                            processFinalPois.run();
                        }
                    }));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Only a failure of the first query shows the panel. Its retry text restarts
                // fetchPoiStories.
                rlNoInternet.setVisibility(View.VISIBLE);
            }
        }, message.getId()));

    }

    @Override
    public void onItemClick(final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
        // No header views are added to this list, so the click position is used directly as the
        // adapter index.
        Place poi = mPoiStoryListAdapter.getPlace(position);
        FrameworkHelper.startViewPoiActivity((Activity) mContext, poi, "discover");
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // Touching the adapter is skipped while it is null, that is, before the first fetch has
        // built it.
        super.onActivityResult(requestCode, resultCode, data);

        // update in case user has changed 'saves' and returns back to this view
        if (mPoiStoryListAdapter != null) {
            mPoiStoryListAdapter.refreshPoiData();
            mPoiStoryListAdapter.notifyDataSetChanged();
        }
    }
}
