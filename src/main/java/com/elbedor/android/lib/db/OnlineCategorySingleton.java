/*
 * Loads the online category tree from an asset-backed SQLite table into a map keyed by string id,
 * then builds the sorted list of level-1 categories that have a sort order. Loading runs once, in
 * the constructor of the lazily created single instance. If it throws SQLiteException, the
 * database version is reset to -1 and the load is repeated once, and a second failure propagates.
 * After that, lookups only read the map and the list.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.online.OnlineCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineCategorySingleton {

    private static OnlineCategorySingleton instance = null;

    /**
     * The first call does the database read on the calling thread.
     */
    public static OnlineCategorySingleton getInstance() {
        if (instance == null) {
            instance = new OnlineCategorySingleton(CityMaps2GoApplication.get());
        }
        return instance;
    }

    public interface OnlineCategoryDatabase {

        String TABLE_NAME = "ulm_category_tree";

        interface ColNames {

            String CATEGORY_ID = "category_id";
            String CATEGORY_LEVEL = "category_level";
            String NAME_EN = "name_en";
            String NAME_DE = "name_de";
            String NAME_FR = "name_fr";
            String NAME_ES = "name_es";
            String NAME_IT = "name_it";
            String NAME_EN_PLURAL = "name_en_plural";
            String NAME_DE_PLURAL = "name_de_plural";
            String NAME_FR_PLURAL = "name_fr_plural";
            String NAME_ES_PLURAL = "name_es_plural";
            String NAME_IT_PLURAL = "name_it_plural";
            String OLD_CATEGORY_ID = "old_category_id";
            String SORT_ORDER = "sort_order";
            String PARENT_CATEGORY_ID = "parent_category_id";

        }

        interface Projection {

            /**
             * The positions below describe the columns of the cursor built from this select, so
             * changing the select order requires renumbering them.
             */
            String SQL_SELECT = ColNames.CATEGORY_ID + "," + ColNames.CATEGORY_LEVEL + "," +
                    ColNames.NAME_EN + "," + ColNames.NAME_DE + "," + ColNames.NAME_FR + "," + ColNames.NAME_ES + "," + ColNames.NAME_IT + "," +
                    ColNames.NAME_EN_PLURAL + "," + ColNames.NAME_DE_PLURAL + "," + ColNames.NAME_FR_PLURAL + "," + ColNames.NAME_ES_PLURAL + "," + ColNames.NAME_IT_PLURAL + "," +
                    ColNames.OLD_CATEGORY_ID + "," + ColNames.SORT_ORDER + "," + ColNames.PARENT_CATEGORY_ID;

            /*
             * The column number indices from the cursor.
             */
            int CATEGORY_ID = 0;
            int CATEGORY_LEVEL = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int NAME_EN_PLURAL = 7;
            int NAME_DE_PLURAL = 8;
            int NAME_FR_PLURAL = 9;
            int NAME_ES_PLURAL = 10;
            int NAME_IT_PLURAL = 11;
            int OLD_CATEGORY_ID = 12;
            int SORT_ORDER = 13;
            int PARENT_CATEGORY_ID = 14;

        }

    }

    /**
     * Keyed by the string category id; a later row with the same id replaces the earlier one.
     */
    private Map<String, OnlineCategory> categories = new HashMap<>();

    private List<Category> displayedTopLevelCategories;

    private OnlineCategorySingleton(Context ctx) {

        SQLiteDatabase db = null;

        try {
            loadCategories(ctx);
        }
        catch (SQLiteException e) {
            try {
                // Writes version -1 so that the forced-upgrade helper treats the file as outdated
                // and recopies it from assets when loadCategories reopens it. Categories already
                // put in the map before the failure remain, and the second pass may replace them.
                OnlineCategoryDbOpenHelper dbOpenHelper = new OnlineCategoryDbOpenHelper(ctx);

                db = dbOpenHelper.getWritableDatabase();
                db.setVersion(-1);
                db.close();
                // Nulling db lets the finally block close it only if setVersion or close threw.
                db = null;
                dbOpenHelper.close();
                loadCategories(ctx);
            }
            finally {
                if (db != null)
                    db.close();
            }
        }
    }

    private void loadCategories(Context ctx) {
        Logger.d("OnlineCategorySingleton", "start to load db");

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            OnlineCategoryDbOpenHelper dbOpenHelper = new OnlineCategoryDbOpenHelper(ctx);
            db = dbOpenHelper.getReadableDatabase();
            // Rows arrive in ascending level order, so every lower-level category is built and
            // stored before any category of a higher level.
            String queryString = "SELECT " + OnlineCategoryDatabase.Projection.SQL_SELECT + " FROM " + OnlineCategorySingleton.OnlineCategoryDatabase.TABLE_NAME
                    + " ORDER BY " + OnlineCategoryDatabase.ColNames.CATEGORY_LEVEL + " ASC";

            c = db.rawQuery(queryString, null);

            // An empty table leaves both the map and the top-level list empty.
            if (c != null && c.moveToFirst()) {

                while (!c.isAfterLast()) {

                    OnlineCategory onlineCategory = new OnlineCategory(c, this);
                    categories.put(onlineCategory.getCategoryId(), onlineCategory);

                    c.moveToNext();
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }

        }

        this.displayedTopLevelCategories = new ArrayList<>();

        // HashMap iteration order is unspecified, so the final order comes only from the sort
        // below. Level-1 categories with a null sort order are left out, so the comparator never
        // receives a null sort order.
        for (OnlineCategory cat : categories.values()) {
            if (cat.getLevel() == 1) {
                if (cat.getSortOrder() != null) {
                    this.displayedTopLevelCategories.add(cat);
                }
            }
        }

        // Sorts by the natural ordering of getSortOrder; entries with equal sort orders keep
        // whatever order the HashMap produced.
        Collections.sort(this.displayedTopLevelCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                if (lhs instanceof OnlineCategory && rhs instanceof OnlineCategory) {
                    return ((OnlineCategory) lhs).getSortOrder().compareTo(((OnlineCategory) rhs).getSortOrder());
                }
                else {
                    return 0;
                }
            }
        });

        Logger.d("OnlineCategorySingleton", "finished to load db");
    }

    /**
     * Returns null for an unknown id.
     */
    public OnlineCategory getCategory(String categoryId) {
        return this.categories.get(categoryId);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Category> getDisplayedTopLevelCategories() {
        return this.displayedTopLevelCategories;
    }

    /**
     * Maps each predefined kind to a fixed id string in the tree. The result is null if the table
     * lacks that id, and an enum value with no case throws IllegalArgumentException.
     */
    public OnlineCategory getPredefinedCategory(Category.PredefinedAbstractCategory abstractCategory) {
        OnlineCategory category;
        switch (abstractCategory) {

            case HOTEL:
                category = getCategory("4bf58dd8d48988d1fa93_ulm");
                break;
            case WIKI:
                category = getCategory("11e5a4515752569e6911_ulm");
                break;
            case SUBWAY_ENTRANCE:
                category = getCategory("11e59799a357ba6625bc_ulm");
                break;
            case PROFESSIONAL_AND_OTHER_PLACES:
                category = getCategory("4d4b7105d754a06375d81259");
                break;
            case FOOD:
                category = getCategory("4d4b7105d754a06374d81259");
                break;
            case NIGHTLIFE_SPOT:
                category = getCategory("4d4b7105d754a06376d81259");
                break;
            case OUTDOOR_AND_RECREATION:
                category = getCategory("4d4b7105d754a06377d81259");
                break;
            case ARTS_AND_ENTERTAINMENT:
                category = getCategory("4d4b7104d754a06370d81259");
                break;
            default:
                throw new IllegalArgumentException("Enum Type not handled!");
        }

        return category;
    }

}
