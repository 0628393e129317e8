/*
 * Holds one place as Gson decodes it from JSON: coordinates, localized names and descriptions,
 * scores and publishing flags, each mapped from the key in its @SerializedName. The "meta" key
 * carries a nested JSON document as a plain string, which is kept in metaStr. parseMeta decodes
 * that string once into the private Meta holder, and the phone, website, opening-hours, street and
 * booking getters read from that holder. Until parseMeta has run on a non-null metaStr, every one
 * of those getters returns null, so callers must parse before reading them. isValid is the minimal
 * check that a place has a name and a position.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class HubPlace {

    /**
     * Shape of the JSON text held in metaStr, with upper-case keys. Within this class only
     * parseMeta creates it, and only the null-guarded getters at the end of the class read its
     * fields.
     */
    private class Meta {
        @Expose
        @SerializedName("OPENING_HOURS")
        private String openingHours;

        @Expose
        @SerializedName("WEBSITE")
        private String website;

        @Expose
        @SerializedName("HOTEL_ID")
        private Long bookingId;

        @Expose
        @SerializedName("PRICE_MAX")
        private Float bookingPriceMax;

        @Expose
        @SerializedName("PRICE_MIN")
        private Float bookingPriceMin;

        @Expose
        @SerializedName("URL_PATH")
        private String bookingUrl;

        @Expose
        @SerializedName("CURRENCY")
        private String bookingCurrency;

        @Expose
        @SerializedName("REVIEWS_NUMBER")
        private Integer bookingReviewsNumber;

        @Expose
        @SerializedName("REVIEWS_SCORE")
        private Float bookingReviewsScore;

        @Expose
        @SerializedName("RATING")
        private Float bookingRating;

        @Expose
        @SerializedName("PHONE")
        private String phone;

        @Expose
        @SerializedName("ADDRSTREET")
        private String street;
    }

    /**
     * Filled from the JSON key "id". uniqueId below comes from a separate key. Both are boxed, so
     * each stays null when its key is absent.
     */
    @Expose
    @SerializedName("id")
    private Long hubId;

    @Expose
    @SerializedName("uniqueId")
    private Long uniqueId;

    @Expose
    @SerializedName("modelVersion")
    private Integer modelVersion;

    /**
     * Filled from "objType". getType returns the raw integer, with no mapping to an enum.
     */
    @Expose
    @SerializedName("objType")
    private Integer type;

    @Expose
    @SerializedName("latitude")
    private Double lat;

    @Expose
    @SerializedName("longitude")
    private Double lng;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * A single integer category from "categoryId", returned by getOfflineCategoryId. By contrast,
     * "categoryIds" below arrives as a list of strings, and getOnlineCategoryIds hands out that
     * same list reference rather than a copy.
     */
    @Expose
    @SerializedName("categoryId")
    private Integer categoryId;

    @Expose
    @SerializedName("categoryIds")
    private List<String> onlineCategoryIds;

    /**
     * Per-language names. The plain name above is the only one isValid checks, and no getter falls
     * back between these and it.
     */
    @Expose
    @SerializedName("name_EN")
    private String nameEn;

    @Expose
    @SerializedName("name_DE")
    private String nameDe;

    @Expose
    @SerializedName("name_FR")
    private String nameFr;

    @Expose
    @SerializedName("name_ES")
    private String nameEs;

    @Expose
    @SerializedName("name_IT")
    private String nameIt;

    /**
     * The JSON key "score" goes into wikiScore, while "elbedorScore" goes into score; the names
     * cross over, so check the key before changing either one.
     */
    @Expose
    @SerializedName("score")
    private Float wikiScore;

    @Expose
    @SerializedName("elbedorScore")
    private Float score;

    /**
     * Two description families, plain and Global, each with an untranslated value and five
     * language variants. The getters return every value as stored, so choosing a language and a
     * fallback is left to callers.
     */
    @Expose
    @SerializedName("locationDescription")
    private String locationDescription;

    @Expose
    @SerializedName("locationDescription_EN")
    private String locationDescriptionEn;

    @Expose
    @SerializedName("locationDescription_DE")
    private String locationDescriptionDe;

    @Expose
    @SerializedName("locationDescription_FR")
    private String locationDescriptionFr;

    @Expose
    @SerializedName("locationDescription_ES")
    private String locationDescriptionEs;

    @Expose
    @SerializedName("locationDescription_IT")
    private String locationDescriptionIt;

    @Expose
    @SerializedName("locationDescriptionGlobal")
    private String locationDescriptionGlobal;

    @Expose
    @SerializedName("locationDescriptionGlobal_EN")
    private String locationDescriptionGlobalEn;

    @Expose
    @SerializedName("locationDescriptionGlobal_DE")
    private String locationDescriptionGlobalDe;

    @Expose
    @SerializedName("locationDescriptionGlobal_FR")
    private String locationDescriptionGlobalFr;

    @Expose
    @SerializedName("locationDescriptionGlobal_ES")
    private String locationDescriptionGlobalEs;

    @Expose
    @SerializedName("locationDescriptionGlobal_IT")
    private String locationDescriptionGlobalIt;

    /**
     * Gson decodes this as a Date, so its JSON form must match the date format the Gson instance
     * is configured with, or decoding fails.
     */
    @Expose
    @SerializedName("privateUpdated")
    private Date privateUpdated;

    @Expose
    @SerializedName("privateDeleted")
    private Boolean privateDeleted;

    @Expose
    @SerializedName("privateAuthorId")
    private Long privateAuthorId;

    @Expose
    @SerializedName("publish")
    private Boolean publish;

    /**
     * The raw JSON text of the nested meta object, kept as a string until parseMeta turns it into
     * meta.
     */
    @Expose
    @SerializedName("meta")
    private String metaStr;

    private Meta meta;

    public void parseMeta(Gson gson) {
        if (meta == null && metaStr != null) {
            meta = gson.fromJson(metaStr, Meta.class);
        }
    }

    /**
     * True only when name, lat and lng are all present. For example, a place with lat 48.1 and lng
     * 11.5 but no name is invalid. Scores, descriptions and meta are not required.
     */
    public boolean isValid() {
        return name != null && lat != null && lng != null;
    }

    public Integer getModelVersion() {
        return modelVersion;
    }

    public Long getHubId() {
        return hubId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Integer getType() {
        return type;
    }

    public Integer getOfflineCategoryId() {
        return categoryId;
    }

    public List<String> getOnlineCategoryIds() {
        return onlineCategoryIds;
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

    public Float getScore() {
        return score;
    }

    public Float getWikiScore() {
        return wikiScore;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public String getLocationDescriptionEn() {
        return locationDescriptionEn;
    }

    public String getLocationDescriptionDe() {
        return locationDescriptionDe;
    }

    public String getLocationDescriptionFr() {
        return locationDescriptionFr;
    }

    public String getLocationDescriptionEs() {
        return locationDescriptionEs;
    }

    public String getLocationDescriptionIt() {
        return locationDescriptionIt;
    }

    public String getLocationDescriptionGlobal() {
        return locationDescriptionGlobal;
    }

    public String getLocationDescriptionGlobalEn() {
        return locationDescriptionGlobalEn;
    }

    public String getLocationDescriptionGlobalDe() {
        return locationDescriptionGlobalDe;
    }

    public String getLocationDescriptionGlobalFr() {
        return locationDescriptionGlobalFr;
    }

    public String getLocationDescriptionGlobalEs() {
        return locationDescriptionGlobalEs;
    }

    public String getLocationDescriptionGlobalIt() {
        return locationDescriptionGlobalIt;
    }

    public Date getPrivateUpdated() {
        return privateUpdated;
    }

    public Boolean getPrivateDeleted() {
        return privateDeleted;
    }

    public Long getPrivateAuthorId() {
        return privateAuthorId;
    }

    public Boolean getPublish() {
        return publish;
    }

    /**
     * Every meta getter returns null while meta is unparsed, so a null here cannot tell a missing
     * key from a meta that was never parsed.
     */
    public String getPhone() {
        return meta != null ? meta.phone : null;
    }

    public String getWebsite() {
        return meta != null ? meta.website : null;
    }

    public String getOpeningHours() {
        return meta != null ? meta.openingHours : null;
    }

    public String getStreet() {
        return meta != null ? meta.street : null;
    }

    /**
     * Returns a boxed value. Unboxing it into a long throws NullPointerException when meta is
     * unparsed or the HOTEL_ID key is missing.
     */
    public Long getBookingId() {
        return meta != null ? meta.bookingId : null;
    }

    public Float getBookingPriceMin() {
        return meta != null ? meta.bookingPriceMin : null;
    }

    public Float getBookingPriceMax() {
        return meta != null ? meta.bookingPriceMax : null;
    }

    public Float getBookingRating() {
        return meta != null ? meta.bookingRating : null;
    }

    public String getBookingUrl() {
        return meta != null ? meta.bookingUrl : null;
    }

    public String getBookingCurrency() {
        return meta != null ? meta.bookingCurrency : null;
    }

    public Integer getBookingReviewsNumber() {
        return meta != null ? meta.bookingReviewsNumber : null;
    }

    public Float getBookingReviewsScore() {
        return meta != null ? meta.bookingReviewsScore : null;
    }

}
