/*
 * Loads point-of-interest categories from a per-language SQLite table into a SparseArray keyed by
 * integer id, builds the sorted list of visible top-level categories and caches two drawable
 * resource ids per category. It also searches categories through an Algolia offline index. The
 * constructor first obtains the index, retrying once, and reads the database only if an index
 * exists. If that read throws SQLiteException, the stored database version is reset and the read
 * runs once more. After construction the array, list and caches are only read, and
 * searchForCategory is the only synchronized method.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.offlinealgolia.CategoryIndexable;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OfflineCategorySingleton {

    private static OfflineCategorySingleton instance = null;

    /**
     * The first call does index and database work on the calling thread.
     */
    public static OfflineCategorySingleton getInstance() {
        if (instance == null) {
            instance = new OfflineCategorySingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    public interface OfflineCategoryDatabase {

        /**
         * Each row can carry up to three category ids, in cat1_id, cat2_id and obj_type_id, and
         * loadCategories creates a category for each non-null one.
         */
        String TABLE_NAME = "ulm_obj_type";

        interface ColNames {

            String COL_OBJ_TYPE_ID = "obj_type_id";
            String COL_SORT_ORDER = "sort_order";
            String COL_DO_NOT_SHOW_IN_LIST = "do_not_show_in_list";
            String COL_CAT1_ID = "cat1_id";
            String COL_CAT1_SORT_ORDER = "cat1_sort_order";
            String COL_CAT1_NAME = "cat1";
            String COL_CAT1_NAME_PLURAL = "cat1_plural";
            String COL_CAT1_DO_NOT_SHOW_IN_LIST = "cat1_do_not_show_in_list";
            String COL_CAT1_RED = "cat1_red";
            String COL_CAT1_GREEN = "cat1_green";
            String COL_CAT1_BLUE = "cat1_blue";
            String COL_CAT1_ALPHA = "cat1_alpha";
            String COL_CAT2_ID = "cat2_id";
            String COL_CAT2_SORT_ORDER = "cat2_sort_order";
            String COL_CAT2_NAME = "cat2";
            String COL_CAT2_NAME_PLURAL = "cat2_plural";
            String COL_CAT2_DO_NOT_SHOW_IN_LIST = "cat2_do_not_show_in_list";
            String COL_CAT3_NAME = "cat3";
            String COL_CAT3_NAME_PLURAL = "cat3_plural";

        }

        interface Projection {

            /**
             * The columns are selected in the same order as the indices below, and the cursor is
             * read by position, so adding or moving a column means renumbering those indices.
             */
            String SQL_SELECT = ColNames.COL_OBJ_TYPE_ID + "," + ColNames.COL_SORT_ORDER + "," + ColNames.COL_DO_NOT_SHOW_IN_LIST + "," + ColNames.COL_CAT1_ID + "," +
                    ColNames.COL_CAT1_SORT_ORDER + "," + ColNames.COL_CAT1_NAME + "," + ColNames.COL_CAT1_NAME_PLURAL + "," + ColNames.COL_CAT1_DO_NOT_SHOW_IN_LIST + "," +
                    ColNames.COL_CAT1_RED + "," + ColNames.COL_CAT1_GREEN + "," + ColNames.COL_CAT1_BLUE + "," + ColNames.COL_CAT1_ALPHA + "," +
                    ColNames.COL_CAT2_ID + "," + ColNames.COL_CAT2_SORT_ORDER + "," + ColNames.COL_CAT2_NAME + "," + ColNames.COL_CAT2_NAME_PLURAL + "," +
                    ColNames.COL_CAT2_DO_NOT_SHOW_IN_LIST + "," + ColNames.COL_CAT3_NAME + "," + ColNames.COL_CAT3_NAME_PLURAL;

            /*
             * The column number indices from the cursor.
             */
            int COL_OBJ_TYPE_ID = 0;
            int COL_SORT_ORDER = 1;
            int COL_DO_NOT_SHOW_IN_LIST = 2;
            int COL_CAT1_ID = 3;
            int COL_CAT1_SORT_ORDER = 4;
            int COL_CAT1_NAME = 5;
            int COL_CAT1_NAME_PLURAL = 6;
            int COL_CAT1_DO_NOT_SHOW_IN_LIST = 7;
            int COL_CAT1_RED = 8;
            int COL_CAT1_GREEN = 9;
            int COL_CAT1_BLUE = 10;
            int COL_CAT1_ALPHA = 11;
            int COL_CAT2_ID = 12;
            int COL_CAT2_SORT_ORDER = 13;
            int COL_CAT2_NAME = 14;
            int COL_CAT2_NAME_PLURAL = 15;
            int COL_CAT2_DO_NOT_SHOW_IN_LIST = 16;
            int COL_CAT3_NAME = 17;
            int COL_CAT3_NAME_PLURAL = 18;

        }

    }

    private Index<CategoryIndexable> index;

    /**
     * Both caches map a category id to a drawable resource id, for the mapcat_ and ic_cat names. A
     * value of 0 means no drawable of that name was found.
     */
    private final SparseIntArray categoryImageCache = new SparseIntArray();
    private final SparseIntArray newCategoryImageCache = new SparseIntArray();

    /**
     * Holds every category from the table plus the saved-places entry, keyed by id.
     */
    private SparseArray<OfflineCategory> categories = new SparseArray<OfflineCategory>();
    private List<Category> displayedTopLevelCategories;

    private OfflineCategorySingleton(Context ctx) {

        final OfflineAlgoliaManager algoliaIndexManager = OfflineAlgoliaManager.getInstance();

        algoliaIndexManager.updateCategoryIndices(ctx);

        final Language uiLang = DeviceHelper.getCurrentUILanguageConstant();

        this.index = algoliaIndexManager.getCategoryIndex(ctx, uiLang);

        // if we did not get an index, someting went wrong.
        if (this.index == null) {
            // A null index after the first update triggers a single retry that passes true. If
            // that still returns null, the database is never read and the category array stays
            // empty.
            Logger.e("OfflineCategorySingleton.loadCategories", "Could not open Algolia Index");

            // retry
            algoliaIndexManager.updateCategoryIndices(ctx, true);
            this.index = algoliaIndexManager.getCategoryIndex(ctx, uiLang);
        }

        if (this.index != null) {

            SQLiteDatabase db = null;

            try {

                loadCategories(ctx);

            }
            catch (SQLiteException e) {

                // Writes version -1 to the file so that the helper, built with forced upgrade,
                // sees it as older than DATABASE_VERSION and recopies it from assets when
                // loadCategories reopens it. Entries added before the failure stay in the array,
                // and the second pass skips their ids. A second SQLiteException leaves the
                // constructor.
                try {

                    OfflineCategoryDbOpenHelper dbOpenHelper = new OfflineCategoryDbOpenHelper(ctx);

                    db = dbOpenHelper.getWritableDatabase();
                    db.setVersion(-1);
                    db.close();
                    // db is nulled after closing, so the finally block closes it only if
                    // setVersion or close threw.
                    db = null;

                    dbOpenHelper.close();

                    loadCategories(ctx);

                }
                finally {

                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    private void loadCategories(Context ctx) {

        Logger.d("OfflineCategorySingleton", "start to load db");

        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            OfflineCategoryDbOpenHelper dbOpenHelper = new OfflineCategoryDbOpenHelper(ctx);
            // A NullPointerException raised during this open is not converted, because only
            // getWritableDatabase is overridden in the helper.
            db = dbOpenHelper.getReadableDatabase();

            String queryString = "SELECT " + OfflineCategoryDatabase.Projection.SQL_SELECT + " FROM " + OfflineCategorySingleton.OfflineCategoryDatabase.TABLE_NAME;

            c = db.rawQuery(queryString, null);

            // moveToFirst is false on an empty table, which leaves only the saved-places category.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {

                    Integer objTypeId, cat1Id, cat2Id;

                    // Ids are boxed so that a NULL column means no category rather than id 0.
                    if (c.isNull(OfflineCategoryDatabase.Projection.COL_OBJ_TYPE_ID)) {
                        objTypeId = null;
                    }
                    else {
                        objTypeId = c.getInt(OfflineCategoryDatabase.Projection.COL_OBJ_TYPE_ID);
                    }

                    if (c.isNull(OfflineCategoryDatabase.Projection.COL_CAT1_ID)) {
                        cat1Id = null;
                    }
                    else {
                        cat1Id = c.getInt(OfflineCategoryDatabase.Projection.COL_CAT1_ID);
                    }

                    if (c.isNull(OfflineCategoryDatabase.Projection.COL_CAT2_ID)) {
                        cat2Id = null;
                    }
                    else {
                        cat2Id = c.getInt(OfflineCategoryDatabase.Projection.COL_CAT2_ID);
                    }

                    // Each id gets an OfflineCategory built from the first row that names it, and
                    // later rows with the same id are skipped. For example, rows (cat1 5, cat2 12,
                    // type 300) and (cat1 5, cat2 12, type 301) create 5, 12 and 300 from the
                    // first row and only 301 from the second.
                    if (cat1Id != null && categories.get(cat1Id) == null) {
                        categories.put(cat1Id, new OfflineCategory(cat1Id, c, this));
                    }

                    if (cat2Id != null && categories.get(cat2Id) == null) {
                        categories.put(cat2Id, new OfflineCategory(cat2Id, c, this));
                    }

                    if (objTypeId != null && categories.get(objTypeId) == null) {
                        categories.put(objTypeId, new OfflineCategory(objTypeId, c, this));
                    }

                    c.moveToNext();
                }
            }
        }
        finally {
            // Cursor and database are closed even when the query throws, before the exception
            // reaches the constructor's recovery.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // Add on the manual Category for Saved Places
        final OfflineCategory userPinCategory = new OfflineCategory(100001, ctx.getString(R.string.saved_place), ctx.getString(R.string.saved_places), Integer.MAX_VALUE, true, null, 1, null);

        // This entry is added after the database rows, so it exists even for an empty table, and
        // it replaces any row category that has id 100001.
        categories.put(userPinCategory.getCategoryId(), userPinCategory);

        this.displayedTopLevelCategories = new ArrayList<>();

        int numCats = categories.size();

        // valueAt walks the SparseArray in ascending id order. Every category, the saved-places
        // one included, gets its image ids cached, and the level-1 categories that are not hidden
        // are collected.
        for (int i = 0; i < numCats; i++) {

            OfflineCategory cat = categories.valueAt(i);

            // setup caches for icons
            cacheCategoryImages(ctx, cat.getCategoryId());

            if (cat.getLevel() == 1) {
                if (!cat.isHideFromList()) {
                    this.displayedTopLevelCategories.add(cat);
                }
            }
        }

        // Sorts ascending by sort order. Collections.sort is stable, so ties keep ascending id
        // order, and only OfflineCategory instances reach this list.
        Collections.sort(this.displayedTopLevelCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                if (lhs instanceof OfflineCategory && rhs instanceof OfflineCategory) {
                    return Integer.valueOf(((OfflineCategory) lhs).getSortOrder()).compareTo(((OfflineCategory) rhs).getSortOrder());
                }
                else {
                    return 0;
                }
            }
        });

        Logger.d("OfflineCategorySingleton", "finished to load db");
    }

    /**
     * Returns null for an id that was not loaded.
     */
    public OfflineCategory getCategory(int categoryId) {
        return this.categories.get(categoryId);
    }

    /**
     * Returns the stored list itself, so a change made by one caller is seen by every later
     * caller.
     */
    public List<Category> getDisplayedTopLevelCategories() {
        return this.displayedTopLevelCategories;
    }

    /**
     * Returns an empty list when no index was obtained; the lock serialises searches on the shared
     * index.
     */
    synchronized public List<Hit<CategoryIndexable>> searchForCategory(SearchQuery searchQuery) {

        if (this.index == null) {
            return new ArrayList<>();
        }

        return this.index.search(searchQuery).hits;

    }

    /**
     * Maps each predefined kind to a fixed id constant of OfflineCategory. The result is null if
     * that id was not loaded, and an enum value with no case throws IllegalArgumentException.
     */
    public OfflineCategory getPredefinedCategory(Category.PredefinedAbstractCategory abstractCategory) {
        OfflineCategory category;
        switch (abstractCategory) {

            case HOTEL:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_ID_ACCOMMODATION);
                break;
            case WIKI:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_WIKI);
                break;
            case SUBWAY_ENTRANCE:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_SUBWAY_ENTRANCE);
                break;
            case PROFESSIONAL_AND_OTHER_PLACES:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_PROFESSIONAL_AND_OTHER_PLACES);
                break;
            case FOOD:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_FOOD);
                break;
            case NIGHTLIFE_SPOT:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_NIGHTLIFE_SPOT);
                break;
            case OUTDOOR_AND_RECREATION:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_OUTDOOR_AND_RECREATION);
                break;
            case ARTS_AND_ENTERTAINMENT:
                category = getCategory(OfflineCategory.OFFLINE_CATEGORY_ARTS_AND_ENTERTAINMENT);
                break;
            default:
                throw new IllegalArgumentException("Enum Type not handled!");
        }

        return category;
    }

    public int getCategoryImage(int catId) {
        // SparseIntArray.get returns 0 for an unknown id, the same value as a missing drawable.
        return this.categoryImageCache.get(catId);
    }

    public int getNewCategoryImage(int catId) {
        return this.newCategoryImageCache.get(catId);
    }

    /**
     * Looks up drawables by name; catId 42, for example, gives mapcat_42 and ic_cat42.
     * getIdentifier returns 0 when no such drawable exists, and the indexOfKey checks skip ids
     * already cached.
     */
    private void cacheCategoryImages(Context ctx, int catId) {
        if (this.categoryImageCache.indexOfKey(catId) < 0) {
            this.categoryImageCache.put(catId, ctx.getResources().getIdentifier("mapcat_" + catId, "drawable", ctx.getPackageName()));
        }

        if (this.newCategoryImageCache.indexOfKey(catId) < 0) {
            this.newCategoryImageCache.put(catId, ctx.getResources().getIdentifier("ic_cat" + Integer.valueOf(catId).toString(), "drawable", ctx.getPackageName()));
        }
    }

}
