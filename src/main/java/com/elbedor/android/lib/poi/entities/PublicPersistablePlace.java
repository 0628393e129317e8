package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.algolia.search.saas.AlgoliaException;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OnlineAlgoliaManager;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectCompletionHandler;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectFuture;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.BoundaryHierarchy;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.Recommendation;
import com.elbedor.android.lib.poi.entities.offlinealgolia.OfflinePlaceHelper;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;
import com.elbedor.android.lib.poi.online.OnlineBoundaryHierarchy;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

class PublicPersistablePlace extends PersistablePlace {


    private static final String ARRAY_SERIALIZATION_SEPARATOR = "|";
    private static final String ARRAY_DESERIALIZATION_REGEX = "\\|";

    public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();
    private long uniqueId;
    private int offlineCategoryId;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String phone;
    private String website;
    private String openingHours;
    private String street;
    private float score;
    private Float wikiScore;
    private String locationDescription;
    private String locationDescriptionEn;
    private String locationDescriptionDe;
    private String locationDescriptionFr;
    private String locationDescriptionEs;
    private String locationDescriptionIt;
    private String locationDescriptionGlobal;
    private String locationDescriptionGlobalEn;
    private String locationDescriptionGlobalDe;
    private String locationDescriptionGlobalFr;
    private String locationDescriptionGlobalEs;
    private String locationDescriptionGlobalIt;
    private Long bookingId;
    private Float bookingPriceMin;
    private Float bookingPriceMax;
    private String bookingUrl;
    private String bookingCurrency;
    private Float bookingRating;
    private Integer bookingReviewsNumber;
    private Float bookingReviewsScore;
    private List<String> onlineCategoryIds;
    private String address;
    private String city;
    private String state;
    private String countryCode;
    private Integer priceLevel;
    private String twitter;
    private String facebook;
    private List<String> gygIds;
    private Boolean takesReservations;
    private Boolean takesCreditCards;
    private Boolean hasOutdoorSeating;
    private Boolean hasParking;
    private Boolean hasStreetParking;
    private Boolean hasValetParking;
    private Boolean hasWifi;
    private Boolean hasMusic;
    private Boolean hasCoatcheck;
    private Boolean hasRestroom;
    private Boolean isWheelchairAccessible;
    private Integer extraWifiInfo;

    private String cuisine;
    private String denomination;
    private String operator;
    private String zip;
    private String houseNumber;

    private String rawHouseNumbers;
    private List<Pair<String, GeoPoint>> houseNumbers;

    private int boundaryId;
    private String wikiTitleEn;
    private String wikiTitleDe;
    private String wikiTitleFr;
    private String wikiTitleEs;
    private String wikiTitleIt;
    private String wikiAbstractEn;
    private String wikiAbstractDe;
    private String wikiAbstractFr;
    private String wikiAbstractEs;
    private String wikiAbstractIt;
    private String wikiUriEn;
    private String wikiUriDe;
    private String wikiUriFr;
    private String wikiUriEs;
    private String wikiUriIt;

    private BoundaryHierarchy boundaryHierarchy;
    private String bookingImage;

    private long fieldMap;
    private long dataSourceMap;

    private OpeningHours complexOpeningHours;



    private boolean locationDescriptionsLoaded = false;

    private List<Category> categories = null;

    private String localizedLocationDescription = null;

    private String localizedLocationDescriptionGlobal = null;

    private String bookingPriceLabel = null;

    private String bookingReviewsNumberLabel = null;

    private String bookingReviewsScoreLabel = null;

    private List<Recommendation> recommendations;
    private List<String> phrases;

    PublicPersistablePlace(final Cursor c, final Integer mapId) {
        super(c, Place.PlaceLoadingState.MINI);
        if (c.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);
        }
        fieldMap = 0;
        uniqueId = c.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.UNIQUE_ID);
        offlineCategoryId = c.getInt(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.OFFLINE_CATEGORY_ID);
        nameEn = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME_EN);
        nameDe = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME_DE);
        nameFr = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME_FR);
        nameEs = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME_ES);
        nameIt = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME_IT);
        phone = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.PHONE);
        setFieldBit(Place.BIT_HAS_PHONE, phone != null);
        website = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.WEBSITE);
        setFieldBit(Place.BIT_HAS_URL, website != null);
        openingHours = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.OPENING_HOURS);
        setFieldBit(Place.BIT_HAS_OPENING_HOURS, openingHours != null);
        street = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.STREET);
        score = c.getFloat(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.SCORE);
        setFieldBit(Place.BIT_HAS_SCORE, score > 0f);
        wikiScore = c.getFloat(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.WIKI_SCORE);
        setFieldBit(Place.BIT_HAS_WIKI_SCORE, wikiScore > 0f);

        locationDescription = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC);
        locationDescriptionEn = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_EN);
        locationDescriptionDe = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_DE);
        locationDescriptionFr = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_FR);
        locationDescriptionEs = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_ES);
        locationDescriptionIt = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_IT);

        locationDescriptionGlobal = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL);
        locationDescriptionGlobalEn = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL_EN);
        locationDescriptionGlobalDe = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL_DE);
        locationDescriptionGlobalFr = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL_FR);
        locationDescriptionGlobalEs = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL_ES);
        locationDescriptionGlobalIt = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LOCATION_DESC_GLOBAL_IT);

        bookingId = getLong(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_ID);
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingId != null);
        bookingPriceMin = getFloat(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_PRICE_MIN);
        bookingPriceMax = getFloat(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_PRICE_MAX);
        bookingUrl = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_URL);
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingUrl != null);
        bookingCurrency = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_CURRENCY);
        bookingRating = getFloat(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_RATING);
        bookingReviewsNumber = getInt(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_REVIEWS_NUMBER);
        bookingReviewsScore = getFloat(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.BOOKING_REVIEWS_SCORE);

        // online algolia fields

        onlineCategoryIds = StringHelper.split(c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.ONLINE_CATEGORY_IDS), ARRAY_DESERIALIZATION_REGEX);
        address = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.ADDRESS);
        city = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.CITY);
        state = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.STATE);
        countryCode = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.COUNTRY_CODE);
        priceLevel = getInt(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.PRICE_LEVEL);
        twitter = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.TWITTER);
        facebook = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.FACEBOOK);
        gygIds = StringHelper.split(c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.GYG_ID), ARRAY_DESERIALIZATION_REGEX);
        takesReservations = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.TAKES_RESERVATIONS);
        takesCreditCards = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.TAKES_CREDIT_CARDS);
        hasOutdoorSeating = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_OUTDOOR_SEATS);
        hasParking = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_PARKING_LOT);
        hasStreetParking = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_STREET_PARKING);
        hasValetParking = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_VALET_PARKING);
        hasWifi = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_WIFI);
        hasMusic = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_MUSIC);
        hasCoatcheck = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_COATCHECK);
        hasRestroom = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HAS_RESTROOM);
        isWheelchairAccessible = getBoolean(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.IS_WHEELCHAIR_ACCESSIBLE);
        extraWifiInfo = getInt(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.EXTRA_WIFI_INFO);

        dataSourceMap = c.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.DATA_SOURCE_MAP);

        if (mapId != null) {
            internalSetDownloadedMapId(mapId);
        }

    }

    PublicPersistablePlace(Parcel in) {
        super(in, Place.Type.PUBLIC);
        uniqueId = in.readLong();
        offlineCategoryId = in.readInt();
        nameEn = ParcelHelper.readStringFromParcel(in);
        nameDe = ParcelHelper.readStringFromParcel(in);
        nameFr = ParcelHelper.readStringFromParcel(in);
        nameEs = ParcelHelper.readStringFromParcel(in);
        nameIt = ParcelHelper.readStringFromParcel(in);
        cuisine = ParcelHelper.readStringFromParcel(in);
        denomination = ParcelHelper.readStringFromParcel(in);
        operator = ParcelHelper.readStringFromParcel(in);
        phone = ParcelHelper.readStringFromParcel(in);
        website = ParcelHelper.readStringFromParcel(in);
        openingHours = ParcelHelper.readStringFromParcel(in);
        street = ParcelHelper.readStringFromParcel(in);
        zip = ParcelHelper.readStringFromParcel(in);
        houseNumber = ParcelHelper.readStringFromParcel(in);

        rawHouseNumbers = ParcelHelper.readStringFromParcel(in);
        houseNumbers = parseAlgoliaHouseNumbers(rawHouseNumbers);

        boundaryId = in.readInt();
        score = in.readFloat();
        wikiTitleEn = ParcelHelper.readStringFromParcel(in);
        wikiTitleDe = ParcelHelper.readStringFromParcel(in);
        wikiTitleFr = ParcelHelper.readStringFromParcel(in);
        wikiTitleEs = ParcelHelper.readStringFromParcel(in);
        wikiTitleIt = ParcelHelper.readStringFromParcel(in);
        wikiAbstractEn = ParcelHelper.readStringFromParcel(in);
        wikiAbstractDe = ParcelHelper.readStringFromParcel(in);
        wikiAbstractFr = ParcelHelper.readStringFromParcel(in);
        wikiAbstractEs = ParcelHelper.readStringFromParcel(in);
        wikiAbstractIt = ParcelHelper.readStringFromParcel(in);
        wikiUriEn = ParcelHelper.readStringFromParcel(in);
        wikiUriDe = ParcelHelper.readStringFromParcel(in);
        wikiUriFr = ParcelHelper.readStringFromParcel(in);
        wikiUriEs = ParcelHelper.readStringFromParcel(in);
        wikiUriIt = ParcelHelper.readStringFromParcel(in);
        wikiScore = ParcelHelper.readFloatFromParcel(in);
        boundaryHierarchy = ParcelHelper.readParcelableFromParcel(in, BoundaryHierarchy.class.getClassLoader());
        locationDescription = ParcelHelper.readStringFromParcel(in);
        locationDescriptionEn = ParcelHelper.readStringFromParcel(in);
        locationDescriptionDe = ParcelHelper.readStringFromParcel(in);
        locationDescriptionFr = ParcelHelper.readStringFromParcel(in);
        locationDescriptionEs = ParcelHelper.readStringFromParcel(in);
        locationDescriptionIt = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobal = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobalEn = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobalDe = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobalFr = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobalEs = ParcelHelper.readStringFromParcel(in);
        locationDescriptionGlobalIt = ParcelHelper.readStringFromParcel(in);
        locationDescriptionsLoaded = in.readByte() == 1;
        bookingId = ParcelHelper.readLongFromParcel(in);
        bookingPriceMin = ParcelHelper.readFloatFromParcel(in);
        bookingPriceMax = ParcelHelper.readFloatFromParcel(in);
        bookingRating = ParcelHelper.readFloatFromParcel(in);
        bookingUrl = ParcelHelper.readStringFromParcel(in);
        bookingImage = ParcelHelper.readStringFromParcel(in);
        bookingCurrency = ParcelHelper.readStringFromParcel(in);
        bookingReviewsNumber = ParcelHelper.readIntFromParcel(in);
        bookingReviewsScore = ParcelHelper.readFloatFromParcel(in);
        fieldMap = in.readLong();
        dataSourceMap = in.readLong();

        // Loaded from local db
        onlineCategoryIds = StringHelper.split(ParcelHelper.readStringFromParcel(in), ARRAY_DESERIALIZATION_REGEX);
        address = ParcelHelper.readStringFromParcel(in);
        city = ParcelHelper.readStringFromParcel(in);
        state = ParcelHelper.readStringFromParcel(in);
        countryCode = ParcelHelper.readStringFromParcel(in);
        complexOpeningHours = ParcelHelper.readParcelableFromParcel(in, OpeningHours.class.getClassLoader());
        priceLevel = ParcelHelper.readIntFromParcel(in);
        twitter = ParcelHelper.readStringFromParcel(in);
        facebook = ParcelHelper.readStringFromParcel(in);
        gygIds = StringHelper.split(ParcelHelper.readStringFromParcel(in), ARRAY_DESERIALIZATION_REGEX);
        takesReservations = ParcelHelper.readBooleanFromParcel(in);
        takesCreditCards = ParcelHelper.readBooleanFromParcel(in);
        hasOutdoorSeating = ParcelHelper.readBooleanFromParcel(in);
        hasParking = ParcelHelper.readBooleanFromParcel(in);
        hasStreetParking = ParcelHelper.readBooleanFromParcel(in);
        hasValetParking = ParcelHelper.readBooleanFromParcel(in);
        hasWifi = ParcelHelper.readBooleanFromParcel(in);
        hasMusic = ParcelHelper.readBooleanFromParcel(in);
        hasCoatcheck = ParcelHelper.readBooleanFromParcel(in);
        hasRestroom = ParcelHelper.readBooleanFromParcel(in);
        isWheelchairAccessible = ParcelHelper.readBooleanFromParcel(in);
        extraWifiInfo = ParcelHelper.readIntFromParcel(in);
    }


    // create place with basic data from hub (interaction with user)
    PublicPersistablePlace(final HubPlace hp, final ContentResolver cr) {
        super(hp, Place.Type.PUBLIC, Place.PlaceLoadingState.MINI);
        fieldMap = 0;
        uniqueId = (hp.getUniqueId() != null ? hp.getUniqueId() : 0);
        offlineCategoryId = (hp.getOfflineCategoryId() != null ? hp.getOfflineCategoryId() : 0);
        onlineCategoryIds = hp.getOnlineCategoryIds();

        nameEn = hp.getNameEn();
        nameDe = hp.getNameDe();
        nameFr = hp.getNameFr();
        nameEs = hp.getNameEs();
        nameIt = hp.getNameIt();
        phone = hp.getPhone();
        setFieldBit(Place.BIT_HAS_PHONE, phone != null);
        website = hp.getWebsite();
        setFieldBit(Place.BIT_HAS_URL, website != null);
        openingHours = hp.getOpeningHours();
        setFieldBit(Place.BIT_HAS_OPENING_HOURS, openingHours != null);
        street = hp.getStreet();
        score = (hp.getScore() != null ? hp.getScore() : 0f);
        setFieldBit(Place.BIT_HAS_SCORE, score > 0f);
        wikiScore = hp.getWikiScore();
        setFieldBit(Place.BIT_HAS_WIKI_SCORE, wikiScore != null);
        locationDescription = hp.getLocationDescription();
        locationDescriptionEn = hp.getLocationDescriptionEn();
        locationDescriptionDe = hp.getLocationDescriptionDe();
        locationDescriptionFr = hp.getLocationDescriptionFr();
        locationDescriptionEs = hp.getLocationDescriptionEs();
        locationDescriptionIt = hp.getLocationDescriptionIt();
        locationDescriptionGlobal = hp.getLocationDescriptionGlobal();
        locationDescriptionGlobalEn = hp.getLocationDescriptionGlobalEn();
        locationDescriptionGlobalDe = hp.getLocationDescriptionGlobalDe();
        locationDescriptionGlobalFr = hp.getLocationDescriptionGlobalFr();
        locationDescriptionGlobalEs = hp.getLocationDescriptionGlobalEs();
        locationDescriptionGlobalIt = hp.getLocationDescriptionGlobalIt();
        locationDescriptionsLoaded = true;
        bookingId = hp.getBookingId();
        if (bookingId != null && bookingId == 0) {
            bookingId = null;
        }
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingId != null);
        bookingPriceMin = hp.getBookingPriceMin();
        bookingPriceMax = hp.getBookingPriceMax();
        bookingRating = hp.getBookingRating();
        bookingUrl = hp.getBookingUrl();
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingUrl != null);
        bookingCurrency = hp.getBookingCurrency();
        bookingReviewsNumber = hp.getBookingReviewsNumber();
        bookingReviewsScore = hp.getBookingReviewsScore();

        loadFromLocalDb(cr);
    }

    // create full place from algolia
    PublicPersistablePlace(final PlaceIndexable pi, final ContentResolver cr, final int mapId) {
        super(pi.classVersion(), pi.getName(), pi.getLatitude(), pi.getLongitude(),
              Place.Type.PUBLIC, Place.PlaceLoadingState.MINI);
        fieldMap = 0;
        internalSetDownloadedMapId(mapId);
        loadFromAlgolia(pi);
        loadFromLocalDb(cr);
    }

    // create full place from algolia online
    PublicPersistablePlace(final OnlineAlgoliaPlace pi, final ContentResolver cr) throws JSONException {
        super(pi.getModelVersion(), pi.getName(), pi.getGeoLoc().getLat(), pi.getGeoLoc().getLng(),
              Place.Type.PUBLIC, Place.PlaceLoadingState.MINI);
        loadFromAlgolia(pi);
        loadFromLocalDb(cr);
    }


    @Override
    public void loadFromAlgoliaAsync() {
        loadFromAlgoliaAsync(false);
    }

    @Override
    public void loadFromAlgoliaAsync(boolean offlineOnly) {
        if (getLoadingState() != Place.PlaceLoadingState.FULL) {
            if (uniqueId == 0) {
                internalSetLoadingState(Place.PlaceLoadingState.FULL);
            } else if (offlineOnly) {
                loadFromOfflineAlgolia();
            } else {
                OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueId,
                                new OnlineAlgoliaGetObjectCompletionHandler() {

                            @Override
                            public void onObjectLoaded(OnlineAlgoliaPlace pi) {
                                loadFromAlgolia(pi);
                                internalSetLoadingState(Place.PlaceLoadingState.FULL);
                            }

                            @Override
                            public void onObjectLoadFailed(AlgoliaException error) {
                                loadFromOfflineAlgolia();
                                internalSetLoadingState(Place.PlaceLoadingState.FULL);
                            }
                        });
            }
        }
    }

    @Override
    public boolean loadFromAlgolia() {
        return loadFromAlgolia(false);
    }

    @Override
    public boolean loadFromAlgolia(boolean offlineOnly) {
        boolean success = true;
        if (getLoadingState() != Place.PlaceLoadingState.FULL) {
            if (uniqueId == 0) {
                internalSetLoadingState(Place.PlaceLoadingState.FULL);
                success = false;
            } else if (offlineOnly) {
                success = loadFromOfflineAlgolia();
            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("loadFromAlgolia must not be called on the main thread");
                }
                OnlineAlgoliaGetObjectFuture future = new OnlineAlgoliaGetObjectFuture();
                OnlineAlgoliaManager.getInstance().getOnlineAlgoliaObject(uniqueId, future);

                try {
                    boolean loaded = false;
                    while (!loaded) {
                        try {
                            OnlineAlgoliaPlace pi = future.get();
                            loadFromAlgolia(pi);
                            internalSetLoadingState(Place.PlaceLoadingState.FULL);
                            loaded = true;
                        } catch (InterruptedException e) {
                            // swallow it, try again
                        }
                    }
                } catch (ExecutionException e) {
                    success = loadFromOfflineAlgolia();
                    internalSetLoadingState(Place.PlaceLoadingState.FULL);
                }
            }
        }
        return success;
    }

    private boolean loadFromOfflineAlgolia() {
        boolean success = false;
        int mapId = getMapId();
        if (mapId > 0) {
            PlaceIndexable pi = OfflinePlaceHelper.getPlaceIndexable(mapId, uniqueId);
            if (pi != null) {
                loadFromAlgolia(pi);
                success = true;
            }
        }
        return success;
    }


    private void loadFromAlgolia(OnlineAlgoliaPlace pi) {
        resetLazyLoadedFields();
        internalSetName(pi.getName());
        internalSetLocation(pi.getGeoLoc().getLat(), pi.getGeoLoc().getLng());
        internalSetModelVersion(pi.getModelVersion());
        uniqueId = pi.getUniqueId();

        nameEn = pi.getName_en();
        nameDe = pi.getName_de();
        nameFr = pi.getName_fr();
        nameEs = pi.getName_es();
        nameIt = pi.getName_it();
        phone = pi.getPhone();
        website = pi.getUrl();
        complexOpeningHours = pi.getOpening_hours();
        zip = pi.getZip();

        score = pi.getScore();

        wikiTitleEn = pi.getWiki_title_en();
        wikiTitleDe = pi.getWiki_title_de();
        wikiTitleFr = pi.getWiki_title_fr();
        wikiTitleEs = pi.getWiki_title_es();
        wikiTitleIt = pi.getWiki_title_it();

        wikiAbstractEn = pi.getWiki_abstract_en();
        wikiAbstractDe = pi.getWiki_abstract_de();
        wikiAbstractFr = pi.getWiki_abstract_fr();
        wikiAbstractEs = pi.getWiki_abstract_es();
        wikiAbstractIt = pi.getWiki_abstract_it();

        if (wikiUriEn == null && wikiAbstractEn != null) {
            final String safeTitle = (wikiTitleEn != null ? wikiTitleEn : (pi.getName_en() != null ? pi.getName_en() : pi.getName()));
            wikiUriEn = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (wikiUriDe == null && wikiAbstractDe != null) {
            final String safeTitle = (wikiTitleDe != null ? wikiTitleDe : (pi.getName_de() != null ? pi.getName_de() : pi.getName()));
            wikiUriDe = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (wikiUriFr == null && wikiAbstractFr != null) {
            final String safeTitle = (wikiTitleFr != null ? wikiTitleFr : (pi.getName_fr() != null ? pi.getName_fr() : pi.getName()));
            wikiUriFr = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (wikiUriEs == null && wikiAbstractEs != null) {
            final String safeTitle = (wikiTitleEs != null ? wikiTitleEs : (pi.getName_es() != null ? pi.getName_es() : pi.getName()));
            wikiUriEs = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (wikiUriIt == null && wikiAbstractIt != null) {
            final String safeTitle = (wikiTitleIt != null ? wikiTitleIt : (pi.getName_it() != null ? pi.getName_it() : pi.getName()));
            wikiUriIt = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }

        wikiScore = pi.getWiki_score();
        boundaryHierarchy = new OnlineBoundaryHierarchy(pi.getBoundaries());
        locationDescriptionEn = pi.getLocation_description_en();
        locationDescriptionDe = pi.getLocation_description_de();
        locationDescriptionFr = pi.getLocation_description_fr();
        locationDescriptionEs = pi.getLocation_description_es();
        locationDescriptionIt = pi.getLocation_description_it();

        bookingId = pi.getBooking_id();
        bookingPriceMin = pi.getBooking_price_min();
        bookingPriceMax = pi.getBooking_price_max();
        bookingRating = pi.getBooking_rating();
        bookingUrl = pi.getBooking_url();
        bookingCurrency = pi.getBooking_currency();
        bookingReviewsNumber = pi.getBooking_reviews_number();
        bookingReviewsScore = pi.getBooking_reviews_score();
        fieldMap = pi.getFieldMap();
        dataSourceMap = pi.getDataSourceMap();
        onlineCategoryIds = pi.getCategory_ids();
        address = pi.getAddress();
        city = pi.getCity();
        state = pi.getState();
        countryCode = pi.getCountry_code();
        priceLevel = pi.getPrice_level();
        twitter = pi.getTwitter();
        facebook = pi.getFacebook();
        gygIds = pi.getGyg_ids();
        takesReservations = pi.getTakesReservations();
        takesCreditCards = pi.getTakesCreditCards();
        hasOutdoorSeating = pi.getHasOutdoorSeating();
        hasParking = pi.getHasParking();
        hasStreetParking = pi.getHasStreetParking();
        hasValetParking = pi.getHasValetParking();
        hasWifi = pi.getHasWifi();
        hasMusic = pi.getHasMusic();
        hasCoatcheck = pi.getHasCoatcheck();
        hasRestroom = pi.getHasRestroom();
        isWheelchairAccessible = pi.getIsWheelchairAccessible();
        extraWifiInfo = pi.getExtraWifiInfo();

        sendBroadcastPlaceChanged(true);
    }

    private void loadFromAlgolia(PlaceIndexable pi) {
        Integer modelVersion = getModelVersion();
        boolean algoliaIsNewer = !(modelVersion != null && modelVersion >= pi.classVersion());
        resetLazyLoadedFields();

        if (algoliaIsNewer) {
            internalSetModelVersion(pi.classVersion());
        }

        if (algoliaIsNewer || getName() == null) {
            internalSetName(pi.getName());
        }
        if (algoliaIsNewer || (getLat() == 0.0 && getLng() == 0.0)) {
            internalSetLocation(pi.getLatitude(), pi.getLongitude());
        }

        if (algoliaIsNewer || uniqueId == 0) {
            uniqueId = pi.getUniqueId();
        }
        if (algoliaIsNewer || offlineCategoryId == 0) {
            offlineCategoryId = pi.getObjTypeID();
        }
        if (algoliaIsNewer || nameEn == null) {
            nameEn = pi.getNameEN();
        }
        if (algoliaIsNewer || nameDe == null) {
            nameDe = pi.getNameDE();
        }
        if (algoliaIsNewer || nameFr == null) {
            nameFr = pi.getNameFR();
        }
        if (algoliaIsNewer || nameEs == null) {
            nameEs = pi.getNameES();
        }
        if (algoliaIsNewer || nameIt == null) {
            nameIt = pi.getNameIT();
        }
        if (algoliaIsNewer || cuisine == null) {
            cuisine = pi.getCuisine();
        }
        if (algoliaIsNewer || denomination == null) {
            denomination = pi.getDenomination();
        }
        if (algoliaIsNewer || operator == null) {
            operator = pi.getOperator();
        }
        if (algoliaIsNewer || phone == null) {
            phone = pi.getPhone();
        }
        setFieldBit(Place.BIT_HAS_PHONE, phone != null);


        if (algoliaIsNewer || website == null) {
            website = pi.getWebsite();
        }
        setFieldBit(Place.BIT_HAS_URL, website != null);


        if (algoliaIsNewer || openingHours == null) {
            openingHours = pi.getOpeningHours();
        }
        setFieldBit(Place.BIT_HAS_OPENING_HOURS, openingHours != null);


        if (algoliaIsNewer || street == null) {
            street = pi.getStreet();
        }

        if (algoliaIsNewer || zip == null) {
            zip = pi.getPostcode();
        }

        if (algoliaIsNewer || houseNumber == null) {
            houseNumber = pi.getHousenumber();
        }

        if (algoliaIsNewer || (rawHouseNumbers == null && houseNumbers == null)) {
            rawHouseNumbers = pi.getAddresses();
            houseNumbers = parseAlgoliaHouseNumbers(rawHouseNumbers);
        }

        if (algoliaIsNewer || boundaryId == 0) {
            boundaryId = pi.getBoundaryID();
        }
        if (algoliaIsNewer || score == 0f) {
            score = pi.getCustomScore();
        }
        setFieldBit(Place.BIT_HAS_SCORE, score > 0f);


        if (algoliaIsNewer || wikiTitleEn == null) {
            wikiTitleEn = pi.getTitle_en();
        }
        if (algoliaIsNewer || wikiTitleDe == null) {
            wikiTitleDe = pi.getTitle_de();
        }
        if (algoliaIsNewer || wikiTitleFr == null) {
            wikiTitleFr = pi.getTitle_fr();
        }
        if (algoliaIsNewer || wikiTitleEs == null) {
            wikiTitleEs = pi.getTitle_es();
        }
        if (algoliaIsNewer || wikiTitleIt == null) {
            wikiTitleIt = pi.getTitle_it();
        }

        if (algoliaIsNewer || wikiAbstractEn == null) {
            wikiAbstractEn = pi.getAbstract_en();
        }
        setFieldBit(Place.BIT_HAS_WIKI_ABSTRACT_EN, wikiAbstractEn != null);
        if (algoliaIsNewer || wikiAbstractDe == null) {
            wikiAbstractDe = pi.getAbstract_de();
        }
        setFieldBit(Place.BIT_HAS_WIKI_ABSTRACT_DE, wikiAbstractDe != null);
        if (algoliaIsNewer || wikiAbstractFr == null) {
            wikiAbstractFr = pi.getAbstract_fr();
        }
        setFieldBit(Place.BIT_HAS_WIKI_ABSTRACT_FR, wikiAbstractFr != null);
        if (algoliaIsNewer || wikiAbstractEs == null) {
            wikiAbstractEs = pi.getAbstract_es();
        }
        setFieldBit(Place.BIT_HAS_WIKI_ABSTRACT_ES, wikiAbstractEs != null);
        if (algoliaIsNewer || wikiAbstractIt == null) {
            wikiAbstractIt = pi.getAbstract_it();
        }
        setFieldBit(Place.BIT_HAS_WIKI_ABSTRACT_IT, wikiAbstractIt != null);

        if (algoliaIsNewer || (wikiUriEn == null && wikiAbstractEn != null)) {
            final String safeTitle = (wikiTitleEn != null ? wikiTitleEn : (pi.getNameEN() != null ? pi.getNameEN() : pi.getName()));
            wikiUriEn = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (algoliaIsNewer || (wikiUriDe == null && wikiAbstractDe != null)) {
            final String safeTitle = (wikiTitleDe != null ? wikiTitleDe : (pi.getNameDE() != null ? pi.getNameDE() : pi.getName()));
            wikiUriDe = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (algoliaIsNewer || (wikiUriFr == null && wikiAbstractFr != null)) {
            final String safeTitle = (wikiTitleFr != null ? wikiTitleFr : (pi.getNameFR() != null ? pi.getNameFR() : pi.getName()));
            wikiUriFr = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (algoliaIsNewer || (wikiUriEs == null && wikiAbstractEs != null)) {
            final String safeTitle = (wikiTitleEs != null ? wikiTitleEs : (pi.getNameES() != null ? pi.getNameES() : pi.getName()));
            wikiUriEs = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }
        if (algoliaIsNewer || (wikiUriIt == null && wikiAbstractIt != null)) {
            final String safeTitle = (wikiTitleIt != null ? wikiTitleIt : (pi.getNameIT() != null ? pi.getNameIT() : pi.getName()));
            wikiUriIt = (safeTitle != null ? StringHelper.getWikiFileName(safeTitle, true) : null);
        }

        if (algoliaIsNewer || (wikiScore == null && pi.getWikiScore() > 0.0f)) {
            wikiScore = pi.getWikiScore();
        }
        setFieldBit(Place.BIT_HAS_WIKI_SCORE, wikiScore != null);


        if (algoliaIsNewer || bookingId == null) {
            bookingId = null;
        }
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingId != null);
        if (algoliaIsNewer || bookingPriceMin == null) {
            bookingPriceMin = pi.getHotelPriceMin();
        }
        if (algoliaIsNewer || bookingPriceMax == null) {
            bookingPriceMax = pi.getHotelPriceMax();
        }
        if (algoliaIsNewer || bookingRating == null) {
            bookingRating = pi.getHotelRating();
        }
        if (algoliaIsNewer || bookingUrl == null) {
            bookingUrl = pi.getBookingURL();
        }
        setFieldBit(Place.BIT_HAS_BOOKINGCOM, bookingUrl != null);
        if (algoliaIsNewer || bookingImage == null) {
            bookingImage = pi.getHotelCoverImage();
        }
        if (algoliaIsNewer || bookingCurrency == null) {
            bookingCurrency = pi.getHotelCurrency();
        }
        if (algoliaIsNewer || bookingReviewsNumber == null) {
            bookingReviewsNumber = pi.getBookingReviewNumber();
        }
        if (algoliaIsNewer || bookingReviewsScore == null) {
            bookingReviewsScore = pi.getBookingReviewScore();
        }

        sendBroadcastPlaceChanged(false);
    }

    private void sendBroadcastPlaceChanged(boolean online) {
        final Intent intent = new Intent("algolia_data_update");
        intent.putExtra("unique_id", uniqueId);
        intent.putExtra("is_online", online);
        LocalBroadcastManager.getInstance(CityMaps2GoApplication.get()).sendBroadcast(intent);
    }

    @Override
    public boolean loadFromLocalDb(final ContentResolver cr) {
        boolean found = false;
        Cursor c = null;
        try {
            c = cr.query(HubContract.Places.buildUserPlacesUserPlaceAttributesUri(),
                    HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection,
                    "places.uniqueId=?", new String[]{Long.toString(uniqueId)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    loadFromLocalDb(c);
                    found = true;

                    if (c.moveToNext()) {
                        Logger.e("PublicPersistablePlace.loadFromLocalDb", "got more than one entry for uniqueId " + uniqueId);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("PublicPersistablePlace.loadFromLocalDb failed: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return found;
    }

    private void loadBoundaryHierarchy() {
        if (boundaryHierarchy == null && boundaryId > 0) {
            DownloadedMap dm = MapManager.getInstance().getRenderableDownloadedMap(getMapId());
            if (dm != null) {
                boundaryHierarchy = dm.getBoundaryHierarchy(boundaryId);
            }
        }
    }

    private void loadLocationDescriptions() {
        if (!locationDescriptionsLoaded) {
            DownloadedMap dm = MapManager.getInstance().getRenderableDownloadedMap(getMapId());
            BoundaryHierarchy bh = getBoundaryHierarchy();
            if (bh != null) {
                locationDescription = bh.getBoundaryDescription();
                if (StringHelper.isEmpty(locationDescription) && dm != null) {
                    locationDescription = dm.getNameEn();
                }
            }
            if (dm != null) {
                locationDescriptionGlobal = dm.getNameLocalized() + ", " + dm.getCountryNameLocalized();
                String globalText = dm.getNameLocalized() + ", " + dm.getCountryNameLocalized();
                switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                    case "en":
                        locationDescriptionGlobalEn = globalText;
                        break;
                    case "de":
                        locationDescriptionGlobalDe = globalText;
                        break;
                    case "fr":
                        locationDescriptionGlobalFr = globalText;
                        break;
                    case "es":
                        locationDescriptionGlobalEs = globalText;
                        break;
                    case "it":
                        locationDescriptionGlobalIt = globalText;
                        break;
                }
            }
        }
        locationDescriptionsLoaded = true;
    }

    private void loadRecommendations() {
        if (recommendations == null) {// first access > load recommendations
            int mapId = getMapId();
            if (mapId > 0) {
                DownloadedMap dm = MapManager.getInstance().getRenderableDownloadedMap(mapId);
                if (dm != null) {
                    File ulmdbFile = dm.getUlmdbFile();
                    if (ulmdbFile != null) {
                        SQLiteDatabase db = null;
                        Cursor c = null;
                        try {
                            db = SQLiteDatabase.openDatabase(ulmdbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                            c = db.rawQuery("SELECT "
                                                    + " r.r_id, "
                                                    + " r.author_id, "
                                                    + " u.u_name, "
                                                    + " u.standardPicture, "
                                                    + " r.date, "
                                                    + " r.message, "
                                                    + " r.rating "
                                                    + "FROM "
                                                    + " recommendation r, "
                                                    + "user u "
                                                    + "WHERE "
                                                    + " r.author_id=u.user_hub_id AND "
                                                    + " r.r_uniqueid = " + uniqueId + " AND "
                                                    + " r.languageDetected = \"" + DeviceHelper.getCurrentUILanguageConstant().getUiLang().toLowerCase() + "\" "
                                                    + "ORDER BY "
                                                    + " r.rating ASC;"
                                            , null);
                            recommendations = new ArrayList<>();
                            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
                                recommendations.add(new Recommendation(c.getLong(0), c.getLong(1), c.getString(2), c.getInt(3), c.getLong(4), c.getString(5), c.getFloat(6)));
                            }
                        } catch (Exception e) {
                            Logger.e("PublicPersistablePlace.loadRecommendations", "couldn't load recommendations " + e);
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                            if (db != null) {
                                db.close();
                            }
                        }
                    }
                }
            }
        }

    }

    private ArrayList<Pair<String, GeoPoint>> parseAlgoliaHouseNumbers(String rawHousenumbers) {
        ArrayList<Pair<String, GeoPoint>> result = null;
        if (rawHousenumbers != null) {
            result = new ArrayList<>();
            // entries look like ["<house number>",<lat>,<lng>]
            Pattern p = Pattern.compile("\\[\\u0022([^\\u0022]*?)\\u0022,([^,]*?),([^,]*?)\\]");
            Matcher m = p.matcher(rawHousenumbers);
            while (m.find()) {
                result.add(new Pair<>(m.group(1), new GeoPoint(Double.valueOf(m.group(2)), Double.valueOf(m.group(3)))));
            }
        }
        return result;
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("uniqueId", uniqueId);
        cv.put("offlineCategoryId", offlineCategoryId);
        cv.put("nameEn", nameEn);
        cv.put("nameDe", nameDe);
        cv.put("nameFr", nameFr);
        cv.put("nameEs", nameEs);
        cv.put("nameIt", nameIt);
        cv.put("phone", phone);
        cv.put("website", website);
        cv.put("openingHours", openingHours);
        cv.put("street", street);
        cv.put("score", score);
        cv.put("wikiScore", wikiScore);
        cv.put("locationDescription", getLocationDescription());
        cv.put("locationDescriptionEn", getLocationDescriptionEn());
        cv.put("locationDescriptionDe", getLocationDescriptionDe());
        cv.put("locationDescriptionFr", getLocationDescriptionFr());
        cv.put("locationDescriptionEs", getLocationDescriptionEs());
        cv.put("locationDescriptionIt", getLocationDescriptionIt());
        cv.put("locationDescriptionGlobal", getLocationDescriptionGlobal());
        cv.put("locationDescriptionGlobalEn", getLocationDescriptionGlobalEn());
        cv.put("locationDescriptionGlobalDe", getLocationDescriptionGlobalDe());
        cv.put("locationDescriptionGlobalFr", getLocationDescriptionGlobalFr());
        cv.put("locationDescriptionGlobalEs", getLocationDescriptionGlobalEs());
        cv.put("locationDescriptionGlobalIt", getLocationDescriptionGlobalIt());
        cv.put("bookingId", bookingId);
        cv.put("bookingPriceMin", bookingPriceMin);
        cv.put("bookingPriceMax", bookingPriceMax);
        cv.put("bookingUrl", bookingUrl);
        cv.put("bookingCurrency", bookingCurrency);
        cv.put("bookingRating", bookingRating);
        cv.put("bookingReviewsNumber", bookingReviewsNumber);
        cv.put("bookingReviewsScore", bookingReviewsScore);
        cv.put("onlineCategoyIds", StringHelper.implode(onlineCategoryIds, ARRAY_SERIALIZATION_SEPARATOR));
        cv.put("address", address);
        cv.put("city", city);
        cv.put("state", state);
        cv.put("countryCode", countryCode);
        cv.put("priceLevel", priceLevel);
        cv.put("twitter", twitter);
        cv.put("facebook", facebook);
        cv.put("gygId", StringHelper.implode(gygIds, ARRAY_SERIALIZATION_SEPARATOR));
        cv.put("reservations", takesReservations);
        cv.put("creditCards", takesCreditCards);
        cv.put("outdoorSeats", hasOutdoorSeating);
        cv.put("parking", hasParking);
        cv.put("streetParking", hasStreetParking);
        cv.put("valetParking", hasValetParking);
        cv.put("wifi", hasWifi);
        cv.put("music", hasMusic);
        cv.put("coatcheck", hasCoatcheck);
        cv.put("restroom", hasRestroom);
        cv.put("wheelchairAccessible", isWheelchairAccessible);
        cv.put("wifiInfo", extraWifiInfo);
        cv.put("dataSourceMap", dataSourceMap);
        return cv;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    @Override
    public String getDisplayableAddress() {
        String address = null;
        if (this.address != null) {
            address = this.address;
        } else {
            String streetAndHouseNumber = null;
            if (StringHelper.isNotEmpty(street)) {
                streetAndHouseNumber = street + (StringHelper.isNotEmpty(houseNumber) ? (" " + houseNumber) : "");
            }

            if (StringHelper.isNotEmpty(streetAndHouseNumber)) {
                address = streetAndHouseNumber;
            }
        }
        return address;
    }

    @Override
    protected void resetLazyLoadedFields() {
        super.resetLazyLoadedFields();
        categories = null;
        localizedLocationDescription = null;
        localizedLocationDescriptionGlobal = null;
        bookingPriceLabel = null;
        bookingReviewsNumberLabel = null;
        bookingReviewsScoreLabel = null;
    }

    @Override
    public boolean hasField(final int field) {
        return (fieldMap & (1L << (long) field)) != 0;
    }

    private void setFieldBit(final int field, final boolean setting) {
        if (setting) {
            fieldMap |= (1L << (long) field);
        } else {
            fieldMap &= ~(1L << (long) field);
        }
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }


    @Override
    public List<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
            if (onlineCategoryIds != null && !onlineCategoryIds.isEmpty()) {
                OnlineCategorySingleton ocs = OnlineCategorySingleton.getInstance();
                if (ocs != null) {
                    for (String id : onlineCategoryIds) {
                        Category cat = ocs.getCategory(id);
                        if (cat != null) {
                            categories.add(cat);
                        }
                    }
                } else {
                    Logger.e("PublicPersistablePlace.getCategories", "Could not load online algolia categories because OnlineCategorySingleton is not initialized!");
                }
            } else if (offlineCategoryId != 0) {
                Category cat = OfflineCategorySingleton.getInstance().getCategory(offlineCategoryId);
                if (cat != null) {
                    categories.add(cat);
                }
            }
        }
        return categories;
    }

    @Override
    public String getNameEn() {
        return nameEn;
    }

    @Override
    public String getNameDe() {
        return nameDe;
    }

    @Override
    public String getNameFr() {
        return nameFr;
    }

    @Override
    public String getNameEs() {
        return nameEs;
    }

    @Override
    public String getNameIt() {
        return nameIt;
    }

    @Override
    public String getCuisine() {
        return cuisine;
    }

    @Override
    public String getDenomination() {
        return denomination;
    }

    @Override
    public String getOperator() {
        return operator;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getWebsite() {
        return website;
    }

    @Override
    public String getOpeningHours() {
        return openingHours;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public String getZip() {
        return zip;
    }

    @Override
    public String getHouseNumber() {
        return houseNumber;
    }

    @Override
    public List<Pair<String, GeoPoint>> getHouseNumbers() {
        return houseNumbers;
    }

    @Override
    public int getBoundaryId() {
        return boundaryId;
    }

    @Override
    public BoundaryHierarchy getBoundaryHierarchy() {
        loadBoundaryHierarchy();
        return boundaryHierarchy;
    }

    @Override
    public float getScore() {
        return score;
    }

    @Override
    public String getWikiTitleEn() {
        return wikiTitleEn;
    }

    @Override
    public String getWikiTitleDe() {
        return wikiTitleDe;
    }

    @Override
    public String getWikiTitleFr() {
        return wikiTitleFr;
    }

    @Override
    public String getWikiTitleEs() {
        return wikiTitleEs;
    }

    @Override
    public String getWikiTitleIt() {
        return wikiTitleIt;
    }

    @Override
    public String getWikiAbstractEn() {
        return wikiAbstractEn;
    }

    @Override
    public String getWikiAbstractDe() {
        return wikiAbstractDe;
    }

    @Override
    public String getWikiAbstractFr() {
        return wikiAbstractFr;
    }

    @Override
    public String getWikiAbstractEs() {
        return wikiAbstractEs;
    }

    @Override
    public String getWikiAbstractIt() {
        return wikiAbstractIt;
    }

    @Override
    public String getWikiUriEn() {
        return wikiUriEn;
    }

    @Override
    public String getWikiUriDe() {
        return wikiUriDe;
    }

    @Override
    public String getWikiUriFr() {
        return wikiUriFr;
    }

    @Override
    public String getWikiUriEs() {
        return wikiUriEs;
    }

    @Override
    public String getWikiUriIt() {
        return wikiUriIt;
    }

    @Override
    public Float getWikiScore() {
        return wikiScore;
    }

    @Override
    public String getLocationDescription() {
        loadLocationDescriptions();
        return locationDescription;
    }

    @Override
    public String getLocationDescriptionEn() {
        loadLocationDescriptions();
        return locationDescriptionEn;

    }

    @Override
    public String getLocationDescriptionDe() {
        loadLocationDescriptions();
        return locationDescriptionDe;

    }

    @Override
    public String getLocationDescriptionFr() {
        loadLocationDescriptions();
        return locationDescriptionFr;

    }

    @Override
    public String getLocationDescriptionEs() {
        loadLocationDescriptions();
        return locationDescriptionEs;

    }

    @Override
    public String getLocationDescriptionIt() {
        loadLocationDescriptions();
        return locationDescriptionIt;

    }

    @Override
    public String getLocalizedLocationDescription() {
        if (localizedLocationDescription == null) {
            loadLocationDescriptions();
            switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                case "en":
                    localizedLocationDescription = locationDescriptionEn;
                    break;
                case "de":
                    localizedLocationDescription = locationDescriptionDe;
                    break;
                case "fr":
                    localizedLocationDescription = locationDescriptionFr;
                    break;
                case "es":
                    localizedLocationDescription = locationDescriptionEs;
                    break;
                case "it":
                    localizedLocationDescription = locationDescriptionIt;
                    break;
            }

            if (StringHelper.isEmpty(localizedLocationDescription)) {
                localizedLocationDescription = locationDescription;
            }
        }
        return localizedLocationDescription;
    }

    @Override
    public String getLocationDescriptionGlobal() {
        loadLocationDescriptions();
        return locationDescriptionGlobal;
    }

    @Override
    public String getLocationDescriptionGlobalEn() {
        loadLocationDescriptions();
        return locationDescriptionGlobalEn;

    }

    @Override
    public String getLocationDescriptionGlobalDe() {
        loadLocationDescriptions();
        return locationDescriptionGlobalDe;

    }

    @Override
    public String getLocationDescriptionGlobalFr() {
        loadLocationDescriptions();
        return locationDescriptionGlobalFr;

    }

    @Override
    public String getLocationDescriptionGlobalEs() {
        loadLocationDescriptions();
        return locationDescriptionGlobalEs;

    }

    @Override
    public String getLocationDescriptionGlobalIt() {
        loadLocationDescriptions();
        return locationDescriptionGlobalIt;

    }

    @Override
    public String getLocalizedLocationDescriptionGlobal() {
        if (localizedLocationDescriptionGlobal == null) {
            loadLocationDescriptions();
            switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                case "en":
                    localizedLocationDescriptionGlobal = locationDescriptionGlobalEn;
                    break;
                case "de":
                    localizedLocationDescriptionGlobal = locationDescriptionGlobalDe;
                    break;
                case "fr":
                    localizedLocationDescriptionGlobal = locationDescriptionGlobalFr;
                    break;
                case "es":
                    localizedLocationDescriptionGlobal = locationDescriptionGlobalEs;
                    break;
                case "it":
                    localizedLocationDescriptionGlobal = locationDescriptionGlobalIt;
                    break;
            }

            if (StringHelper.isEmpty(localizedLocationDescriptionGlobal)) {
                localizedLocationDescriptionGlobal = locationDescriptionGlobal;
            }
        }
        return localizedLocationDescriptionGlobal;
    }

    @Override
    public boolean hasBooking() {
        return hasField(Place.BIT_HAS_BOOKINGCOM);
    }

    @Override
    public Long getBookingId() {
        return bookingId;
    }

    @Override
    public Float getBookingPriceMin() {
        return bookingPriceMin;
    }

    @Override
    public Float getBookingPriceMax() {
        return bookingPriceMax;
    }

    @Override
    public String getBookingPriceLabel(Context ctx) {
        if (bookingPriceLabel == null && bookingCurrency != null && bookingPriceMin != null && bookingPriceMax != null) {
            bookingPriceLabel = ctx.getString(R.string.booking_price_from_to, bookingCurrency, bookingPriceMin.intValue(), bookingPriceMax.intValue());
        }

        return bookingPriceLabel;
    }

    @Override
    public Float getBookingRating() {
        return bookingRating;
    }

    @Override
    public String getBookingUrl() {
        return bookingUrl;
    }

    @Override
    public String getBookingImage() {
        return bookingImage;
    }

    @Override
    public String getBookingCurrency() {
        return bookingCurrency;
    }

    @Override
    public Integer getBookingReviewsNumber() {
        return bookingReviewsNumber;
    }

    @Override
    public String getBookingReviewsNumberLabel(Context ctx) {
        if (bookingReviewsNumberLabel == null && bookingReviewsNumber != null) {
            bookingReviewsNumberLabel = ctx.getResources().getQuantityString(R.plurals.booking_ratings, bookingReviewsNumber, bookingReviewsNumber);
        }
        return bookingReviewsNumberLabel;
    }

    @Override
    public Float getBookingReviewsScore() {
        return bookingReviewsScore;
    }

    @Override
    public boolean checkDataSourceMap(int dataSource) {
        return ((dataSourceMap & (1L << (long) dataSource)) != 0);
    }

    @Override
    public String getBookingReviewsScoreLabel(Context ctx) {
        if (bookingReviewsScoreLabel == null && bookingReviewsScore != null) {
            int scoreLabel = getScoreLabel(bookingReviewsScore);
            final NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
            bookingReviewsScoreLabel = ctx.getString(scoreLabel);
        }
        return bookingReviewsScoreLabel;
    }

    @Override
    public String getGeneralScoreLabel(Context ctx) {
        int scoreLabel = getScoreLabel(score);
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        return ctx.getString(scoreLabel);
    }

    private int getScoreLabel(Float score) {
        int scoreLabel;
        if (score > 9.5f) {
            scoreLabel = R.string.booking_rating_9_5;
        } else if (score > 9) {
            scoreLabel = R.string.booking_rating_9;
        } else if (score > 8.5f) {
            scoreLabel = R.string.booking_rating_8_5;
        } else if (score > 8) {
            scoreLabel = R.string.booking_rating_8;
        } else if (score > 7) {
            scoreLabel = R.string.booking_rating_7;
        } else if (score > 6) {
            scoreLabel = R.string.booking_rating_6;
        } else if (score > 5.5f) {
            scoreLabel = R.string.booking_rating_5_5;
        } else if (score > 5) {
            scoreLabel = R.string.booking_rating_5;
        } else if (score > 4) {
            scoreLabel = R.string.booking_rating_4;
        } else {
            scoreLabel = R.string.booking_rating_0;
        }
        return scoreLabel;
    }

    @Override
    public long getFieldMap() {
        return fieldMap;
    }

    @Override
    public List<Recommendation> getRecommendations() {
        loadRecommendations();
        return recommendations;
    }

    @Override
    public OpeningHours getComplexOpeningHours() {
        return complexOpeningHours;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public Integer getPriceLevel() {
        return priceLevel;
    }

    @Override
    public String getTwitter() {
        return twitter;
    }

    @Override
    public String getFacebook() {
        return facebook;
    }

    @Override
    public List<String> getOnlineCategoryIds() {
        return onlineCategoryIds;
    }

    @Override
    public List<String> getGygIds() {
        return gygIds;
    }

    @Override
    public Boolean getTakesReservations() {
        return takesReservations;
    }

    @Override
    public Boolean getTakesCreditCards() {
        return takesCreditCards;
    }

    @Override
    public Boolean getHasOutdoorSeating() {
        return hasOutdoorSeating;
    }

    @Override
    public Boolean getHasParking() {
        return hasParking;
    }

    @Override
    public Boolean getHasStreetParking() {
        return hasStreetParking;
    }

    @Override
    public Boolean getHasValetParking() {
        return hasValetParking;
    }

    @Override
    public Boolean getHasWifi() {
        return hasWifi;
    }

    @Override
    public Boolean getHasMusic() {
        return hasMusic;
    }

    @Override
    public Boolean getHasCoatcheck() {
        return hasCoatcheck;
    }

    @Override
    public Boolean getHasRestroom() {
        return hasRestroom;
    }

    @Override
    public Boolean getIsWheelchairAccessible() {
        return isWheelchairAccessible;
    }

    @Override
    public Integer getExtraWifiInfo() {
        return extraWifiInfo;
    }

    @Override
    public List<String> getPhrases() {
        return phrases;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(uniqueId);
        dest.writeInt(offlineCategoryId);
        ParcelHelper.writeStringToParcel(dest, nameEn);
        ParcelHelper.writeStringToParcel(dest, nameDe);

        ParcelHelper.writeStringToParcel(dest, nameFr);
        ParcelHelper.writeStringToParcel(dest, nameEs);
        ParcelHelper.writeStringToParcel(dest, nameIt);

        ParcelHelper.writeStringToParcel(dest, cuisine);
        ParcelHelper.writeStringToParcel(dest, denomination);
        ParcelHelper.writeStringToParcel(dest, operator);
        ParcelHelper.writeStringToParcel(dest, phone);
        ParcelHelper.writeStringToParcel(dest, website);
        ParcelHelper.writeStringToParcel(dest, openingHours);
        ParcelHelper.writeStringToParcel(dest, street);
        ParcelHelper.writeStringToParcel(dest, zip);
        ParcelHelper.writeStringToParcel(dest, houseNumber);

        ParcelHelper.writeStringToParcel(dest, rawHouseNumbers);

        dest.writeInt(boundaryId);
        dest.writeFloat(score);
        ParcelHelper.writeStringToParcel(dest, wikiTitleEn);
        ParcelHelper.writeStringToParcel(dest, wikiTitleDe);
        ParcelHelper.writeStringToParcel(dest, wikiTitleFr);
        ParcelHelper.writeStringToParcel(dest, wikiTitleEs);
        ParcelHelper.writeStringToParcel(dest, wikiTitleIt);
        ParcelHelper.writeStringToParcel(dest, wikiAbstractEn);
        ParcelHelper.writeStringToParcel(dest, wikiAbstractDe);
        ParcelHelper.writeStringToParcel(dest, wikiAbstractFr);
        ParcelHelper.writeStringToParcel(dest, wikiAbstractEs);
        ParcelHelper.writeStringToParcel(dest, wikiAbstractIt);
        ParcelHelper.writeStringToParcel(dest, wikiUriEn);
        ParcelHelper.writeStringToParcel(dest, wikiUriDe);
        ParcelHelper.writeStringToParcel(dest, wikiUriFr);
        ParcelHelper.writeStringToParcel(dest, wikiUriEs);
        ParcelHelper.writeStringToParcel(dest, wikiUriIt);
        ParcelHelper.writeFloatToParcel(dest, wikiScore);
        ParcelHelper.writeParcelableToParcel(dest, boundaryHierarchy, flags);
        ParcelHelper.writeStringToParcel(dest, locationDescription);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionEn);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionDe);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionFr);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionEs);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionIt);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobal);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobalEn);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobalDe);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobalFr);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobalEs);
        ParcelHelper.writeStringToParcel(dest, locationDescriptionGlobalIt);
        dest.writeByte(locationDescriptionsLoaded ? (byte) 1 : (byte) 0);
        ParcelHelper.writeLongToParcel(dest, bookingId);
        ParcelHelper.writeFloatToParcel(dest, bookingPriceMin);
        ParcelHelper.writeFloatToParcel(dest, bookingPriceMax);
        ParcelHelper.writeFloatToParcel(dest, bookingRating);
        ParcelHelper.writeStringToParcel(dest, bookingUrl);
        ParcelHelper.writeStringToParcel(dest, bookingImage);
        ParcelHelper.writeStringToParcel(dest, bookingCurrency);
        ParcelHelper.writeIntToParcel(dest, bookingReviewsNumber);
        ParcelHelper.writeFloatToParcel(dest, bookingReviewsScore);
        dest.writeLong(fieldMap);
        dest.writeLong(dataSourceMap);

        // Loaded from local db
        ParcelHelper.writeStringToParcel(dest, StringHelper.implode(onlineCategoryIds, ARRAY_SERIALIZATION_SEPARATOR));
        ParcelHelper.writeStringToParcel(dest, address);
        ParcelHelper.writeStringToParcel(dest, city);
        ParcelHelper.writeStringToParcel(dest, state);
        ParcelHelper.writeStringToParcel(dest, countryCode);
        ParcelHelper.writeParcelableToParcel(dest, complexOpeningHours, flags);
        ParcelHelper.writeIntToParcel(dest, priceLevel);
        ParcelHelper.writeStringToParcel(dest, twitter);
        ParcelHelper.writeStringToParcel(dest, facebook);
        ParcelHelper.writeStringToParcel(dest, StringHelper.implode(gygIds, ARRAY_SERIALIZATION_SEPARATOR));
        ParcelHelper.writeBooleanToParcel(dest, takesReservations);
        ParcelHelper.writeBooleanToParcel(dest, takesCreditCards);
        ParcelHelper.writeBooleanToParcel(dest, hasOutdoorSeating);
        ParcelHelper.writeBooleanToParcel(dest, hasParking);
        ParcelHelper.writeBooleanToParcel(dest, hasStreetParking);
        ParcelHelper.writeBooleanToParcel(dest, hasValetParking);
        ParcelHelper.writeBooleanToParcel(dest, hasWifi);
        ParcelHelper.writeBooleanToParcel(dest, hasMusic);
        ParcelHelper.writeBooleanToParcel(dest, hasCoatcheck);
        ParcelHelper.writeBooleanToParcel(dest, hasRestroom);
        ParcelHelper.writeBooleanToParcel(dest, isWheelchairAccessible);
        ParcelHelper.writeIntToParcel(dest, extraWifiInfo);
    }
}
