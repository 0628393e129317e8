/*
 * Holds one installed or installable offline map as a row of the downloaded-maps content provider,
 * and derives the file locations, bounds and localized names that belong to it. Instances come
 * from a provider Cursor, from an AvailableMap plus optional State and Country, or from both of
 * those plus an opened ulmdb database that supplies the version, stylesheet and bounding box.
 * getContentValues and persist write the same fields back, and isSaneForPersistence says whether
 * the required ones are present for the current Status. File paths are derived from the filename
 * prefix or the id and the directories MapManager reports; deletions and boundary lookups build on
 * those paths.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.algolia.search.Index;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.maps.DownloadedMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapVersionUnsupportedException;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.offlinealgolia.BoundaryIndexable;
import com.elbedor.android.lib.poi.offline.OfflineBoundaryHierarchy;

import java.io.File;
import java.util.List;

/**
 * Natural order is the localized name with nulls last, then ascending id. equals and hashCode
 * cover the persisted descriptive, wiki, ulmdb and status fields but not the last-view fields or
 * the cached File paths.
 */
public class DownloadedMap implements Comparable<DownloadedMap> {

    /**
     * Action of the local broadcast that persist sends; the Intent carries the map id as the int
     * extra "map_id".
     */
    public static final String BROADCAST_DOWNLOADED_MAP_CHANGED = "downloadedMapChanged";
    /**
     * Boundary hierarchies already built by getBoundaryHierarchy, keyed by the boundary id as a
     * decimal string; with the default entry size of 1 the cache holds at most 30 hierarchies
     * before evicting the least recently used.
     */
    private final LruCache<String, OfflineBoundaryHierarchy> boundaryCache = new LruCache<>(30);
    /**
     * Primary key in the provider (written as "_id") and part of every Wikipedia directory name;
     * isSaneForPersistence requires it to be above 0.
     */
    private int id;
    /**
     * Base name shared by the .idx, .bidx, .ulmbin and .ulmdb files; update derives it by cutting
     * the download zip name at its first dot.
     */
    private String filenamePrefix;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String stateAbbreviation;
    private String stateNameEn;
    private String stateNameDe;
    private String stateNameFr;
    private String stateNameEs;
    private String stateNameIt;
    private String countryNameEn;
    private String countryNameDe;
    private String countryNameFr;
    private String countryNameEs;
    private String countryNameIt;
    /**
     * Required for persistence even though the Cursor constructor only reads it when the column is
     * not null.
     */
    private String countryIsoCode;
    /**
     * Raw address format and position; getCountryAddressFormat wraps both into a new
     * Country.AddressFormat on each call.
     */
    private String countryAddressFormat;
    private Integer countryAddressPosition;
    private boolean countryLanguageRenderingStyleBoth;
    /**
     * Wikipedia article values per language; getWikiArticleLocalized picks one by UI language.
     */
    private Integer wikiArticleEn;
    private Integer wikiArticleDe;
    private Integer wikiArticleFr;
    private Integer wikiArticleEs;
    private Integer wikiArticleIt;
    private boolean wikiIntended; //does the user intend to download Wikipedia to the current map?
    private boolean wikiEverIntended; //has the user ever intended to download Wikipedia to the current map?
    /**
     * Per-language flags that the Cursor reads as 1 for true; deleteWiki and deleteWikiLocalized
     * clear them only in this object.
     */
    private boolean wikiIsDownloadedEn;
    private boolean wikiIsDownloadedDe;
    private boolean wikiIsDownloadedFr;
    private boolean wikiIsDownloadedEs;
    private boolean wikiIsDownloadedIt;
    private Integer version; //read from the ulmdb
    private String stylesheetName; //read from the ulmdb
    private Long stylesheetCreatedAt; //read from the ulmdb
    private Double centerLat; //read from the ulmdb
    private Double centerLng; //read from the ulmdb
    private Double nwLat; //read from the ulmdb
    private Double nwLng; //read from the ulmdb
    private Double seLat; //read from the ulmdb
    private Double seLng; //read from the ulmdb
    /**
     * Mapped to and from the database through Status.getOrdinal and Status.fromOrdinal; its
     * renderable state decides which ulmdb fields isSaneForPersistence demands.
     */
    private Status status;
    /**
     * Last-view values are stored and persisted as given, but equals and hashCode ignore them.
     */
    private Double lastLat;
    private Double lastLng;
    private Double lastZoom;
    private Double lastAzi;
    private Double lastEle;
    //values that can be derived and cached
    private File algoliaIndexFile = null;
    /**
     * Each path below is built lazily by its getter and kept once the needed base directory was
     * available; while it is unavailable the field stays null and the next call retries.
     */
    private File boundaryIndexFile = null;
    private File ulmbinFile = null;
    private File ulmdbFile = null;
    private File wikiDirEn = null;
    private File wikiDirDe = null;
    private File wikiDirFr = null;
    private File wikiDirEs = null;
    private File wikiDirIt = null;

    /**
     * Leaves every field at its default, so id is 0 and status is null and isSaneForPersistence is
     * false until they are set.
     */
    public DownloadedMap() {
    }

    /**
     * Fills only the fields isSaneForPersistence always needs apart from status, which stays null
     * here and has to be set with setStatus before persisting.
     */
    public DownloadedMap(int id, @NonNull String filenamePrefix, @NonNull String nameEn, @NonNull String countryNameEn, @NonNull String countryIsoCode) {
        this.id = id;
        this.filenamePrefix = filenamePrefix;
        this.nameEn = nameEn;
        this.countryNameEn = countryNameEn;
        this.countryIsoCode = countryIsoCode;
    }

    /**
     * Reads a provider row by the column indices in the contract's Projection, which must match
     * the query's projection. Nullable columns are guarded with isNull and leave the field null;
     * id, filename prefix, English name, English country name, the boolean flags and the status
     * are read without a check.
     */
    public DownloadedMap(@NonNull Cursor cursor) {
        id = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.ID);
        filenamePrefix = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.FILENAME_PREFIX);
        nameEn = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.NAME_EN);
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NAME_DE)) {
            nameDe = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.NAME_DE);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NAME_FR)) {
            nameFr = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.NAME_FR);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NAME_ES)) {
            nameEs = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.NAME_ES);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NAME_IT)) {
            nameIt = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.NAME_IT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_ABBREVIATION)) {
            stateAbbreviation = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_ABBREVIATION);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_EN)) {
            stateNameEn = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_EN);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_DE)) {
            stateNameDe = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_DE);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_FR)) {
            stateNameFr = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_FR);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_ES)) {
            stateNameEs = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_ES);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_IT)) {
            stateNameIt = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STATE_NAME_IT);
        }
        countryNameEn = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_EN);
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_DE)) {
            countryNameDe = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_DE);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_FR)) {
            countryNameFr = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_FR);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_ES)) {
            countryNameEs = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_ES);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_IT)) {
            countryNameIt = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_NAME_IT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ISO_CODE)) {
            countryIsoCode = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ISO_CODE);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ADDRESS_FORMAT)) {
            countryAddressFormat = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ADDRESS_FORMAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ADDRESS_POSITION)) {
            countryAddressPosition = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_ADDRESS_POSITION);
        }
        // Booleans are stored as integers; only the value 1 counts as true, so 0 or any other
        // number gives false.
        countryLanguageRenderingStyleBoth = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH) == 1;
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_EN)) {
            wikiArticleEn = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_EN);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_DE)) {
            wikiArticleDe = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_DE);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_FR)) {
            wikiArticleFr = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_FR);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_ES)) {
            wikiArticleEs = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_ES);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_IT)) {
            wikiArticleIt = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_ARTICLE_IT);
        }
        wikiIntended = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_INTENDED) == 1;
        wikiEverIntended = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_EVER_INTENDED) == 1;
        wikiIsDownloadedEn = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_IS_DOWNLOADED_EN) == 1;
        wikiIsDownloadedDe = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_IS_DOWNLOADED_DE) == 1;
        wikiIsDownloadedFr = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_IS_DOWNLOADED_FR) == 1;
        wikiIsDownloadedEs = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_IS_DOWNLOADED_ES) == 1;
        wikiIsDownloadedIt = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.WIKI_IS_DOWNLOADED_IT) == 1;
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.VERSION)) {
            version = cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.VERSION);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STYLESHEET_NAME)) {
            stylesheetName = cursor.getString(DownloadedMapsContract.DownloadedMaps.Projection.STYLESHEET_NAME);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.STYLESHEET_CREATEDAT)) {
            stylesheetCreatedAt = cursor.getLong(DownloadedMapsContract.DownloadedMaps.Projection.STYLESHEET_CREATEDAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.CENTER_LAT)) {
            centerLat = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.CENTER_LAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.CENTER_LNG)) {
            centerLng = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.CENTER_LNG);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NW_LAT)) {
            nwLat = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.NW_LAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.NW_LNG)) {
            nwLng = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.NW_LNG);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.SE_LAT)) {
            seLat = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.SE_LAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.SE_LNG)) {
            seLng = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.SE_LNG);
        }
        // Status.fromOrdinal throws IllegalArgumentException for a stored code outside 0..9, so
        // such a row cannot be turned into an object.
        status = Status.fromOrdinal(cursor.getInt(DownloadedMapsContract.DownloadedMaps.Projection.STATUS));
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.LAST_LAT)) {
            lastLat = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.LAST_LAT);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.LAST_LNG)) {
            lastLng = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.LAST_LNG);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.LAST_ZOOM)) {
            lastZoom = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.LAST_ZOOM);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.LAST_AZI)) {
            lastAzi = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.LAST_AZI);
        }
        if (!cursor.isNull(DownloadedMapsContract.DownloadedMaps.Projection.LAST_ELE)) {
            lastEle = cursor.getDouble(DownloadedMapsContract.DownloadedMaps.Projection.LAST_ELE);
        }
    }

    /**
     * Takes state and country from MapManager through update(AvailableMap); status and the ulmdb
     * fields stay null.
     */
    public DownloadedMap(@NonNull AvailableMap availableMap) {
        update(availableMap);
    }

    /**
     * A null state or country leaves the matching fields null, since update changes them only when
     * given an object.
     */
    public DownloadedMap(@NonNull AvailableMap availableMap, @Nullable State state, @Nullable Country country) {
        update(availableMap, state, country);
    }

    /**
     * Creates a DownloadedMap from the AvailableMap, state and country, then reads the
     * renderable information from the ulmdb and sets the given status.
     *
     * @throws MapVersionUnsupportedException if the ulmdb version is not supported
     */
    public DownloadedMap(@NonNull AvailableMap availableMap, @Nullable State state, @Nullable Country country, @NonNull SQLiteDatabase ulmdb, @NonNull Status status) throws MapVersionUnsupportedException {
        // The AvailableMap data is applied before the ulmdb is read; if the ulmdb query fails,
        // update(ulmdb) returns false, which is ignored here, so the object keeps whatever ulmdb
        // fields it had, null for a new object.
        update(availableMap, state, country);
        update(ulmdb);
        this.status = status;
    }

    /**
     * Update information taken from AvailableMap, using the first state and country
     * the MapManager knows for it. Renderable information is left unchanged.
     *
     * @param availableMap
     */
    public void update(@NonNull AvailableMap availableMap) {
        // Only the first entry of each list MapManager returns is used; a null or empty list
        // passes null on, which keeps the current state or country fields unchanged.
        MapManager mapManager = MapManager.getInstance();

        State state = null;
        List<State> states = mapManager.getStatesForAvailableMap(availableMap.getId());
        if (states != null && !states.isEmpty()) {
            state = states.get(0);
        }

        Country country = null;
        List<Country> countries = mapManager.getCountriesForAvailableMap(availableMap.getId());
        if (countries != null && !countries.isEmpty()) {
            country = countries.get(0);
        }

        update(availableMap, state, country);
    }

    /**
     * Update information taken from AvailableMap, state and country.
     * State and country values are only changed if the respective argument is not null.
     *
     * @param availableMap
     * @param state
     * @param country
     */
    public void update(@NonNull AvailableMap availableMap, @Nullable State state, @Nullable Country country) {
        // Id, prefix, names and wiki articles are always overwritten from the AvailableMap, even
        // with nulls, unlike the state and country groups.
        id = availableMap.getId();

        // Example: a zip name "region.v2.zip" has its first dot at index 6, giving prefix
        // "region"; a name with no dot is used whole.
        String filenamePrefix = availableMap.getDownloadZipFilename();
        int firstDotIndex = filenamePrefix.indexOf('.');
        if (firstDotIndex != -1) {
            filenamePrefix = filenamePrefix.substring(0, firstDotIndex);
        }
        this.filenamePrefix = filenamePrefix;

        nameEn = availableMap.getNameEn();
        nameDe = availableMap.getNameDe();
        nameFr = availableMap.getNameFr();
        nameEs = availableMap.getNameEs();
        nameIt = availableMap.getNameIt();

        // All six state fields are replaced together, so a State with a null name clears an
        // earlier value.
        if (state != null) {
            stateAbbreviation = state.getAbbreviation();
            stateNameEn = state.getNameEn();
            stateNameDe = state.getNameDe();
            stateNameFr = state.getNameFr();
            stateNameEs = state.getNameEs();
            stateNameIt = state.getNameIt();
        }

        // The whole country group, including the address format, position and rendering-style
        // flag, comes from the same Country object.
        if (country != null) {
            countryNameEn = country.getNameEn();
            countryNameDe = country.getNameDe();
            countryNameFr = country.getNameFr();
            countryNameEs = country.getNameEs();
            countryNameIt = country.getNameIt();
            countryIsoCode = country.getIsoCode();
            countryAddressFormat = country.getAddressFormat();
            countryAddressPosition = country.getAddressPosition();
            countryLanguageRenderingStyleBoth = country.isLanguageRenderingStyleBoth();
        }

        wikiArticleEn = availableMap.getWikiArticleEn();
        wikiArticleDe = availableMap.getWikiArticleDe();
        wikiArticleFr = availableMap.getWikiArticleFr();
        wikiArticleEs = availableMap.getWikiArticleEs();
        wikiArticleIt = availableMap.getWikiArticleIt();
    }

    /**
     * Update "renderable information" taken from the ulmdb only (and not from the AvailableMap).
     *
     * @param ulmdb
     * @return true, if successful
     * @throws MapVersionUnsupportedException
     */
    public boolean update(@NonNull SQLiteDatabase ulmdb) throws MapVersionUnsupportedException {
        // Reads MAP_CONFIG in two queries: the first gets only VERSION so the column set of the
        // second can depend on it. A missing row is reported as SQLException, which the catch
        // turns into false; the finally block closes whichever cursor is still open.
        Cursor cursor = null;

        try {
            cursor = ulmdb.query("MAP_CONFIG", new String[]{"VERSION"}, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                // The version is stored before it is checked, so an unsupported version still ends
                // up in the field when the exception below leaves the method.
                version = cursor.getInt(0);
            } else {
                throw new SQLException("MAP_CONFIG has 0 rows");
            }
            // Closed here because the variable is reused for the second query; the finally block
            // only sees the last cursor assigned.
            cursor.close();

            // Version 40 is the only layout handled; any other version throws
            // MapVersionUnsupportedException from inside the try, and the catch below handles
            // SQLException only.
            switch (version) {
                case 40:
                    cursor = ulmdb.query("MAP_CONFIG", new String[]{"STYLESHEET_NAME", "STYLESHEET_CREATED_AT", "CENTER_LATITUDE", "CENTER_LONGITUDE", "CORD1_LATITUDE", "CORD1_LONGITUDE", "CORD2_LATITUDE", "CORD2_LONGITUDE"}, null, null, null, null, null, null);

                    if (cursor.moveToFirst()) {
                        stylesheetName = cursor.getString(0);
                        // A null stylesheet name is replaced with "original" so
                        // isSaneForPersistence finds a value for a renderable map.
                        if (stylesheetName == null) {
                            stylesheetName = "original";
                        }
                        stylesheetCreatedAt = cursor.getLong(1);
                        centerLat = cursor.getDouble(2);
                        centerLng = cursor.getDouble(3);
                        double cord1Lat = cursor.getDouble(4);
                        double cord1Lng = cursor.getDouble(5);
                        double cord2Lat = cursor.getDouble(6);
                        double cord2Lng = cursor.getDouble(7);
                        // The two corners may come in any order, so the north edge is the larger
                        // latitude and the west edge the smaller longitude. Example: corners
                        // (47.9, 11.8) and (48.2, 11.4) give nw (48.2, 11.4) and se (47.9, 11.8).
                        nwLat = Math.max(cord1Lat, cord2Lat);
                        seLat = Math.min(cord1Lat, cord2Lat);
                        nwLng = Math.min(cord1Lng, cord2Lng);
                        seLng = Math.max(cord1Lng, cord2Lng);
                    } else {
                        throw new SQLException("MAP_CONFIG suddenly has 0 rows after we successfully read the version?!");
                    }
                    break;
                default:
                    throw new MapVersionUnsupportedException("Unsupported ulmdb version " + version);
            }

            // Reached only after the version-40 branch filled all ulmdb fields.
            return true;
        } catch (SQLException e) {
            Logger.w("DownloadedMap.update", "Could not read ulmdb", e);
            return false;
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Always needs id above 0, a prefix, English name, English country name, ISO code and a
     * status. A renderable status (DOWNLOADED_UPTODATE or DOWNLOADED_OUTDATED) also needs version,
     * stylesheet name and time, and all four bound values; center coordinates are never required.
     * Example: NOT_INSTALLED with null bounds passes, DOWNLOADED_UPTODATE with a null nwLat fails.
     */
    public boolean isSaneForPersistence() {
        return id > 0 && filenamePrefix != null && nameEn != null && countryNameEn != null && countryIsoCode != null && status != null && (
                !status.isRenderable()
                        || (version != null && stylesheetName != null && stylesheetCreatedAt != null && nwLat != null && nwLng != null && seLat != null && seLng != null && status != null));
    }

    /**
     * A safety check if all files this DownloadedMap needs in installed state do exist.
     * Please note that this is <em>not</em> necessarily true if the DownloadedMap's status isRenderable.
     *
     * @return true, if all files this map needs in installed state do exist, false otherwise.
     */
    public boolean filesExist() {
        // Each of the four map files must exist and be readable; the first failure returns false,
        // and a null path, which the getters give while the maps directory is unknown, also fails.
        // Wikipedia directories are not checked.
        File f = getAlgoliaIndexFile();
        if (f == null || !f.exists() || !f.canRead()) {
            return false;
        }

        f = getUlmbinFile();
        if (f == null || !f.exists() || !f.canRead()) {
            return false;
        }

        f = getUlmdbFile();
        if (f == null || !f.exists() || !f.canRead()) {
            return false;
        }

        f = getBoundaryIndexFile();
        if (f == null || !f.exists() || !f.canRead()) {
            return false;
        }

        return true;
    }

    /**
     * Deletes map and Wikipedia files associated with this DownloadedMap.
     *
     * @param async do not wait for the deletions
     */
    public void deleteFiles(boolean async) {
        // Runs the map deletion and then the wiki deletion; with async true both tasks are handed
        // to the thread pool and may run at the same time.
        deleteMap(async);
        deleteWiki(async);
    }

    /**
     * Delete the map files from storage
     *
     * @param async do not wait for the deletions
     */
    public void deleteMap(boolean async) {
        // The array may hold nulls when the maps directory is unknown; DeleteFilesAsyncTask skips
        // them. Status is not changed here.
        File[] filesToDelete = new File[]{getAlgoliaIndexFile(), getUlmbinFile(), getUlmdbFile(), getBoundaryIndexFile()};

        DeleteFilesAsyncTask deleteFilesTask = new DeleteFilesAsyncTask();

        // With async the task runs on AsyncTask's parallel thread pool and the method returns at
        // once; otherwise doInBackground runs directly on the caller's thread and the files are
        // gone on return.
        if (async) {
            deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToDelete);
        } else {
            deleteFilesTask.doInBackground(filesToDelete);
        }
    }

    /**
     * Deletes the Wikipedia files of the current UI language associated with this DownloadedMap from storage
     *
     * @param async do not wait for the deletions
     */
    public void deleteWikiLocalized(boolean async) {
        // The flag of the current UI language is cleared before deletion, in memory only; nothing
        // here writes it to the provider.
        setWikiIsDownloadedLocalized(false);

        // For a UI language outside en, de, fr, es and it, getWikiDirLocalized returns null, so
        // the array holds only null and nothing is deleted.
        File[] filesToDelete = new File[]{getWikiDirLocalized()};

        DeleteFilesAsyncTask deleteFilesTask = new DeleteFilesAsyncTask();

        if (async) {
            deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToDelete);
        } else {
            deleteFilesTask.doInBackground(filesToDelete);
        }
    }

    /**
     * Deletes Wikipedia files associated with this DownloadedMap from storage
     *
     * @param async do not wait for the deletions
     */
    public void deleteWiki(boolean async) {
        // All five language flags are cleared in memory before the directories are removed; the
        // caller has to persist the object for the provider to see it.
        setWikiIsDownloadedEn(false);
        setWikiIsDownloadedDe(false);
        setWikiIsDownloadedFr(false);
        setWikiIsDownloadedEs(false);
        setWikiIsDownloadedIt(false);

        // Builds all five language directories, so even languages that were never downloaded are
        // passed to the delete task.
        File[] filesToDelete = new File[]{getWikiDirEn(), getWikiDirDe(), getWikiDirFr(), getWikiDirEs(), getWikiDirIt()};

        DeleteFilesAsyncTask deleteFilesTask = new DeleteFilesAsyncTask();

        if (async) {
            deleteFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToDelete);
        } else {
            deleteFilesTask.doInBackground(filesToDelete);
        }
    }

    /**
     * Does this DownloadedMap cover the given latitude, longitude?
     *
     * @param latlng
     * @return true, if the point lies within the map's bounds
     */
    public boolean covers(@NonNull GeoPoint latlng) {
        // False while any bound is null. Edges are inclusive: with nw (48.2, 11.4) and se (47.9,
        // 11.8), the point (48.0, 11.5) is covered, (48.3, 11.5) is not because 48.3 exceeds the
        // north latitude.
        return nwLat != null && nwLng != null && seLat != null && seLng != null
                && nwLat >= latlng.getLatitude() && seLat <= latlng.getLatitude() && nwLng <= latlng.getLongitude() && seLng >= latlng.getLongitude();
    }

    /**
     * Inserts this Map into the ContentProvider and sends a Broadcast to any subscribers
     * @param localBroadcastManager either pass null to not send a Broadcast or LocalBroadcastManager.getInstance(context) to send a Broadcast
     * @return Uri reference to database entry
     */
    public Uri persist(@NonNull ContentResolver cr, LocalBroadcastManager localBroadcastManager) {
        // With null no broadcast goes out; otherwise the broadcast is sent before the insert and
        // carries only the map id.
        if (localBroadcastManager != null) {
            Intent intent = new Intent(BROADCAST_DOWNLOADED_MAP_CHANGED);
            intent.putExtra("map_id", id);
            localBroadcastManager.sendBroadcast(intent);
        }
        // Inserts the full row from getContentValues and returns the Uri the ContentResolver gives
        // for it.
        return cr.insert(DownloadedMapsContract.DownloadedMaps.getContentUri(), getContentValues());
    }

    /**
     * Keys are the provider's column names and must stay in line with the columns the Cursor
     * constructor reads back. Every field is written, including nulls and the last-view values;
     * booleans go in as Boolean values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("filename_prefix", filenamePrefix);
        cv.put("name_en", nameEn);
        cv.put("name_de", nameDe);
        cv.put("name_fr", nameFr);
        cv.put("name_es", nameEs);
        cv.put("name_it", nameIt);
        cv.put("state_abbreviation", stateAbbreviation);
        cv.put("state_name_en", stateNameEn);
        cv.put("state_name_de", stateNameDe);
        cv.put("state_name_fr", stateNameFr);
        cv.put("state_name_es", stateNameEs);
        cv.put("state_name_it", stateNameIt);
        cv.put("country_name_en", countryNameEn);
        cv.put("country_name_de", countryNameDe);
        cv.put("country_name_fr", countryNameFr);
        cv.put("country_name_es", countryNameEs);
        cv.put("country_name_it", countryNameIt);
        cv.put("country_iso_code", countryIsoCode);
        cv.put("country_address_format", countryAddressFormat);
        cv.put("country_address_position", countryAddressPosition);
        cv.put("country_language_rendering_style_both", countryLanguageRenderingStyleBoth);
        cv.put("wiki_article_en", wikiArticleEn);
        cv.put("wiki_article_de", wikiArticleDe);
        cv.put("wiki_article_fr", wikiArticleFr);
        cv.put("wiki_article_es", wikiArticleEs);
        cv.put("wiki_article_it", wikiArticleIt);
        cv.put("wiki_intended", wikiIntended);
        cv.put("wiki_ever_intended", wikiEverIntended);
        cv.put("wiki_is_downloaded_en", wikiIsDownloadedEn);
        cv.put("wiki_is_downloaded_de", wikiIsDownloadedDe);
        cv.put("wiki_is_downloaded_fr", wikiIsDownloadedFr);
        cv.put("wiki_is_downloaded_es", wikiIsDownloadedEs);
        cv.put("wiki_is_downloaded_it", wikiIsDownloadedIt);
        cv.put("version", version);
        cv.put("stylesheet_name", stylesheetName);
        cv.put("stylesheet_created_at", stylesheetCreatedAt);
        cv.put("center_lat", centerLat);
        cv.put("center_lng", centerLng);
        cv.put("nw_lat", nwLat);
        cv.put("nw_lng", nwLng);
        cv.put("se_lat", seLat);
        cv.put("se_lng", seLng);
        // Stores the explicit status code rather than the enum's position; status must be set, as
        // isSaneForPersistence requires.
        cv.put("status", status.getOrdinal());
        cv.put("last_lat", lastLat);
        cv.put("last_lng", lastLng);
        cv.put("last_zoom", lastZoom);
        cv.put("last_azi", lastAzi);
        cv.put("last_ele", lastEle);
        return cv;
    }

    @Nullable
    public File getAlgoliaIndexFile() {
        if (algoliaIndexFile == null) {
            MapManager mapManager = MapManager.getInstance();
            File downloadedMapsDir = mapManager.getDownloadedMapsDirectory();

            if (downloadedMapsDir == null) {
                return null;
            }

            algoliaIndexFile = new File(downloadedMapsDir, getFilenamePrefix() + ".idx");
        }

        return algoliaIndexFile;
    }

    @Nullable
    public File getBoundaryIndexFile() {
        if (boundaryIndexFile == null) {
            MapManager mapManager = MapManager.getInstance();
            File downloadedMapsDir = mapManager.getDownloadedMapsDirectory();

            if (downloadedMapsDir == null) {
                return null;
            }

            boundaryIndexFile = new File(downloadedMapsDir, getFilenamePrefix() + ".bidx");

        }
        return boundaryIndexFile;
    }

    @Nullable
    public File getUlmbinFile() {
        if (ulmbinFile == null) {
            MapManager mapManager = MapManager.getInstance();
            File downloadedMapsDir = mapManager.getDownloadedMapsDirectory();

            if (downloadedMapsDir == null) {
                return null;
            }

            ulmbinFile = new File(downloadedMapsDir, getFilenamePrefix() + ".ulmbin");
        }

        return ulmbinFile;
    }

    @Nullable
    public File getUlmdbFile() {
        if (ulmdbFile == null) {
            MapManager mapManager = MapManager.getInstance();
            File downloadedMapsDir = mapManager.getDownloadedMapsDirectory();

            if (downloadedMapsDir == null) {
                return null;
            }

            ulmdbFile = new File(downloadedMapsDir, getFilenamePrefix() + ".ulmdb");
        }

        return ulmdbFile;
    }

    @Nullable
    private File getWikiDir(String lang) {
        MapManager mapManager = MapManager.getInstance();
        File downloadedWikiDirectory = mapManager.getDownloadedWikiDirectory();

        if (downloadedWikiDirectory == null) {
            return null;
        }

        return new File(downloadedWikiDirectory, "wikipedia_" + id + "_" + lang);
    }

    @Nullable
    public File getWikiDirEn() {
        if (wikiDirEn == null) {
            wikiDirEn = getWikiDir("en");
        }

        return wikiDirEn;
    }

    @Nullable
    public File getWikiDirDe() {
        if (wikiDirDe == null) {
            wikiDirDe = getWikiDir("de");
        }

        return wikiDirDe;
    }

    @Nullable
    public File getWikiDirFr() {
        if (wikiDirFr == null) {
            wikiDirFr = getWikiDir("fr");
        }

        return wikiDirFr;
    }

    @Nullable
    public File getWikiDirEs() {
        if (wikiDirEs == null) {
            wikiDirEs = getWikiDir("es");
        }

        return wikiDirEs;
    }

    @Nullable
    public File getWikiDirIt() {
        if (wikiDirIt == null) {
            wikiDirIt = getWikiDir("it");
        }

        return wikiDirIt;
    }

    @Nullable
    public File getWikiDirLocalized() {
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "en":
                return getWikiDirEn();
            case "de":
                return getWikiDirDe();
            case "fr":
                return getWikiDirFr();
            case "es":
                return getWikiDirEs();
            case "it":
                return getWikiDirIt();
            default:
                return null;
        }
    }

    /**
     * Returns a cached hierarchy for the boundary id, or looks the id up as a UID in this map's
     * boundary index and caches what it builds. A missing index or missing entry returns null and
     * caches nothing, so a later call repeats the lookup.
     */
    public OfflineBoundaryHierarchy getBoundaryHierarchy(int boundaryId) {
        OfflineBoundaryHierarchy offlineBoundaryHierarchy = boundaryCache.get(String.valueOf(boundaryId));

        if (offlineBoundaryHierarchy == null) {
            // The index is requested with this map's id, the same id the hierarchy is built with.
            Index<BoundaryIndexable> boundaryIndex = OfflineAlgoliaManager.getInstance().getBoundaryIndex(id);
            if (boundaryIndex == null) {
                return null;
            }

            BoundaryIndexable boundaryIndexable = boundaryIndex.getEntryByUID(Integer.toString(boundaryId));
            if (boundaryIndexable != null) {
                offlineBoundaryHierarchy = new OfflineBoundaryHierarchy(boundaryIndexable, id);

                boundaryCache.put(String.valueOf(boundaryId), offlineBoundaryHierarchy);
            }
        }
        return offlineBoundaryHierarchy;
    }

    public int getId() {
        return id;
    }

    public String getFilenamePrefix() {
        return filenamePrefix;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameEs() {
        return nameEs;
    }

    public String getNameIt() {
        return nameIt;
    }

    /**
     * Picks the name for the UI language; English is used for "en" and any other language, and
     * also when the chosen translation is null. The result is null only when nameEn is null too.
     */
    public String getNameLocalized() {
        String result;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "de":
                result = nameDe;
                break;
            case "fr":
                result = nameFr;
                break;
            case "es":
                result = nameEs;
                break;
            case "it":
                result = nameIt;
                break;
            case "en":
            default:
                result = nameEn;
                break;
        }
        if (result == null) {
            result = nameEn;
        }
        return result;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public String getStateNameEn() {
        return stateNameEn;
    }

    public String getStateNameDe() {
        return stateNameDe;
    }

    public String getStateNameFr() {
        return stateNameFr;
    }

    public String getStateNameEs() {
        return stateNameEs;
    }

    public String getStateNameIt() {
        return stateNameIt;
    }

    /**
     * Same choice as getNameLocalized; returns null when no state was ever set, since the fallback
     * is also the English state name.
     */
    public String getStateNameLocalized() {
        String result;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "de":
                result = stateNameDe;
                break;
            case "fr":
                result = stateNameFr;
                break;
            case "es":
                result = stateNameEs;
                break;
            case "it":
                result = stateNameIt;
                break;
            case "en":
            default:
                result = stateNameEn;
                break;
        }
        if (result == null) {
            result = stateNameEn;
        }
        return result;
    }

    public String getCountryNameEn() {
        return countryNameEn;
    }

    public String getCountryNameDe() {
        return countryNameDe;
    }

    public String getCountryNameFr() {
        return countryNameFr;
    }

    public String getCountryNameEs() {
        return countryNameEs;
    }

    public String getCountryNameIt() {
        return countryNameIt;
    }

    /**
     * Same choice as getNameLocalized for the country name, falling back to the English name.
     */
    public String getCountryNameLocalized() {
        String result;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "de":
                result = countryNameDe;
                break;
            case "fr":
                result = countryNameFr;
                break;
            case "es":
                result = countryNameEs;
                break;
            case "it":
                result = countryNameIt;
                break;
            case "en":
            default:
                result = countryNameEn;
                break;
        }
        if (result == null) {
            result = countryNameEn;
        }
        return result;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    @NonNull
    public Country.AddressFormat getCountryAddressFormat() {
        return new Country.AddressFormat(countryAddressFormat, countryAddressPosition);
    }

    public boolean isCountryLanguageRenderingStyleBoth() {
        return countryLanguageRenderingStyleBoth;
    }

    public Integer getWikiArticleEn() {
        return wikiArticleEn;
    }

    public Integer getWikiArticleDe() {
        return wikiArticleDe;
    }

    public Integer getWikiArticleFr() {
        return wikiArticleFr;
    }

    public Integer getWikiArticleEs() {
        return wikiArticleEs;
    }

    public Integer getWikiArticleIt() {
        return wikiArticleIt;
    }

    /**
     * Selects the article field for the UI language; a language outside the five listed gives 0.
     * The chosen Integer is unboxed into the int result.
     */
    public int getWikiArticleLocalized() {
        int article;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "de":
                article = wikiArticleDe;
                break;
            case "fr":
                article = wikiArticleFr;
                break;
            case "es":
                article = wikiArticleEs;
                break;
            case "it":
                article = wikiArticleIt;
                break;
            case "en":
                article = wikiArticleEn;
                break;
            default:
                article = 0;
        }
        return article;
    }

    public boolean isWikiIntended() {
        return wikiIntended;
    }

    public void setWikiIntended(boolean wikiIntended) {
        this.wikiIntended = wikiIntended;
    }

    public boolean isWikiEverIntended() {
        return wikiEverIntended;
    }

    /**
     * Set wikiEverIntended once to true
     */
    public void setWikiEverIntended() {
        this.wikiEverIntended = true;
    }

    public boolean isWikiIsDownloadedEn() {
        return wikiIsDownloadedEn;
    }

    public void setWikiIsDownloadedEn(boolean wikiIsDownloadedEn) {
        this.wikiIsDownloadedEn = wikiIsDownloadedEn;
    }

    public boolean isWikiIsDownloadedDe() {
        return wikiIsDownloadedDe;
    }

    public void setWikiIsDownloadedDe(boolean wikiIsDownloadedDe) {
        this.wikiIsDownloadedDe = wikiIsDownloadedDe;
    }

    public boolean isWikiIsDownloadedFr() {
        return wikiIsDownloadedFr;
    }

    public void setWikiIsDownloadedFr(boolean wikiIsDownloadedFr) {
        this.wikiIsDownloadedFr = wikiIsDownloadedFr;
    }

    public boolean isWikiIsDownloadedEs() {
        return wikiIsDownloadedEs;
    }

    public void setWikiIsDownloadedEs(boolean wikiIsDownloadedEs) {
        this.wikiIsDownloadedEs = wikiIsDownloadedEs;
    }

    public boolean isWikiIsDownloadedIt() {
        return wikiIsDownloadedIt;
    }

    public void setWikiIsDownloadedIt(boolean wikiIsDownloadedIt) {
        this.wikiIsDownloadedIt = wikiIsDownloadedIt;
    }

    /**
     * Reads the flag of the UI language; any other language counts as not downloaded.
     */
    public boolean isWikiIsDownloadedLocalized() {
        boolean wikiIsDownloadedLocalized;
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "en":
                wikiIsDownloadedLocalized = wikiIsDownloadedEn;
                break;
            case "de":
                wikiIsDownloadedLocalized = wikiIsDownloadedDe;
                break;
            case "fr":
                wikiIsDownloadedLocalized = wikiIsDownloadedFr;
                break;
            case "es":
                wikiIsDownloadedLocalized = wikiIsDownloadedEs;
                break;
            case "it":
                wikiIsDownloadedLocalized = wikiIsDownloadedIt;
                break;
            default:
                wikiIsDownloadedLocalized = false;
        }
        return wikiIsDownloadedLocalized;
    }

    /**
     * Sets the flag of the UI language; for any other language the switch has no default and
     * nothing changes.
     */
    public void setWikiIsDownloadedLocalized(boolean wikiIsDownloadedLocalized) {
        switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
            case "en":
                setWikiIsDownloadedEn(wikiIsDownloadedLocalized);
                break;
            case "de":
                setWikiIsDownloadedDe(wikiIsDownloadedLocalized);
                break;
            case "fr":
                setWikiIsDownloadedFr(wikiIsDownloadedLocalized);
                break;
            case "es":
                setWikiIsDownloadedEs(wikiIsDownloadedLocalized);
                break;
            case "it":
                setWikiIsDownloadedIt(wikiIsDownloadedLocalized);
                break;
        }
    }

    public Integer getVersion() {
        return version;
    }

    public String getStylesheetName() {
        return stylesheetName;
    }

    public Long getStylesheetCreatedAt() {
        return stylesheetCreatedAt;
    }

    public Double getCenterLat() {
        return centerLat;
    }

    public Double getCenterLng() {
        return centerLng;
    }

    public Double getNwLat() {
        return nwLat;
    }

    public Double getNwLng() {
        return nwLng;
    }

    /**
     * A GeoPoint is built only when both values are present, otherwise null.
     */
    public GeoPoint getNW() {
        return nwLat != null && nwLng != null ? new GeoPoint(nwLat, nwLng) : null;
    }

    public Double getSeLat() {
        return seLat;
    }

    public Double getSeLng() {
        return seLng;
    }

    /**
     * As getNW, built from the south-east values.
     */
    public GeoPoint getSE() {
        return seLat != null && seLng != null ? new GeoPoint(seLat, seLng) : null;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Double getLastLat() {
        return lastLat;
    }

    public void setLastLat(Double lastLat) {
        this.lastLat = lastLat;
    }

    public Double getLastLng() {
        return lastLng;
    }

    public void setLastLng(Double lastLng) {
        this.lastLng = lastLng;
    }

    public Double getLastZoom() {
        return lastZoom;
    }

    public void setLastZoom(Double lastZoom) {
        this.lastZoom = lastZoom;
    }

    public Double getLastAzi() {
        return lastAzi;
    }

    public void setLastAzi(Double lastAzi) {
        this.lastAzi = lastAzi;
    }

    public Double getLastEle() {
        return lastEle;
    }

    public void setLastEle(Double lastEle) {
        this.lastEle = lastEle;
    }

    /**
     * Null names sort after non-null ones; two nulls are equal. Non-null names compare with
     * String.compareTo, which is case-sensitive and goes by UTF-16 code units.
     */
    private int compareLocalizedNames(@NonNull DownloadedMap another) {
        String name = getNameLocalized();
        String otherName = another.getNameLocalized();
        if (name == null && otherName == null) {
            return 0;
        } else if (name == null) {
            return 1;
        } else if (otherName == null) {
            return -1;
        } else {
            return name.compareTo(otherName);
        }
    }

    @Override
    public int compareTo(@NonNull DownloadedMap another) {
        int result = this.compareLocalizedNames(another);
        if (result == 0) {
            return Integer.valueOf(this.id).compareTo(another.id);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadedMap that = (DownloadedMap) o;

        if (id != that.id) return false;
        if (countryLanguageRenderingStyleBoth != that.countryLanguageRenderingStyleBoth)
            return false;
        if (wikiIntended != that.wikiIntended) return false;
        if (wikiEverIntended != that.wikiEverIntended) return false;
        if (wikiIsDownloadedEn != that.wikiIsDownloadedEn) return false;
        if (wikiIsDownloadedDe != that.wikiIsDownloadedDe) return false;
        if (wikiIsDownloadedFr != that.wikiIsDownloadedFr) return false;
        if (wikiIsDownloadedEs != that.wikiIsDownloadedEs) return false;
        if (wikiIsDownloadedIt != that.wikiIsDownloadedIt) return false;
        if (filenamePrefix != null ? !filenamePrefix.equals(that.filenamePrefix) : that.filenamePrefix != null)
            return false;
        if (nameEn != null ? !nameEn.equals(that.nameEn) : that.nameEn != null) return false;
        if (nameDe != null ? !nameDe.equals(that.nameDe) : that.nameDe != null) return false;
        if (nameFr != null ? !nameFr.equals(that.nameFr) : that.nameFr != null) return false;
        if (nameEs != null ? !nameEs.equals(that.nameEs) : that.nameEs != null) return false;
        if (nameIt != null ? !nameIt.equals(that.nameIt) : that.nameIt != null) return false;
        if (stateAbbreviation != null ? !stateAbbreviation.equals(that.stateAbbreviation) : that.stateAbbreviation != null)
            return false;
        if (stateNameEn != null ? !stateNameEn.equals(that.stateNameEn) : that.stateNameEn != null)
            return false;
        if (stateNameDe != null ? !stateNameDe.equals(that.stateNameDe) : that.stateNameDe != null)
            return false;
        if (stateNameFr != null ? !stateNameFr.equals(that.stateNameFr) : that.stateNameFr != null)
            return false;
        if (stateNameEs != null ? !stateNameEs.equals(that.stateNameEs) : that.stateNameEs != null)
            return false;
        if (stateNameIt != null ? !stateNameIt.equals(that.stateNameIt) : that.stateNameIt != null)
            return false;
        if (countryNameEn != null ? !countryNameEn.equals(that.countryNameEn) : that.countryNameEn != null)
            return false;
        if (countryNameDe != null ? !countryNameDe.equals(that.countryNameDe) : that.countryNameDe != null)
            return false;
        if (countryNameFr != null ? !countryNameFr.equals(that.countryNameFr) : that.countryNameFr != null)
            return false;
        if (countryNameEs != null ? !countryNameEs.equals(that.countryNameEs) : that.countryNameEs != null)
            return false;
        if (countryNameIt != null ? !countryNameIt.equals(that.countryNameIt) : that.countryNameIt != null)
            return false;
        if (countryIsoCode != null ? !countryIsoCode.equals(that.countryIsoCode) : that.countryIsoCode != null)
            return false;
        if (countryAddressFormat != null ? !countryAddressFormat.equals(that.countryAddressFormat) : that.countryAddressFormat != null)
            return false;
        if (countryAddressPosition != null ? !countryAddressPosition.equals(that.countryAddressPosition) : that.countryAddressPosition != null)
            return false;
        if (wikiArticleEn != null ? !wikiArticleEn.equals(that.wikiArticleEn) : that.wikiArticleEn != null)
            return false;
        if (wikiArticleDe != null ? !wikiArticleDe.equals(that.wikiArticleDe) : that.wikiArticleDe != null)
            return false;
        if (wikiArticleFr != null ? !wikiArticleFr.equals(that.wikiArticleFr) : that.wikiArticleFr != null)
            return false;
        if (wikiArticleEs != null ? !wikiArticleEs.equals(that.wikiArticleEs) : that.wikiArticleEs != null)
            return false;
        if (wikiArticleIt != null ? !wikiArticleIt.equals(that.wikiArticleIt) : that.wikiArticleIt != null)
            return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (stylesheetName != null ? !stylesheetName.equals(that.stylesheetName) : that.stylesheetName != null)
            return false;
        if (stylesheetCreatedAt != null ? !stylesheetCreatedAt.equals(that.stylesheetCreatedAt) : that.stylesheetCreatedAt != null)
            return false;
        if (centerLat != null ? !centerLat.equals(that.centerLat) : that.centerLat != null)
            return false;
        if (centerLng != null ? !centerLng.equals(that.centerLng) : that.centerLng != null)
            return false;
        if (nwLat != null ? !nwLat.equals(that.nwLat) : that.nwLat != null) return false;
        if (nwLng != null ? !nwLng.equals(that.nwLng) : that.nwLng != null) return false;
        if (seLat != null ? !seLat.equals(that.seLat) : that.seLat != null) return false;
        if (seLng != null ? !seLng.equals(that.seLng) : that.seLng != null) return false;
        // Status constants are singletons, so identity comparison is enough.
        return status == that.status;

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (filenamePrefix != null ? filenamePrefix.hashCode() : 0);
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (stateAbbreviation != null ? stateAbbreviation.hashCode() : 0);
        result = 31 * result + (stateNameEn != null ? stateNameEn.hashCode() : 0);
        result = 31 * result + (stateNameDe != null ? stateNameDe.hashCode() : 0);
        result = 31 * result + (stateNameFr != null ? stateNameFr.hashCode() : 0);
        result = 31 * result + (stateNameEs != null ? stateNameEs.hashCode() : 0);
        result = 31 * result + (stateNameIt != null ? stateNameIt.hashCode() : 0);
        result = 31 * result + (countryNameEn != null ? countryNameEn.hashCode() : 0);
        result = 31 * result + (countryNameDe != null ? countryNameDe.hashCode() : 0);
        result = 31 * result + (countryNameFr != null ? countryNameFr.hashCode() : 0);
        result = 31 * result + (countryNameEs != null ? countryNameEs.hashCode() : 0);
        result = 31 * result + (countryNameIt != null ? countryNameIt.hashCode() : 0);
        result = 31 * result + (countryIsoCode != null ? countryIsoCode.hashCode() : 0);
        result = 31 * result + (countryAddressFormat != null ? countryAddressFormat.hashCode() : 0);
        result = 31 * result + (countryAddressPosition != null ? countryAddressPosition.hashCode() : 0);
        result = 31 * result + (countryLanguageRenderingStyleBoth ? 1 : 0);
        result = 31 * result + (wikiArticleEn != null ? wikiArticleEn.hashCode() : 0);
        result = 31 * result + (wikiArticleDe != null ? wikiArticleDe.hashCode() : 0);
        result = 31 * result + (wikiArticleFr != null ? wikiArticleFr.hashCode() : 0);
        result = 31 * result + (wikiArticleEs != null ? wikiArticleEs.hashCode() : 0);
        result = 31 * result + (wikiArticleIt != null ? wikiArticleIt.hashCode() : 0);
        result = 31 * result + (wikiIntended ? 1 : 0);
        result = 31 * result + (wikiEverIntended ? 1 : 0);
        result = 31 * result + (wikiIsDownloadedEn ? 1 : 0);
        result = 31 * result + (wikiIsDownloadedDe ? 1 : 0);
        result = 31 * result + (wikiIsDownloadedFr ? 1 : 0);
        result = 31 * result + (wikiIsDownloadedEs ? 1 : 0);
        result = 31 * result + (wikiIsDownloadedIt ? 1 : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (stylesheetName != null ? stylesheetName.hashCode() : 0);
        result = 31 * result + (stylesheetCreatedAt != null ? stylesheetCreatedAt.hashCode() : 0);
        result = 31 * result + (centerLat != null ? centerLat.hashCode() : 0);
        result = 31 * result + (centerLng != null ? centerLng.hashCode() : 0);
        result = 31 * result + (nwLat != null ? nwLat.hashCode() : 0);
        result = 31 * result + (nwLng != null ? nwLng.hashCode() : 0);
        result = 31 * result + (seLat != null ? seLat.hashCode() : 0);
        result = 31 * result + (seLng != null ? seLng.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DownloadedMap{" +
                "id=" + id +
                ", filenamePrefix='" + filenamePrefix + '\'' +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", stateAbbreviation='" + stateAbbreviation + '\'' +
                ", stateNameEn='" + stateNameEn + '\'' +
                ", stateNameDe='" + stateNameDe + '\'' +
                ", stateNameFr='" + stateNameFr + '\'' +
                ", stateNameEs='" + stateNameEs + '\'' +
                ", stateNameIt='" + stateNameIt + '\'' +
                ", countryNameEn='" + countryNameEn + '\'' +
                ", countryNameDe='" + countryNameDe + '\'' +
                ", countryNameFr='" + countryNameFr + '\'' +
                ", countryNameEs='" + countryNameEs + '\'' +
                ", countryNameIt='" + countryNameIt + '\'' +
                ", countryIsoCode='" + countryIsoCode + '\'' +
                ", countryAddressFormat='" + countryAddressFormat + '\'' +
                ", countryAddressPosition=" + countryAddressPosition +
                ", countryLanguageRenderingStyleBoth=" + countryLanguageRenderingStyleBoth +
                ", wikiArticleEn=" + wikiArticleEn +
                ", wikiArticleDe=" + wikiArticleDe +
                ", wikiArticleFr=" + wikiArticleFr +
                ", wikiArticleEs=" + wikiArticleEs +
                ", wikiArticleIt=" + wikiArticleIt +
                ", wikiIntended=" + wikiIntended +
                ", wikiEverIntended=" + wikiEverIntended +
                ", wikiIsDownloadedEn=" + wikiIsDownloadedEn +
                ", wikiIsDownloadedDe=" + wikiIsDownloadedDe +
                ", wikiIsDownloadedFr=" + wikiIsDownloadedFr +
                ", wikiIsDownloadedEs=" + wikiIsDownloadedEs +
                ", wikiIsDownloadedIt=" + wikiIsDownloadedIt +
                ", version=" + version +
                ", stylesheetName='" + stylesheetName + '\'' +
                ", stylesheetCreatedAt=" + stylesheetCreatedAt +
                ", centerLat=" + centerLat +
                ", centerLng=" + centerLng +
                ", nwLat=" + nwLat +
                ", nwLng=" + nwLng +
                ", seLat=" + seLat +
                ", seLng=" + seLng +
                ", status=" + status +
                ", lastLat=" + lastLat +
                ", lastLng=" + lastLng +
                ", lastZoom=" + lastZoom +
                ", lastAzi=" + lastAzi +
                ", lastEle=" + lastEle +
                '}';
    }

    /**
     * Each constant carries its explicit database code, so reordering the constants does not
     * change what is stored; a new constant needs a new code, a case in fromOrdinal and a case in
     * each classifier switch below.
     */
    public enum Status {
        NOT_INSTALLED(0),
        DOWNLOADED_UPTODATE(1),
        DOWNLOADED_OUTDATED(2),
        NOT_RENDERABLE_REMOVED(3),
        UNEXPECTEDLY_MISSING(4),
        WAITING_FOR_DOWNLOAD(5),
        DOWNLOADING(6),
        UNZIPPING(7),
        DOWNLOAD_FAILED(8),
        WAITING_FOR_DELETION(9);

        private final int ordinal;

        Status(int ordinal) {
            this.ordinal = ordinal;
        }

        public int getOrdinal() {
            return this.ordinal;
        }

        /**
         * Inverse of getOrdinal; any code outside 0..9 throws IllegalArgumentException.
         */
        public static Status fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return NOT_INSTALLED;
                case 1:
                    return DOWNLOADED_UPTODATE;
                case 2:
                    return DOWNLOADED_OUTDATED;
                case 3:
                    return NOT_RENDERABLE_REMOVED;
                case 4:
                    return UNEXPECTEDLY_MISSING;
                case 5:
                    return WAITING_FOR_DOWNLOAD;
                case 6:
                    return DOWNLOADING;
                case 7:
                    return UNZIPPING;
                case 8:
                    return DOWNLOAD_FAILED;
                case 9:
                    return WAITING_FOR_DELETION;
                default:
                    throw new IllegalArgumentException("ordinal not known");
            }
        }

        /**
         * is the DownloadedMap in a status that allows rendering?
         *
         * @return true, if download status is renderable
         */
        public boolean isRenderable() {
            // Only the two downloaded states can be rendered; the default branch is reached only
            // by a constant missing from the cases.
            switch (this) {
                case NOT_INSTALLED:
                case NOT_RENDERABLE_REMOVED:
                case UNEXPECTEDLY_MISSING:
                case WAITING_FOR_DOWNLOAD:
                case DOWNLOADING:
                case UNZIPPING:
                case DOWNLOAD_FAILED:
                case WAITING_FOR_DELETION:
                    return false;
                case DOWNLOADED_UPTODATE:
                case DOWNLOADED_OUTDATED:
                    return true;
                default:
                    throw new IllegalStateException("Enum value not covered!");
            }
        }

        /**
         * might the DownloadedMap be on the file system in a complete state?
         *
         * @return true, if the DownloadedMap might be on the file system
         */
        public boolean isInstalled() {
            // Besides the two downloaded states, removed, missing and waiting-for-deletion maps
            // also count, since their files may still be present.
            switch (this) {
                case NOT_INSTALLED:
                case WAITING_FOR_DOWNLOAD:
                case DOWNLOADING:
                case UNZIPPING:
                case DOWNLOAD_FAILED:
                    return false;
                case NOT_RENDERABLE_REMOVED:
                case UNEXPECTEDLY_MISSING:
                case WAITING_FOR_DELETION:
                case DOWNLOADED_UPTODATE:
                case DOWNLOADED_OUTDATED:
                    return true;
                default:
                    throw new IllegalStateException("Enum value not covered!");
            }
        }

        /**
         * should the DownloadedMap be shown in a map list?
         *
         * @return true, if the DownloadedMap should be shown in a map list
         */
        public boolean isUIDisplayable() {
            // Hides only not-installed maps and maps waiting for deletion; failed and in-progress
            // downloads stay in the list.
            switch (this) {
                case NOT_INSTALLED:
                case WAITING_FOR_DELETION:
                    return false;
                case NOT_RENDERABLE_REMOVED:
                case UNEXPECTEDLY_MISSING:
                case WAITING_FOR_DOWNLOAD:
                case DOWNLOADING:
                case UNZIPPING:
                case DOWNLOAD_FAILED:
                case DOWNLOADED_UPTODATE:
                case DOWNLOADED_OUTDATED:
                    return true;
                default:
                    throw new IllegalStateException("Enum value not covered!");
            }
        }

        /**
         * is the DownloadedMap in a transient state?
         *
         * @return true, if the DownloadedMap is in a transient state
         */
        public boolean isTransient() {
            // The four in-progress states, waiting for download, downloading, unzipping and
            // waiting for deletion, are transient; finished, failed and removed states are not.
            switch (this) {
                case NOT_INSTALLED:
                case NOT_RENDERABLE_REMOVED:
                case UNEXPECTEDLY_MISSING:
                case DOWNLOAD_FAILED:
                case DOWNLOADED_UPTODATE:
                case DOWNLOADED_OUTDATED:
                    return false;
                case WAITING_FOR_DOWNLOAD:
                case DOWNLOADING:
                case UNZIPPING:
                case WAITING_FOR_DELETION:
                    return true;
                default:
                    throw new IllegalStateException("Enum value not covered!");
            }
        }

        @Override
        public String toString() {
            // Used by DownloadedMap.toString, so the numeric code shows up in its output.
            return String.valueOf(this.ordinal);
        }
    }

    /**
     * Removes each given path in turn with FileHelper.delete. It is run either on the thread pool
     * or called directly through doInBackground.
     */
    private static class DeleteFilesAsyncTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... files) {
            // A null array or null entries, from getters without a base directory, are skipped;
            // results of the deletions are not checked.
            if (files != null) {
                for(File f : files) {
                    if (f != null) {
                        FileHelper.delete(f);
                    }
                }
            }
            return null;
        }
    }
}
