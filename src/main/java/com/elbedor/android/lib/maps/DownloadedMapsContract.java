/*
 * Describes, for a content provider, how the downloaded-maps table is addressed. The outer class
 * lazily builds and caches the authority (application id plus ".downloadedmaps"), the base content
 * URI and a UriMatcher. The nested DownloadedMaps class adds the "maps" path, URI and MIME-type
 * helpers, and helpers that pick a column by UI language. Every lazily built value sits in a
 * static field that starts null, is filled on the first call inside a synchronized method, and is
 * reused from then on, so a later change to the application id is not picked up. Column names come
 * in three parallel forms: ColNames holds bare names, Cols holds the same names prefixed with
 * "maps." plus five alias names, and Projection lists Cols entries in an array whose positions
 * match its int constants.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * Every accessor below is static synchronized, so the cached fields here are guarded by the
 * DownloadedMapsContract class lock; DownloadedMaps guards its own cached fields with its own
 * class lock.
 */
public class DownloadedMapsContract {
    /**
     * Cached authority; null means it has not been built yet. It is only read through
     * getContentAuthority, so no caller sees it before it is set.
     */
    private static String contentAuthority = null;
    /**
     * Cached parent of every content URI in this contract; built from the authority on first use.
     */
    private static Uri baseContentUri = null;
    /**
     * Shared matcher. addURI changes it, so it is created and filled inside one synchronized call
     * and handed out only once both patterns are registered.
     */
    private static UriMatcher uriMatcher = null;

    /**
     * Appends ".downloadedmaps" to the application id, so an app id of "com.example.app" gives the
     * authority "com.example.app.downloadedmaps". The same string feeds the base URI, the matcher
     * patterns and both MIME types, so they always agree with each other.
     */
    private static synchronized String getContentAuthority() {
        if (contentAuthority == null) {
            contentAuthority = ElbedorBuildConfig.getApplicationId() + ".downloadedmaps";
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
     * Package-private, so only code in this package can route URIs with it. The matcher is built
     * with NO_MATCH as its root code, so any URI outside the two patterns makes match() return
     * UriMatcher.NO_MATCH (-1).
     */
    static synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            String authority = getContentAuthority();

            uriMatcher.addURI(authority, DownloadedMaps.PATH, DownloadedMaps.TOKEN);
            // In "maps/#" the # stands for a run of digits, so .../maps/42 yields TOKEN_ID (101)
            // while .../maps/abc matches nothing.
            uriMatcher.addURI(authority, DownloadedMaps.PATH_ID, DownloadedMaps.TOKEN_ID);
        }
        return uriMatcher;
    }

    // deactivated
    private DownloadedMapsContract() { }

    /**
     * Names and helpers for the maps table. Its synchronized getters lock DownloadedMaps.class and
     * then call into the outer class, which takes DownloadedMapsContract.class. The outer class
     * only reads constants from here and never calls these getters, so the two locks are always
     * taken in that order.
     */
    public static class DownloadedMaps {
     	/**
     	 * Lazily built values, each guarded by the DownloadedMaps class lock through its own
     	 * getter; null means it has not been built yet.
     	 */
     	private static Uri contentUri = null;
    	private static String  contentType = null;
    	private static String  contentTypeItem = null;

    	/**
    	 * TABLE prefixes every qualified name in Cols. PATH forms the URI path and the last part
    	 * of both MIME types. Both are "maps" but serve different roles, so changing one does not
    	 * change the other.
    	 */
    	static final String  TABLE = "maps";
    	static final String  PATH = "maps";
    	/**
    	 * Single-row pattern, used only by the matcher; buildUri produces URIs of this shape.
    	 */
    	static final String  PATH_ID = "maps/#";

        /**
         * Codes the matcher returns for the table and for one row; callers compare match() results
         * against them.
         */
        static final int TOKEN = 100;
        static final int TOKEN_ID = 101;

    	public static synchronized Uri getContentUri() {
    		if (contentUri == null) {
    			contentUri =  DownloadedMapsContract.getBaseContentUri()
                        .buildUpon()
                        .appendPath(PATH)
                        .build();
    		}
    		return contentUri;
    	}

        /**
         * MIME type for the whole table. CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so the
         * result reads "vnd.android.cursor.dir/vnd.<authority>.maps".
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd."
                        + DownloadedMapsContract.getContentAuthority()
                        + "."
                        + PATH;
            }
            return contentType;
        }

        /**
         * Same scheme as getContentType but with CURSOR_ITEM_BASE_TYPE
         * ("vnd.android.cursor.item"), for a single row; the two strings differ only in that
         * prefix.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = ContentResolver.CURSOR_ITEM_BASE_TYPE
                        + "/vnd."
                        + DownloadedMapsContract.getContentAuthority()
                        + "."
                        + PATH;
            }
            return contentTypeItem;
        }

    	public static Uri buildUri(final int id) {
    		return getContentUri().buildUpon()
    		.appendPath(String.valueOf(id))
    		.build();
    	}

        /**
         * Inverse of buildUri: it parses the second path segment, so "maps/42" yields 42. A URI
         * with only the "maps" segment throws IndexOutOfBoundsException. A non-numeric segment, or
         * one too large for an int such as "99999999999" (which still matches #), throws
         * NumberFormatException. Callers therefore need a URI already matched as TOKEN_ID.
         */
        public static int getId(final Uri uri) {
            return Integer.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Builds an ORDER BY expression from the UI language. For de, fr, es and it, the localized
         * column is wrapped in coalesce with the English column, so rows with a NULL localized
         * name still sort by their English one; "fr" gives "coalesce(maps.name_fr,maps.name_en)".
         * Any other code, including "en", sorts by maps.name_en alone. A String switch throws
         * NullPointerException on null, so getUiLang must return a non-null code.
         */
        public static String getDefaultSortOrder() {
            // The initial null is never returned, because every path through the switch assigns
            // the result.
            String result = null;

            // Codes are compared exactly and case-sensitively, so "DE" or "de-AT" fall through to
            // the English branch.
            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = "coalesce(" + Cols.NAME_DE + "," + Cols.NAME_EN + ")";
                    break;
                case "fr":
                    result = "coalesce(" + Cols.NAME_FR + "," + Cols.NAME_EN + ")";
                    break;
                case "es":
                    result = "coalesce(" + Cols.NAME_ES + "," + Cols.NAME_EN + ")";
                    break;
                case "it":
                    result = "coalesce(" + Cols.NAME_IT + "," + Cols.NAME_EN + ")";
                    break;
                // The explicit "en" label shares the default branch, so listing it changes
                // nothing.
                case "en":
                default:
                    result = Cols.NAME_EN;
            }
            return result;
        }

        /**
         * Unlike getDefaultSortOrder, this returns one qualified column with no coalesce fallback,
         * so a row whose value in that language is NULL stays NULL; "it" gives "maps.name_it".
         */
        public static String getLocalizedNameColumn() {
            String result = null;

            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = Cols.NAME_DE;
                    break;
                case "fr":
                    result = Cols.NAME_FR;
                    break;
                case "es":
                    result = Cols.NAME_ES;
                    break;
                case "it":
                    result = Cols.NAME_IT;
                    break;
                case "en":
                default:
                    result = Cols.NAME_EN;
            }
            return result;
        }

        /**
         * Applies the same language rule as getLocalizedNameColumn to the state-name columns: de,
         * fr, es and it pick their own column, and every other code picks maps.state_name_en.
         */
        public static String getLocalizedStateNameColumn() {
            String result = null;

            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = Cols.STATE_NAME_DE;
                    break;
                case "fr":
                    result = Cols.STATE_NAME_FR;
                    break;
                case "es":
                    result = Cols.STATE_NAME_ES;
                    break;
                case "it":
                    result = Cols.STATE_NAME_IT;
                    break;
                case "en":
                default:
                    result = Cols.STATE_NAME_EN;
            }
            return result;
        }

        /**
         * Same selection for country names; an unlisted code such as "nl" yields
         * maps.country_name_en.
         */
        public static String getLocalizedCountryNameColumn() {
            String result = null;

            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = Cols.COUNTRY_NAME_DE;
                    break;
                case "fr":
                    result = Cols.COUNTRY_NAME_FR;
                    break;
                case "es":
                    result = Cols.COUNTRY_NAME_ES;
                    break;
                case "it":
                    result = Cols.COUNTRY_NAME_IT;
                    break;
                case "en":
                default:
                    result = Cols.COUNTRY_NAME_EN;
            }
            return result;
        }

        /**
         * Picks the wiki article column for the UI language, using the same five-way rule as the
         * name helpers.
         */
        public static String getLocalizedWikiArticleColumn() {
            String result = null;

            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = Cols.WIKI_ARTICLE_DE;
                    break;
                case "fr":
                    result = Cols.WIKI_ARTICLE_FR;
                    break;
                case "es":
                    result = Cols.WIKI_ARTICLE_ES;
                    break;
                case "it":
                    result = Cols.WIKI_ARTICLE_IT;
                    break;
                case "en":
                default:
                    result = Cols.WIKI_ARTICLE_EN;
            }
            return result;
        }

        /**
         * Picks the per-language wiki download flag column. Each language has its own flag, so the
         * result for "de" (maps.wiki_is_downloaded_de) says nothing about the English flag.
         */
        public static String getLocalizedWikiIsDownloadedColumn() {
            String result = null;

            switch (DeviceHelper.getCurrentLanguage().getUiLang()) {
                case "de":
                    result = Cols.WIKI_IS_DOWNLOADED_DE;
                    break;
                case "fr":
                    result = Cols.WIKI_IS_DOWNLOADED_FR;
                    break;
                case "es":
                    result = Cols.WIKI_IS_DOWNLOADED_ES;
                    break;
                case "it":
                    result = Cols.WIKI_IS_DOWNLOADED_IT;
                    break;
                case "en":
                default:
                    result = Cols.WIKI_IS_DOWNLOADED_EN;
            }
            return result;
        }

        /**
         * Each int is the position of the matching name in the projection array; NAME_LOCALIZED is
         * 7 because the eighth entry is Cols.NAME_LOCALIZED. The 54 indices run from 0 to 53
         * without gaps. Adding, removing or reordering an array entry shifts every later index, so
         * both lists have to be edited together.
         */
        public interface Projection {
            int ID = 0;
            int FILENAME_PREFIX = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int NAME_LOCALIZED = 7;
            int STATE_ABBREVIATION = 8;
            int STATE_NAME_EN = 9;
            int STATE_NAME_DE = 10;
            int STATE_NAME_FR = 11;
            int STATE_NAME_ES = 12;
            int STATE_NAME_IT = 13;
            int STATE_NAME_LOCALIZED = 14;
            int COUNTRY_NAME_EN = 15;
            int COUNTRY_NAME_DE = 16;
            int COUNTRY_NAME_FR = 17;
            int COUNTRY_NAME_ES = 18;
            int COUNTRY_NAME_IT = 19;
            int COUNTRY_NAME_LOCALIZED = 20;
            int COUNTRY_ISO_CODE = 21;
            int COUNTRY_ADDRESS_FORMAT = 22;
            int COUNTRY_ADDRESS_POSITION = 23;
            int COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH = 24;
            int WIKI_ARTICLE_EN = 25;
            int WIKI_ARTICLE_DE = 26;
            int WIKI_ARTICLE_FR = 27;
            int WIKI_ARTICLE_ES = 28;
            int WIKI_ARTICLE_IT = 29;
            int WIKI_ARTICLE_LOCALIZED = 30;
            int WIKI_INTENDED = 31;
            int WIKI_EVER_INTENDED = 32;
            int WIKI_IS_DOWNLOADED_EN = 33;
            int WIKI_IS_DOWNLOADED_DE = 34;
            int WIKI_IS_DOWNLOADED_FR = 35;
            int WIKI_IS_DOWNLOADED_ES = 36;
            int WIKI_IS_DOWNLOADED_IT = 37;
            int WIKI_IS_DOWNLOADED_LOCALIZED = 38;
            int VERSION = 39;
            int STYLESHEET_NAME = 40;
            int STYLESHEET_CREATEDAT = 41;
            int CENTER_LAT = 42;
            int CENTER_LNG = 43;
            int NW_LAT = 44;
            int NW_LNG = 45;
            int SE_LAT = 46;
            int SE_LNG = 47;
            int STATUS = 48;
            int LAST_LAT = 49;
            int LAST_LNG = 50;
            int LAST_ZOOM = 51;
            int LAST_AZI = 52;
            int LAST_ELE = 53;

            /**
             * Column list for queries, in index order. Five entries (the *_LOCALIZED ones) are
             * bare alias names rather than table columns, so the query that uses this array has to
             * supply them itself. The other 49 entries are qualified with "maps.".
             */
            String[] projection = {
                    Cols.ID,
                    Cols.FILENAME_PREFIX,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.NAME_LOCALIZED,
                    Cols.STATE_ABBREVIATION,
                    Cols.STATE_NAME_EN,
                    Cols.STATE_NAME_DE,
                    Cols.STATE_NAME_FR,
                    Cols.STATE_NAME_ES,
                    Cols.STATE_NAME_IT,
                    Cols.STATE_NAME_LOCALIZED,
                    Cols.COUNTRY_NAME_EN,
                    Cols.COUNTRY_NAME_DE,
                    Cols.COUNTRY_NAME_FR,
                    Cols.COUNTRY_NAME_ES,
                    Cols.COUNTRY_NAME_IT,
                    Cols.COUNTRY_NAME_LOCALIZED,
                    Cols.COUNTRY_ISO_CODE,
                    Cols.COUNTRY_ADDRESS_FORMAT,
                    Cols.COUNTRY_ADDRESS_POSITION,
                    Cols.COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH,
                    Cols.WIKI_ARTICLE_EN,
                    Cols.WIKI_ARTICLE_DE,
                    Cols.WIKI_ARTICLE_FR,
                    Cols.WIKI_ARTICLE_ES,
                    Cols.WIKI_ARTICLE_IT,
                    Cols.WIKI_ARTICLE_LOCALIZED,
                    Cols.WIKI_INTENDED,
                    Cols.WIKI_EVER_INTENDED,
                    Cols.WIKI_IS_DOWNLOADED_EN,
                    Cols.WIKI_IS_DOWNLOADED_DE,
                    Cols.WIKI_IS_DOWNLOADED_FR,
                    Cols.WIKI_IS_DOWNLOADED_ES,
                    Cols.WIKI_IS_DOWNLOADED_IT,
                    Cols.WIKI_IS_DOWNLOADED_LOCALIZED,
                    Cols.VERSION,
                    Cols.STYLESHEET_NAME,
                    Cols.STYLESHEET_CREATEDAT,
                    Cols.CENTER_LAT,
                    Cols.CENTER_LNG,
                    Cols.NW_LAT,
                    Cols.NW_LNG,
                    Cols.SE_LAT,
                    Cols.SE_LNG,
                    Cols.STATUS,
                    Cols.LAST_LAT,
                    Cols.LAST_LNG,
                    Cols.LAST_ZOOM,
                    Cols.LAST_AZI,
                    Cols.LAST_ELE
            };
        }

        /**
         * Unqualified column names as stored in the table. The row id is "_id", the name Android's
         * CursorAdapter requires. The five localized aliases have no entry here because they are
         * not table columns.
         */
        public interface ColNames {
            String ID                                          = "_id";
            String FILENAME_PREFIX                             = "filename_prefix";
            String NAME_EN                                     = "name_en";
            String NAME_DE                                     = "name_de";
            String NAME_FR                                     = "name_fr";
            String NAME_ES                                     = "name_es";
            String NAME_IT                                     = "name_it";
            String STATE_ABBREVIATION                          = "state_abbreviation";
            String STATE_NAME_EN                               = "state_name_en";
            String STATE_NAME_DE                               = "state_name_de";
            String STATE_NAME_FR                               = "state_name_fr";
            String STATE_NAME_ES                               = "state_name_es";
            String STATE_NAME_IT                               = "state_name_it";
            String COUNTRY_NAME_EN                             = "country_name_en";
            String COUNTRY_NAME_DE                             = "country_name_de";
            String COUNTRY_NAME_FR                             = "country_name_fr";
            String COUNTRY_NAME_ES                             = "country_name_es";
            String COUNTRY_NAME_IT                             = "country_name_it";
            String COUNTRY_ISO_CODE                            = "country_iso_code";
            String COUNTRY_ADDRESS_FORMAT                      = "country_address_format";
            String COUNTRY_ADDRESS_POSITION                    = "country_address_position";
            String COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH       = "country_language_rendering_style_both";
            String WIKI_ARTICLE_EN                             = "wiki_article_en";
            String WIKI_ARTICLE_DE                             = "wiki_article_de";
            String WIKI_ARTICLE_FR                             = "wiki_article_fr";
            String WIKI_ARTICLE_ES                             = "wiki_article_es";
            String WIKI_ARTICLE_IT                             = "wiki_article_it";
            String WIKI_INTENDED                               = "wiki_intended";
            String WIKI_EVER_INTENDED                          = "wiki_ever_intended";
            String WIKI_IS_DOWNLOADED_EN                       = "wiki_is_downloaded_en";
            String WIKI_IS_DOWNLOADED_DE                       = "wiki_is_downloaded_de";
            String WIKI_IS_DOWNLOADED_FR                       = "wiki_is_downloaded_fr";
            String WIKI_IS_DOWNLOADED_ES                       = "wiki_is_downloaded_es";
            String WIKI_IS_DOWNLOADED_IT                       = "wiki_is_downloaded_it";
            String VERSION                                     = "version";
            String STYLESHEET_NAME                             = "stylesheet_name";
            String STYLESHEET_CREATEDAT                        = "stylesheet_created_at";
            String CENTER_LAT                                  = "center_lat";
            String CENTER_LNG                                  = "center_lng";
            String NW_LAT                                      = "nw_lat";
            String NW_LNG                                      = "nw_lng";
            String SE_LAT                                      = "se_lat";
            String SE_LNG                                      = "se_lng";
            String STATUS                                      = "status";
            String LAST_LAT                                    = "last_lat";
            String LAST_LNG                                    = "last_lng";
            String LAST_ZOOM                                   = "last_zoom";
            String LAST_AZI                                    = "last_azi";
            String LAST_ELE                                    = "last_ele";
        }

        /**
         * Re-declares every ColNames field, hiding the inherited one, so Cols.NAME_EN is
         * "maps.name_en" while ColNames.NAME_EN stays "name_en". The qualified form stays
         * unambiguous when a query touches more than one table. All values are compile-time
         * constants built from TABLE.
         */
        public interface Cols extends ColNames {
            /**
             * Worked example: TABLE "maps" plus "." plus "_id" gives "maps._id", the first entry
             * of Projection.projection.
             */
            String ID                                          = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.ID;
            String FILENAME_PREFIX                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.FILENAME_PREFIX;
            String NAME_EN                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NAME_EN;
            String NAME_DE                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NAME_DE;
            String NAME_FR                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NAME_FR;
            String NAME_ES                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NAME_ES;
            String NAME_IT                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NAME_IT;
            // localized name is not a column of the table but an alias used in the projection
            String NAME_LOCALIZED                              = "maps_name_localized";
            /**
             * From here on, each qualified name follows the same TABLE + "." + bare-name rule;
             * only the *_LOCALIZED entries break it.
             */
            String STATE_ABBREVIATION                          = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_ABBREVIATION;
            String STATE_NAME_EN                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_NAME_EN;
            String STATE_NAME_DE                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_NAME_DE;
            String STATE_NAME_FR                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_NAME_FR;
            String STATE_NAME_ES                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_NAME_ES;
            String STATE_NAME_IT                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATE_NAME_IT;
            // localized state name is not a column of the table but an alias used in the projection
            String STATE_NAME_LOCALIZED                        = "maps_state_name_localized";
            String COUNTRY_NAME_EN                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_NAME_EN;
            String COUNTRY_NAME_DE                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_NAME_DE;
            String COUNTRY_NAME_FR                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_NAME_FR;
            String COUNTRY_NAME_ES                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_NAME_ES;
            String COUNTRY_NAME_IT                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_NAME_IT;
            // localized country name is not a column of the table but an alias used in the projection
            String COUNTRY_NAME_LOCALIZED                      = "maps_country_name_localized";
            /**
             * Country metadata columns with no language variant; they are selected directly and
             * have no localized helper.
             */
            String COUNTRY_ISO_CODE                            = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_ISO_CODE;
            String COUNTRY_ADDRESS_FORMAT                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_ADDRESS_FORMAT;
            String COUNTRY_ADDRESS_POSITION                    = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_ADDRESS_POSITION;
            String COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH;
            String WIKI_ARTICLE_EN                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_ARTICLE_EN;
            String WIKI_ARTICLE_DE                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_ARTICLE_DE;
            String WIKI_ARTICLE_FR                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_ARTICLE_FR;
            String WIKI_ARTICLE_ES                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_ARTICLE_ES;
            String WIKI_ARTICLE_IT                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_ARTICLE_IT;
            // localized wiki article is not a column of the table but an alias used in the projection
            String WIKI_ARTICLE_LOCALIZED                      = "maps_wiki_article_localized";
            /**
             * Wiki columns shared across all languages, unlike the per-language download flags
             * that follow.
             */
            String WIKI_INTENDED                               = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_INTENDED;
            String WIKI_EVER_INTENDED                          = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_EVER_INTENDED;
            String WIKI_IS_DOWNLOADED_EN                       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_IS_DOWNLOADED_EN;
            String WIKI_IS_DOWNLOADED_DE                       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_IS_DOWNLOADED_DE;
            String WIKI_IS_DOWNLOADED_FR                       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_IS_DOWNLOADED_FR;
            String WIKI_IS_DOWNLOADED_ES                       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_IS_DOWNLOADED_ES;
            String WIKI_IS_DOWNLOADED_IT                       = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.WIKI_IS_DOWNLOADED_IT;
            // localized wiki download flag is not a column of the table but an alias used in the projection
            String WIKI_IS_DOWNLOADED_LOCALIZED                = "maps_wiki_is_downloaded_localized";
            /**
             * Version and stylesheet columns, followed by the center, NW and SE coordinate columns
             * and then STATUS, at indices 39 to 48 in Projection.
             */
            String VERSION                                     = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.VERSION;
            String STYLESHEET_NAME                             = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STYLESHEET_NAME;
            String STYLESHEET_CREATEDAT                        = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STYLESHEET_CREATEDAT;
            String CENTER_LAT                                  = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.CENTER_LAT;
            String CENTER_LNG                                  = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.CENTER_LNG;
            String NW_LAT                                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NW_LAT;
            String NW_LNG                                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.NW_LNG;
            String SE_LAT                                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.SE_LAT;
            String SE_LNG                                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.SE_LNG;
            String STATUS                                      = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.STATUS;
            /**
             * The LAST_* columns are the final five projection entries, indices 49 to 53, so any
             * column appended after them needs a new index from 54 on.
             */
            String LAST_LAT                                    = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.LAST_LAT;
            String LAST_LNG                                    = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.LAST_LNG;
            String LAST_ZOOM                                   = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.LAST_ZOOM;
            String LAST_AZI                                    = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.LAST_AZI;
            String LAST_ELE                                    = DownloadedMaps.TABLE + "." + DownloadedMaps.ColNames.LAST_ELE;
        }
    }
}
