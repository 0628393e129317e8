/*
 * Shows the page of the place taken from the hosting PoiActivity and builds its whole view tree in
 * code. onCreate gets the place, registers for update broadcasts and asks the place to complete
 * itself in the background. onCreateView builds the views, then bindPlace fills everything that
 * comes from the place, and four independent loaders fill the tips, photos, similar-places and
 * accommodation sections as their responses come in. bindPlace runs again on an update broadcast
 * for this place and after returning from an opened place, while the save button and the note
 * result write the place to the local database. Each asynchronous callback first checks getView(),
 * so a response that arrives after the view is gone changes nothing.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.search.ElbedorSearchQuery;
import com.elbedor.android.lib.common.search.ElbedorSearchResult;
import com.elbedor.android.lib.common.search.SearchManager;
import com.elbedor.android.lib.common.search.SearchResultListener;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.entities.HubTip;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.hub.requests.PoiExtraRequest;
import com.elbedor.android.lib.hub.requests.PoisSimilarRequest;
import com.elbedor.android.lib.hub.requests.image.PopularImageRequest;
import com.elbedor.android.lib.hub.responses.PoiExtraResponse;
import com.elbedor.android.lib.hub.responses.PoisSimilarResponse;
import com.elbedor.android.lib.hub.responses.image.PopularImageResponse;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.Recommendation;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceUtilities;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.activities.UserNoteActivity;
import com.elbedor.android.lib.ui.activities.ViewRatingsActivity;
import com.elbedor.android.lib.ui.adapters.PoiAccommodationsNearbyAdapter;
import com.elbedor.android.lib.ui.adapters.PoiPopularPhotosAdapter;
import com.elbedor.android.lib.ui.adapters.PoiRecommendationAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.PoiInformationView;
import com.elbedor.android.lib.ui.views.PoiRecommendationView;
import com.elbedor.android.lib.ui.views.PoiScoreView;
import com.elbedor.android.lib.ui.views.PoiTipView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The page of one place, hosted by PoiActivity: cover, name, category, location and score; save,
 * note, wiki, map and detail actions; address and wiki abstract; the user's note; recommendations;
 * and, as they arrive from the hub and the search, tips, popular photos, similar places and
 * accommodations nearby. The place is completed from the search index in the background and the
 * page is refreshed on the "algolia_data_update" broadcast for this place.
 */
public class PoiFragment extends ElbedorFragment implements View.OnClickListener {

    /**
     * Request codes for activities started from this page. onActivityResult stores the note for
     * REQUEST_USER_NOTE and reloads the place for the other two.
     */
    private static final int REQUEST_USER_NOTE = 333;
    private static final int REQUEST_ACCOMMODATIONS = 1;
    private static final int REQUEST_VIEW_POI = 222;

    /**
     * Local broadcast carrying a "unique_id" long extra; only a broadcast whose id matches this
     * place rebinds the page.
     */
    private static final String BROADCAST_PLACE_UPDATE = "algolia_data_update";
    /**
     * At most this many tips are shown inline, followed by a button that opens the full list.
     */
    private static final int MAX_PREVIEW_TIPS = 2;
    /**
     * Limits for the accommodation search: hotels within this radius of the place, and at most
     * MAX_ACCOMMODATIONS hits.
     */
    private static final int ACCOMMODATIONS_RADIUS_METERS = 3000;
    private static final int MAX_ACCOMMODATIONS = 10;

    /**
     * Taken from PoiActivity in onCreate and kept as the same object for the fragment's life.
     * bindPlace, the loaders and onClick all read it, while saving, the note result and reloading
     * change it in place.
     */
    private Place place;

    private ImageView ivCover;
    private TextView tvName;
    private TextView tvCategory;
    private TextView tvLocation;
    private PoiScoreView scoreView;
    private Button btnSave;
    private Button btnNote;
    private Button btnDetails;
    private Button btnWiki;
    private Button btnMap;
    private LinearLayout llInformation;
    private TextView tvWikiAbstract;
    private TextView tvUserNote;
    private LinearLayout llRecommendations;
    private LinearLayout llTips;
    private GridView gvPhotos;
    private LinearLayout llSimilar;
    private LinearLayout llAccommodations;

    /**
     * Both stay null until their response arrives. onClick checks photos when it picks the image
     * for the detail page.
     */
    private ArrayList<HubTip> tips;
    private ArrayList<ImageObject> photos;
    /**
     * Filled by the similar-places and accommodation callbacks. The adapters hold these same list
     * objects, so the lists are cleared and refilled rather than replaced.
     */
    private final List<Place> similarPlaces = new ArrayList<Place>();
    private final ArrayList<Place> accommodations = new ArrayList<Place>();
    /**
     * Kept in fields so their image callbacks can notify the row that received a cover, and so
     * onActivityResult can refresh the similar places.
     */
    private PoiRecommendationAdapter similarAdapter;
    private PoiAccommodationsNearbyAdapter accommodationsAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver outlives the view. The
     * getView() check stops it from binding into views that no longer exist.
     */
    private final BroadcastReceiver placeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (place != null && intent.getLongExtra("unique_id", 0) == place.getUniqueId() && getView() != null) {
                bindPlace();
            }
        }
    };

    /**
     * Booking pages open on the desktop site on tablets and on the mobile site on phones.
     */
    public static String getBookingDomain(Context context) {
        return DeviceHelper.isTablet(context) ? "http://www.booking.com/" : "http://m.booking.com/";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getPoiActivity casts, so this fragment works only inside PoiActivity, and the place must
        // be available there by the time onCreate runs.
        place = getPoiActivity().getPlace();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(placeUpdateReceiver, new IntentFilter(BROADCAST_PLACE_UPDATE));
        // a place from the map or a list may be only partly loaded: complete it from the index
        place.loadFromAlgoliaAsync();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(placeUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        ScrollView scrollView = new ScrollView(ctx);
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels for the body padding, for example 48px at a density of 3.0.
        int pad = dp(16);
        scrollView.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ivCover = new ImageView(ctx);
        ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cover has a fixed height of 200dp and is cropped to fill the width.
        content.addView(ivCover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        content.addView(body);

        tvName = addText(body, 22, true);
        tvCategory = addText(body, 14, false);
        tvLocation = addText(body, 14, false);
        scoreView = new PoiScoreView(ctx);
        body.addView(scoreView);

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(actions);
        btnSave = addButton(actions, "Save");
        btnNote = addButton(actions, "Note");
        btnWiki = addButton(actions, "Wiki");
        btnMap = addButton(actions, "Map");
        btnDetails = addButton(actions, "Details");

        llInformation = new LinearLayout(ctx);
        llInformation.setOrientation(LinearLayout.VERTICAL);
        // The address block is clickable and opens the same detail page as the Details button.
        llInformation.setOnClickListener(this);
        body.addView(llInformation);

        tvWikiAbstract = addText(body, 14, false);
        tvWikiAbstract.setMaxLines(4);
        tvUserNote = addText(body, 14, false);
        tvUserNote.setTypeface(null, Typeface.ITALIC);

        llRecommendations = addSection(body);
        llTips = addSection(body);
        // The photo grid starts hidden and appears only when loadPhotos receives at least one
        // image. Any tap opens the whole photo list, because the tapped position is not passed on.
        gvPhotos = new GridView(ctx);
        gvPhotos.setNumColumns(3);
        gvPhotos.setVisibility(View.GONE);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FrameworkHelper.startPoiPopularPhotosDetailActivity(getActivity(), photos);
            }
        });
        body.addView(gvPhotos, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
        llSimilar = addSection(body);
        llAccommodations = addSection(body);

        // bindPlace needs every view field set above. The loaders may finish in any order, since
        // each one fills only its own section.
        bindPlace();
        loadTips();
        loadPhotos();
        loadSimilarPlaces();
        loadAccommodations();
        return scrollView;
    }

    /** (Re)shows everything that comes from the place itself. */
    private void bindPlace() {
        Context ctx = getActivity();
        Category category = place.getPrimaryCategory();
        // The activity title follows the place name, so a rebind after an update also refreshes
        // the toolbar.
        getActivity().setTitle(place.getLocalizedName());
        tvName.setText(place.getLocalizedName());
        tvCategory.setText(category.getLocalizedName());
        tvLocation.setText(place.getLocationDescription());
        scoreView.setData(place);

        // The category placeholder goes in first, so the cover never shows an older bitmap while
        // the image loads, or when no image comes at all.
        ivCover.setImageResource(category.getPhotoPlaceholderDrawableResourceId());
        // A place with unique id 0 keeps the placeholder, because no cover is requested for it.
        if (place.getUniqueId() != 0) {
            ImageLoader.ImageContainer cover = ElbedorImageLoader.getInstance().getCoverImage(place.getUniqueId(),
                    ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                ivCover.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.v("PoiFragment.cover", "Image error");
                        }
                    });
            // Shows a bitmap the container already holds at return, without waiting for the
            // listener.
            if (cover.getBitmap() != null) {
                ivCover.setImageBitmap(cover.getBitmap());
            }
        }

        // Save and Note need a persistable place, and Wiki needs a localized article. The Map
        // button appears only when getDownloadedMaps returns a non-empty collection, with null
        // counted as none.
        btnSave.setVisibility(place.isPersistable() ? View.VISIBLE : View.GONE);
        btnSave.setText(place.isSaved() ? "Saved" : "Save");
        btnNote.setVisibility(place.isPersistable() ? View.VISIBLE : View.GONE);
        btnWiki.setVisibility(place.hasLocalizedWikiArticle() ? View.VISIBLE : View.GONE);
        Collection<DownloadedMap> maps = place.getDownloadedMaps();
        btnMap.setVisibility(maps == null || maps.isEmpty() ? View.GONE : View.VISIBLE);

        // Cleared first because bindPlace also runs on updates and after returning from an opened
        // place; otherwise the address view would be added twice.
        llInformation.removeAllViews();
        String address = place.getDisplayableAddress();
        if (StringHelper.isNotEmpty(address)) {
            PoiInformationView infoView = new PoiInformationView(ctx, PoiInformationView.ViewType.VIEW_TYPE_A_PREVIEW,
                    PoiInformationView.Mode.ADDRESS);
            infoView.setDataA(address);
            llInformation.addView(infoView);
        }

        setOptionalText(tvWikiAbstract, place.getLocalizedWikiAbstract());
        setOptionalText(tvUserNote, place.getUserNote());

        // Cleared for the same reason as the information block. One view is added per
        // recommendation, in list order.
        llRecommendations.removeAllViews();
        List<Recommendation> recommendations = place.getRecommendations();
        if (recommendations != null) {
            // the section opens the recommendations grouped by author
            llRecommendations.setOnClickListener(this);
            for (Recommendation r : recommendations) {
                PoiRecommendationView view = new PoiRecommendationView(ctx);
                view.setData(r.getAuthor_picture(), r.getAuthor_name(), r.getMessage());
                llRecommendations.addView(view);
            }
        }
    }

    private void loadTips() {
        // Without a unique id (0), no hub request is made and the tips section stays empty. The
        // same check guards photos and similar places.
        if (place.getUniqueId() == 0) {
            return;
        }
        ElbedorHub.getInstance().query(new PoiExtraRequest(place.getUniqueId(), new Response.Listener<PoiExtraResponse>() {
            @Override
            public void onResponse(PoiExtraResponse response) {
                // A response with no tips, or one that arrives after the view is gone, leaves the
                // section as it was.
                if (getView() == null || response == null || response.getTips() == null || response.getTips().isEmpty()) {
                    return;
                }
                tips = response.getTips();
                llTips.removeAllViews();
                // With 5 tips, for example, the first 2 are shown and the button reads "All tips
                // (5)".
                for (int i = 0; i < tips.size() && i < MAX_PREVIEW_TIPS; i++) {
                    llTips.addView(new PoiTipView(getActivity(), tips.get(i)));
                }
                Button more = new Button(getActivity());
                more.setText("All tips (" + tips.size() + ")");
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full tip list together with a copy of the generic place
                        // tracking attributes.
                        FrameworkHelper.startPoiTipsDetailActivity(getActivity(), tips,
                                new HashMap<String, Object>(TrackingHelper.getGenericPlaceAttrs(getActivity(), place)));
                    }
                });
                llTips.addView(more);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiFragment.loadTips", "no tips: " + error);
            }
        }));
    }

    private void loadPhotos() {
        if (place.getUniqueId() == 0) {
            return;
        }
        ElbedorHub.getInstance().query(new PopularImageRequest(place.getUniqueId(), new Response.Listener<PopularImageResponse>() {
            @Override
            public void onResponse(PopularImageResponse response) {
                if (getView() == null || response == null || response.getImages() == null || response.getImages().isEmpty()) {
                    return;
                }
                // Copied into a new list, which both the grid's tap handler and onClick use.
                photos = new ArrayList<ImageObject>(response.getImages());
                gvPhotos.setAdapter(new PoiPopularPhotosAdapter(getActivity(), photos, true));
                gvPhotos.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiFragment.loadPhotos", "no photos: " + error);
            }
        }));
    }

    private void loadSimilarPlaces() {
        if (place.getUniqueId() == 0) {
            return;
        }
        ElbedorHub.getInstance().query(new PoisSimilarRequest(place.getUniqueId(), new Response.Listener<PoisSimilarResponse>() {
            @Override
            public void onResponse(PoisSimilarResponse response) {
                if (getView() == null || response == null || response.getPois() == null) {
                    return;
                }
                // Cleared before refilling because a previous adapter may hold this list. Hub
                // places that PlaceFactory cannot turn into a Place (null) are dropped.
                similarPlaces.clear();
                for (HubPlace hubPlace : response.getPois()) {
                    Place similar = PlaceFactory.createFromHubPlace(hubPlace, getActivity().getContentResolver());
                    if (similar != null) {
                        similarPlaces.add(similar);
                    }
                }
                // If no place could be built, the section stays empty and no adapter is created.
                if (similarPlaces.isEmpty()) {
                    return;
                }
                similarAdapter = new PoiRecommendationAdapter(getActivity(), similarPlaces, new PoiRecommendationAdapter.OnSetImageListener() {
                    @Override
                    public void onCoverSetImage(int position) {
                        // Refreshes only the row whose cover has just been set.
                        similarAdapter.notifyItemChanged(position);
                    }
                });
                // addHorizontalList replaces whatever the section held before.
                addHorizontalList(llSimilar, similarAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("PoiFragment.loadSimilarPlaces", "no similar places: " + error);
            }
        }));
    }

    private void loadAccommodations() {
        // A distance search for hotels around the place's point, within 3000 m and limited to 10
        // hits. There is no unique-id check here, so it also runs for places with id 0.
        ElbedorSearchQuery query = new ElbedorSearchQuery()
                .addCategoriesToInclude(Category.PredefinedAbstractCategory.HOTEL)
                .setSearchType(ElbedorSearchQuery.SearchType.SEARCH_TYPE_DISTANCE)
                .setLocation(place.getGeoPoint())
                .setRadius(ACCOMMODATIONS_RADIUS_METERS)
                .setHitsPerPage(MAX_ACCOMMODATIONS)
                .setOnlineTimeLimit(3000L);
        SearchManager.getInstance().search(query, new SearchResultListener() {
            @Override
            public void onResult(ElbedorSearchResult result) {
                if (getView() == null || result.getSearchResults() == null) {
                    return;
                }
                accommodations.clear();
                for (Place p : result.getSearchResults()) {
                    // Drops the place itself and any result without booking. For example, 10 hits
                    // that include this place and 3 results without booking leave 6.
                    if (p.getUniqueId() != place.getUniqueId() && p.hasBooking()) {
                        accommodations.add(p);
                    }
                }
                // With nothing left, the section stays empty.
                if (accommodations.isEmpty()) {
                    return;
                }
                accommodationsAdapter = new PoiAccommodationsNearbyAdapter(getActivity(), accommodations, new PoiAccommodationsNearbyAdapter.OnSetImageListener() {
                    @Override
                    public void onCoverSetImage(int position) {
                        accommodationsAdapter.notifyItemChanged(position);
                    }
                });
                // The horizontal list goes first, then a button with the count, for example "All
                // accommodations nearby (6)".
                addHorizontalList(llAccommodations, accommodationsAdapter);
                Button more = new Button(getActivity());
                more.setText("All accommodations nearby (" + accommodations.size() + ")");
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FrameworkHelper.startPoiAccommodationsDetailActivity(getActivity(), accommodations);
                    }
                });
                llAccommodations.addView(more);
            }

            @Override
            public void onError(Exception error) {
                Logger.v("PoiFragment.loadAccommodations", "no accommodations: " + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Activity act = getActivity();
        if (v == btnSave) {
            // Toggles and persists at once. Only a change to saved is tagged; removing a save is
            // not tracked.
            place.setSaved(!place.isSaved());
            place.persist(act.getContentResolver());
            if (place.isSaved()) {
                PlaceUtilities.tagSaveEvent(place, "poi_screen", getPoiActivity().getCameFrom());
            }
            // Only the button text is updated here; the rest of the page is not rebound.
            btnSave.setText(place.isSaved() ? "Saved" : "Save");
        } else if (v == btnNote) {
            Intent intent = new Intent(act, UserNoteActivity.class);
            intent.putExtra(UserNoteActivity.EXTRA_USER_NOTE_TITLE, place.getLocalizedName());
            intent.putExtra(UserNoteActivity.EXTRA_USER_NOTE_TEXT, place.getUserNote());
            // The edited note comes back in onActivityResult under REQUEST_USER_NOTE.
            startActivityForResult(intent, REQUEST_USER_NOTE);
        } else if (v == btnWiki) {
            FrameworkHelper.startViewWikiActivity(act, place);
        } else if (v == btnMap) {
            startActivity(MapActivity.getFocusPoiIntent(act, place));
        } else if (v == btnDetails || v == llInformation) {
            // Uses the first popular photo's large image once photos have arrived, otherwise the
            // place's booking image.
            String image = photos != null && !photos.isEmpty() ? photos.get(0).getLargeImage() : place.getBookingImage();
            FrameworkHelper.startPoiDetailActivity(act, place, getPoiActivity().getCameFrom(), image);
        } else if (v == llRecommendations) {
            Intent intent = new Intent(act, ViewRatingsActivity.class);
            // The recommendations are copied into an ArrayList so they can travel as a parcelable
            // list extra.
            intent.putParcelableArrayListExtra(ViewRatingsFragment.EXTRA_RECOMMENDATIONS, new ArrayList<Recommendation>(place.getRecommendations()));
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_USER_NOTE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String note = data.getStringExtra(UserNoteActivity.EXTRA_USER_NOTE_TEXT);
                // An empty note is stored as null, and setOptionalText then hides the note view.
                place.setUserNote(StringHelper.isEmpty(note) ? null : note);
                place.persist(getActivity().getContentResolver());
                setOptionalText(tvUserNote, place.getUserNote());
            }
        } else if (requestCode == REQUEST_VIEW_POI || requestCode == REQUEST_ACCOMMODATIONS) {
            // an opened place may have changed saves, also of this place
            place.loadFromLocalDb(getActivity().getContentResolver());
            // The similar list is refreshed only if its response has already built the adapter.
            if (similarAdapter != null) {
                similarAdapter.refreshPoiData();
                similarAdapter.notifyDataSetChanged();
            }
            // The rebind shows the save state and note just reloaded from the local database.
            bindPlace();
        }
    }

    private PoiActivity getPoiActivity() {
        return (PoiActivity) getActivity();
    }

    private void setOptionalText(TextView tv, String text) {
        tv.setText(text);
        // Null or empty text hides the view, so the section takes no space.
        tv.setVisibility(StringHelper.isNotEmpty(text) ? View.VISIBLE : View.GONE);
    }

    private TextView addText(LinearLayout parent, int sp, boolean bold) {
        TextView tv = new TextView(getActivity());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        parent.addView(tv);
        return tv;
    }

    private Button addButton(LinearLayout parent, String label) {
        Button b = new Button(getActivity());
        b.setText(label);
        b.setOnClickListener(this);
        // Width 0 with weight 1 makes the buttons share the row equally; a button set to GONE
        // gives its share to the others.
        parent.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return b;
    }

    private LinearLayout addSection(LinearLayout parent) {
        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);
        parent.addView(section);
        return section;
    }

    private void addHorizontalList(LinearLayout section, RecyclerView.Adapter adapter) {
        // Clearing first makes a repeated callback replace the section instead of stacking lists.
        // The accommodation button is added after this call, so it stays.
        section.removeAllViews();
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        section.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // Converts dp to pixels using the display density, for example dp(200) gives 600px at a
        // density of 3.0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
