/*
 * Wraps one row of the online category table as a Category, reading its id, level, localized names
 * and optional legacy id and sort order from a cursor, and linking it to a parent fetched through
 * the category singleton. Most getters compute a value once by walking the parent chain upward and
 * then keep it in a field, so later calls skip the walk. Flag checks look for a fixed id in the
 * category and its ancestors. Drawable and color lookups take the first ancestor whose legacy id
 * maps to a nonzero resource, or else fall back to a default. The overlay type is picked from the
 * root ancestor's legacy id.
 */
package com.elbedor.android.lib.poi.online;

import android.database.Cursor;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.HashSet;

public class OnlineCategory implements Category {
    /**
     * Of these public ids, only the hotel, wiki and subway-entrance ones are compared against
     * inside this class, by the matching flag checks below.
     */
    public static final String ONLINE_CATEGORY_ARTS_AND_ENTERTAINMENT = "4d4b7104d754a06370d81259";
    public static final String ONLINE_CATEGORY_ID_HOTEL = "4bf58dd8d48988d1fa93_ulm";
    public static final String ONLINE_CATEGORY_WIKI = "11e5a4515752569e6911_ulm";
    public static final String ONLINE_CATEGORY_SUBWAY_ENTRANCE = "11e59799a357ba6625bc_ulm";
    public static final String ONLINE_CATEGORY_PROFESSIONAL_AND_OTHER_PLACES = "4d4b7105d754a06375d81259";
    public static final String ONLINE_CATEGORY_FOOD = "4d4b7105d754a06374d81259";
    public static final String ONLINE_CATEGORY_NIGHTLIFE_SPOT = "4d4b7105d754a06376d81259";
    public static final String ONLINE_CATEGORY_OUTDOOR_AND_RECREATION = "4d4b7105d754a06377d81259";

    /**
     * Ids that mark a road category, filled once in the static block; isRoadCategory tests each
     * ancestor against this set, so an id listed here makes that category and all its descendants
     * count as roads.
     */
    private static final HashSet<String> ONLINE_CATEGORIES_ROAD = new HashSet<>();

    static {
        ONLINE_CATEGORIES_ROAD.add("11e5970053b26a957c97_ulm");
        ONLINE_CATEGORIES_ROAD.add("11e5a891eb8cfada3614_ulm");
        ONLINE_CATEGORIES_ROAD.add("4bf58dd8d48988d1f993_ulm");
    }

    private String categoryId;
    private OnlineCategory parentCategory;
    private int categoryLevel;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String nameEnPlural;
    private String nameDePlural;
    private String nameFrPlural;
    private String nameEsPlural;
    private String nameItPlural;
    /**
     * Legacy numeric id; it stays null when the column is NULL, and a null value makes the
     * drawable, color and overlay lookups pass over this level of the chain.
     */
    private Integer oldCategoryId;
    /**
     * Null when the column holds no value, so callers of getSortOrder must handle a missing order.
     */
    private Integer sortOrder;

    /**
     * Lazy caches, where null or 0 means not yet computed; Boolean objects let a computed false be
     * told apart from a flag that has not been computed.
     */
    private String localizedName = null;
    private String localizedPluralName = null;
    private Boolean isHotelCategory = null;
    private Boolean isWikiCategory = null;
    private Boolean isSubwayEntranceCategory = null;
    private Boolean isRoadCategory = null;
    private int photoPlaceholderDrawableResourceId = 0;
    private int categoryIconDrawableResourceId = 0;
    private int newCategoryIconDrawableResourceId = 0;
    private int savedPlaceDrawableResourceId = 0;
    private int colorResourceId = 0;
    private Overlay.Type overlayType = null;

    /**
     * Reads columns by the fixed indexes of the singleton's projection, so the cursor must sit on
     * a row built with that projection. The parent is looked up once here by its parent id and is
     * never refreshed afterwards.
     */
    public OnlineCategory(Cursor c, OnlineCategorySingleton onlineCategorySingleton) {
        categoryId = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.CATEGORY_ID);
        categoryLevel = c.getInt(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.CATEGORY_LEVEL);
        nameEn = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_EN);
        nameDe = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_DE);
        nameFr = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_FR);
        nameEs = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_ES);
        nameIt = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_IT);
        nameEnPlural = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_EN_PLURAL);
        nameDePlural = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_DE_PLURAL);
        nameFrPlural = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_FR_PLURAL);
        nameEsPlural = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_ES_PLURAL);
        nameItPlural = c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.NAME_IT_PLURAL);
        // Checks for SQL NULL first so the Integer stays null, since Cursor.getInt has no null
        // result to mark a missing value.
        if (!c.isNull(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.OLD_CATEGORY_ID)) {
            oldCategoryId = c.getInt(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.OLD_CATEGORY_ID);
        }
        if (!c.isNull(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.SORT_ORDER)) {
            sortOrder = c.getInt(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.SORT_ORDER);
        }
        parentCategory = onlineCategorySingleton.getCategory(c.getString(OnlineCategorySingleton.OnlineCategoryDatabase.Projection.PARENT_CATEGORY_ID));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public String getCategoryIdString() {
        return categoryId;
    }

    @Override
    public OnlineCategory getParentCategory() {
        return parentCategory;
    }

    /**
     * Picks the name column for the current UI language on the first call and keeps it; any
     * language other than de, fr, es or it falls back to English. A later change of UI language
     * does not alter a name already cached, while a null column value is looked up again on every
     * call.
     */
    @Override
    public String getLocalizedName() {
        if (this.localizedName == null)
        {
            switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                case "en":
                default:
                    this.localizedName = this.nameEn;
                    break;
                case "de":
                    this.localizedName = this.nameDe;
                    break;
                case "fr":
                    this.localizedName = this.nameFr;
                    break;
                case "es":
                    this.localizedName = this.nameEs;
                    break;
                case "it":
                    this.localizedName = this.nameIt;
                    break;
            }
        }
        return this.localizedName;
    }

    /**
     * Same language choice and caching as getLocalizedName, applied to the plural columns.
     */
    @Override
    public String getLocalizedPluralName() {
        if (this.localizedPluralName == null)
        {
            switch (DeviceHelper.getCurrentUILanguageConstant().getUiLang()) {
                case "en":
                default:
                    this.localizedPluralName = this.nameEnPlural;
                    break;
                case "de":
                    this.localizedPluralName = this.nameDePlural;
                    break;
                case "fr":
                    this.localizedPluralName = this.nameFrPlural;
                    break;
                case "es":
                    this.localizedPluralName = this.nameEsPlural;
                    break;
                case "it":
                    this.localizedPluralName = this.nameItPlural;
                    break;
            }
        }
        return this.localizedPluralName;
    }

    /**
     * Always the English name, whatever the UI language, so tracking values do not vary with
     * locale.
     */
    @Override
    public String getTrackingName() {
        return nameEn;
    }

    /**
     * Walks from this category up through its parents and stops at the first one whose id equals
     * the hotel id; for example, a grandchild of the hotel category returns true on the third
     * step. The result, true or false, is stored, so the walk runs only once per object.
     */
    @Override
    public boolean isHotelCategory() {
        if (isHotelCategory == null) {
            isHotelCategory = false;

            OnlineCategory cat = this;
            while (!isHotelCategory && cat != null) {
                if (ONLINE_CATEGORY_ID_HOTEL.equals(cat.categoryId)) {
                    isHotelCategory = true;
                }
                cat = cat.getParentCategory();
            }
        }
        return isHotelCategory;
    }

    /**
     * Same upward walk and one-time caching as isHotelCategory, matching the wiki id.
     */
    @Override
    public boolean isWikiCategory() {
        if (isWikiCategory == null) {
            isWikiCategory = false;

            OnlineCategory cat = this;
            while (!isWikiCategory && cat != null) {
                if (ONLINE_CATEGORY_WIKI.equals(cat.categoryId)) {
                    isWikiCategory = true;
                }
                cat = cat.getParentCategory();
            }
        }
        return isWikiCategory;
    }

    /**
     * Same upward walk and one-time caching as isHotelCategory, matching the subway-entrance id.
     */
    @Override
    public boolean isSubwayEntranceCategory() {
        if (isSubwayEntranceCategory == null) {
            isSubwayEntranceCategory = false;

            OnlineCategory cat = this;
            while (!isSubwayEntranceCategory && cat != null) {
                if (ONLINE_CATEGORY_SUBWAY_ENTRANCE.equals(cat.categoryId)) {
                    isSubwayEntranceCategory = true;
                }
                cat = cat.getParentCategory();
            }
        }
        return isSubwayEntranceCategory;
    }

    /**
     * Same walk, but each level is tested against the road id set, so any one of its ids on the
     * chain makes the result true.
     */
    @Override
    public boolean isRoadCategory() {
        if (isRoadCategory == null) {
            isRoadCategory = false;

            OnlineCategory cat = this;
            while (!isRoadCategory && cat != null) {
                if (ONLINE_CATEGORIES_ROAD.contains(cat.categoryId)) {
                    isRoadCategory = true;
                }
                cat = cat.getParentCategory();
            }
        }
        return isRoadCategory;
    }

    @Override
    public int getLevel() {
        return categoryLevel;
    }

    /**
     * Takes the header resource of the nearest level, starting with this one, whose legacy id is
     * set and maps to a nonzero resource; levels without a legacy id are passed over. If no level
     * yields one, the generic header placeholder is used. Because the stored result is then
     * nonzero, later calls return it without walking.
     */
    @Override
    public int getPhotoPlaceholderDrawableResourceId() {
        if (photoPlaceholderDrawableResourceId == 0) {
            OnlineCategory cat = this;
            while (photoPlaceholderDrawableResourceId == 0 && cat != null) {
                if (cat.oldCategoryId != null) {
                    photoPlaceholderDrawableResourceId = ResourcesHelper.getPoiCategoryHeaderResource(cat.oldCategoryId);
                }

                cat = cat.getParentCategory();
            }

            if (photoPlaceholderDrawableResourceId == 0) {
                photoPlaceholderDrawableResourceId = R.drawable.mapcat_header_placeholder;
            }
        }
        return photoPlaceholderDrawableResourceId;
    }

    /**
     * Same nearest-ancestor search, asking the offline category singleton for the icon, with the
     * map category placeholder as fallback. Here the loop condition itself skips the walk once the
     * field is nonzero.
     */
    @Override
    public int getCategoryIconDrawableResourceId() {
        OnlineCategory cat = this;
        while (categoryIconDrawableResourceId == 0 && cat != null) {
            if (cat.oldCategoryId != null) {
                categoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getCategoryImage(cat.oldCategoryId);
            }
            cat = cat.getParentCategory();
        }

        if (categoryIconDrawableResourceId == 0) {
            categoryIconDrawableResourceId = R.drawable.mapcat_placeholder;
        }
        return categoryIconDrawableResourceId;
    }

    /**
     * Same search for the newer icon set, falling back to ic_cat30.
     */
    @Override
    public int getNewCategoryIconDrawableResourceId() {
        OnlineCategory cat = this;
        while (newCategoryIconDrawableResourceId == 0 && cat != null) {
            if (cat.oldCategoryId != null) {
                newCategoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getNewCategoryImage(cat.oldCategoryId);
            }
            cat = cat.getParentCategory();
        }

        if (newCategoryIconDrawableResourceId == 0) {
            newCategoryIconDrawableResourceId = R.drawable.ic_cat30;
        }
        return newCategoryIconDrawableResourceId;
    }

    /**
     * Same search for the pin drawable used for saved places, with the selected user pin as
     * fallback.
     */
    @Override
    public int getSavedPlaceDrawableResourceId() {
        OnlineCategory cat = this;
        while (savedPlaceDrawableResourceId == 0 && cat != null) {
            if (cat.oldCategoryId != null) {
                savedPlaceDrawableResourceId = ResourcesHelper.getPoiCategoryPinResource(cat.oldCategoryId);
            }
            cat = cat.getParentCategory();
        }

        if (savedPlaceDrawableResourceId == 0) {
            savedPlaceDrawableResourceId = R.drawable.ic_userpin_selected;
        }
        return savedPlaceDrawableResourceId;
    }

    /**
     * Same search for a color resource; the framework's white is the fallback, so the result is
     * never 0.
     */
    @Override
    public int getColorResourceId() {
        OnlineCategory cat = this;
        while (colorResourceId == 0 && cat != null) {
            if (cat.oldCategoryId != null) {
                colorResourceId = ResourcesHelper.getPoiCategoryColor(cat.oldCategoryId);
            }
            cat = cat.getParentCategory();
        }

        if (colorResourceId == 0) {
            colorResourceId = android.R.color.white;
        }
        return colorResourceId;
    }

    /**
     * Unlike the other lookups, this one uses only the root category and its legacy id. A root
     * with no legacy id yields POIPIN, a listed id yields the matching POISAVE type and any other
     * id yields USERPIN. For example, a category whose root has legacy id 3 gets POISAVE_CAT_03,
     * whatever its own legacy id is.
     */
    @Override
    public Overlay.Type getOverlayType() {
        if (overlayType == null) {
            // This local variable shadows the field; it is copied into the field once the branches
            // below have set it.
            Overlay.Type overlayType;

            OnlineCategory rootCategory = this;
            OnlineCategory parent;
            // Climbs until a category has no parent; this category is itself the root when it has
            // none.
            while ((parent = rootCategory.getParentCategory()) != null) {
                rootCategory = parent;
            }

            if (rootCategory.oldCategoryId != null) {
                switch (rootCategory.oldCategoryId) {
                    case 1: {
                        overlayType = Overlay.Type.POISAVE_CAT_01;
                        break;
                    }
                    case 2: {
                        overlayType = Overlay.Type.POISAVE_CAT_02;
                        break;
                    }
                    case 3: {
                        overlayType = Overlay.Type.POISAVE_CAT_03;
                        break;
                    }
                    case 4: {
                        overlayType = Overlay.Type.POISAVE_CAT_04;
                        break;
                    }
                    case 5: {
                        overlayType = Overlay.Type.POISAVE_CAT_05;
                        break;
                    }
                    case 6: {
                        overlayType = Overlay.Type.POISAVE_CAT_06;
                        break;
                    }
                    case 7: {
                        overlayType = Overlay.Type.POISAVE_CAT_07;
                        break;
                    }
                    case 8: {
                        overlayType = Overlay.Type.POISAVE_CAT_08;
                        break;
                    }
                    case 9: {
                        overlayType = Overlay.Type.POISAVE_CAT_09;
                        break;
                    }
                    case 10: {
                        overlayType = Overlay.Type.POISAVE_CAT_10;
                        break;
                    }
                    case 14: {
                        overlayType = Overlay.Type.POISAVE_CAT_14;
                        break;
                    }
                    case 15: {
                        overlayType = Overlay.Type.POISAVE_CAT_15;
                        break;
                    }
                    case 16: {
                        overlayType = Overlay.Type.POISAVE_CAT_16;
                        break;
                    }
                    case 20100: {
                        overlayType = Overlay.Type.POISAVE_CAT_20100;
                        break;
                    }
                    default: {
                        overlayType = Overlay.Type.USERPIN;
                        break;
                    }
                }
            } else {
                overlayType = Overlay.Type.POIPIN;
            }
            this.overlayType = overlayType;
        }

        // Returns the field, which holds either the value just stored or one cached by an earlier
        // call.
        return overlayType;
    }
}
