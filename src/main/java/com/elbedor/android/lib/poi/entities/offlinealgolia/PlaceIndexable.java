/*
 * Holds one place record decoded from the offline search index. deserialize reads a fixed binary
 * layout: id and names, position, type and contact fields, boundary id, titles and abstracts, then
 * scores and hotel data stored as hundredths, a metro flag, and a gzip buffer that decompress
 * turns into the addresses string. Fields are assigned only there, and OfflinePlaceHelper hands
 * the object to PlaceFactory. compare ranks places by custom score with the highest first, and
 * hashCode keys on the overlap id or, failing that, the unique id.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import com.algolia.search.Deserializer;
import com.algolia.search.Indexable;
import com.algolia.search.Serializer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Place Indexable class
 */
public class PlaceIndexable implements Indexable {

    /**
     * Boxed, so it stays null until deserialize runs; getUniqueId unboxes it and throws
     * NullPointerException on an object that was never deserialized.
     */
    private Long uniqueId;
    private String name;
    private String nameEN;
    private String nameDE;
    private String nameFR;
    private String nameES;
    private String nameIT;
    /**
     * Kept as double here, but getLatitude and getLongitude narrow it to float.
     */
    private double latitude;
    private double longitude;
    private String type;
    private boolean hasRating;
    private boolean hasNotes;
    private int objTypeID;
    private String cuisine;
    private String denomination;
    private String operator;
    private String phone;
    private String website;
    private String openingHours;
    private String street;
    private String postcode;
    private String housenumber;
    /**
     * Read with the same unsigned-integer call that BoundaryIndexable uses for its id.
     */
    private int boundaryID;
    private String title_en;
    private String title_de;
    private String title_fr;
    private String title_es;
    private String title_it;
    private String abstract_en;
    private String abstract_de;
    private String abstract_fr;
    private String abstract_es;
    private String abstract_it;
    /**
     * Holds the stored hundredths value divided by 100, like the other scores, prices and ratings
     * below.
     */
    private float wikiScore;
    /**
     * The primary sort key in compare.
     */
    private float customScore;
    private String hotelDescriptionEN;
    private String hotelDescriptionDE;
    private String hotelDescriptionFR;
    private String hotelDescriptionES;
    private String hotelDescriptionIT;
    private float hotelPriceMin;
    private float hotelPriceMax;
    private float hotelRating;
    /**
     * Its presence on both places decides whether compare uses bookingReviewNumber as a tie-break.
     */
    private String bookingURL;
    private String hotelCoverImage;
    private String hotelCurrency;
    private int bookingReviewNumber;
    private float bookingReviewScore;
    private boolean isMetroStation;
    private String addresses;
    /**
     * When positive, hashCode uses this value in place of uniqueId.
     */
    private Long matchOverlapID;


    public PlaceIndexable() {

    }

    /**
     * intValue keeps only the low 32 bits: a uniqueId of 5000000000 with no positive overlap id
     * hashes to 705032704, so distinct ids can share a hash.
     */
    @Override
    public int hashCode() {
        if (matchOverlapID != null && matchOverlapID > 0) {
            return matchOverlapID.intValue();
        }

        if (uniqueId != null) {
            return uniqueId.intValue();
        }

        return 0;
    }

    @Override
    public String getUID() {
        return null;
    }

    @Override
    public int classVersion() {
        return 0;
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {

    }

    /**
     * The int version argument is not consulted, and every read depends on the one before it, so
     * this order must match the stored layout exactly.
     */
    @Override
    public void deserialize(Deserializer deserializer, int i) throws IOException {

        uniqueId = deserializer.readLong();
        name = deserializer.readString();

        // skip a byte that is not used
        deserializer.readByte();

        nameEN = deserializer.readString();
        nameDE = deserializer.readString();
        nameFR = deserializer.readString();
        nameES = deserializer.readString();
        nameIT = deserializer.readString();

        // Latitude and longitude come from a single paired read and are then split into the two
        // fields.
        Deserializer.LatitudeLongitude latlng = deserializer.readLatitudeLongitude();
        latitude = latlng.latitude;
        longitude = latlng.longitude;

        // The unsigned values are read as int; anything above Integer.MAX_VALUE turns
        // negative.
        objTypeID = deserializer.readUnsignedInteger();
        cuisine = deserializer.readString();
        denomination = deserializer.readString();
        operator = deserializer.readString();
        phone = deserializer.readString();
        website = deserializer.readString();
        openingHours = deserializer.readString();
        street = deserializer.readString();
        postcode = deserializer.readString();
        housenumber = deserializer.readString();

        // Read between the housenumber string and the five title strings, so it cannot be moved
        // without breaking both.
        boundaryID = deserializer.readUnsignedInteger();

        title_en = deserializer.readString();
        title_de = deserializer.readString();
        title_fr = deserializer.readString();
        title_es = deserializer.readString();
        title_it = deserializer.readString();

        abstract_en = deserializer.readString();
        abstract_de = deserializer.readString();
        abstract_fr = deserializer.readString();
        abstract_es = deserializer.readString();
        abstract_it = deserializer.readString();

        // scores, prices and ratings are stored as hundredths
        wikiScore = (float) deserializer.readUnsignedInteger() / 100;
        // The cast to float happens before the division, so a stored 1250 becomes 12.5 rather than
        // the integer result 12.
        customScore = (float) deserializer.readUnsignedInteger() / 100;

        hotelPriceMin = (float) deserializer.readUnsignedInteger() / 100;
        hotelPriceMax = (float) deserializer.readUnsignedInteger() / 100;
        hotelRating = (float) deserializer.readUnsignedInteger() / 100;

        bookingURL = deserializer.readString();
        hotelCoverImage = deserializer.readString();
        hotelCurrency = deserializer.readString();

        // A plain count with no scaling, unlike the score read right after it.
        bookingReviewNumber = deserializer.readUnsignedInteger();
        // Scaled like the other scores; a stored 845 becomes 8.45.
        bookingReviewScore = (float) deserializer.readUnsignedInteger() / 100;

        // Any nonzero stored value counts as true, not just 1.
        isMetroStation = deserializer.readUnsignedInteger() != 0;

        // The buffer is read even when empty; decompress then leaves addresses null.
        byte[] addressesByte = deserializer.readBuffer();
        addresses = decompress(addressesByte);
    }

    /**
     * Inflates a gzip buffer and decodes it as UTF-8. A null or zero-length array returns null,
     * while a valid stream with no content returns "". A corrupt stream throws IOException, which
     * deserialize passes on.
     */
    private static String decompress(byte[] compressed) throws IOException {
        if (compressed == null || compressed.length == 0) {
            return null;
        }

        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(is);
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

        String outStr = "";
        String line;
        // readLine strips line terminators, so the lines are joined with no separator; for
        // example, "a\nb" yields "ab".
        while ((line=bf.readLine())!=null) {
            outStr += line;
        }

        return outStr;
    }

    /**
     * Returns 0 when the argument is not a PlaceIndexable, null included, or when no rule below
     * separates the two places.
     */
    @Override
    public int compare(Indexable compareToThis) {
        int compareResult = 0;
        if (compareToThis instanceof PlaceIndexable) {
            PlaceIndexable comparePlace = (PlaceIndexable) compareToThis;

            // The arguments are swapped so that a higher score sorts first: this=3.0 and other=1.5
            // gives Float.compare(1.5, 3.0) = -1.
            compareResult = Float.compare(comparePlace.customScore, this.customScore);

            if (compareResult == 0) {
                // The tie-break applies only when both places have a booking URL: with equal
                // scores and 120 against 40 reviews, the place with 120 returns -1 and sorts
                // first. If either URL is null, the result stays 0.
                if (bookingURL != null && comparePlace.bookingURL != null) {
                    if (this.bookingReviewNumber >comparePlace.bookingReviewNumber) {
                        compareResult = -1;
                    } else if (this.bookingReviewNumber < comparePlace.bookingReviewNumber) {
                        compareResult = 1;
                    } else {
                        compareResult = 0;
                    }
                }
            }
        }

        return compareResult;
    }

    @Override
    public float getLongitude() {
        // Narrowing to float drops precision beyond about seven significant digits.
        return (float) longitude;
    }

    @Override
    public float getLatitude() {
        return (float) latitude;
    }

    @Override
    public List<String> textToIndex() {
        return null;
    }

    @Override
    public List<String> getTags() {
        return null;
    }

    /**
     * Unboxes uniqueId, so it throws if deserialize has not set it.
     */
    public long getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public String getNameEN() {
        return nameEN;
    }

    public String getNameDE() {
        return nameDE;
    }

    public String getNameFR() {
        return nameFR;
    }

    public String getNameES() {
        return nameES;
    }

    public String getNameIT() {
        return nameIT;
    }

    public String getType() {
        return type;
    }

    public boolean isHasRating() {
        return hasRating;
    }

    public boolean isHasNotes() {
        return hasNotes;
    }

    public int getObjTypeID() {
        return objTypeID;
    }

    public String getCuisine() {
        return cuisine;
    }

    public String getDenomination() {
        return denomination;
    }

    public String getOperator() {
        return operator;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public String getStreet() {
        return street;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getHousenumber() {
        return housenumber;
    }

    public int getBoundaryID() {
        return boundaryID;
    }

    public String getTitle_en() {
        return title_en;
    }

    public String getTitle_de() {
        return title_de;
    }

    public String getTitle_fr() {
        return title_fr;
    }

    public String getTitle_es() {
        return title_es;
    }

    public String getTitle_it() {
        return title_it;
    }

    public String getAbstract_en() {
        return abstract_en;
    }

    public String getAbstract_de() {
        return abstract_de;
    }

    public String getAbstract_fr() {
        return abstract_fr;
    }

    public String getAbstract_es() {
        return abstract_es;
    }

    public String getAbstract_it() {
        return abstract_it;
    }

    public float getWikiScore() {
        return wikiScore;
    }

    public String getHotelDescriptionEN() {
        return hotelDescriptionEN;
    }

    public String getHotelDescriptionDE() {
        return hotelDescriptionDE;
    }

    public String getHotelDescriptionFR() {
        return hotelDescriptionFR;
    }

    public String getHotelDescriptionES() {
        return hotelDescriptionES;
    }

    public String getHotelDescriptionIT() {
        return hotelDescriptionIT;
    }

    public float getHotelPriceMin() {
        return hotelPriceMin;
    }

    public float getHotelPriceMax() {
        return hotelPriceMax;
    }

    public float getHotelRating() {
        return hotelRating;
    }

    public String getBookingURL() {
        return bookingURL;
    }

    public String getHotelCoverImage() {
        return hotelCoverImage;
    }

    public String getHotelCurrency() {
        return hotelCurrency;
    }

    public int getBookingReviewNumber() {
        return bookingReviewNumber;
    }

    public float getBookingReviewScore() {
        return bookingReviewScore;
    }

    public boolean isMetroStation() {
        return isMetroStation;
    }

    public String getAddresses() {
        return addresses;
    }

    public float getCustomScore() {
        return customScore;
    }

    public Long getMatchOverlapID() {
        return matchOverlapID;
    }

    @Override
    public String toString() {
        // Prints every field as name=value pairs inside brackets, including the decoded addresses
        // text.
        return "[uniqueId=" + uniqueId + ", latitude=" + latitude
                + ", longitude=" + longitude + ", name=" + name + ", nameEN="
                + nameEN + ", nameDE=" + nameDE + ", nameFR=" + nameFR
                + ", nameES=" + nameES + ", nameIT=" + nameIT + ", type="
                + type + ", hasRating=" + hasRating + ", hasNotes=" + hasNotes
                + ", objTypeID=" + objTypeID + ", cuisine=" + cuisine
                + ", denomination=" + denomination + ", operator=" + operator
                + ", phone=" + phone + ", website=" + website
                + ", openingHours=" + openingHours + ", street=" + street
                + ", postcode=" + postcode + ", housenumber=" + housenumber
                + ", boundaryID=" + boundaryID + ", title_en=" + title_en
                + ", title_de=" + title_de + ", title_fr=" + title_fr
                + ", title_es=" + title_es + ", title_it=" + title_it
                + ", abstract_en=" + abstract_en + ", abstract_de="
                + abstract_de + ", abstract_fr=" + abstract_fr
                + ", abstract_es=" + abstract_es + ", abstract_it="
                + abstract_it + ", wikiScore=" + wikiScore
                + ", hotelDescriptionEN=" + hotelDescriptionEN
                + ", hotelDescriptionDE=" + hotelDescriptionDE
                + ", hotelDescriptionFR=" + hotelDescriptionFR
                + ", hotelDescriptionES=" + hotelDescriptionES
                + ", hotelDescriptionIT=" + hotelDescriptionIT
                + ", hotelPriceMin=" + hotelPriceMin + ", hotelPriceMax="
                + hotelPriceMax + ", hotelRating=" + hotelRating
                + ", bookingURL=" + bookingURL + ", hotelCoverImage="
                + hotelCoverImage + ", hotelCurrency=" + hotelCurrency
                + ", bookingReviewNumber=" + bookingReviewNumber
                + ", bookingReviewScore=" + bookingReviewScore
                + ", isMetroStation=" + isMetroStation + ", addresses="
                + addresses + ", customScore=" + customScore
                + ", matchOverlapID=" + matchOverlapID + "]";
    }
}
