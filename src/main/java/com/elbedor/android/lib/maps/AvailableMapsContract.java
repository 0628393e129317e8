/*
 * Defines the content-provider contract for maps data, covering continents, countries, states,
 * categories and maps, under the authority formed from the application id plus ".availablemaps".
 * Each nested table class builds URIs by appending segments to a lazily cached base URI.
 * getUriMatcher registers every path pattern with a distinct integer token, so one match call is
 * enough to dispatch a request. The parse helpers read ids back out of those URIs by fixed segment
 * position, so builders, patterns and helpers must all keep the same segment layout. Column names
 * are table-qualified so they survive SQL joins, and the localized-column helpers choose among
 * English, German, French, Spanish and Italian columns from the current UI language, falling back
 * to English.
 */
package com.elbedor.android.lib.maps;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Holds three lazily built static values that every nested class shares. Each is created on first
 * use under the outer class lock and then reused, so the application id is read once and later
 * changes to it are not picked up.
 */
public class AvailableMapsContract {
    /**
     * Cached authority string. It stays null until getContentAuthority first runs, and every URI,
     * MIME type and matcher entry below is derived from it.
     */
    private static String contentAuthority = null;
    private static Uri baseContentUri = null;
    /**
     * Cached matcher. It is filled with all patterns on the first getUriMatcher call and never
     * rebuilt, so a new path constant in a table class also needs its own addURI line there.
     */
    private static UriMatcher uriMatcher = null;

    /**
     * Returns the authority, building it once from the application id; for example an id of
     * com.example.app gives com.example.app.availablemaps. The method is synchronized on the outer
     * class so concurrent first callers share one initialization.
     */
    private static synchronized String getContentAuthority() {
        if (contentAuthority == null) {
            // The system routes content URIs by authority, so this string must equal the authority
            // under which the provider is registered, or resolved URIs will not reach it.
            contentAuthority = ElbedorBuildConfig.getApplicationId() + ".availablemaps";
        }
        return contentAuthority;
    }

    private static synchronized Uri getBaseContentUri() {
        if (baseContentUri == null) {
            baseContentUri = Uri.parse("content://" + getContentAuthority());
        }
        return baseContentUri;
    }

    /**
     * Registers every pattern with its token on the first call and returns the shared matcher.
     * Continents.getCategoryId and getStateId call it on each use. It is package-private, so only
     * code in this package can match URIs through it.
     */
    static synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            // Giving NO_MATCH as the root code makes the bare authority URI, and any unregistered
            // path, match to -1.
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // This local shadows the field but holds the same value the cached getter returns.
            String contentAuthority = getContentAuthority();

            // In these patterns "#" matches one numeric segment and "*" matches one text segment.
            // Every token must be unique across all tables because match returns a single code;
            // the hundreds digit groups them by table: 1xx continents, 2xx countries, 3xx states,
            // 4xx categories, 5xx maps.
            uriMatcher.addURI(contentAuthority, Continents.PATH, Continents.TOKEN);
            uriMatcher.addURI(contentAuthority, Continents.PATH_ID, Continents.TOKEN_ID);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES, Continents.TOKEN_COUNTRIES);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_CATEGORIES, Continents.TOKEN_COUNTRIES_CATEGORIES);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_STATES, Continents.TOKEN_COUNTRIES_STATES);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_STATES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_STATES_CATEGORIES, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES);
            uriMatcher.addURI(contentAuthority, Continents.PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS, Continents.TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS);
            // Country patterns start at the countries root instead of under a continent, offering
            // the same country-level nesting without a continent filter.
            uriMatcher.addURI(contentAuthority, Countries.PATH, Countries.TOKEN);
            uriMatcher.addURI(contentAuthority, Countries.PATH_ID, Countries.TOKEN_ID);
            uriMatcher.addURI(contentAuthority, Countries.PATH_AVAILABLE_MAPS, Countries.TOKEN_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, Countries.PATH_CATEGORIES, Countries.TOKEN_CATEGORIES);
            uriMatcher.addURI(contentAuthority, Countries.PATH_CATEGORIES_AVAILABLE_MAPS, Countries.TOKEN_CATEGORIES_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, Countries.PATH_STATES, Countries.TOKEN_STATES);
            // State patterns mirror the country ones minus a nested states level. The state id is
            // segment 1 and a category id, when present, is segment 3.
            uriMatcher.addURI(contentAuthority, States.PATH, States.TOKEN);
            uriMatcher.addURI(contentAuthority, States.PATH_ID, States.TOKEN_ID);
            uriMatcher.addURI(contentAuthority, States.PATH_AVAILABLE_MAPS, States.TOKEN_AVAILABLE_MAPS);
            uriMatcher.addURI(contentAuthority, States.PATH_CATEGORIES, States.TOKEN_CATEGORIES);
            uriMatcher.addURI(contentAuthority, States.PATH_CATEGORIES_AVAILABLE_MAPS, States.TOKEN_CATEGORIES_AVAILABLE_MAPS);
            // Categories register only the list and single-item forms; filtering by category
            // happens through the nested categories/#/maps paths of the other roots.
            uriMatcher.addURI(contentAuthority, Categories.PATH, Categories.TOKEN);
            uriMatcher.addURI(contentAuthority, Categories.PATH_ID, Categories.TOKEN_ID);
            // The maps root gives single-map lookups, reverse lookups of a map's countries, states
            // and categories, and the two search forms.
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH, AvailableMaps.TOKEN);
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_ID, AvailableMaps.TOKEN_ID);
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_COUNTRIES, AvailableMaps.TOKEN_COUNTRIES);
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_STATES, AvailableMaps.TOKEN_STATES);
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_CATEGORIES, AvailableMaps.TOKEN_CATEGORIES);
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_EMPTY_SEARCH, AvailableMaps.TOKEN_EMPTY_SEARCH);
            // maps/#/... cannot capture search URIs, because "#" needs a numeric segment and
            // "search" is text; such URIs fall only to these two patterns.
            uriMatcher.addURI(contentAuthority, AvailableMaps.PATH_SEARCH, AvailableMaps.TOKEN_SEARCH);
        }
        return uriMatcher;
    }

    /**
     * URI layout rooted at continents/<id>, with countries, states and categories nested beneath
     * it so that a single URI carries the whole filter chain. The parse helpers in this class read
     * ids back by segment position.
     */
    public static class Continents {
        static final String TABLE = "continents";
        static final String PATH = "continents";
        /**
         * continents/# addresses a single continent, with its id at segment 1.
         */
        static final String PATH_ID = PATH + "/#";
        /**
         * continents/#/countries. From here on segments run: 0 continents, 1 continent id, 2
         * countries, 3 country id, 4 next table name, 5 its id, 6 next table name, 7 its id.
         */
        static final String PATH_COUNTRIES = PATH_ID + "/" + Countries.PATH;
        /**
         * For example, continents/2/countries/7/maps has continent 2 at segment 1 and country 7 at
         * segment 3.
         */
        static final String PATH_COUNTRIES_AVAILABLE_MAPS = PATH_COUNTRIES + "/#/" + AvailableMaps.PATH;
        static final String PATH_COUNTRIES_CATEGORIES = PATH_COUNTRIES + "/#/" + Categories.PATH;
        /**
         * A chain of seven segments ending in maps. The category id lands in segment 5, which
         * getCategoryId reads for this token.
         */
        static final String PATH_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = PATH_COUNTRIES_CATEGORIES + "/#/" + AvailableMaps.PATH;
        /**
         * continents/#/countries/#/states lists the states of one country inside one continent; it
         * carries no state id yet.
         */
        static final String PATH_COUNTRIES_STATES = PATH_COUNTRIES + "/#/" + States.PATH;
        static final String PATH_COUNTRIES_STATES_AVAILABLE_MAPS = PATH_COUNTRIES_STATES + "/#/" + AvailableMaps.PATH;
        /**
         * continents/#/countries/#/states/#/categories puts the state id at segment 5, the same
         * place as in the states/#/maps form, which lets getStateId share one branch for both.
         */
        static final String PATH_COUNTRIES_STATES_CATEGORIES = PATH_COUNTRIES_STATES + "/#/" + Categories.PATH;
        /**
         * The deepest pattern, with eight segments. The category id sits at segment 7 because the
         * state id occupies segment 5.
         */
        static final String PATH_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = PATH_COUNTRIES_STATES_CATEGORIES + "/#/" + AvailableMaps.PATH;

        /**
         * Tokens 100 to 109 are returned by the matcher for the continent patterns above; a
         * dispatcher compares against them, so their values must stay distinct from those of the
         * other tables.
         */
        static final int TOKEN = 100;
        static final int TOKEN_ID = 101;
        static final int TOKEN_COUNTRIES = 102;
        static final int TOKEN_COUNTRIES_AVAILABLE_MAPS = 103;
        static final int TOKEN_COUNTRIES_CATEGORIES = 104;
        static final int TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS = 105;
        static final int TOKEN_COUNTRIES_STATES = 106;
        static final int TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS = 107;
        static final int TOKEN_COUNTRIES_STATES_CATEGORIES = 108;
        static final int TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS = 109;

        /**
         * Lazily cached continents list URI, shared by every builder in this class.
         */
        private static Uri contentUri = null;

        /**
         * Appends "continents" to the base URI once. Builders extend the result through buildUpon,
         * which starts a new builder, and Uri is immutable, so the cached value is never altered.
         */
        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Cached MIME type for list results, of the form
         * vnd.android.cursor.dir/vnd.<authority>.continents.
         */
        private static String contentType = null;

        /**
         * The dir prefix is the platform convention for a cursor that may hold any number of rows,
         * so this type belongs with the list patterns.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        /**
         * Cached MIME type for a single continent, built the same way but with the item prefix.
         */
        private static String contentTypeItem = null;

        /**
         * The item prefix is the platform convention for a cursor of at most one row, which fits
         * the continents/# pattern.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Produces continents/<continentId>, the form matched by PATH_ID, with the id written in
         * decimal.
         */
        public static Uri buildUri(int continentId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(continentId)).build();
        }

        /**
         * Produces continents/<continentId>/countries. Every deeper builder below starts from it,
         * so each result keeps the continent id at segment 1.
         */
        public static Uri buildCountriesUri(int continentId) {
            return buildUri(continentId).buildUpon().appendPath(Countries.PATH).build();
        }

        /**
         * Adds the country id and then maps; for example (2, 7) gives
         * continents/2/countries/7/maps, which matches TOKEN_COUNTRIES_AVAILABLE_MAPS.
         */
        public static Uri buildCountriesAvailableMapsUri(int continentId, int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildCountriesCategoriesUri(int continentId, int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath(Categories.PATH).build();
        }

        /**
         * For example (2, 7, 4) gives continents/2/countries/7/categories/4/maps, and
         * getCategoryId then returns 4 from segment 5.
         */
        public static Uri buildCountriesCategoriesAvailableMapsUri(int continentId, int countryId, int categoryId) {
            return buildCountriesCategoriesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildCountriesStatesUri(int continentId, int countryId) {
            return buildCountriesUri(continentId).buildUpon().appendPath(String.valueOf(countryId)).appendPath(States.PATH).build();
        }

        /**
         * For example (2, 7, 9) gives continents/2/countries/7/states/9/maps, with state 9 at
         * segment 5.
         */
        public static Uri buildCountriesStatesAvailableMapsUri(int continentId, int countryId, int stateId) {
            return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildCountriesStatesCategoriesUri(int continentId, int countryId, int stateId) {
            return buildCountriesStatesUri(continentId, countryId).buildUpon().appendPath(String.valueOf(stateId)).appendPath(Categories.PATH).build();
        }

        /**
         * For example (2, 7, 9, 4) gives continents/2/countries/7/states/9/categories/4/maps;
         * getStateId returns 9 from segment 5 and getCategoryId returns 4 from segment 7.
         */
        public static Uri buildCountriesStatesCategoriesAvailableMapsUri(int continentId, int countryId, int stateId, int categoryId) {
            return buildCountriesStatesCategoriesUri(continentId, countryId, stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath(AvailableMaps.PATH).build();
        }

        /**
         * Reads segment 1 without matching first, so it works for any URI that starts
         * continents/<id>. A non-numeric segment makes Integer.valueOf throw
         * NumberFormatException, and the bare continents URI has one segment, so get throws
         * IndexOutOfBoundsException.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Reads segment 3 unchecked, so the URI must carry a country id, as every
         * continents/#/countries/#/... URI does. continents/<id>/countries has only three
         * segments, so the lookup throws.
         */
        public static int getCountryId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * Unlike getId and getCountryId, this matches the URI first, because the category id sits
         * at segment 5 or segment 7 depending on whether a state level is present.
         */
        public static int getCategoryId(Uri uri) {
            int token = getUriMatcher().match(uri);
            switch (token) {
                case TOKEN_COUNTRIES_CATEGORIES_AVAILABLE_MAPS:
                    return Integer.valueOf(uri.getPathSegments().get(5));
                case TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
                    return Integer.valueOf(uri.getPathSegments().get(7));
                // -1 also covers continents/#/countries/#/categories, which names a category list
                // without a chosen category, and URIs of other tables or other authorities.
                default:
                    return -1;
            }
        }

        /**
         * The state id is segment 5 in all three shapes that carry one.
         * continents/#/countries/#/states is only a state list and gets -1, as does any other URI.
         */
        public static int getStateId(Uri uri) {
            int token = getUriMatcher().match(uri);
            switch (token) {
                case TOKEN_COUNTRIES_STATES_AVAILABLE_MAPS:
                case TOKEN_COUNTRIES_STATES_CATEGORIES:
                case TOKEN_COUNTRIES_STATES_CATEGORIES_AVAILABLE_MAPS:
                    return Integer.valueOf(uri.getPathSegments().get(5));
                default:
                    return -1;
            }
        }

        /**
         * Continents sort by their stored display_order whatever the UI language, while the other
         * tables sort by name.
         */
        public static String getDefaultSortOrder() {
            return Cols.DISPLAY_ORDER;
        }

        /**
         * Picks the name column for the UI language, and any code other than de, fr, es or it gets
         * English. A null language would make the String switch throw NullPointerException.
         */
        public static String getLocalizedNameColumn() {
            String localizedNameColumn;
            // The language is read on every call, so a change of UI language affects the next
            // query without any cache reset.
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * Each name carries a table prefix so it stays unambiguous when a query joins tables that
         * share names such as _id and name_en.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String DISPLAY_ORDER = TABLE + ".display_order";
            String NAME_EN = TABLE + ".name_en";
            String NAME_DE = TABLE + ".name_de";
            String NAME_FR = TABLE + ".name_fr";
            String NAME_ES = TABLE + ".name_es";
            String NAME_IT = TABLE + ".name_it";
            /**
             * Written with an underscore rather than a dot, so it is a bare result-column name,
             * not a table-qualified column. Any query projecting it must itself produce a column
             * under exactly this name.
             */
            String NAME_LOCALIZED = TABLE + "_name_localized";
        }

        /**
         * The index constants give each column's cursor position in the projection array and must
         * follow the array order, so inserting a column means renumbering every index after it.
         */
        public interface Projection {
            int ID = 0;
            int DISPLAY_ORDER = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int NAME_LOCALIZED = 7;

            String[] projection = {
                    Cols.ID,
                    Cols.DISPLAY_ORDER,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED
            };
        }
    }

    /**
     * Countries are addressable on their own root, with maps, categories and states nested under
     * countries/<id>. No continent segment is present, so the country id is always segment 1 here.
     */
    public static class Countries {
        static final String TABLE = "countries";
        static final String PATH = "countries";
        static final String PATH_ID = PATH + "/#";
        /**
         * countries/#/maps, the maps of one country.
         */
        static final String PATH_AVAILABLE_MAPS = PATH_ID + "/" + AvailableMaps.PATH;
        static final String PATH_CATEGORIES = PATH_ID + "/" + Categories.PATH;
        /**
         * countries/#/categories/#/maps, with the category id at segment 3, read by getCategoryId.
         */
        static final String PATH_CATEGORIES_AVAILABLE_MAPS = PATH_CATEGORIES + "/#/" + AvailableMaps.PATH;
        /**
         * countries/#/states lists the states of one country. No deeper states/#/... form is
         * registered under this root; those shapes exist only under continents or under the states
         * root.
         */
        static final String PATH_STATES = PATH_ID + "/" + States.PATH;

        /**
         * Tokens 200 to 205, unique across the whole matcher.
         */
        static final int TOKEN = 200;
        static final int TOKEN_ID = 201;
        static final int TOKEN_AVAILABLE_MAPS = 202;
        static final int TOKEN_CATEGORIES = 203;
        static final int TOKEN_CATEGORIES_AVAILABLE_MAPS = 204;
        static final int TOKEN_STATES = 205;

        private static Uri contentUri = null;

        /**
         * Lazily appends "countries" to the base URI and caches the result for every builder in
         * this class.
         */
        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        private static String contentType = null;

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        private static String contentTypeItem = null;

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        /**
         * Produces countries/<countryId>, the prefix of every other builder here.
         */
        public static Uri buildUri(int countryId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(countryId)).build();
        }

        public static Uri buildAvailableMapsUri(int countryId) {
            return buildUri(countryId).buildUpon().appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildCategoriesUri(int countryId) {
            return buildUri(countryId).buildUpon().appendPath(Categories.PATH).build();
        }

        /**
         * For example (7, 4) gives countries/7/categories/4/maps, which matches
         * TOKEN_CATEGORIES_AVAILABLE_MAPS.
         */
        public static Uri buildCategoriesAvailableMapsUri(int countryId, int categoryID) {
            return buildCategoriesUri(countryId).buildUpon().appendPath(String.valueOf(categoryID)).appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildStatesUri(int countryId) {
            return buildUri(countryId).buildUpon().appendPath(States.PATH).build();
        }

        /**
         * Segment 1 is the country id for every countries/... URI. Short or non-numeric paths
         * throw exactly as in Continents.getId.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Segment 3 holds the category id only in countries/#/categories/#/maps.
         * countries/#/categories and countries/#/states have three segments, so the lookup throws
         * for them.
         */
        public static int getCategoryId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * Builds an ORDER BY expression. For non-English interfaces, SQL coalesce sorts by the
         * localized name and falls back to the English name where the localized one is NULL; for
         * de this yields coalesce(countries.name_de,countries.name_en).
         */
        public static String getDefaultSortOrder() {
            String defaultSortOrder;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    defaultSortOrder = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
                    break;
                case "fr":
                    defaultSortOrder = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
                    break;
                case "es":
                    defaultSortOrder = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
                    break;
                case "it":
                    defaultSortOrder = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
                    break;
                // English needs no fallback, so the plain column is used, and any unlisted
                // language gets the same.
                case "en":
                default:
                    defaultSortOrder = Cols.NAME_EN;
                    break;
            }
            return defaultSortOrder;
        }

        /**
         * Uses the same language mapping as the sort order but without a fallback, so a NULL
         * localized name stays NULL in the chosen column.
         */
        public static String getLocalizedNameColumn() {
            String localizedNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * Besides the names, a country row has an ISO code, address settings, a rendering-style
         * flag and two continent columns, continent1 and continent2, rather than a single one.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String NAME_EN = TABLE + ".name_en";
            String NAME_DE = TABLE + ".name_de";
            String NAME_FR = TABLE + ".name_fr";
            String NAME_ES = TABLE + ".name_es";
            String NAME_IT = TABLE + ".name_it";
            /**
             * A bare alias like the one in Continents.Cols, here countries_name_localized; it has
             * no table prefix.
             */
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String ISO_CODE = TABLE + ".iso_code";
            String ADDRESS_FORMAT = TABLE + ".address_format";
            String ADDRESS_POSITION = TABLE + ".address_position";
            String LANGUAGE_RENDERING_STYLE_BOTH = TABLE + ".language_rendering_style_both";
            String CONTINENT1 = TABLE + ".continent1";
            String CONTINENT2 = TABLE + ".continent2";
        }

        /**
         * Thirteen columns at indices 0 to 12, numbered in the same order as the array below.
         */
        public interface Projection {
            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int ISO_CODE = 7;
            int ADDRESS_FORMAT = 8;
            int ADDRESS_POSITION = 9;
            int LANGUAGE_RENDERING_STYLE_BOTH = 10;
            int CONTINENT1 = 11;
            int CONTINENT2 = 12;

            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.ISO_CODE,
                    Cols.ADDRESS_FORMAT,
                    Cols.ADDRESS_POSITION,
                    Cols.LANGUAGE_RENDERING_STYLE_BOTH,
                    Cols.CONTINENT1,
                    Cols.CONTINENT2
            };
        }
    }

    /**
     * States have their own root with nested maps and categories. Each state row points to its
     * country through country_id.
     */
    public static class States {
        static final String TABLE = "states";
        static final String PATH = "states";
        static final String PATH_ID = PATH + "/#";
        static final String PATH_AVAILABLE_MAPS = PATH_ID + "/" + AvailableMaps.PATH;
        static final String PATH_CATEGORIES = PATH_ID + "/" + Categories.PATH;
        static final String PATH_CATEGORIES_AVAILABLE_MAPS = PATH_CATEGORIES + "/#/" + AvailableMaps.PATH;

        /**
         * Tokens 300 to 304, unique across the whole matcher.
         */
        static final int TOKEN = 300;
        static final int TOKEN_ID = 301;
        static final int TOKEN_AVAILABLE_MAPS = 302;
        static final int TOKEN_CATEGORIES = 303;
        static final int TOKEN_CATEGORIES_AVAILABLE_MAPS = 304;

        private static Uri contentUri = null;

        /**
         * Package-private, unlike the Continents and Countries getters, so code outside this
         * package reaches state URIs only through the public builders below.
         */
        static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        private static String contentType = null;

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        private static String contentTypeItem = null;

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(int stateId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(stateId)).build();
        }

        public static Uri buildCategoriesUri(int stateId) {
            return buildUri(stateId).buildUpon().appendPath(Categories.PATH).build();
        }

        /**
         * For example (9, 4) gives states/9/categories/4/maps; getId returns 9 and getCategoryId
         * returns 4.
         */
        public static Uri buildCategoriesAvailableMapsUri(int stateId, int categoryId) {
            return buildCategoriesUri(stateId).buildUpon().appendPath(String.valueOf(categoryId)).appendPath(AvailableMaps.PATH).build();
        }

        public static Uri buildAvailableMapsUri(int stateId) {
            return buildUri(stateId).buildUpon().appendPath(AvailableMaps.PATH).build();
        }

        /**
         * Segment 1 is the state id for every states/... URI.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Segment 3 exists only in states/#/categories/#/maps; shorter state URIs make the lookup
         * throw IndexOutOfBoundsException.
         */
        public static int getCategoryId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(3));
        }

        /**
         * Uses the same coalesce-based ordering as Countries, applied to the states name columns.
         */
        public static String getDefaultSortOrder() {
            String defaultSortOrder;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    defaultSortOrder = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
                    break;
                case "fr":
                    defaultSortOrder = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
                    break;
                case "es":
                    defaultSortOrder = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
                    break;
                case "it":
                    defaultSortOrder = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
                    break;
                case "en":
                default:
                    defaultSortOrder = Cols.NAME_EN;
                    break;
            }
            return defaultSortOrder;
        }

        public static String getLocalizedNameColumn() {
            String localizedNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * country_id ties each state to a country, and abbreviation is a single text column with
         * no language variants.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String COUNTRY_ID = TABLE + ".country_id";
            String NAME_EN = TABLE + ".name_en";
            String NAME_DE = TABLE + ".name_de";
            String NAME_FR = TABLE + ".name_fr";
            String NAME_ES = TABLE + ".name_es";
            String NAME_IT = TABLE + ".name_it";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String ABBREVIATION = TABLE + ".abbreviation";
        }

        /**
         * The order differs from Cols: ABBREVIATION is index 2, ahead of the names. Read cursor
         * columns through these constants, not by the order in which Cols declares them.
         */
        public interface Projection {
            int ID = 0;
            int COUNTRY_ID = 1;
            int ABBREVIATION = 2;
            int NAME_EN = 3;
            int NAME_DE = 4;
            int NAME_FR = 5;
            int NAME_ES = 6;
            int NAME_IT = 7;
            int NAME_LOCALIZED = 8;

            public static String[] projection = {
                    Cols.ID,
                    Cols.COUNTRY_ID,
                    Cols.ABBREVIATION,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED
            };
        }
    }

    /**
     * Categories have only list and single-item URIs here. They are reached as filters through the
     * nested categories segments of the other roots.
     */
    public static class Categories {
        static final String TABLE = "categories";
        static final String PATH = "categories";
        static final String PATH_ID = PATH + "/#";

        /**
         * Tokens 400 and 401.
         */
        static final int TOKEN = 400;
        static final int TOKEN_ID = 401;

        private static Uri contentUri = null;

        static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        private static String contentType = null;

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        private static String contentTypeItem = null;

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(int categoryId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(categoryId)).build();
        }

        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * The explicit en case and the default both use name_en, so the result matches that of the
         * other tables' versions.
         */
        public static String getDefaultSortOrder() {
            String defaultSortOrder;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    defaultSortOrder = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
                    break;
                case "fr":
                    defaultSortOrder = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
                    break;
                case "es":
                    defaultSortOrder = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
                    break;
                case "it":
                    defaultSortOrder = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
                    break;
                case "en":
                    defaultSortOrder = Cols.NAME_EN;
                    break;
                default:
                    defaultSortOrder = Cols.NAME_EN;
                    break;
            }
            return defaultSortOrder;
        }

        public static String getLocalizedNameColumn() {
            String localizedNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * Chooses the singular name column for the UI language, for example
         * categories.name_fr_singular for fr. Any other code falls back to the English singular.
         */
        public static String getLocalizedSingularNameColumn() {
            String localizedSingularNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedSingularNameColumn = Cols.NAME_DE_SINGULAR;
                    break;
                case "fr":
                    localizedSingularNameColumn = Cols.NAME_FR_SINGULAR;
                    break;
                case "es":
                    localizedSingularNameColumn = Cols.NAME_ES_SINGULAR;
                    break;
                case "it":
                    localizedSingularNameColumn = Cols.NAME_IT_SINGULAR;
                    break;
                case "en":
                default:
                    localizedSingularNameColumn = Cols.NAME_EN_SINGULAR;
                    break;
            }
            return localizedSingularNameColumn;
        }

        /**
         * Every name appears twice, in plural and singular form, and each form has its own bare
         * localized alias.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String NAME_EN = TABLE + ".name_en";
            String NAME_DE = TABLE + ".name_de";
            String NAME_FR = TABLE + ".name_fr";
            String NAME_ES = TABLE + ".name_es";
            String NAME_IT = TABLE + ".name_it";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String NAME_EN_SINGULAR = TABLE + ".name_en_singular";
            String NAME_DE_SINGULAR = TABLE + ".name_de_singular";
            String NAME_FR_SINGULAR = TABLE + ".name_fr_singular";
            String NAME_ES_SINGULAR = TABLE + ".name_es_singular";
            String NAME_IT_SINGULAR = TABLE + ".name_it_singular";
            /**
             * The singular counterpart of NAME_LOCALIZED, also a bare name without a table prefix.
             */
            String NAME_LOCALIZED_SINGULAR = TABLE + "_name_localized_singular";
        }

        /**
         * Thirteen columns: plural names at indices 1 to 6, singular names at 7 to 12.
         */
        public interface Projection {
            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int NAME_EN_SINGULAR = 7;
            int NAME_DE_SINGULAR = 8;
            int NAME_FR_SINGULAR = 9;
            int NAME_ES_SINGULAR = 10;
            int NAME_IT_SINGULAR = 11;
            int NAME_LOCALIZED_SINGULAR = 12;

            public static String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.NAME_EN_SINGULAR,
                    Cols.NAME_DE_SINGULAR,
                    Cols.NAME_FR_SINGULAR,
                    Cols.NAME_ES_SINGULAR,
                    Cols.NAME_IT_SINGULAR,
                    Cols.NAME_LOCALIZED_SINGULAR
            };
        }
    }

    /**
     * Maps are the leaf rows that every nested .../maps path ends in. Their own root adds a map's
     * countries, states and categories, plus text search.
     */
    public static class AvailableMaps {
        static final String TABLE = "maps";
        static final String PATH = "maps";
        static final String PATH_ID = PATH + "/#";
        static final String PATH_COUNTRIES = PATH_ID + "/" + Countries.PATH;
        static final String PATH_STATES = PATH_ID + "/" + States.PATH;
        static final String PATH_CATEGORIES = PATH_ID + "/" + Categories.PATH;
        /**
         * maps/search with no term, registered under its own token.
         */
        static final String PATH_EMPTY_SEARCH = PATH + "/search";
        /**
         * maps/search/<term>, where "*" takes the third segment as free text.
         */
        static final String PATH_SEARCH = PATH + "/search/*";

        /**
         * Tokens 500 to 506, unique across the whole matcher.
         */
        static final int TOKEN = 500;
        static final int TOKEN_ID = 501;
        static final int TOKEN_COUNTRIES = 502;
        static final int TOKEN_STATES = 503;
        static final int TOKEN_CATEGORIES = 504;
        static final int TOKEN_EMPTY_SEARCH = 505;
        static final int TOKEN_SEARCH = 506;

        private static Uri contentUri = null;

        /**
         * Lazily appends "maps" to the base URI; the search and reverse-lookup builders all extend
         * this cached value.
         */
        static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        private static String contentType = null;

        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentType;
        }

        private static String contentTypeItem = null;

        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + PATH;
            }
            return contentTypeItem;
        }

        public static Uri buildUri(int mapId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(mapId)).build();
        }

        public static Uri buildCountriesUri(int mapId) {
            return buildUri(mapId).buildUpon().appendPath(Countries.PATH).build();
        }

        public static Uri buildStatesUri(int mapId) {
            return buildUri(mapId).buildUpon().appendPath(States.PATH).build();
        }

        public static Uri buildCategoriesUri(int mapId) {
            return buildUri(mapId).buildUpon().appendPath(Categories.PATH).build();
        }

        /**
         * Appends "search" and the term as two segments. appendPath encodes the term, so slashes
         * or spaces stay inside one segment, and getPathSegments returns it decoded.
         */
        public static Uri buildSearchUri(String searchTerm) {
            return getContentUri().buildUpon().appendPath("search").appendPath(searchTerm).build();
        }

        /**
         * Reads segment 1. For maps/search/... URIs that segment is the literal text search, so
         * this throws NumberFormatException there.
         */
        public static int getId(Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Returns segment 2 of maps/search/<term>. For maps/search there are only two segments, so
         * the lookup throws IndexOutOfBoundsException.
         */
        public static String getSearchTerm(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Uses the same coalesce ordering as the other tables, on the maps name columns; for es
         * this is coalesce(maps.name_es,maps.name_en).
         */
        public static String getDefaultSortOrder() {
            String defaultSortOrder;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    defaultSortOrder = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
                    break;
                case "fr":
                    defaultSortOrder = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
                    break;
                case "es":
                    defaultSortOrder = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
                    break;
                case "it":
                    defaultSortOrder = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
                    break;
                case "en":
                default:
                    defaultSortOrder = Cols.NAME_EN;
                    break;
            }
            return defaultSortOrder;
        }

        public static String getLocalizedNameColumn() {
            String localizedNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * Picks the searchable name column, name_xx_searchable, for the UI language, with English
         * as the fallback. These columns are separate from the display names and appear in none of
         * the projections here.
         */
        public static String getLocalizedSearchableNameColumn() {
            String localizedNameColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedNameColumn = Cols.NAME_SEARCHABLE_DE;
                    break;
                case "fr":
                    localizedNameColumn = Cols.NAME_SEARCHABLE_FR;
                    break;
                case "es":
                    localizedNameColumn = Cols.NAME_SEARCHABLE_ES;
                    break;
                case "it":
                    localizedNameColumn = Cols.NAME_SEARCHABLE_IT;
                    break;
                case "en":
                default:
                    localizedNameColumn = Cols.NAME_SEARCHABLE_EN;
                    break;
            }
            return localizedNameColumn;
        }

        /**
         * Chooses the per-language download size column, for example maps.download_size_it for it,
         * and the English one for other codes.
         */
        public static String getLocalizedDownloadSizeColumn() {
            String localizedDownloadSizeColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedDownloadSizeColumn = Cols.DOWNLOAD_SIZE_DE;
                    break;
                case "fr":
                    localizedDownloadSizeColumn = Cols.DOWNLOAD_SIZE_FR;
                    break;
                case "es":
                    localizedDownloadSizeColumn = Cols.DOWNLOAD_SIZE_ES;
                    break;
                case "it":
                    localizedDownloadSizeColumn = Cols.DOWNLOAD_SIZE_IT;
                    break;
                case "en":
                default:
                    localizedDownloadSizeColumn = Cols.DOWNLOAD_SIZE_EN;
                    break;
            }
            return localizedDownloadSizeColumn;
        }

        /**
         * Chooses the per-language wiki article column, with the English column for unlisted
         * codes.
         */
        public static String getLocalizedWikiArticleColumn() {
            String localizedWikiArticleColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedWikiArticleColumn = Cols.WIKI_ARTICLE_DE;
                    break;
                case "fr":
                    localizedWikiArticleColumn = Cols.WIKI_ARTICLE_FR;
                    break;
                case "es":
                    localizedWikiArticleColumn = Cols.WIKI_ARTICLE_ES;
                    break;
                case "it":
                    localizedWikiArticleColumn = Cols.WIKI_ARTICLE_IT;
                    break;
                case "en":
                default:
                    localizedWikiArticleColumn = Cols.WIKI_ARTICLE_EN;
                    break;
            }
            return localizedWikiArticleColumn;
        }

        /**
         * Chooses the per-language wiki download size column, with the English column for unlisted
         * codes.
         */
        public static String getLocalizedWikiDownloadSizeColumn() {
            String localizedWikiDownloadSizeColumn;
            String language = DeviceHelper.getCurrentLanguage().getUiLang();
            switch (language) {
                case "de":
                    localizedWikiDownloadSizeColumn = Cols.WIKI_DOWNLOAD_SIZE_DE;
                    break;
                case "fr":
                    localizedWikiDownloadSizeColumn = Cols.WIKI_DOWNLOAD_SIZE_FR;
                    break;
                case "es":
                    localizedWikiDownloadSizeColumn = Cols.WIKI_DOWNLOAD_SIZE_ES;
                    break;
                case "it":
                    localizedWikiDownloadSizeColumn = Cols.WIKI_DOWNLOAD_SIZE_IT;
                    break;
                case "en":
                default:
                    localizedWikiDownloadSizeColumn = Cols.WIKI_DOWNLOAD_SIZE_EN;
                    break;
            }
            return localizedWikiDownloadSizeColumn;
        }

        /**
         * state_id and category_id link a map to one state and one category. The maps table has no
         * country column; map-to-country pairs are held in maps_countries.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String STATE_ID = TABLE + ".state_id";
            String CATEGORY_ID = TABLE + ".category_id";
            String NAME_EN = TABLE + ".name_en";
            String NAME_DE = TABLE + ".name_de";
            String NAME_FR = TABLE + ".name_fr";
            String NAME_ES = TABLE + ".name_es";
            String NAME_IT = TABLE + ".name_it";
            String NAME_LOCALIZED = TABLE + "_name_localized";
            String NAME_SEARCHABLE_EN = TABLE + ".name_en_searchable";
            String NAME_SEARCHABLE_DE = TABLE + ".name_de_searchable";
            String NAME_SEARCHABLE_FR = TABLE + ".name_fr_searchable";
            String NAME_SEARCHABLE_ES = TABLE + ".name_es_searchable";
            String NAME_SEARCHABLE_IT = TABLE + ".name_it_searchable";
            /**
             * download_zip_filename has no language variants, unlike the size columns that follow
             * it.
             */
            String DOWNLOAD_ZIP_FILENAME = TABLE + ".download_zip_filename";
            String DOWNLOAD_SIZE_EN = TABLE + ".download_size_en";
            String DOWNLOAD_SIZE_DE = TABLE + ".download_size_de";
            String DOWNLOAD_SIZE_FR = TABLE + ".download_size_fr";
            String DOWNLOAD_SIZE_ES = TABLE + ".download_size_es";
            String DOWNLOAD_SIZE_IT = TABLE + ".download_size_it";
            String DOWNLOAD_SIZE_LOCALIZED = TABLE + "_download_size_localized";
            String WIKI_ARTICLE_EN = TABLE + ".wiki_article_en";
            String WIKI_ARTICLE_DE = TABLE + ".wiki_article_de";
            String WIKI_ARTICLE_FR = TABLE + ".wiki_article_fr";
            String WIKI_ARTICLE_ES = TABLE + ".wiki_article_es";
            String WIKI_ARTICLE_IT = TABLE + ".wiki_article_it";
            String WIKI_ARTICLE_LOCALIZED = TABLE + "_wiki_article_localized";
            String WIKI_DOWNLOAD_SIZE_EN = TABLE + ".wiki_download_size_en";
            String WIKI_DOWNLOAD_SIZE_DE = TABLE + ".wiki_download_size_de";
            String WIKI_DOWNLOAD_SIZE_FR = TABLE + ".wiki_download_size_fr";
            String WIKI_DOWNLOAD_SIZE_ES = TABLE + ".wiki_download_size_es";
            String WIKI_DOWNLOAD_SIZE_IT = TABLE + ".wiki_download_size_it";
            String WIKI_DOWNLOAD_SIZE_LOCALIZED = TABLE + "_wiki_download_size_localized";
        }

        /**
         * Twenty-eight columns at indices 0 to 27. The searchable name columns are left out.
         */
        public interface Projection {
            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int STATE_ID = 7;
            int CATEGORY_ID = 8;
            int DOWNLOAD_ZIP_FILENAME = 9;
            int DOWNLOAD_SIZE_EN = 10;
            int DOWNLOAD_SIZE_DE = 11;
            int DOWNLOAD_SIZE_FR = 12;
            int DOWNLOAD_SIZE_ES = 13;
            int DOWNLOAD_SIZE_IT = 14;
            int DOWNLOAD_SIZE_LOCALIZED = 15;
            int WIKI_ARTICLE_EN = 16;
            int WIKI_ARTICLE_DE = 17;
            int WIKI_ARTICLE_FR = 18;
            int WIKI_ARTICLE_ES = 19;
            int WIKI_ARTICLE_IT = 20;
            int WIKI_ARTICLE_LOCALIZED = 21;
            int WIKI_DOWNLOAD_SIZE_EN = 22;
            int WIKI_DOWNLOAD_SIZE_DE = 23;
            int WIKI_DOWNLOAD_SIZE_FR = 24;
            int WIKI_DOWNLOAD_SIZE_ES = 25;
            int WIKI_DOWNLOAD_SIZE_IT = 26;
            int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;

            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.STATE_ID,
                    Cols.CATEGORY_ID,
                    Cols.DOWNLOAD_ZIP_FILENAME,
                    Cols.DOWNLOAD_SIZE_EN,
                    Cols.DOWNLOAD_SIZE_DE,
                    Cols.DOWNLOAD_SIZE_FR,
                    Cols.DOWNLOAD_SIZE_ES,
                    Cols.DOWNLOAD_SIZE_IT,
                    Cols.DOWNLOAD_SIZE_LOCALIZED,
                    Cols.WIKI_ARTICLE_EN,
                    Cols.WIKI_ARTICLE_DE,
                    Cols.WIKI_ARTICLE_FR,
                    Cols.WIKI_ARTICLE_ES,
                    Cols.WIKI_ARTICLE_IT,
                    Cols.WIKI_ARTICLE_LOCALIZED,
                    Cols.WIKI_DOWNLOAD_SIZE_EN,
                    Cols.WIKI_DOWNLOAD_SIZE_DE,
                    Cols.WIKI_DOWNLOAD_SIZE_FR,
                    Cols.WIKI_DOWNLOAD_SIZE_ES,
                    Cols.WIKI_DOWNLOAD_SIZE_IT,
                    Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED
            };
        }

        /**
         * Extends Projection with joined country, state and category columns. Indices 0 to 27
         * equal those of Projection, so code reading only those can use either interface on such a
         * cursor. Because the extra columns are table-qualified, the query behind it must include
         * the countries, states and categories tables.
         */
        public interface ProjectionWithCountryStateCategory {
            int ID = 0;
            int NAME_EN = 1;
            int NAME_DE = 2;
            int NAME_FR = 3;
            int NAME_ES = 4;
            int NAME_IT = 5;
            int NAME_LOCALIZED = 6;
            int STATE_ID = 7;
            int CATEGORY_ID = 8;
            int DOWNLOAD_ZIP_FILENAME = 9;
            int DOWNLOAD_SIZE_EN = 10;
            int DOWNLOAD_SIZE_DE = 11;
            int DOWNLOAD_SIZE_FR = 12;
            int DOWNLOAD_SIZE_ES = 13;
            int DOWNLOAD_SIZE_IT = 14;
            int DOWNLOAD_SIZE_LOCALIZED = 15;
            int WIKI_ARTICLE_EN = 16;
            int WIKI_ARTICLE_DE = 17;
            int WIKI_ARTICLE_FR = 18;
            int WIKI_ARTICLE_ES = 19;
            int WIKI_ARTICLE_IT = 20;
            int WIKI_ARTICLE_LOCALIZED = 21;
            int WIKI_DOWNLOAD_SIZE_EN = 22;
            int WIKI_DOWNLOAD_SIZE_DE = 23;
            int WIKI_DOWNLOAD_SIZE_FR = 24;
            int WIKI_DOWNLOAD_SIZE_ES = 25;
            int WIKI_DOWNLOAD_SIZE_IT = 26;
            int WIKI_DOWNLOAD_SIZE_LOCALIZED = 27;
            /**
             * The country block follows the order of Countries.Projection, so each index here is
             * the Countries index plus 28; for example ISO_CODE 7 + 28 = 35 and CONTINENT2 12 + 28
             * = 40.
             */
            int COUNTRY_ID = 28;
            int COUNTRY_NAME_EN = 29;
            int COUNTRY_NAME_DE = 30;
            int COUNTRY_NAME_FR = 31;
            int COUNTRY_NAME_ES = 32;
            int COUNTRY_NAME_IT = 33;
            int COUNTRY_NAME_LOCALIZED = 34;
            int COUNTRY_ISO_CODE = 35;
            int COUNTRY_ADDRESS_FORMAT = 36;
            int COUNTRY_ADDRESS_POSITION = 37;
            int COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH = 38;
            int COUNTRY_CONTINENT1 = 39;
            int COUNTRY_CONTINENT2 = 40;
            /**
             * The state block omits states._id; the map's state_id at index 7 is the state
             * reference this cursor carries. states.country_id sits at 41.
             */
            int STATE_COUNTRY_ID = 41;
            int STATE_ABBREVIATION = 42;
            int STATE_NAME_EN = 43;
            int STATE_NAME_DE = 44;
            int STATE_NAME_FR = 45;
            int STATE_NAME_ES = 46;
            int STATE_NAME_IT = 47;
            int STATE_NAME_LOCALIZED = 48;
            /**
             * The category block likewise omits categories._id, leaving category_id at 8. Plural
             * names fill 49 to 54 and singular names 55 to 60, so the last index of 60 means the
             * array has 61 entries.
             */
            int CATEGORY_NAME_EN = 49;
            int CATEGORY_NAME_DE = 50;
            int CATEGORY_NAME_FR = 51;
            int CATEGORY_NAME_ES = 52;
            int CATEGORY_NAME_IT = 53;
            int CATEGORY_NAME_LOCALIZED = 54;
            int CATEGORY_NAME_EN_SINGULAR = 55;
            int CATEGORY_NAME_DE_SINGULAR = 56;
            int CATEGORY_NAME_FR_SINGULAR = 57;
            int CATEGORY_NAME_ES_SINGULAR = 58;
            int CATEGORY_NAME_IT_SINGULAR = 59;
            int CATEGORY_NAME_LOCALIZED_SINGULAR = 60;

            /**
             * Must list exactly the columns indexed above, in the same order; a missing or extra
             * entry shifts every later index.
             */
            String[] projection = {
                    Cols.ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.STATE_ID,
                    Cols.CATEGORY_ID,
                    Cols.DOWNLOAD_ZIP_FILENAME,
                    Cols.DOWNLOAD_SIZE_EN,
                    Cols.DOWNLOAD_SIZE_DE,
                    Cols.DOWNLOAD_SIZE_FR,
                    Cols.DOWNLOAD_SIZE_ES,
                    Cols.DOWNLOAD_SIZE_IT,
                    Cols.DOWNLOAD_SIZE_LOCALIZED,
                    Cols.WIKI_ARTICLE_EN,
                    Cols.WIKI_ARTICLE_DE,
                    Cols.WIKI_ARTICLE_FR,
                    Cols.WIKI_ARTICLE_ES,
                    Cols.WIKI_ARTICLE_IT,
                    Cols.WIKI_ARTICLE_LOCALIZED,
                    Cols.WIKI_DOWNLOAD_SIZE_EN,
                    Cols.WIKI_DOWNLOAD_SIZE_DE,
                    Cols.WIKI_DOWNLOAD_SIZE_FR,
                    Cols.WIKI_DOWNLOAD_SIZE_ES,
                    Cols.WIKI_DOWNLOAD_SIZE_IT,
                    Cols.WIKI_DOWNLOAD_SIZE_LOCALIZED,
                    Countries.Cols.ID,
                    Countries.Cols.NAME_EN,
                    Countries.Cols.NAME_DE,
                    Countries.Cols.NAME_FR,
                    Countries.Cols.NAME_ES,
                    Countries.Cols.NAME_IT,
                    Countries.Cols.NAME_LOCALIZED,
                    Countries.Cols.ISO_CODE,
                    Countries.Cols.ADDRESS_FORMAT,
                    Countries.Cols.ADDRESS_POSITION,
                    Countries.Cols.LANGUAGE_RENDERING_STYLE_BOTH,
                    Countries.Cols.CONTINENT1,
                    Countries.Cols.CONTINENT2,
                    States.Cols.COUNTRY_ID,
                    States.Cols.ABBREVIATION,
                    States.Cols.NAME_EN,
                    States.Cols.NAME_DE,
                    States.Cols.NAME_FR,
                    States.Cols.NAME_ES,
                    States.Cols.NAME_IT,
                    States.Cols.NAME_LOCALIZED,
                    Categories.Cols.NAME_EN,
                    Categories.Cols.NAME_DE,
                    Categories.Cols.NAME_FR,
                    Categories.Cols.NAME_ES,
                    Categories.Cols.NAME_IT,
                    Categories.Cols.NAME_LOCALIZED,
                    Categories.Cols.NAME_EN_SINGULAR,
                    Categories.Cols.NAME_DE_SINGULAR,
                    Categories.Cols.NAME_FR_SINGULAR,
                    Categories.Cols.NAME_ES_SINGULAR,
                    Categories.Cols.NAME_IT_SINGULAR,
                    Categories.Cols.NAME_LOCALIZED_SINGULAR
            };
        }
    }

    /**
     * maps_countries is not registered in getUriMatcher and has no path or token, so it is
     * reachable here only through its column names, not through a content URI.
     */
    public static class MapsCountries {
        static final String TABLE = "maps_countries";

        /**
         * Qualified map_id and country_id columns, alongside its own _id.
         */
        public interface Cols {
            String ID = TABLE + "." + BaseColumns._ID;
            String MAP_ID = TABLE + ".map_id";
            String COUNTRY_ID = TABLE + ".country_id";
        }
    }

    /**
     * A private constructor with no caller in the class; all members are static, so the contract
     * is never instantiated.
     */
    private AvailableMapsContract() {}
}
