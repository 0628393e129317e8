/*
 * Serves a read-only catalogue of downloadable maps from a local SQLite database, organised by
 * continent, country, state and category. Each request URI is turned into an integer code by the
 * contract's UriMatcher. getType maps that code to a MIME type, and query passes it to
 * buildExpandedSelection to get a SelectionBuilder. The builder helpers pick a table or join, add
 * id filters read from the URI, and register computed columns that fall back from a localized
 * column to its English one. Insert, update and delete never touch the database.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.util.SelectionBuilder;

import java.util.Arrays;

public class AvailableMapsProvider extends ContentProvider {

    /**
     * Set once in onCreate and shared by every query; all reads go through getReadableDatabase
     * below rather than using the helper directly.
     */
    private AvailableMapsDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Only the helper is built here; no database is opened in this method.
        mOpenHelper = new AvailableMapsDatabase(context);
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull final Uri uri) {
        // The same code space drives buildExpandedSelection, so a code added to the matcher needs
        // a case both here and there. Several codes share one MIME type; for example, 103, 105,
        // 107 and 109 all report the map list type.
        final int match = AvailableMapsContract.getUriMatcher().match(uri);
        switch (match) {
            case 100:
                return AvailableMapsContract.Continents.getContentType();
            case 101:
                return AvailableMapsContract.Continents.getContentTypeItem();
            case 102:
                return AvailableMapsContract.Countries.getContentType();
            case 103:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 104:
                return AvailableMapsContract.Categories.getContentType();
            case 105:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 106:
                return AvailableMapsContract.States.getContentType();
            case 107:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 108:
                return AvailableMapsContract.Categories.getContentType();
            case 109:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 200:
                return AvailableMapsContract.Countries.getContentType();
            case 201:
                return AvailableMapsContract.Countries.getContentTypeItem();
            case 202:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 203:
                return AvailableMapsContract.Categories.getContentType();
            case 204:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 205:
                return AvailableMapsContract.States.getContentType();
            case 300:
                return AvailableMapsContract.States.getContentType();
            case 301:
                return AvailableMapsContract.States.getContentTypeItem();
            case 302:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 303:
                return AvailableMapsContract.Categories.getContentType();
            case 304:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 400:
                return AvailableMapsContract.Categories.getContentType();
            case 401:
                return AvailableMapsContract.Categories.getContentTypeItem();
            case 500:
                return AvailableMapsContract.AvailableMaps.getContentType();
            case 501:
                return AvailableMapsContract.AvailableMaps.getContentTypeItem();
            case 502:
                return AvailableMapsContract.Countries.getContentType();
            case 503:
                return AvailableMapsContract.States.getContentType();
            case 504:
                return AvailableMapsContract.Categories.getContentType();
            case 505:
                return AvailableMapsContract.AvailableMaps.getContentTypeItem();
            case 506:
                return AvailableMapsContract.AvailableMaps.getContentTypeItem();
            // An unmatched URI throws instead of returning null, so callers see a failure rather
            // than an unknown type.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Opens the database for reading and retries once after a failed open. If the first open
     * throws SQLiteException, the stored schema version is reset and the helper reopens, so a
     * database file the helper cannot open goes through the helper's version handling again
     * instead of failing every query.
     */
    private SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase readableDatabase = null;
        try {
            readableDatabase = mOpenHelper.getReadableDatabase();
        } catch (final SQLiteException se1) {
            // reset the stored schema version, then reopen the database
            boolean deleteAllData = false;
            SQLiteDatabase writableDatabase = null;
            try {
                // A writable handle is needed because setVersion writes the SQLite user_version
                // value.
                writableDatabase = mOpenHelper.getWritableDatabase();
                // Version 0 is the value SQLite reports for a database whose version was never
                // set.
                writableDatabase.setVersion(0);
                writableDatabase.close();
                writableDatabase = null;

                // Closing the helper drops any connection it still holds, so the next call opens
                // the file again and reads the reset version.
                mOpenHelper.close();

                // If this second open also throws, the exception leaves the method through the
                // catch below.
                readableDatabase = mOpenHelper.getReadableDatabase();
            } catch (final Throwable throwable) {
                // writableDatabase is set back to null right after it closes, so this only closes
                // a handle that was opened but not yet closed when the failure happened.
                if (writableDatabase != null) {
                    writableDatabase.close();
                }
                throw throwable;
            }
            if (deleteAllData) {
                writableDatabase.close();
            }
        }
        return readableDatabase;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Arrays.toString prints "null" for a null projection, so logging never throws here.
        Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        // Opened before the URI is matched, so a database failure surfaces even for a URI that
        // would later be rejected.
        final SQLiteDatabase db = getReadableDatabase();
        final int match = AvailableMapsContract.getUriMatcher().match(uri);

        final Cursor c;
        // Codes 104, 108, 203 and 303 are the category lists built by categoriesOfCountry and
        // categoriesOfState. Those join categories through maps, so a category appears once for
        // each matching map. These codes call the longer query overload with true as its leading
        // argument, two nulls, the sort order and a null last argument.
        switch (match) {
            case 104:
            case 108:
            case 203:
            case 303:
                final SelectionBuilder builder = buildExpandedSelection(uri, match);
                c = builder.where(selection, selectionArgs).query(db, true, projection, null, null, sortOrder, null);
                break;
            // Every other code, including unknown ones, goes through the same builder;
            // buildExpandedSelection throws for an unknown code before any SQL runs. Caller
            // selection and arguments are added on top of the filters the builder already holds.
            default:
                final SelectionBuilder builder2 = buildExpandedSelection(uri, match);
                c = builder2.where(selection, selectionArgs).query(db, projection, sortOrder);
        }
        return c;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        // Writes are not supported: nothing is stored and null is returned as the new row URI.
        return null;
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // No rows are changed; the count is always 0.
        return 0;
    }

    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        // No rows are removed; the count is always 0.
        return 0;
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested {@link Uri}. This is usually only used by {@link #query}, since it performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(final Uri uri, final int match) {
        // One fresh builder per call; every helper below adds to it and returns that same
        // instance, so the nested calls build up one selection.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            // Ids come from URI segments through the contract's parsers. The full five-table join
            // is used so the country, state and category alias columns have source tables.
            case 109: {
                final int stateId = AvailableMapsContract.Continents.getStateId(uri);
                final int categoryId = AvailableMapsContract.Continents.getCategoryId(uri);
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfStateAndCategory(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id", stateId, categoryId))));
            }
            case 105: {
                final int countryId = AvailableMapsContract.Continents.getCountryId(uri);
                final int categoryId = AvailableMapsContract.Continents.getCategoryId(uri);
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountryAndCategory(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id", countryId, categoryId))));
            }
            case 107: {
                final int stateId = AvailableMapsContract.Continents.getStateId(uri);
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfState(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id", stateId))));
            }
            // Uses the same helper as code 303, but reads the state id with the Continents parser
            // instead of the States one.
            case 108: {
                final int stateId = AvailableMapsContract.Continents.getStateId(uri);
                return categoriesOfState(builder, stateId);
            }
            // Countries with no states give no rows here, because statesOfCountry uses an inner
            // join.
            case 106: {
                final int countryId = AvailableMapsContract.Continents.getCountryId(uri);
                return statesOfCountry(builder, countryId);
            }
            case 104: {
                final int countryId = AvailableMapsContract.Continents.getCountryId(uri);
                return categoriesOfCountry(builder, countryId);
            }
            case 103: {
                final int countryId = AvailableMapsContract.Continents.getCountryId(uri);
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(availableMapsOfCountry(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id", countryId))));
            }
            // Countries can name two continents. For a continent id of 7, the filter binds "7",
            // and a country whose continent2 is 7 is returned along with those whose continent1 is
            // 7. A continent with no countries still gives one row whose country columns are null.
            case 102: {
                final int continentId = AvailableMapsContract.Continents.getId(uri);
                return mapMetaColumnsCountries(builder.table("continents left outer join countries on continents._id = countries.continent1 or continents._id = countries.continent2").where("continents._id=?", String.valueOf(continentId)));
            }
            case 101: {
                final int continentId = AvailableMapsContract.Continents.getId(uri);
                return mapMetaColumnsContinents(builder.table("continents").where("continents._id=?", String.valueOf(continentId)));
            }
            // Whole table with no filter; the caller's selection is the only restriction.
            case 100:
                return mapMetaColumnsContinents(builder.table("continents"));
            case 205: {
                final int id = AvailableMapsContract.Countries.getId(uri);
                return statesOfCountry(builder, id);
            }
            // This join has no states table, so unlike code 105 only the map aliases are
            // registered.
            case 204: {
                final int countryId = AvailableMapsContract.Countries.getId(uri);
                final int categoryId = AvailableMapsContract.Countries.getCategoryId(uri);
                return availableMapsOfCountryAndCategory(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join categories on maps.category_id = categories._id", countryId, categoryId);
            }
            case 203: {
                final int id = AvailableMapsContract.Countries.getId(uri);
                return categoriesOfCountry(builder, id);
            }
            // Joins countries only, which is all availableMapsOfCountry filters on.
            case 202: {
                final int id = AvailableMapsContract.Countries.getId(uri);
                return availableMapsOfCountry(builder, "maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id", id);
            }
            case 201: {
                final int id = AvailableMapsContract.Countries.getId(uri);
                return mapMetaColumnsCountries(builder.table("countries").where("countries._id=?", String.valueOf(id)));
            }
            case 200:
                return mapMetaColumnsCountries(builder.table("countries"));
            // The join starts from states, so a state with no maps still gives one row whose map
            // columns are null.
            case 302: {
                final int stateId = AvailableMapsContract.States.getId(uri);
                return availableMapsOfState(builder, "states left outer join maps on states._id = maps.state_id", stateId);
            }
            case 303: {
                final int stateId = AvailableMapsContract.States.getId(uri);
                return categoriesOfState(builder, stateId);
            }
            case 304: {
                // The extra categories._id filter drops the null row a map-less state would give,
                // since a null id never equals the bound value.
                final int stateId = AvailableMapsContract.States.getId(uri);
                final int categoryId = AvailableMapsContract.States.getCategoryId(uri);
                return availableMapsOfStateAndCategory(builder, "states left outer join maps on states._id = maps.state_id left outer join categories on maps.category_id = categories._id", stateId, categoryId);
            }
            case 301: {
                final int stateId = AvailableMapsContract.States.getId(uri);
                return mapMetaColumnsStates(builder.table("states").where("states._id=?", String.valueOf(stateId)));
            }
            case 300:
                return mapMetaColumnsStates(builder.table("states"));
            case 401: {
                int id = AvailableMapsContract.Categories.getId(uri);
                return mapMetaColumnsCategories(builder.table("categories").where("categories._id=?", String.valueOf(id)));
            }
            case 400: {
                return mapMetaColumnsCategories(builder.table("categories"));
            }
            // Single map by id; no joins, so only the map aliases apply.
            case 501: {
                int id = AvailableMapsContract.AvailableMaps.getId(uri);
                return mapMetaColumnsAvailableMaps(builder.table("maps").where("maps._id=?", String.valueOf(id)));
            }
            // Without the not-null filter, a map with no country would still give one row of null
            // country columns from the left join. With it, such a map gives no rows.
            case 502: {
                int id = AvailableMapsContract.AvailableMaps.getId(uri);
                return mapMetaColumnsCountries(builder.table("maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id")
                        .where("maps._id=?", String.valueOf(id))
                        .where("countries._id is not null"));
            }
            // Same reasoning as above: a map with no state gives an empty cursor instead of a row
            // of nulls.
            case 503: {
                int id = AvailableMapsContract.AvailableMaps.getId(uri);
                return mapMetaColumnsStates(builder.table("maps left outer join states on maps.state_id = states._id")
                        .where("maps._id=?", String.valueOf(id))
                        .where("states._id is not null")
                );
            }
            // A map whose category_id matches no category gives no rows rather than one null
            // category row.
            case 504: {
                int id = AvailableMapsContract.AvailableMaps.getId(uri);
                return mapMetaColumnsCategories(builder.table("maps left outer join categories on maps.category_id = categories._id")
                        .where("maps._id=?", String.valueOf(id))
                        .where("categories._id is not null"));
            }

            case 506: {
                // The normalized term is wrapped in wildcards for a substring match. If
                // normalizeSearchTerm returns "berl", the pattern becomes "%berl%" and is bound
                // four times, once for each of the two localized and two English name columns.
                final String searchTerm = "%" + StringHelper.normalizeSearchTerm(AvailableMapsContract.AvailableMaps.getSearchTerm(uri)) + "%";
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(mapMetaColumnsAvailableMaps(builder.table("maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id")
                        .where(AvailableMapsContract.AvailableMaps.getLocalizedNameColumn() + " like ? or maps.name_en like ? or " + AvailableMapsContract.AvailableMaps.getLocalizedSearchableNameColumn() + " like ? or maps.name_en_searchable like ?", searchTerm, searchTerm, searchTerm, searchTerm)))));
            }
            // Every map, with only the map aliases registered.
            case 500:
                return mapMetaColumnsAvailableMaps(builder.table("maps"));
            // The condition "0" is false for every row, so this returns the full joined column set
            // with an empty cursor.
            case 505: {
                return mapMetaColumnsCountries(mapMetaColumnsStates(mapMetaColumnsCategories(mapMetaColumnsAvailableMaps(builder.table("maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join states on maps.state_id = states._id left outer join categories on maps.category_id = categories._id").where("0")))));
            }
            // Mirrors the default in getType.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * The table passed in must include a join that provides the countries alias, because the
     * filter is on countries._id.
     */
    private SelectionBuilder availableMapsOfCountry(SelectionBuilder builder, String table, int countryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table).where("countries._id=?", String.valueOf(countryId)));
    }

    /**
     * Returns one row per map of the country, so the same category repeats; query adds its flag
     * for these codes. Categories are left-joined, so a map with no category gives a row with null
     * category columns.
     */
    private SelectionBuilder categoriesOfCountry(SelectionBuilder builder, int countryId) {
        return mapMetaColumnsCategories(builder.table("maps left outer join maps_countries on maps._id = maps_countries.map_id left outer join countries on maps_countries.country_id = countries._id left outer join categories on maps.category_id = categories._id")
                .where("countries._id=?", String.valueOf(countryId)));
    }

    /**
     * The table must provide both countries and categories. Both filters must match, so rows where
     * the left join left either id null are excluded.
     */
    private SelectionBuilder availableMapsOfCountryAndCategory(SelectionBuilder builder, String table, int countryId, int categoryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("countries._id=?", String.valueOf(countryId))
                .where("categories._id=?", String.valueOf(categoryId))
        );
    }

    /**
     * The inner join means only countries that have at least one state give rows, one row per
     * state.
     */
    private SelectionBuilder statesOfCountry(SelectionBuilder builder, int countryId) {
        return mapMetaColumnsStates(
        builder.table("countries inner join states on countries._id = states.country_id")
                .where("countries._id=?", String.valueOf(countryId)));
    }

    /**
     * The table must provide the states alias; callers pass either the full map join or a join
     * that starts from states.
     */
    private SelectionBuilder availableMapsOfState(SelectionBuilder builder, String table, int stateId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("states._id=?", String.valueOf(stateId)));
    }

    /**
     * Starts from states, so a state with no maps gives one row with null category columns; a
     * state with several maps in one category repeats that category.
     */
    private SelectionBuilder categoriesOfState(SelectionBuilder builder, int stateId) {
        return mapMetaColumnsCategories(builder.table("states left outer join maps on states._id = maps.state_id left outer join categories on maps.category_id = categories._id")
                .where("states._id=?", String.valueOf(stateId)));
    }

    /**
     * As with the country version, both ids must match, so null rows from the left joins drop out.
     */
    private SelectionBuilder availableMapsOfStateAndCategory(SelectionBuilder builder, String table, int stateId, int categoryId) {
        return mapMetaColumnsAvailableMaps(builder.table(table)
                .where("states._id=?", String.valueOf(stateId))
                .where("categories._id=?", String.valueOf(categoryId))
        );
    }

    /**
     * Each mapMetaColumns helper registers aliases that query projections can ask for by name.
     * coalesce returns its first non-null argument, so a continent with no localized name gets
     * continents.name_en in continents_name_localized.
     */
    private SelectionBuilder mapMetaColumnsContinents(SelectionBuilder builder) {
        builder.map("continents_name_localized",
                "coalesce(" + AvailableMapsContract.Continents.getLocalizedNameColumn() + ",continents.name_en)"
        );
        return builder;
    }

    /**
     * Same fallback for countries, from the contract's localized name column to countries.name_en.
     */
    private SelectionBuilder mapMetaColumnsCountries(SelectionBuilder builder) {
        builder.map("countries_name_localized",
                "coalesce(" + AvailableMapsContract.Countries.getLocalizedNameColumn() + ",countries.name_en)"
        );
        return builder;
    }

    /**
     * Same fallback for states, ending in states.name_en.
     */
    private SelectionBuilder mapMetaColumnsStates(SelectionBuilder builder) {
        builder.map("states_name_localized",
                "coalesce(" + AvailableMapsContract.States.getLocalizedNameColumn() + ",states.name_en)"
        );
        return builder;
    }

    /**
     * Registers both plural and singular category names, each with its own English fallback.
     */
    private SelectionBuilder mapMetaColumnsCategories(SelectionBuilder builder) {
        builder
                .map("categories_name_localized",
                "coalesce(" + AvailableMapsContract.Categories.getLocalizedNameColumn() + ",categories.name_en)"
        );
        // The singular alias falls back to name_en_singular, not to name_en.
        builder
                .map("categories_name_localized_singular",
                "coalesce(" + AvailableMapsContract.Categories.getLocalizedSingularNameColumn() + ",categories.name_en_singular)"
        );
        return builder;
    }


    /**
     * Only the name alias has an English fallback.
     */
    private SelectionBuilder mapMetaColumnsAvailableMaps(SelectionBuilder builder) {
        builder.map("maps_name_localized",
                "coalesce(" + AvailableMapsContract.AvailableMaps.getLocalizedNameColumn() + ",maps.name_en)"
        );
        // These three aliases map straight to the contract's localized columns with no coalesce,
        // so they are null wherever that localized value is null.
        builder.map("maps_download_size_localized", AvailableMapsContract.AvailableMaps.getLocalizedDownloadSizeColumn());
        builder.map("maps_wiki_article_localized", AvailableMapsContract.AvailableMaps.getLocalizedWikiArticleColumn());
        builder.map("maps_wiki_download_size_localized", AvailableMapsContract.AvailableMaps.getLocalizedWikiDownloadSizeColumn());
        return builder;
    }
}
