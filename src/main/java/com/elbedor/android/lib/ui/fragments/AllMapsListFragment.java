/*
 * Lists one level of a browsable catalogue of downloadable maps (continents, countries, states,
 * categories or maps), or a search result list of maps, as chosen by the launching intent.
 * onAttach copies the intent extras, onCreateView picks the row layout, the column-to-view
 * bindings and the loader query for the mode, and the cursor loader then feeds a
 * SimpleCursorAdapter whose row views are filled by setViewValue. Tapping a row either opens a new
 * AllMapsActivity for the next level, querying the provider to skip levels that have no entries,
 * or, for a map, checks its size, the connection and free storage before handing the map id back
 * as the activity result. The download path reads a size cache that setViewValue fills while
 * binding rows, so a map can only be downloaded after its row has been bound or it arrived as a
 * suggestion.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own loader callback, view binder, item click listener and scroll listener,
 * so all list behaviour runs through the methods below and the shared fields they read.
 */
public class AllMapsListFragment extends ElbedorFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * The same id is used by initLoader and restartLoader, so a new search query replaces the
     * existing loader instead of adding a second one.
     */
    private static final int LOADER_ID = 2;
    /**
     * onResume cancels the notification with this id whenever the intent carries promo text.
     */
    public static final int NOTIFICATION_PROMO_ID = 1;

    /**
     * The param fields are copied from the intent extras in onAttach; each is null when the
     * launching intent lacks that extra.
     */
    private String paramMode;
    private String paramSearchAction;
    private String paramSearchQuery;
    private String paramPromoText;
    private String paramParentName;
    private String paramMapDiscoverChannel;
    /**
     * Provider URI of the level to list; for a suggestion click its last path segment must be a
     * numeric map id.
     */
    private Uri paramContentUri;

    /**
     * Set once in onCreateView; every switch in this class dispatches on it.
     */
    private Mode mode;

    /**
     * True only when the intent's search action key equals ACTION_SEARCH; it forces the map list
     * and changes headers, sort order and empty text.
     */
    private boolean isSearch;

    private SimpleCursorAdapter mAdapter;
    private String intentAction;

    /**
     * The loader fields are filled in onCreateView and read by onCreateLoader; updateSearchQuery
     * replaces only the URI.
     */
    private String[] loaderProjection = null;
    private Uri loaderContentUri = null;
    private String loaderSortOrder = null;

    private ListView listView;
    private TextView tvEmpty;

    private LinearLayout banner;

    private TextView tvSearchHeader;

    /**
     * Built lazily on first use and not rebuilt afterwards, so it reflects the installed maps at
     * the time of the first icon bind.
     */
    private List<Integer> downloadedMapIds;
    /**
     * Map id to size, filled by setViewValue as map rows bind (a rebind overwrites the entry) and
     * by a suggestion click; checkMapDownload ignores ids missing here.
     */
    private Map<Integer, AvailableMap.AvailableMapSizeHelper> mapSizesCache;


    /**
     * The int constants are indexes into the projection array, so reordering the columns requires
     * changing them too.
     */
    private interface CountryProjection {
        String[] projection = new String[]{
                "countries._id",
                "countries_name_localized",
                "countries.iso_code"
        };
        int ID = 0;
        int NAME_LOCALIZED = 1;
        int ISO_CODE = 2;
    }


    /**
     * ID is read in onItemClick to build the countries URI, and NAME_LOCALIZED becomes the next
     * screen's title.
     */
    private interface ContinentProjection {
        String[] projection = new String[]{
                "continents._id",
                "continents_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 1;
    }

    /**
     * StateProjection.ID selects the state whose categories or maps are opened next.
     */
    private interface StateProjection {
        String[] projection = new String[]{
                "states._id",
                "states_name_localized",
        };
        int ID = 0;
        int NAME_LOCALIZED = 1;
    }

    /**
     * Read at the cursor position shifted by one, because the category list has an extra header
     * row.
     */
    private interface CategoryProjection {
        String[] projection = new String[]{
                "categories._id",
                "categories_name_localized"
        };
        int ID = 0;
        int NAME_LOCALIZED = 1;
    }

    /**
     * setViewValue reads these fixed indexes directly rather than the columnIndex it is given, so
     * the order here must match the constants.
     */
    private interface AvailableMapProjection {
        String[] projection = new String[]{
                "maps._id",
                "maps_name_localized",
                "maps_wiki_article_localized",
                "maps_download_size_localized",
                "maps_wiki_download_size_localized",
                "countries_name_localized",
        };
        int ID = 0;
        int NAME_LOCALIZED = 1;
        int WIKI_ARTICLE_LOCALIZED = 2;
        int DOWNLOAD_SIZE_LOCALIZED = 3;
        int WIKI_DOWNLOAD_SIZE_LOCALIZED = 4;
        int COUNTRY_NAME_LOCALIZED = 5;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the fragment to be attached to an Activity; all later intent reads
        // come from the values copied here.
        Activity activity = (Activity) context;
        intentAction = activity.getIntent().getAction();
        paramMode = activity.getIntent().getStringExtra("mode");
        paramSearchAction = activity.getIntent().getStringExtra(SearchManager.ACTION_KEY);
        paramSearchQuery = activity.getIntent().getStringExtra(SearchManager.QUERY);
        paramParentName = activity.getIntent().getStringExtra("parent_name");
        paramContentUri = (Uri) activity.getIntent().getParcelableExtra("contentUri");
        paramPromoText = activity.getIntent().getStringExtra("promotext");
        paramMapDiscoverChannel = activity.getIntent().getStringExtra("download_map.discover_channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Continents are the default when no mode extra is given; Mode.valueOf throws
        // IllegalArgumentException for a name not in the enum.
        mode = Mode.LISTCONTINENTS;
        if (paramMode != null) {
            mode = Mode.valueOf(paramMode);
        }
        // A search intent overrides any mode extra and always shows the map list.
        isSearch = Intent.ACTION_SEARCH.equals(paramSearchAction);
        if (isSearch) {
            mode = Mode.LISTAVAILABLEMAPS;
        }

        int adapterViewId;
        String[] uiBindFrom;
        int[] uiBindTo;

        // uiBindFrom and uiBindTo pair by index; a column may repeat to drive several views, so
        // for example countries_name_localized feeds the label, the divider and the letter header
        // of each country row.
        switch (mode) {
            case LISTCONTINENTS:
                adapterViewId = R.layout.maps_continent_item;
                // The continent id is bound twice: once to control the top padding and once to
                // pick an icon named after the id.
                uiBindFrom = new String[]{
                        "continents._id",
                        "continents._id",
                        "continents_name_localized"
                };
                uiBindTo = new int[]{R.id.view_maps_continent_item_padding, R.id.maps_continent_item_icon, R.id.maps_continent_item_label};
                loaderProjection = ContinentProjection.projection;
                loaderContentUri = AvailableMapsContract.Continents.getContentUri();
                loaderSortOrder = AvailableMapsContract.Continents.getDefaultSortOrder();
                break;
            case LISTCOUNTRIES:
                adapterViewId = R.layout.maps_country_item;
                // The ISO code drives the flag image; the name drives the label plus the
                // alphabetical divider and header.
                uiBindFrom = new String[]{
                        "countries.iso_code",
                        "countries_name_localized",
                        "countries_name_localized",
                        "countries_name_localized"
                };
                uiBindTo = new int[]{R.id.maps_country_item_flag, R.id.maps_country_item_label, R.id.maps_country_item_divider, R.id.maps_country_item_header};
                loaderProjection = CountryProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Countries.getDefaultSortOrder();
                break;
            case LISTSTATES:
                adapterViewId = R.layout.maps_state_item;
                // The name is bound to the padding view too, only so that setViewValue is called
                // for it.
                uiBindFrom = new String[]{
                        "states_name_localized",
                        "states_name_localized"
                };
                uiBindTo = new int[]{R.id.view_maps_state_item_padding, R.id.maps_state_item_label};
                loaderProjection = StateProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.States.getDefaultSortOrder();
                break;
            case LISTCATEGORIES:
                adapterViewId = R.layout.maps_type_item;
                uiBindFrom = new String[]{
                        "categories_name_localized"
                };
                uiBindTo = new int[]{R.id.maps_type_item_name};
                loaderProjection = CategoryProjection.projection;
                loaderContentUri = paramContentUri;
                loaderSortOrder = AvailableMapsContract.Categories.getDefaultSortOrder();
                break;
            case LISTAVAILABLEMAPS:
                adapterViewId = R.layout.maps_map_item;
                // maps._id appears twice, once for the size text (which reads its own size
                // columns) and once for the download icon; the name appears three times for the
                // label, divider and letter header.
                uiBindFrom = new String[]{
                        "maps_name_localized",
                        "countries_name_localized",
                        "maps._id",
                        "maps_wiki_article_localized",
                        "maps._id",
                        "maps_name_localized",
                        "maps_name_localized"
                };
                uiBindTo = new int[]{R.id.maps_map_item_map_name, R.id.maps_map_item_country, R.id.maps_map_item_size, R.id.maps_map_item_articles_count, R.id.maps_map_item_icon, R.id.maps_map_item_divider, R.id.maps_map_item_header};
                loaderProjection = AvailableMapProjection.projection;
                // Search builds its URI from the query; otherwise the URI passed by the previous
                // level is used.
                loaderContentUri = isSearch ? AvailableMapsContract.AvailableMaps.buildSearchUri(paramSearchQuery) : paramContentUri;
                // Search results are ordered by map id instead of the default order.
                loaderSortOrder = isSearch ? "maps._id"
                        : AvailableMapsContract.AvailableMaps.getDefaultSortOrder();
                Logger.d("AllMapsListFragment.onCreateView", "content uri: " + loaderContentUri);
                break;
            default:
                throw new IllegalStateException();
        }


        // The adapter starts without a cursor; onLoadFinished swaps one in, and until then the
        // list shows nothing.
        mAdapter = new SimpleCursorAdapter(
                getActivity().getApplicationContext(),
                adapterViewId, null,
                uiBindFrom, uiBindTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Routes every binding through setViewValue, which takes over the views it returns true
        // for.
        mAdapter.setViewBinder(this);

        // initLoader runs only after the switch has set the loader URI, projection and sort order,
        // because onCreateLoader reads them.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.allmaps_fragment, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The title depends on mode, so it can only be set after mode is resolved above.
        getActivity().setTitle(getActionBarTitle());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v("AllMapsListFragment.onViewCreated", "action:" + intentAction);
        // The category list gets an "all map types" header row, which shifts cursor positions by
        // one in onItemClick.
        if (mode == Mode.LISTCATEGORIES) { // map categories
            listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.maps_type_item_allmaps, null));
        }

        // The search header holds the result count written in onLoadFinished.
        if (mode == Mode.LISTAVAILABLEMAPS && isSearch) {
            final View headerView = getActivity().getLayoutInflater().inflate(R.layout.maps_header, null);
            tvSearchHeader = (TextView) headerView.findViewById(R.id.tv_maps_header);
            // Headers are added before setAdapter, which ListView required on releases before API
            // 19.
            listView.addHeaderView(headerView);
        }

        super.onViewCreated(view, savedInstanceState);
        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        listView.setEmptyView(tvEmpty);
        if (isSearch) {
            // Until the first load finishes, a search shows the empty-query text.
            tvEmpty.setText(getResources().getString(R.string.no_maps_found_search_empty_query));
        }

        // A suggestion tap skips the list and starts the download check right away for the
        // suggested map.
        if ("com.elbedor.availablemapssuggestionclick".equals(intentAction)) {
            // The map id comes from the URI's last segment; Integer.parseInt throws
            // NumberFormatException if that segment is not numeric.
            int suggestedMapId = Integer.parseInt(paramContentUri.getLastPathSegment());
            AvailableMap suggestedMap = MapManager.getInstance().getAvailableMap(suggestedMapId);
            if (suggestedMap != null) {
                // Seeds the size cache, because no row has been bound yet and checkMapDownload
                // ignores ids it has no size for.
                getMapSizes().put(suggestedMapId, suggestedMap.getSizeHelper());
            }
            checkMapDownload(suggestedMapId);
        }
        // Scrolling closes the keyboard; clicks drive navigation and downloads.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        banner = (LinearLayout) view.findViewById(R.id.banner);


        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        banner.setLayoutParams(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is shown on every resume while the promo extra is present, since
        // paramPromoText is never cleared.
        if (StringHelper.isNotEmpty(paramPromoText)) {

            NotificationManager notMan = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The promo is shown here, so the notification that carried it is removed first.
            notMan.cancel(NOTIFICATION_PROMO_ID);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(paramPromoText)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The click handler casts the host activity to InAppPurchaseActivity, so this fragment
        // must be hosted by one.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d("clicked banner");
                GoogleAnalyticsTracking.event("button", "clicked", "AllMaps.Banner", 0l);
                ((InAppPurchaseActivity) getActivity()).upsellLiteToProOrGuidesToLite(R.string.buy_plus_banner_text);
            }
        });
    }

    /**
     * Continents get a fixed string; every deeper level shows the parent name passed by the
     * previous screen, which is null if that extra is missing.
     */
    public String getActionBarTitle() {
        String s;

        switch (mode) {
            case LISTCONTINENTS:
                s = getString(R.string.drawer_browse_by_country);
                break;
            case LISTCOUNTRIES:
            case LISTSTATES:
            case LISTCATEGORIES:
            case LISTAVAILABLEMAPS:
                s = paramParentName;
                break;
            default:
                s = "";
        }
        return s;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case LISTCONTINENTS: {
                final Cursor c = mAdapter.getCursor();
                // This mode has no header view, so the click position equals the cursor position.
                c.moveToPosition(position);
                final int continentId = c.getInt(ContinentProjection.ID);

                Intent intent = new Intent(getActivity(), AllMapsActivity.class);
                // Opens the next screen in country mode, scoped to the tapped continent through
                // its URI.
                intent.putExtra("contentUri", AvailableMapsContract.Continents.buildCountriesUri(continentId));
                intent.putExtra("mode", Mode.LISTCOUNTRIES.name());
                intent.putExtra("parent_name", c.getString(ContinentProjection.NAME_LOCALIZED));
                intent.putExtra("download_map.discover_channel", "country_list");
                startWithIntent(intent);
            }
            break;

            case LISTCOUNTRIES: {
                Cursor c = mAdapter.getCursor();
                c.moveToPosition(position);

                // The continent id is parsed back out of the URI this list was loaded from, so the
                // chain of URIs carries every parent id.
                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = c.getInt(CountryProjection.ID);

                Uri statesUri = AvailableMapsContract.Continents.buildCountriesStatesUri(continentId, countryId);
                Uri categoriesUri = AvailableMapsContract.Continents.buildCountriesCategoriesUri(continentId, countryId);
                Uri availableMapsUri = AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId);

                // if country has states: switch to state list
                Intent intent = new Intent(getActivity(), AllMapsActivity.class);

                // The helper queries the provider and sets contentUri and mode for the first level
                // that has entries: states, then categories, then maps.
                intent = goToStatesOrCategoriesOrAvailableMaps(intent, statesUri, categoriesUri, availableMapsUri);

                // Both helpers set both extras on every path, so with the shown helpers this test
                // always passes.
                if (intent.hasExtra("contentUri") && intent.hasExtra("mode")) {
                    intent.putExtra("parent_name", c.getString(CountryProjection.NAME_LOCALIZED));
                    intent.putExtra("download_map.discover_channel", "country_list");
                    startWithIntent(intent);
                }
            }
            break;

            case LISTSTATES: {
                Cursor c = mAdapter.getCursor();
                c.moveToPosition(position);

                // Continent and country ids come from this list's URI; only the state id comes
                // from the tapped row.
                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                int stateId = c.getInt(StateProjection.ID);

                Uri categoriesUri = AvailableMapsContract.Continents.buildCountriesStatesCategoriesUri(continentId, countryId, stateId);
                Uri availableMapsUri = AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId);

                // if state has categories: switch to category list
                Intent intent = new Intent(getActivity(), AllMapsActivity.class);

                // States skip straight to categories or maps, the same fallback countries use
                // below their states.
                intent = goToCategoriesOrAvailableMaps(intent, categoriesUri, availableMapsUri);

                if (intent.hasExtra("contentUri") && intent.hasExtra("mode")) {
                    intent.putExtra("parent_name", c.getString(StateProjection.NAME_LOCALIZED));
                    intent.putExtra("download_map.discover_channel", "country_list");
                    startWithIntent(intent);
                }
            }
            break;

            case LISTCATEGORIES: {
                Logger.v("AllMapsListFragment.onListItemClick", " clicked on map type " + position + " id: " + id);
                Intent intent = new Intent(getActivity(), AllMapsActivity.class);

                int continentId = AvailableMapsContract.Continents.getId(loaderContentUri);
                int countryId = AvailableMapsContract.Continents.getCountryId(loaderContentUri);
                int stateId = AvailableMapsContract.Continents.getStateId(loaderContentUri);
                // ListView reports an id of -1 for header rows, so a positive id means a category
                // row and anything else is the "all map types" header.
                if (id > 0) { // a category item, not the top "all map types" header
                    Cursor c = mAdapter.getCursor();
                    // Subtracts the header row; for example the first category sits at list
                    // position 1 but cursor position 0.
                    c.moveToPosition(position - 1); // adjust for header view
                    int categoryId = c.getInt(CategoryProjection.ID);
                    // Title combines the category name and the parent name, for example a category
                    // within a country.
                    intent.putExtra("parent_name", getString(R.string.browse_title_type_in_country, c.getString(CategoryProjection.NAME_LOCALIZED), paramParentName));
                    // A negative state id is treated as no state level, so the URI is built from
                    // continent and country alone.
                    if (stateId >= 0) {
                        intent.putExtra("contentUri", AvailableMapsContract.Continents.buildCountriesStatesCategoriesAvailableMapsUri(continentId, countryId, stateId, categoryId));
                    } else {
                        intent.putExtra("contentUri", AvailableMapsContract.Continents.buildCountriesCategoriesAvailableMapsUri(continentId, countryId, categoryId));
                    }
                } else {
                    // The header keeps the parent title and lists every map of the country or
                    // state without a category filter.
                    intent.putExtra("parent_name", paramParentName);
                    if (stateId >= 0) {
                        intent.putExtra("contentUri", AvailableMapsContract.Continents.buildCountriesStatesAvailableMapsUri(continentId, countryId, stateId));
                    } else {
                        intent.putExtra("contentUri", AvailableMapsContract.Continents.buildCountriesAvailableMapsUri(continentId, countryId));
                    }
                }
                intent.putExtra("mode", Mode.LISTAVAILABLEMAPS.name()); // no sub categories, show maps only
                intent.putExtra("download_map.discover_channel", "country_list");
                startWithIntent(intent);
            }
            break;

            case LISTAVAILABLEMAPS:

                // Uses the adapter's row id rather than the position as the map id, so the search
                // header row does not shift it.
                checkMapDownload((int) id);
                break;
        }
    }

    /**
     * Runs a blocking provider query on the calling thread; any state row at all selects the state
     * list, and otherwise the choice falls through to categories or maps.
     */
    private Intent goToStatesOrCategoriesOrAvailableMaps(Intent currentIntent, Uri statesUri, Uri categoriesUri, Uri availableMapsUri) {
        final Cursor stateCursor = getContext().getContentResolver().query(statesUri,
                new String[]{
                        "states._id"
                },
                null, null, null);
        try {
            // moveToFirst is false for an empty cursor, so a country without states falls through.
            if (stateCursor != null && stateCursor.moveToFirst()) {
                currentIntent.putExtra("contentUri", statesUri);
                currentIntent.putExtra("mode", Mode.LISTSTATES.name());
            } else {
                currentIntent = goToCategoriesOrAvailableMaps(currentIntent, categoriesUri, availableMapsUri);
            }
        } finally {
            // The cursor is closed in finally so that an exception in the branch does not leak it.
            if (stateCursor != null) {
                stateCursor.close();
            }
        }
        return currentIntent;
    }

    /**
     * Like the state check, this queries the provider synchronously and decides on the row count
     * alone.
     */
    private Intent goToCategoriesOrAvailableMaps(Intent currentIntent, Uri categoriesUri, Uri availableMapsUri) {
        final Cursor categoryCursor = getContext().getContentResolver().query(categoriesUri,
                new String[]{
                        "categories._id"
                },
                null, null, null);
        try {
            // Requires more than one category; with exactly one category the category screen is
            // skipped and all maps are shown directly.
            if (categoryCursor != null && categoryCursor.getCount() > 1) { // if state has categories: switch to category  list
                currentIntent.putExtra("contentUri", categoriesUri);
                currentIntent.putExtra("mode", Mode.LISTCATEGORIES.name());
            } else {
                currentIntent.putExtra("contentUri", availableMapsUri);
                currentIntent.putExtra("mode", Mode.LISTAVAILABLEMAPS.name());
            }
        } finally {
            if (categoryCursor != null) {
                categoryCursor.close();
            }
        }
        return currentIntent;
    }

    /**
     * The tracking screen name is the supertype's name plus a suffix for the current level, for
     * example "_Maps" for the map list.
     */
    @Override
    public String getScreenName() {
        String result = super.getScreenName();
        switch (mode) {
            case LISTCONTINENTS:
                result += "_Continents";
                break;
            case LISTCOUNTRIES:
                result += "_Countries";
                break;
            case LISTSTATES:
                result += "_States";
                break;
            case LISTCATEGORIES:
                result += "_MapTypes";
                break;
            case LISTAVAILABLEMAPS:
                result += "_Maps";
                break;
            default:
                break;
        }
        return result;
    }

    private void checkMapDownload(final int mapId) {
        // Sizes exist only for rows that setViewValue has already bound, or for a suggested map
        // filled in onViewCreated. Any other map id is silently ignored.
        if (getMapSizes().containsKey(mapId)) {
            // at first check how big the map / total size is to
            // determine whether to ask user to choose
            // if he want to download only the map or
            // map and wiki

            boolean downloadWikAlongWithMap = PreferenceHelper.getInstance(getActivity()).isDownloadWikAlongWithMapEnabled();
            // For example a 200 MB map plus guide with the wiki preference on exceeds the limit
            // and asks the user; a 100 MB total goes straight to download.
            AvailableMap.AvailableMapSizeHelper size = getMapSizes().get(mapId);
            // 150 * 1024 * 1024 is 157,286,400 bytes, compared against the combined map and guide
            // size.
            if (size.getTotalSizeByte() > 150 * 1024 * 1024 && downloadWikAlongWithMap) { // 150 MB
                showChooseMapAndWikiDialog(mapId);
            } else {
                // The map is always requested; the guide is added only when it has a non-zero size
                // and the user preference asks for it.
                startMapDownload(mapId, true, (size.getWikiSizeByte() != 0 && downloadWikAlongWithMap));
            }
        }
    }

    /**
     * A download is requested only when the device is online and storage suffices; otherwise a
     * dialog explains why and the fragment stays open.
     */
    private void startMapDownload(final int mapId, final boolean loadMap, final boolean loadWiki) {
        if (!DeviceHelper.isOnline(getActivity())) {
            DeviceHelper.showNoConnectionDialog(getActivity());
        } else {
            // The size must already be in the cache, which checkMapDownload and the choice dialog
            // guarantee before calling here.
            AvailableMap.AvailableMapSizeHelper s = getMapSizes().get(mapId);
            // The storage check counts the guide only when both parts are loaded; a map-only
            // request uses the map size.
            long sizeByte = loadMap && loadWiki ? s.getTotalSizeByte() : s.getMapSizeByte();
            boolean test = checkIfAvailableMemorySizeIsTooSmall(sizeByte);
            if (test) {
                DeviceHelper.showDownloadTooBigDialog(getActivity());
            } else {

                Logger.d("AllMapsListFragment.startMapDownload", "mapId: " + mapId + " loadMap: " + loadMap + " loadWiki: " + loadWiki);
                // The download is not started here: the map id and flags go back to the caller as
                // the activity result.
                final Intent result = new Intent();
                result.putExtra("map_id", mapId);
                result.putExtra("extra_load_map", loadMap);
                result.putExtra("extra_load_wiki", loadWiki);
                result.putExtra("download_map.discover_channel", paramMapDiscoverChannel);
                // finish() closes this browse screen, so the result reaches the activity that
                // opened it.
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        }
    }


    /**
     * Returns true only when the external files directory exists and has fewer free bytes than
     * needed; when the directory is missing it returns false.
     */
    private boolean checkIfAvailableMemorySizeIsTooSmall(final long mapSizeByte) {
        // reserve the download size plus 1.6 times of it
        final long neededSize = (long) (mapSizeByte + (mapSizeByte * 1.6));

        // For a 100 MB download the check requires 100 + 160 = 260 MB free.
        boolean memorySizeTooSmall = false;

        // Measures the app-specific external storage directory.
        File fullPath = getActivity().getExternalFilesDir(null);

        if (fullPath != null && fullPath.exists()) {
            StatFs stat = new StatFs(fullPath.getPath());
            // Both factors are widened to long before multiplying, because their int product
            // overflows on volumes larger than 2 GB.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            long megAvailable = bytesAvailable / 1048576;

            Logger.i("checkAvailableMemorySize", "Available MB: " + megAvailable + " - needed MB: " + (neededSize / 1048576));

            // Compares bytes to bytes; the MB figures are only for the log.
            memorySizeTooSmall = bytesAvailable < neededSize;
        } else {
            Logger.i("checkAvailableMemorySize", "getExternalFilesDir doesn't exist");
        }

        return memorySizeTooSmall;
    }

    /**
     * Called on the activity, so the result with request code 111 is delivered to the activity's
     * onActivityResult rather than to this fragment.
     */
    private void startWithIntent(Intent intent) {
        getActivity().startActivityForResult(intent, 111);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        // Takes its URI, projection and sort order from the fields set in onCreateView or
        // updateSearchQuery; no selection is passed, so any filter is encoded in the URI.
        return new CursorLoader(
                getActivity(),
                loaderContentUri,
                loaderProjection,
                null, null, loaderSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d("AllMapsListFragment.onLoadFinished", "cursor.count " + (cursor == null ? "null" : cursor.getCount()));
        // swapCursor hands back the previous cursor without closing it, leaving the loader to
        // manage its lifetime.
        mAdapter.swapCursor(cursor);

        if (isSearch && tvSearchHeader != null) {
            // The count comes from the adapter after the swap, so it matches the rows just loaded.
            tvSearchHeader.setText(getResources().getQuantityString(R.plurals.searchResultGuides, mAdapter.getCount(), mAdapter.getCount()));
            // A non-empty query that finds nothing gets the no-results text; an empty or null
            // query keeps the prompt text.
            tvEmpty.setText((paramSearchQuery != null && paramSearchQuery.length() > 0) ? R.string.no_maps_found_search : R.string.no_maps_found_search_empty_query);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("AllMapsListFragment.onLoaderReset");
        // Drops the cursor before the loader releases it, so the adapter never reads a closed
        // cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Returning true tells SimpleCursorAdapter the view is already bound; returning false leaves
     * the default text or image binding to run.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        if (view.getId() == R.id.maps_country_item_flag) {

            // For an ISO code "DE" the drawable name is "flag_de"; if no such drawable exists the
            // placeholder is used.
            String flagIconId = "flag_" + cursor.getString(columnIndex).toLowerCase();
            int flagRes = ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), flagIconId, R.drawable.mapcat_placeholder);
            ((ImageView) view).setImageResource(flagRes);
            handled = true;
        } else if (view.getId() == R.id.maps_map_item_size) {
            int mapId = cursor.getInt(AvailableMapProjection.ID);
            // Builds the size from the map and wiki size columns of the current row, ignoring
            // columnIndex.
            AvailableMap.AvailableMapSizeHelper s = new AvailableMap.AvailableMapSizeHelper(cursor.getLong(AvailableMapProjection.DOWNLOAD_SIZE_LOCALIZED), cursor.getLong(AvailableMapProjection.WIKI_DOWNLOAD_SIZE_LOCALIZED));

            boolean downloadWikAlongWithMap = PreferenceHelper.getInstance(getActivity()).isDownloadWikAlongWithMapEnabled();
            // Shows the total of map and guide when guides are downloaded with maps, otherwise the
            // map size alone; the leading comma joins it to the text before it in the row.
            if (downloadWikAlongWithMap) {
                ((TextView) view).setText(", " + s.getTotalSizeMB());
            } else {
                ((TextView) view).setText(", " + s.getMapSizeMB());
            }
            // Caching here is what later makes a tap on this row downloadable.
            getMapSizes().put(mapId, s);

            handled = true;
        } else if (view.getId() == R.id.maps_map_item_country) {
            String country = cursor.getString(columnIndex);
            ((TextView) view).setText(", " + country);
            handled = true;
        } else if (view.getId() == R.id.maps_map_item_articles_count) {
            try {
                // A failed read or plural lookup is logged and the view left as is, while still
                // being marked handled.
                int wikiCount = cursor.getInt(AvailableMapProjection.WIKI_ARTICLE_LOCALIZED);
                ((TextView) view).setText(getResources().getQuantityString(R.plurals.searchResultArticles, wikiCount, wikiCount));
            } catch (Exception e) {
                e.printStackTrace();
            }
            handled = true;
        } else if (view.getId() == R.id.maps_map_item_icon) {
            // The icon is keyed by map id and compared against the list of installed downloads.
            final int mapId = cursor.getInt(columnIndex);
            // show a checkmark if already downloaded, otherwise the download icon
            if (getDownloadedMapIds().contains(mapId)) {
                ((ImageView) view).setImageResource(R.drawable.ic_downloaded_map);
            } else {
                ((ImageView) view).setImageResource(R.drawable.ic_download);
            }
            handled = true;
        } else if (view.getId() == R.id.view_maps_state_item_padding) {
            // Only the first row reveals the padding, which spaces the list top; other rows are
            // left as inflated.
            if (cursor.isFirst()) {
                view.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.view_maps_continent_item_padding) {
            if (cursor.isFirst()) {
                view.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.maps_continent_item_icon) {
            // The continent id forms the drawable name, for example id 3 gives "continent_3", with
            // the placeholder as fallback.
            String flagIconId = "continent_" + cursor.getString(columnIndex).toLowerCase();
            int flagRes = ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), flagIconId, R.drawable.mapcat_placeholder);
            ((ImageView) view).setImageResource(flagRes);
            return true;
        } else if (view.getId() == R.id.maps_country_item_divider) {
            // The divider appears only above a row that starts a new first letter and is not the
            // first row.
            view.setVisibility(((getHeaderString(cursor, columnIndex).equals("") || cursor.isFirst()) ? View.GONE : View.VISIBLE));
            return true;
        } else if (view.getId() == R.id.maps_country_item_header) {
            // Shows the first letter only for the first row of each letter group.
            String header = getHeaderString(cursor, columnIndex);
            if (!header.equals("")) {
                ((TextView) view).setText(header);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        } else if (view.getId() == R.id.maps_map_item_divider) {
            // In search every row hides the divider: rows after the first fail the first test, and
            // position 0 is also the first row.
            int pos = cursor.getPosition();
            String header = getHeaderString(cursor, AvailableMapProjection.NAME_LOCALIZED);
            view.setVisibility((isSearch && pos != 0) || header.equals("") || cursor.isFirst() ? View.GONE : View.VISIBLE);
            return true;
        } else if (view.getId() == R.id.maps_map_item_header) {
            String header = getHeaderString(cursor, AvailableMapProjection.NAME_LOCALIZED);
            // Search results are ordered by id, so letter headers are hidden there.
            if (isSearch || header.equals("")) {
                view.setVisibility(View.GONE);
            } else {
                ((TextView) view).setText(header);
                view.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return handled;
    }

    /**
     * return first character of this item
     * return "" if the same as previous row
     */
    private String getHeaderString(Cursor cursor, int column) {
        // For names "Berlin" then "Bonn", the "Bonn" row yields "" and the "Berlin" row yields "B"
        // (if it follows another letter); the cursor position is restored before returning.
        String s;
        try {
            s = cursor.getString(column).toUpperCase().substring(0, 1);
            // Looks one row back and then forward again, because the adapter keeps reading the
            // cursor at the current row after this returns.
            if (cursor.moveToPrevious()) {
                String lastName = cursor.getString(column).toUpperCase().substring(0, 1);
                cursor.moveToNext();
                if (s.equals(lastName)) {
                    s = "";
                }
                return s;
            }
        } catch (Exception e) {
        }
        // no previous row (or reading failed): move back to the first row
        if (cursor.moveToFirst()) {
            // Reached for the first row, where moveToPrevious leaves the cursor before the first
            // row; moveToFirst puts it back on that row and its letter is returned.
            s = cursor.getString(column).toUpperCase().substring(0, 1);
        } else {
            // An empty cursor yields "A".
            s = "A";
        }
        return s;
    }

    /**
     * Exposes the mode resolved in onCreateView, which is unset before that point.
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * The URI must be replaced before restartLoader, because the new loader is built by
     * onCreateLoader from loaderContentUri.
     */
    public void updateSearchQuery(String newQuery) {
        paramSearchQuery = newQuery;
        loaderContentUri = AvailableMapsContract.AvailableMaps.buildSearchUri(paramSearchQuery);
        mAdapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    private AllMapsActivity getAllMapsActivity() {
        return (AllMapsActivity) getActivity();
    }

    /**
     * Any scroll state change, including a return to idle, closes the keyboard when the fragment
     * is attached.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (getAllMapsActivity() != null) {
            getAllMapsActivity().closeKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    /**
     * Show a choice dialog (either to download map or map + guide)
     *
     * @param mapId the selected map
     */
    private void showChooseMapAndWikiDialog(final int mapId) {
        // The list choice at position 0 downloads map and guide; any other checked position
        // downloads the map only.
        if (!DeviceHelper.isOnline(getActivity())) {
            DeviceHelper.showNoConnectionDialog(getActivity());
        } else {
            DeviceHelper.showChooseMapAndWikiDialog(getActivity(), mapId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    if (selectedPosition == 0) {
                        startMapDownload(mapId, true, true);
                    } else {
                        startMapDownload(mapId, true, false);
                    }
                }
            });
        }
    }

    /**
     * Maps installed after the first call are not added, because the list is built once and then
     * reused.
     */
    public List<Integer> getDownloadedMapIds() {
        if (downloadedMapIds == null) {
            downloadedMapIds = new ArrayList<>();
            List<DownloadedMap> installedMaps = MapManager.getInstance().getInstalledDownloadedMaps();
            for (DownloadedMap map : installedMaps) {
                downloadedMapIds.add(map.getId());
            }
        }
        return downloadedMapIds;
    }

    /**
     * Created on first use so every caller shares one cache for the fragment's lifetime.
     */
    public Map<Integer, AvailableMap.AvailableMapSizeHelper> getMapSizes() {
        if (mapSizesCache == null) {
            mapSizesCache = new HashMap<>();
        }
        return mapSizesCache;
    }

    /**
     * The levels a browse goes through in order, from continents down to maps; a level is skipped
     * when the provider reports no entries for it.
     */
    public enum Mode {
        LISTCONTINENTS,
        LISTCOUNTRIES,
        LISTSTATES,
        LISTCATEGORIES,
        LISTAVAILABLEMAPS,
    }
}
