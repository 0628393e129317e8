/*
 * Opens a bundled SQLite database of available maps through SQLiteAssetHelper, which copies the
 * database file from the app's assets on first open. The constructor turns on forced upgrade, so a
 * change of version replaces the stored copy with the asset file. getWritableDatabase turns a
 * NullPointerException from the helper into an SQLiteException. The nested Joins strings are table
 * expressions linking maps with countries, states, continents and categories.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class AvailableMapsDatabase extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "AvailableMaps.sqlite";

    /**
     * Raising this value, together with the forced upgrade set in the constructor, makes the
     * helper overwrite the on-device copy with the asset file instead of running upgrade scripts.
     */
    private static final int DATABASE_VERSION = 1;

    public AvailableMapsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        setForcedUpgrade();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The helper can fail with a NullPointerException while opening, so it is rethrown as an
        // SQLiteException with the original as its cause, leaving callers one failure type to
        // catch.
        try {
            return super.getWritableDatabase();
        }
        catch(NullPointerException e) {
            throw new SQLiteException("Could not open database", e);
        }
    }

    interface Joins {
        /**
         * A country may belong to two continents through continent1 and continent2, so it appears
         * once under each; the left outer join also keeps continents that have no countries.
         */
        String CONTINENTS_JOIN_COUNTRIES = "continents left outer join countries on continents._id = countries.continent1 or continents._id = countries.continent2";
        /**
         * maps_countries links maps and countries many-to-many, so a map covering three countries
         * gives three rows, and a map with none gives one row with null country columns.
         */
        String COUNTRIES_JOIN_AVAILABLE_MAPS = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id";
        String STATES_JOIN_AVAILABLE_MAPS = "states left outer join maps on states._id = maps.state_id";
        /**
         * The inner join drops countries that have no states.
         */
        String COUNTRIES_INNER_JOIN_STATES = "countries inner join states on countries._id = states.country_id";
        String AVAILABLE_MAPS_JOIN_COUNTRIES = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id";
        String AVAILABLE_MAPS_JOIN_STATES = "maps left outer join states on maps.state_id = states._id";
        String AVAILABLE_MAPS_JOIN_COUNTRIES_STATES = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id";
        String COUNTRIES_JOIN_CATEGORIES = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join categories on maps.category_id = categories._id";
        String STATES_JOIN_CATEGORIES = "states left outer join maps on states._id = maps.state_id left outer join categories on maps.category_id = categories._id";
        String AVAILABLE_MAPS_JOIN_CATEGORIES = "maps left outer join categories on maps.category_id = categories._id";
        String AVAILABLE_MAPS_JOIN_COUNTRIES_STATES_CATEGORIES = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id";
        String COUNTRIES_JOIN_CATEGORIES_AVAILABLE_MAPS = "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join categories on maps.category_id = categories._id";
        String STATES_JOIN_CATEGORIES_AVAILABLE_MAPS = "states left outer join maps on states._id = maps.state_id left outer join categories on maps.category_id = categories._id";
    }
}
