/*
 * Holds one place record read from JSON by Gson, with each stored field marked @Expose so that a
 * Gson instance set to honour only exposed fields fills it. @SerializedName maps the keys
 * objectID, _geoloc and _tags onto differently named fields. Static constants hold tag strings and
 * prefixes, numeric codes for price level and wifi availability, and bit indices for data sources,
 * while miniAttributes lists the JSON keys of a reduced attribute set. Instances are read-only
 * after deserialization: each getter hands back its stored value or reference without copying.
 */
package com.elbedor.android.lib.poi.entities.onlinealgolia;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.poi.online.OnlineBoundary;
import com.elbedor.android.lib.poi.online.OpeningHours;

import java.util.ArrayList;
import java.util.List;

public class OnlineAlgoliaPlace {

    /**
     * Holds JSON key names, not field names, which is why it has objectID and _geoloc rather than
     * uniqueId and geoLoc. The reference is final but the ArrayList stays mutable. A record
     * carrying only these keys leaves tags and the wiki, address and contact fields null, and
     * leaves every booking field except booking_reviews_score null.
     */
    public static final List<String> miniAttributes = new ArrayList<String>();
    public static final String TAG_WIKI_ARTICLE_EN = "wiki_article_en";
    public static final String TAG_WIKI_ARTICLE_DE = "wiki_article_de";
    public static final String TAG_WIKI_ARTICLE_FR = "wiki_article_fr";
    public static final String TAG_WIKI_ARTICLE_ES = "wiki_article_es";
    public static final String TAG_WIKI_ARTICLE_IT = "wiki_article_it";
    /**
     * These prefixes are meant to be joined to a value to form a tag entry; no code in this class
     * builds or parses such entries.
     */
    public static final String TAG_PREFIX_WIKI_TITLE = "w:";
    public static final String TAG_PREFIX_CATEGORY_ID = "c:";
    public static final String TAG_PREFIX_BOUNDARY_ID = "b:";
    public static final String TAG_TOP_PLACE = "top_place";

    /**
     * These codes are compared against price_level, which is a primitive int. A record without
     * that key therefore reads 0, which is the same as PRICE_LEVEL_UNKNOWN.
     */
    public static final int PRICE_LEVEL_UNKNOWN = 0;
    public static final int PRICE_LEVEL_CHEAP = 1;
    public static final int PRICE_LEVEL_MODERATE = 2;
    public static final int PRICE_LEVEL_EXPENSIVE = 3;
    public static final int PRICE_LEVEL_VERYEXPENSIVE = 4;

    /**
     * These codes are for the boxed extraWifiInfo, so a missing key gives null and stays distinct
     * from WIFI_AVAILABILITY_NOT_AVAILABLE (0). The numbers do not follow the order of the names.
     */
    public static final int WIFI_AVAILABILITY_AVAILABLE = 1;
    public static final int WIFI_AVAILABILITY_NOT_AVAILABLE = 0;
    public static final int WIFI_AVAILABILITY_PAID = 2;
    public static final int WIFI_AVAILABILITY_FREE_AND_PAID = 3;
    public static final int WIFI_AVAILABILITY_FREE = 4;

    /**
     * Bit indices 0 to 5 for a long bitmask. For example, a mask of 5 (binary 101) has bit 0 and
     * bit 2 set, which are BIT_SOURCE_OSM and BIT_SOURCE_BOOKING; test one with (mask >> index) &
     * 1.
     */
    public static final int BIT_SOURCE_OSM = 0;
    public static final int BIT_SOURCE_WIKI = 1;
    public static final int BIT_SOURCE_BOOKING = 2;
    public static final int BIT_SOURCE_FOURSQUARE = 3;
    public static final int BIT_SOURCE_ELBEDOR = 4;
    public static final int BIT_SOURCE_USER = 5;

    static {
        // Runs once during class initialisation, so the list is complete before any caller reads
        // it, and it keeps this insertion order.
        miniAttributes.add("modelVersion");
        miniAttributes.add("objectID");
        miniAttributes.add("_geoloc");
        miniAttributes.add("fieldMap");
        miniAttributes.add("dataSourceMap");
        miniAttributes.add("name");
        miniAttributes.add("name_en");
        miniAttributes.add("name_de");
        miniAttributes.add("name_fr");
        miniAttributes.add("name_es");
        miniAttributes.add("name_it");
        miniAttributes.add("score");
        miniAttributes.add("location_description_en");
        miniAttributes.add("location_description_de");
        miniAttributes.add("location_description_fr");
        miniAttributes.add("location_description_es");
        miniAttributes.add("location_description_it");
        miniAttributes.add("category_ids");
        miniAttributes.add("booking_reviews_score");
    }


    /**
     * Primitive fields such as this one keep their Java default of 0 when the key is absent, so a
     * missing value cannot be told apart from a real 0.
     */
    @Expose private int modelVersion;
    /**
     * The JSON objectID is read into a long, so it must hold a number that fits in 64 bits.
     */
    @Expose @SerializedName("objectID") private long uniqueId;
    @Expose @SerializedName("_geoloc") private GeoLocation geoLoc;
    /**
     * Both maps are longs that default to 0 when absent, which reads as no bits set.
     */
    @Expose private long fieldMap;
    @Expose private long dataSourceMap;
    @Expose @SerializedName("_tags") private List<String> tags;
    /**
     * A missing score reads as 0f, whereas the boxed wiki_score below reads as null.
     */
    @Expose private float score;

    @Expose private String name;
    @Expose private String name_en;
    @Expose private String name_de;
    @Expose private String name_fr;
    @Expose private String name_es;
    @Expose private String name_it;

    @Expose private String wiki_abstract_en;
    @Expose private String wiki_abstract_de;
    @Expose private String wiki_abstract_fr;
    @Expose private String wiki_abstract_es;
    @Expose private String wiki_abstract_it;

    @Expose private String wiki_title_en;
    @Expose private String wiki_title_de;
    @Expose private String wiki_title_fr;
    @Expose private String wiki_title_es;
    @Expose private String wiki_title_it;

    @Expose private Float wiki_score;
    @Expose private String twitter;
    @Expose private String facebook;

    @Expose private OpeningHours opening_hours;
    @Expose private String address;
    @Expose private String city;
    @Expose private String state;
    @Expose private String zip;
    @Expose private String country_code;

    @Expose private String location_description_en;
    @Expose private String location_description_de;
    @Expose private String location_description_fr;
    @Expose private String location_description_es;
    @Expose private String location_description_it;

    @Expose private List<OnlineBoundary> boundaries;
    @Expose private List<String> category_ids;
    @Expose private String phone;
    @Expose private String url;

    @Expose private List<String> phrases;

    /**
     * Boxed Booleans act as three states: null means the key was absent, which differs from an
     * explicit false.
     */
    @Expose private Boolean takesReservations;
    @Expose private Boolean takesCreditCards;
    @Expose private Boolean hasOutdoorSeating;
    @Expose private Boolean hasParking;
    @Expose private Boolean hasStreetParking;
    @Expose private Boolean hasValetParking;
    @Expose private Boolean hasWifi;
    @Expose private Integer extraWifiInfo;
    @Expose private Boolean hasMusic;
    @Expose private Boolean hasCoatcheck;
    @Expose private Boolean hasRestroom;
    @Expose private Boolean isWheelchairAccessible;

    /**
     * A primitive field, unlike the boxed booking numbers below, so it can never be null.
     */
    @Expose private int price_level;

    /**
     * All booking values are boxed, so any of them may be null independently, e.g. a price range
     * with no rating.
     */
    @Expose private Long booking_id;
    @Expose private String booking_url;
    @Expose private Float booking_price_min;
    @Expose private Float booking_price_max;
    @Expose private Float booking_rating;
    @Expose private Integer booking_reviews_number;
    @Expose private Float booking_reviews_score;
    @Expose private String booking_currency;

    /**
     * The list and the single id are separate keys, and Gson fills each only from its own key, so
     * neither is derived from the other.
     */
    @Expose private List<String> gyg_ids;
    @Expose private String gyg_id;


    public int getModelVersion() {
        return modelVersion;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public GeoLocation getGeoLoc() {
        return geoLoc;
    }

    public long getFieldMap() {
        return fieldMap;
    }

    public long getDataSourceMap() {
        return dataSourceMap;
    }

    /**
     * Returns the live deserialized list, or null when _tags was absent. Changes made through it
     * alter this record.
     */
    public List<String> getTags() {
        return tags;
    }

    public String getName() {
        return name;
    }

    public String getName_en() {
        return name_en;
    }

    public String getName_de() {
        return name_de;
    }

    public String getName_fr() {
        return name_fr;
    }

    public String getName_es() {
        return name_es;
    }

    public String getName_it() {
        return name_it;
    }

    public String getWiki_abstract_en() {
        return wiki_abstract_en;
    }

    public String getWiki_abstract_de() {
        return wiki_abstract_de;
    }

    public String getWiki_abstract_fr() {
        return wiki_abstract_fr;
    }

    public String getWiki_abstract_es() {
        return wiki_abstract_es;
    }

    public String getWiki_abstract_it() {
        return wiki_abstract_it;
    }

    public String getWiki_title_en() {
        return wiki_title_en;
    }

    public String getWiki_title_de() {
        return wiki_title_de;
    }

    public String getWiki_title_fr() {
        return wiki_title_fr;
    }

    public String getWiki_title_es() {
        return wiki_title_es;
    }

    public String getWiki_title_it() {
        return wiki_title_it;
    }

    public Float getWiki_score() {
        return wiki_score;
    }

    /**
     * Never null, unlike getWiki_score, which callers must null-check before unboxing.
     */
    public float getScore() {
        return score;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public OpeningHours getOpening_hours() {
        return opening_hours;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getLocation_description_en() {
        return location_description_en;
    }

    public String getLocation_description_de() {
        return location_description_de;
    }

    public String getLocation_description_fr() {
        return location_description_fr;
    }

    public String getLocation_description_es() {
        return location_description_es;
    }

    public String getLocation_description_it() {
        return location_description_it;
    }

    public List<OnlineBoundary> getBoundaries() {
        return boundaries;
    }

    public List<String> getCategory_ids() {
        return category_ids;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compare the result with the PRICE_LEVEL_ constants; 0 covers both an unknown level and a
     * missing key.
     */
    public int getPrice_level() {
        return price_level;
    }

    public Long getBooking_id() {
        return booking_id;
    }

    public String getBooking_url() {
        return booking_url;
    }

    public Float getBooking_price_min() {
        return booking_price_min;
    }

    public Float getBooking_price_max() {
        return booking_price_max;
    }

    public Float getBooking_rating() {
        return booking_rating;
    }

    public String getBooking_currency() {
        return booking_currency;
    }

    public Integer getBooking_reviews_number() {
        return booking_reviews_number;
    }

    public Float getBooking_reviews_score() {
        return booking_reviews_score;
    }

    public String getGyg_id() {
        return gyg_id;
    }

    public List<String> getGyg_ids() {
        return gyg_ids;
    }

    public Boolean getTakesReservations() {
        return takesReservations;
    }

    public Boolean getTakesCreditCards() {
        return takesCreditCards;
    }

    public Boolean getHasOutdoorSeating() {
        return hasOutdoorSeating;
    }

    public Boolean getHasParking() {
        return hasParking;
    }

    public Boolean getHasStreetParking() {
        return hasStreetParking;
    }

    public Boolean getHasValetParking() {
        return hasValetParking;
    }

    /**
     * getExtraWifiInfo carries the finer WIFI_AVAILABILITY_ code; the two fields are read
     * independently, so both, either or neither may be set.
     */
    public Boolean getHasWifi() {
        return hasWifi;
    }

    public Boolean getHasMusic() {
        return hasMusic;
    }

    public Boolean getHasCoatcheck() {
        return hasCoatcheck;
    }

    public Boolean getHasRestroom() {
        return hasRestroom;
    }

    public Boolean getIsWheelchairAccessible() {
        return isWheelchairAccessible;
    }

    public Integer getExtraWifiInfo() {
        return extraWifiInfo;
    }

    /**
     * Returns the live list or null, like the other list getters.
     */
    public List<String> getPhrases() {
        return phrases;
    }
}
