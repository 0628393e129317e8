package com.elbedor.android.lib.poi;

import com.elbedor.android.maprenderergl.entities.Overlay;

/**
 * A point-of-interest category that supplies display names, icons, colour and its place in a
 * category tree.
 */
public interface Category {

    /**
     * Predefined groups of categories.
     */
    enum PredefinedAbstractCategory {

        HOTEL,

        WIKI,

        SUBWAY_ENTRANCE,

        PROFESSIONAL_AND_OTHER_PLACES,

        FOOD,

        NIGHTLIFE_SPOT,

        OUTDOOR_AND_RECREATION,

        ARTS_AND_ENTERTAINMENT

    }

    /**
     *
     * @return a localized string corresponding to the current display language
     */
    String getLocalizedName();

    /**
     *
     * @return a localized plural string corresponding to the current display language
     */
    String getLocalizedPluralName();

    /**
     * @return the name used when tracking this category.
     */
    String getTrackingName();

    int getCategoryIconDrawableResourceId();
    int getSavedPlaceDrawableResourceId();

    String getCategoryIdString();

    Overlay.Type getOverlayType();
    int getColorResourceId();

    /**
     * Together with getLevel this places the category in a tree of categories.
     */
    Category getParentCategory();

    int getLevel();

    /**
     * These flags let callers pick out special categories without comparing ids.
     */
    boolean isHotelCategory();
    boolean isWikiCategory();
    boolean isRoadCategory();
    boolean isSubwayEntranceCategory();

    int getPhotoPlaceholderDrawableResourceId();
    int getNewCategoryIconDrawableResourceId();

}
