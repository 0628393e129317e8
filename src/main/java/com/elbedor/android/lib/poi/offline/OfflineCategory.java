/*
 * Represents one node of a category tree with up to three levels. A node is built either from
 * explicit values or from one database cursor row whose columns describe all three levels at once.
 * Level-2 and level-3 nodes hold a reference to their parent, taken from the manager passed in,
 * and most lookups walk up that parent chain. Flags and drawable, color and overlay lookups are
 * worked out on their first call and kept in fields, so later calls return the stored value
 * without walking the chain again. Resource lookups fall back to a fixed drawable or color when no
 * node in the chain yields one.
 */
package com.elbedor.android.lib.poi.offline;

import android.database.Cursor;
import android.graphics.Color;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.HashSet;

public class OfflineCategory implements Category {

    public static final int OFFLINE_CATEGORY_ID_ACCOMMODATION = 14;

    public static final int OFFLINE_CATEGORY_ID_ADDRESSES = 15;

    public static final int OFFLINE_CATEGORY_FOOD = 2;

    public static final int OFFLINE_CATEGORY_NIGHTLIFE_SPOT = 7;

    public static final int OFFLINE_CATEGORY_OUTDOOR_AND_RECREATION = 4;

    public static final int OFFLINE_CATEGORY_ARTS_AND_ENTERTAINMENT = 9;

    public static final int OFFLINE_CATEGORY_PROFESSIONAL_AND_OTHER_PLACES = 10;

    public static final int OFFLINE_CATEGORY_USER_PIN = 100001;

    public static final int OFFLINE_CATEGORY_WIKI = 20100;

    public static final int OFFLINE_CATEGORY_SUBWAY_ENTRANCE = 1954;

    /**
     * Category ids that mark road categories; isRoadCategory checks this node and each ancestor
     * against the set.
     */
    private static final HashSet<Integer> OFFLINE_CATEGORIES_ROAD = new HashSet<Integer>();
    static {
        OFFLINE_CATEGORIES_ROAD.add(1275);
        OFFLINE_CATEGORIES_ROAD.add(1279);
        OFFLINE_CATEGORIES_ROAD.add(1281);
        OFFLINE_CATEGORIES_ROAD.add(1285);
        OFFLINE_CATEGORIES_ROAD.add(1286);
    }

    private int categoryId;

    private String name;

    private String namePlural;

    private int sortOrder;

    private boolean hideFromList;

    private Integer color;

    private int level;

    private OfflineCategory parentCategory;

    /**
     * The four Boolean flags stay null until their method first runs. The method then stores the
     * result, so the parent chain is walked only once per flag.
     */
    private Boolean isHotelCategory = null;

    private Boolean isWikiCategory = null;

    private Boolean isSubwayEntranceCategory = null;

    private Boolean isRoadCategory = null;

    /**
     * The five resource ids use 0 to mean not yet resolved. Each getter stores the first nonzero
     * value it finds, or its fallback, and returns that stored value on every later call.
     */
    private int photoPlaceholderDrawableResourceId = 0;

    private int categoryIconDrawableResourceId = 0;

    private int newCategoryIconDrawableResourceId = 0;

    private int savedPlaceDrawableResourceId = 0;

    private int colorResourceId = 0;

    /**
     * Null until getOverlayType first runs.
     */
    private Overlay.Type overlayType = null;

    /**
     * Level and parent are stored exactly as given, with nothing deriving one from the other.
     */
    public OfflineCategory(int categoryId, String name, String namePlural, int sortOrder, boolean
            hideFromList, Integer color, int level, OfflineCategory parentCategory) {
        this.categoryId = categoryId;
        this.name = name;
        this.namePlural = namePlural;
        this.sortOrder = sortOrder;
        this.hideFromList = hideFromList;
        this.color = color;
        this.level = level;
        this.parentCategory = parentCategory;
    }

    /**
     * Fills the node from a cursor row that holds the ids, names, sort orders and flags of a
     * level-1, a level-2 and a level-3 category together. The level is chosen by matching
     * categoryId against the row's level-1 and level-2 ids, and any other id is read from the
     * level-3 columns. For example, with cat1 id 2 and cat2 id 40: id 2 gives level 1 with no
     * parent, id 40 gives level 2 with the parent from manager.getCategory(2), and any other id
     * gives level 3 with the parent from manager.getCategory(40).
     */
    public OfflineCategory(int categoryId, Cursor cursor, OfflineCategorySingleton manager) {
        this.categoryId = categoryId;
        final int cat1id = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_ID);
        final int cat2id = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT2_ID);
        if (categoryId == cat1id) {
            name = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_NAME);
            namePlural = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_NAME_PLURAL);
            sortOrder = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_SORT_ORDER);
            // Only the stored value 1 counts as hidden; 0 or any other value keeps the category in
            // the list.
            hideFromList = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_DO_NOT_SHOW_IN_LIST) == 1;
            final int rCol = OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_RED,
                    gCol = OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_GREEN,
                    bCol = OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_BLUE,
                    aCol = OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT1_ALPHA;
            // A color is built only when all four channel columns are non-null. Color.argb packs
            // alpha, red, green and blue into one int, so 255, 0, 128, 0 gives 0xFF008000.
            if (!cursor.isNull(rCol) && !cursor.isNull(gCol) && !cursor.isNull(bCol) && !cursor.isNull(aCol)) {
                color = Color.argb(cursor.getInt(aCol), cursor.getInt(rCol), cursor
                        .getInt(gCol), cursor.getInt(bCol));
            } else {
                color = null;
            }
            level = 1;
            parentCategory = null;
        } else if (categoryId == cat2id) {
            name = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT2_NAME);
            namePlural = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT2_NAME_PLURAL);
            sortOrder = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT2_SORT_ORDER);
            hideFromList = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT2_DO_NOT_SHOW_IN_LIST) == 1;
            // Level-2 and level-3 nodes built from a row never carry their own color.
            color = null;
            level = 2;
            parentCategory = manager.getCategory(cat1id);
        } else {
            name = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT3_NAME);
            namePlural = cursor.getString(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_CAT3_NAME_PLURAL);
            // Level-3 sort order and hide flag come from the row's general columns, not from
            // columns tied to a level.
            sortOrder = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_SORT_ORDER);
            hideFromList = cursor.getInt(OfflineCategorySingleton.OfflineCategoryDatabase.Projection.COL_DO_NOT_SHOW_IN_LIST) == 1;
            color = null;
            level = 3;
            parentCategory = manager.getCategory(cat2id);
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isHideFromList() {
        return hideFromList;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public String getCategoryIdString() {
        return String.valueOf(categoryId);
    }

    @Override
    public OfflineCategory getParentCategory() {
        return parentCategory;
    }

    @Override
    public String getLocalizedName() {
        return name;
    }

    @Override
    public String getTrackingName() {
        // The tracking name is the numeric id as text, the same value getCategoryIdString returns.
        return String.valueOf(categoryId);
    }

    @Override
    public String getLocalizedPluralName() {
        return namePlural;
    }

    @Override
    public boolean isHotelCategory() {
        // Walks from this node up through each parent until it finds a node with the accommodation
        // id or the chain ends. The loop condition stops the walk as soon as the flag turns true.
        // A level-3 category whose level-1 ancestor has id 14 therefore counts as a hotel
        // category.
        if (isHotelCategory == null) {
            isHotelCategory = false;
            OfflineCategory cat = this;
            while (!isHotelCategory && cat != null) {
                if (cat.categoryId == OFFLINE_CATEGORY_ID_ACCOMMODATION) {
                    isHotelCategory = true;
                } else {
                    cat = cat.getParentCategory();
                }
            }
        }
        return isHotelCategory;
    }

    @Override
    public boolean isWikiCategory() {
        // Same chain walk as isHotelCategory, matching the wiki id instead.
        if (isWikiCategory == null) {
            isWikiCategory = false;
            OfflineCategory cat = this;
            while (!isWikiCategory && cat != null) {
                if (cat.categoryId == OFFLINE_CATEGORY_WIKI) {
                    isWikiCategory = true;
                } else {
                    cat = cat.getParentCategory();
                }
            }
        }
        return isWikiCategory;
    }

    @Override
    public boolean isSubwayEntranceCategory() {
        // Same chain walk as isHotelCategory, matching the subway-entrance id instead.
        if (isSubwayEntranceCategory == null) {
            isSubwayEntranceCategory = false;
            OfflineCategory cat = this;
            while (!isSubwayEntranceCategory && cat != null) {
                if (cat.categoryId == OFFLINE_CATEGORY_SUBWAY_ENTRANCE) {
                    isSubwayEntranceCategory = true;
                } else {
                    cat = cat.getParentCategory();
                }
            }
        }
        return isSubwayEntranceCategory;
    }

    @Override
    public boolean isRoadCategory() {
        if (isRoadCategory == null) {
            isRoadCategory = false;
            OfflineCategory cat = this;
            while (!isRoadCategory && cat != null) {
                // Matches any id in the road set rather than a single id.
                if (OFFLINE_CATEGORIES_ROAD.contains(cat.categoryId)) {
                    isRoadCategory = true;
                } else {
                    cat = cat.getParentCategory();
                }
            }
        }
        return isRoadCategory;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getPhotoPlaceholderDrawableResourceId() {
        // Asks the helper for a header drawable for this node, then for each ancestor, and stops
        // at the first nonzero id. cat moves up after every lookup, but the loop ends once a value
        // is found. If every lookup returns 0, the generic header placeholder is stored.
        if (photoPlaceholderDrawableResourceId == 0) {
            OfflineCategory cat = this;
            while(photoPlaceholderDrawableResourceId == 0 && cat != null) {
                photoPlaceholderDrawableResourceId = ResourcesHelper
                        .getPoiCategoryHeaderResource(cat.categoryId);
                cat = cat.getParentCategory();
            }
            if (photoPlaceholderDrawableResourceId == 0) {
                photoPlaceholderDrawableResourceId = R.drawable.mapcat_header_placeholder;
            }
        }
        return photoPlaceholderDrawableResourceId;
    }

    @Override
    public int getCategoryIconDrawableResourceId() {
        // No outer guard is needed here: once the field is nonzero the loop does not run and the
        // stored id is returned. The lookup goes through the shared OfflineCategorySingleton
        // instance, not through a manager passed in.
        OfflineCategory cat = this;
        while(categoryIconDrawableResourceId == 0 && cat != null) {
            categoryIconDrawableResourceId = OfflineCategorySingleton.getInstance()
                    .getCategoryImage(cat.categoryId);
            cat = cat.getParentCategory();
        }

        if (categoryIconDrawableResourceId == 0) {
            categoryIconDrawableResourceId = R.drawable.mapcat_placeholder;
        }
        return categoryIconDrawableResourceId;
    }

    @Override
    public int getNewCategoryIconDrawableResourceId() {
        // Same ancestor walk as getCategoryIconDrawableResourceId, using the new icon lookup and a
        // different fallback drawable.
        OfflineCategory cat = this;
        while(newCategoryIconDrawableResourceId == 0 && cat != null) {
            newCategoryIconDrawableResourceId = OfflineCategorySingleton.getInstance().getNewCategoryImage(cat.categoryId);
            cat = cat.getParentCategory();
        }

        if (newCategoryIconDrawableResourceId == 0) {
            newCategoryIconDrawableResourceId = R.drawable.ic_cat30;
        }
        return newCategoryIconDrawableResourceId;
    }

    @Override
    public int getSavedPlaceDrawableResourceId() {
        // Walks the chain for a pin drawable and falls back to the selected user-pin icon.
        OfflineCategory cat = this;
        while(savedPlaceDrawableResourceId == 0 && cat != null) {
            savedPlaceDrawableResourceId = ResourcesHelper.getPoiCategoryPinResource(cat
                    .categoryId);
            cat = cat.getParentCategory();
        }
        if (savedPlaceDrawableResourceId == 0) {
            savedPlaceDrawableResourceId = R.drawable.ic_userpin_selected;
        }
        return savedPlaceDrawableResourceId;
    }

    @Override
    public int getColorResourceId() {
        // Walks the chain for a color resource and falls back to android.R.color.white when no
        // node has one.
        OfflineCategory cat = this;
        while(colorResourceId == 0 && cat != null) {
            colorResourceId = ResourcesHelper.getPoiCategoryColor(cat.categoryId);
            cat = cat.getParentCategory();
        }
        if (colorResourceId == 0) {
            colorResourceId = android.R.color.white;
        }
        return colorResourceId;
    }

    @Override
    public Overlay.Type getOverlayType() {
        if (overlayType == null) {
            // The overlay type depends only on the root of the chain, so a level-3 node under
            // top-level category 2 gets POISAVE_CAT_02.
            OfflineCategory topLevelCategory = this;
            while (topLevelCategory.getParentCategory() != null) {
                topLevelCategory = topLevelCategory.getParentCategory();
            }

            switch (topLevelCategory.categoryId) {
                case 1:
                    overlayType = Overlay.Type.POISAVE_CAT_01;
                    break;
                case 2:
                    overlayType = Overlay.Type.POISAVE_CAT_02;
                    break;
                case 3:
                    overlayType = Overlay.Type.POISAVE_CAT_03;
                    break;
                case 4:
                    overlayType = Overlay.Type.POISAVE_CAT_04;
                    break;
                case 5:
                    overlayType = Overlay.Type.POISAVE_CAT_05;
                    break;
                case 6:
                    overlayType = Overlay.Type.POISAVE_CAT_06;
                    break;
                case 7:
                    overlayType = Overlay.Type.POISAVE_CAT_07;
                    break;
                case 8:
                    overlayType = Overlay.Type.POISAVE_CAT_08;
                    break;
                case 9:
                    overlayType = Overlay.Type.POISAVE_CAT_09;
                    break;
                case 10:
                    overlayType = Overlay.Type.POISAVE_CAT_10;
                    break;
                case 14:
                    overlayType = Overlay.Type.POISAVE_CAT_14;
                    break;
                case 15:
                    overlayType = Overlay.Type.POISAVE_CAT_15;
                    break;
                case 16:
                    overlayType = Overlay.Type.POISAVE_CAT_16;
                    break;
                case 20100:
                    overlayType = Overlay.Type.POISAVE_CAT_20100;
                    break;
                // Any root id without its own case, such as 11, maps to the user-pin overlay.
                default:
                    overlayType = Overlay.Type.USERPIN;
                    break;
            }
        }
        return overlayType;
    }


}
