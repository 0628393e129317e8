/*
 * Holds the parameters of a place search in a mutable object whose setters return this for
 * chaining, and moves it between Android components as a Parcelable. The public constructors start
 * with page offset 0 and a cap of 1000 hits, and every other field stays null until it is set.
 * getQueryForNextPage copies the query through the private copy constructor and moves the copy one
 * page ahead, leaving this instance's offset unchanged. The Parcel constructor must read the
 * fields in exactly the order that writeToParcel writes them.
 */
package com.elbedor.android.lib.common.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.maprenderergl.entities.VisibleMapAreaBBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElbedorSearchQuery implements Parcelable {

    public enum SearchType {
        SEARCH_TYPE_DISTANCE, SEARCH_TYPE_REGION, SEARCH_TYPE_WORLDWIDE
    }

    private String query;
    private List<Category.PredefinedAbstractCategory> categoriesToInclude;
    private Integer hitsPerPage;
    private Integer pageOffset;
    private Integer maxHitsToRetrieve;
    private GeoPoint location;
    private Integer radius;
    private Integer precision;
    private SearchType searchType;
    private VisibleMapAreaBBox visibleMapAreaBBox;

    private Long onlineTimeLimit;

    /**
     * Defaults are page offset 0 and at most 1000 hits to retrieve; hitsPerPage, radius, precision
     * and the remaining fields stay null.
     */
    public ElbedorSearchQuery() {
        this.pageOffset = 0;
        this.maxHitsToRetrieve = 1000;
    }


    /**
     * Chains to the no-argument constructor so the same defaults apply before the query text is
     * stored.
     */
    public ElbedorSearchQuery(String query) {
        this();
        this.query = query;
    }


    /**
     * The categories go into a fresh list, so adding categories to the copy leaves the original's
     * list alone. Location and the bounding box are shared by reference with the original.
     */
    private ElbedorSearchQuery(ElbedorSearchQuery other) {
        this.query = other.query;
        // A null category list stays null in the copy rather than becoming an empty list.
        if (other.categoriesToInclude != null) {
            this.categoriesToInclude = new ArrayList<>(other.categoriesToInclude.size());
            this.categoriesToInclude.addAll(other.categoriesToInclude);
        }
        this.hitsPerPage = other.hitsPerPage;
        this.pageOffset = other.pageOffset;
        this.maxHitsToRetrieve = other.maxHitsToRetrieve;
        this.location = other.location;
        this.radius = other.radius;
        this.precision = other.precision;
        this.searchType = other.searchType;
        this.visibleMapAreaBBox = other.visibleMapAreaBBox;
        this.onlineTimeLimit = other.onlineTimeLimit;
    }

    public ElbedorSearchQuery getQueryForNextPage() {
        // A null offset counts as 0, so such a query yields offset 1 in the copy; an offset of 2
        // gives 3.
        final int currentPageOffset = (this.pageOffset != null) ? this.pageOffset : 0;

        return new ElbedorSearchQuery(this).setPageOffset(currentPageOffset + 1);
    }


    /**
     * Android calls this when unmarshalling; it delegates to the private Parcel constructor.
     */
    public static final Creator<ElbedorSearchQuery> CREATOR = new Creator<ElbedorSearchQuery>() {
        @Override
        public ElbedorSearchQuery createFromParcel(Parcel in) {
            return new ElbedorSearchQuery(in);
        }

        @Override
        public ElbedorSearchQuery[] newArray(int size) {
            return new ElbedorSearchQuery[size];
        }
    };

    /**
     * Reads in the order query, categories, hitsPerPage, pageOffset, maxHitsToRetrieve, location,
     * radius, precision, searchType, bounding box, time limit. Changing that order on one side
     * only breaks every read after the change.
     */
    private ElbedorSearchQuery(Parcel in) {
        this.query = ParcelHelper.readStringFromParcel(in);

        this.categoriesToInclude = ParcelHelper.readEnumListFromParcel(in, Category.PredefinedAbstractCategory.class, Category.PredefinedAbstractCategory.class.getClassLoader());

        this.hitsPerPage = ParcelHelper.readIntFromParcel(in);
        this.pageOffset = ParcelHelper.readIntFromParcel(in);
        this.maxHitsToRetrieve = ParcelHelper.readIntFromParcel(in);

        this.location = ParcelHelper.readParcelableFromParcel(in, GeoPoint.class.getClassLoader());

        this.radius = ParcelHelper.readIntFromParcel(in);
        this.precision = ParcelHelper.readIntFromParcel(in);
        // The enum is written as a Serializable, so the value read back has to be cast to
        // SearchType.
        this.searchType = (SearchType) ParcelHelper.readSerializableFromParcel(in);
        this.visibleMapAreaBBox = ParcelHelper.readParcelableFromParcel(in, VisibleMapAreaBBox.class.getClassLoader());

        this.onlineTimeLimit = ParcelHelper.readLongFromParcel(in);
    }

    @Override
    public int describeContents() {
        // Returns 0, so no special contents such as file descriptors are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor's reads field for field.
        ParcelHelper.writeStringToParcel(dest, this.query);

        ParcelHelper.writeEnumListToParcel(dest, this.categoriesToInclude);

        ParcelHelper.writeIntToParcel(dest, this.hitsPerPage);
        ParcelHelper.writeIntToParcel(dest, this.pageOffset);
        ParcelHelper.writeIntToParcel(dest, this.maxHitsToRetrieve);

        // The flags are passed on to the nested Parcelables for location and the bounding box.
        ParcelHelper.writeParcelableToParcel(dest, this.location, flags);
        ParcelHelper.writeIntToParcel(dest, this.radius);
        ParcelHelper.writeIntToParcel(dest, this.precision);
        ParcelHelper.writeSerializableToParcel(dest, this.searchType);
        ParcelHelper.writeParcelableToParcel(dest, this.visibleMapAreaBBox, flags);

        ParcelHelper.writeLongToParcel(dest, onlineTimeLimit);
    }


    public String getQuery() {
        return query;
    }

    public ElbedorSearchQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this query. The
     * value is null until categories are set or added.
     */
    public List<Category.PredefinedAbstractCategory> getCategoriesToInclude() {
        return categoriesToInclude;
    }

    /**
     * Stores the caller's list without copying it, so a later addCategoriesToInclude appends to
     * that same list.
     */
    public ElbedorSearchQuery setCategoriesToInclude(List<Category.PredefinedAbstractCategory> categories) {
        this.categoriesToInclude = categories;
        return this;
    }

    /**
     * Creates the list on first use, sized to the arguments, and then appends to it. Duplicates
     * are kept, and a call with no arguments turns a null list into an empty one.
     */
    public ElbedorSearchQuery addCategoriesToInclude(Category.PredefinedAbstractCategory... categories) {
        if(this.categoriesToInclude == null) {
            this.categoriesToInclude = new ArrayList<>(categories.length);
        }

        this.categoriesToInclude.addAll(Arrays.asList(categories));

        return this;
    }

    public Integer getHitsPerPage() {
        return hitsPerPage;
    }

    public ElbedorSearchQuery setHitsPerPage(Integer hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    public Integer getPageOffset() {
        return pageOffset;
    }

    /**
     * Null is accepted here; getQueryForNextPage then counts the offset as 0.
     */
    public ElbedorSearchQuery setPageOffset(Integer pageOffset) {
        this.pageOffset = pageOffset;
        return this;
    }

    public Integer getMaxHitsToRetrieve() {
        return maxHitsToRetrieve;
    }

    public ElbedorSearchQuery setMaxHitsToRetrieve(Integer maxHitsToRetrieve) {
        this.maxHitsToRetrieve = maxHitsToRetrieve;
        return this;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public ElbedorSearchQuery setLocation(GeoPoint location) {
        this.location = location;
        return this;
    }

    public Integer getRadius() {
        return radius;
    }

    public ElbedorSearchQuery setRadius(Integer radius) {
        this.radius = radius;
        return this;
    }

    public Integer getPrecision() {
        return precision;
    }

    public ElbedorSearchQuery setPrecision(Integer precision) {
        this.precision = precision;
        return this;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public ElbedorSearchQuery setSearchType(SearchType searchType) {
        this.searchType = searchType;
        return this;
    }

    public VisibleMapAreaBBox getVisibleMapAreaBBox() {
        return visibleMapAreaBBox;
    }

    public ElbedorSearchQuery setVisibleMapAreaBBox(VisibleMapAreaBBox visibleMapAreaBBox) {
        this.visibleMapAreaBBox = visibleMapAreaBBox;
        return this;
    }

    public Long getOnlineTimeLimit() {
        return onlineTimeLimit;
    }

    public ElbedorSearchQuery setOnlineTimeLimit(Long onlineTimeLimit) {
        this.onlineTimeLimit = onlineTimeLimit;
        return this;
    }

}
