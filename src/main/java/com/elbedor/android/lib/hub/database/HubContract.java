/*
 * Defines the content-provider contract for a local store of ten tables: the authority, content
 * URIs, MIME type strings, UriMatcher codes, column names and cursor projections. The authority is
 * built from the application id on first use and cached. Every nested table class derives its URIs
 * and type strings from it, and caches them in static fields behind class-level synchronized
 * getters. getUriMatcher registers the path patterns of the nested classes against that authority,
 * so code in this package can turn an incoming URI into an integer code. buildUri and its variants
 * produce URIs in those same patterns, and getId reads the numeric id back from the second path
 * segment. Columns come both as bare names and as table-qualified names, and each Projection pairs
 * a column array with index constants that must stay in step with it.
 */
package com.elbedor.android.lib.hub.database;

import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.ElbedorBuildConfig;

/**
 * Holds only static members. The nested table classes all resolve their URIs and MIME types
 * through this class's authority getter, so they share one authority string per process.
 */
public class HubContract {
    /**
     * Match code for the bare authority URI, registered with a null path in getUriMatcher. The
     * table codes start at 100, so 0 cannot collide with them. It also differs from
     * UriMatcher.NO_MATCH, which is -1.
     */
    final static int TOKEN = 0;

    /**
     * Lazily filled caches, where null means not computed yet. Each one is written only inside a
     * static synchronized getter that locks HubContract.class, so read them through those getters
     * rather than directly.
     */
    private static String contentAuthority = null;
    private static Uri baseContentUri = null;
    private static String contentType = null;
    private static UriMatcher uriMatcher = null;

    /**
     * Builds the authority from ElbedorBuildConfig.getApplicationId() on the first call and
     * returns the cached string after that; for example, application id com.example.app gives
     * com.example.app.hub. Because the result is cached, the application id must already be
     * correct when this first runs. Every URI, MIME type and matcher pattern in this class is
     * built from it.
     */
    public static synchronized String getContentAuthority() {
        if (contentAuthority == null) {
            contentAuthority = getContentAuthority(ElbedorBuildConfig.getApplicationId());
        }
        return contentAuthority;
    }

    public static String getContentAuthority(@NonNull String app) {
        return app + ".hub";
    }

    public static synchronized Uri getBaseContentUri() {
        if (baseContentUri == null) {
            baseContentUri = Uri.parse("content://" + getContentAuthority());
        }
        return baseContentUri;
    }

    /**
     * Directory MIME type for the root URI: vnd.android.cursor.dir/vnd. followed by the authority,
     * for example vnd.android.cursor.dir/vnd.com.example.app.hub. Unlike the per-table types, it
     * has no table suffix.
     */
    static synchronized String getContentType() {
        if (contentType == null) {
            contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority();
        }
        return contentType;
    }

    /**
     * Creates the matcher on the first call and returns the same instance afterwards, guarded by
     * the HubContract.class lock. While holding that lock it reads only compile-time constants of
     * the nested classes, never their synchronized getters. That keeps lock order one way: nested
     * class first, then outer. NO_MATCH makes match() return -1 for any URI not registered here.
     */
    static synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            final String authority = getContentAuthority();

            uriMatcher.addURI(authority, null, TOKEN);

            // Each table gets a collection pattern and an item pattern. The # wildcard matches a
            // segment made only of digits, so users/42 maps to 101, while users/abc and users/-1
            // match nothing.
            uriMatcher.addURI(authority, Users.PATH, Users.TOKEN);
            uriMatcher.addURI(authority, Users.PATH_ID, Users.TOKEN_ID);

            uriMatcher.addURI(authority, Properties.PATH, Properties.TOKEN);
            uriMatcher.addURI(authority, Properties.PATH_ID, Properties.TOKEN_ID);

            uriMatcher.addURI(authority, DownsyncTimestamps.PATH, DownsyncTimestamps.TOKEN);
            uriMatcher.addURI(authority, DownsyncTimestamps.PATH_ID, DownsyncTimestamps.TOKEN_ID);

            // These patterns do not clash with tags/#. The word usertags is not numeric, so
            // tags/usertags can only match 402. The path tags/7/usertags has three segments, so it
            // can only match 403.
            uriMatcher.addURI(authority, Tags.PATH, Tags.TOKEN);
            uriMatcher.addURI(authority, Tags.PATH_ID, Tags.TOKEN_ID);
            uriMatcher.addURI(authority, Tags.PATH_USER_TAGS, Tags.TOKEN_USER_TAGS);
            uriMatcher.addURI(authority, Tags.PATH_ID_USER_TAGS, Tags.TOKEN_ID_USER_TAGS);

            // UserTags is also reachable on its own under usertags and usertags/#, codes 500 and
            // 501. This is separate from the joined tag paths registered above.
            uriMatcher.addURI(authority, UserTags.PATH, UserTags.TOKEN);
            uriMatcher.addURI(authority, UserTags.PATH_ID, UserTags.TOKEN_ID);

            uriMatcher.addURI(authority, Messages.PATH, Messages.TOKEN);
            uriMatcher.addURI(authority, Messages.PATH_ID, Messages.TOKEN_ID);
            // These follow the same scheme as the tag paths: messages/usermessages yields 602 and
            // messages/9/usermessages yields 603. Neither can be taken for messages/#, because
            // usermessages is not a number.
            uriMatcher.addURI(authority, Messages.PATH_USER_MESSAGES, Messages.TOKEN_USER_MESSAGES);
            uriMatcher.addURI(authority, Messages.PATH_ID_USER_MESSAGES, Messages.TOKEN_ID_USER_MESSAGES);

            uriMatcher.addURI(authority, UserMessages.PATH, UserMessages.TOKEN);
            uriMatcher.addURI(authority, UserMessages.PATH_ID, UserMessages.TOKEN_ID);

            uriMatcher.addURI(authority, Places.PATH, Places.TOKEN);
            uriMatcher.addURI(authority, Places.PATH_ID, Places.TOKEN_ID);
            // These composed patterns expand to places/userplaces/userplaceattributes, code 802,
            // and places/#/userplaces/userplaceattributes, code 803. Both have three or four
            // segments, so they cannot collide with places or places/#.
            uriMatcher.addURI(authority, Places.PATH_USERPLACES_USERPLACEATTRIBUTES, Places.TOKEN_USERPLACES_USERPLACEATTRIBUTES);
            uriMatcher.addURI(authority, Places.PATH_ID_USERPLACES_USERPLACEATTRIBUTES, Places.TOKEN_ID_USERPLACES_USERPLACEATTRIBUTES);

            uriMatcher.addURI(authority, UserPlaces.PATH, UserPlaces.TOKEN);
            uriMatcher.addURI(authority, UserPlaces.PATH_ID, UserPlaces.TOKEN_ID);

            // This is the last table registered. Any new table needs its own addURI lines here as
            // well as its constants, or its URIs fall through to NO_MATCH.
            uriMatcher.addURI(authority, UserPlaceAttributes.PATH, UserPlaceAttributes.TOKEN);
            uriMatcher.addURI(authority, UserPlaceAttributes.PATH_ID, UserPlaceAttributes.TOKEN_ID);
        }
        return uriMatcher;
    }

    /**
     * Private, so the contract cannot be instantiated.
     */
    private HubContract() {
    }

    /**
     * Contract for the users table: paths, match codes 100 and 101, cached URI and MIME strings,
     * column names, and the projection with its index constants. The other table classes follow
     * the same layout.
     */
    public static class Users {
        /**
         * TABLE and PATH hold the same text but serve different roles. TABLE feeds the column
         * qualifiers in Cols and the MIME subtypes, while PATH feeds the content URI and the
         * matcher. Renaming one leaves the other unchanged.
         */
        static final String TABLE = "users";
        static final String PATH = "users";
        /**
         * Item pattern for the matcher. The # wildcard accepts only digits, which is what buildUri
         * appends for a non-negative id.
         */
        static final String PATH_ID = "users/#";

        /**
         * Codes that getUriMatcher().match returns for users and users/#. Each table has its own
         * block of one hundred, with the item code one above the collection code.
         */
        static final int TOKEN = 100;
        static final int TOKEN_ID = 101;

        /**
         * Per-class caches guarded by the Users.class lock through the synchronized getters below.
         * They are independent of the HubContract.class lock.
         */
        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Directory MIME type for whole-table URIs, built as vnd.android.cursor.dir/vnd. plus the
         * authority, a dot and the table name. For example:
         * vnd.android.cursor.dir/vnd.com.example.app.hub.users.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Single-row MIME type for URIs that end in a numeric id. It has the same shape but uses
         * vnd.android.cursor.item, for example
         * vnd.android.cursor.item/vnd.com.example.app.hub.users.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Table-qualified column names; for example, NAME is users.name. Each field hides the
         * ColNames field of the same name, so Users.Cols.NAME and Users.ColNames.NAME are
         * different strings. Qualified names keep joins unambiguous where several tables share
         * _id, deleted or createDate.
         */
        public interface Cols extends ColNames {
            /**
             * ColNames.ID must be written out in full, because a bare ID inside this initializer
             * would refer to the field being declared and would not compile.
             */
            String ID = TABLE + "." + ColNames.ID;
            String HUB_ID = TABLE + "." + ColNames.HUB_ID;
            String NAME = TABLE + "." + ColNames.NAME;
            String ABOUT = TABLE + "." + ColNames.ABOUT;
            String WEBSITE = TABLE + "." + ColNames.WEBSITE;
            String LOCATION = TABLE + "." + ColNames.LOCATION;
            String GENDER = TABLE + "." + ColNames.GENDER;
            String STANDARD_PICTURE = TABLE + "." + ColNames.STANDARD_PICTURE;
            String PIC_URL_PREVIEW = TABLE + "." + ColNames.PIC_URL_PREVIEW;
            String PIC_URL_LARGE = TABLE + "." + ColNames.PIC_URL_LARGE;
            String AUTHENTICATED = TABLE + "." + ColNames.AUTHENTICATED;
            String META = TABLE + "." + ColNames.META;
            String EMAIL = TABLE + "." + ColNames.EMAIL;
            String PHONE = TABLE + "." + ColNames.PHONE;
            String NO_OF_DEVICES = TABLE + "." + ColNames.NO_OF_DEVICES;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Bare column names as stored in the table, with no table prefix. ID reuses
         * BaseColumns._ID, which is _id, the column name Android's CursorAdapter expects.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            /**
             * Users spells this column hub_id, while Places uses hubId. Always take the name from
             * the matching table's own constants.
             */
            String HUB_ID = "hub_id";
            String NAME = "name";
            String ABOUT = "about";
            String WEBSITE = "website";
            String LOCATION = "location";
            String GENDER = "gender";
            String STANDARD_PICTURE = "standardPicture";
            String PIC_URL_PREVIEW = "picUrlPreview";
            String PIC_URL_LARGE = "picUrlLarge";
            String AUTHENTICATED = "authenticated";
            String META = "meta";
            String EMAIL = "email";
            String PHONE = "phone";
            String NO_OF_DEVICES = "noOfDevices";
            String DELETED = "deleted";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Column list for a users query, paired with the position of each column in the resulting
         * cursor, so that projection[NAME] is Cols.NAME. Adding, removing or reordering an entry
         * means shifting every index constant after it, or reads by index return the wrong column.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.HUB_ID,
                    Cols.NAME,
                    Cols.ABOUT,
                    Cols.WEBSITE,
                    Cols.LOCATION,
                    Cols.GENDER,
                    Cols.STANDARD_PICTURE,
                    Cols.PIC_URL_PREVIEW,
                    Cols.PIC_URL_LARGE,
                    Cols.AUTHENTICATED,
                    Cols.META,
                    Cols.EMAIL,
                    Cols.PHONE,
                    Cols.NO_OF_DEVICES,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            /**
             * Indexes into projection, from 0 to 18 for its 19 entries, in array order.
             */
            int ID = 0;
            int HUB_ID = 1;
            int NAME = 2;
            int ABOUT = 3;
            int WEBSITE = 4;
            int LOCATION = 5;
            int GENDER = 6;
            int STANDARD_PICTURE = 7;
            int PIC_URL_PREVIEW = 8;
            int PIC_URL_LARGE = 9;
            int AUTHENTICATED = 10;
            int META = 11;
            int EMAIL = 12;
            int PHONE = 13;
            int NO_OF_DEVICES = 14;
            int DELETED = 15;
            int CREATE_DATE = 16;
            int MODIFY_DATE = 17;
            int SYNC_DATE = 18;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Reads path segment 1, the one after users; for example, .../users/42 yields 42. It
         * throws NumberFormatException if that segment is not a number and
         * IndexOutOfBoundsException if the URI has fewer than two segments. It does not check that
         * segment 0 is users.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the properties table, match codes 200 and 201. Each row has a key column beside
     * a numeric and a string value column.
     */
    public static class Properties {
        static final String TABLE = "properties";
        static final String PATH = "properties";
        static final String PATH_ID = "properties/#";

        /**
         * Codes for properties and properties/#.
         */
        static final int TOKEN = 200;
        static final int TOKEN_ID = 201;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as
         * vnd.android.cursor.dir/vnd.com.example.app.hub.properties.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds a single-row type such as
         * vnd.android.cursor.item/vnd.com.example.app.hub.properties.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names such as properties.key and properties.numberValue. Each one hides the
         * bare name of the same field in ColNames.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String KEY = TABLE + "." + ColNames.KEY;
            String NUMBERVALUE = TABLE + "." + ColNames.NUMBERVALUE;
            String STRINGVALUE = TABLE + "." + ColNames.STRINGVALUE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * The value columns are named numberValue and stringValue, in camel case.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String KEY = "key";
            String NUMBERVALUE = "numberValue";
            String STRINGVALUE = "stringValue";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Seven columns in this array, indexed 0 to 6 below. Keep both lists in the same order.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.KEY,
                    Cols.NUMBERVALUE,
                    Cols.STRINGVALUE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            int ID = 0;
            int KEY = 1;
            int NUMBERVALUE = 2;
            int STRINGVALUE = 3;
            int CREATE_DATE = 4;
            int MODIFY_DATE = 5;
            int SYNC_DATE = 6;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Returns segment 1 parsed as a long, so .../properties/3 yields 3. A non-numeric or
         * missing segment throws.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the downsynctimestamps table, match codes 300 and 301. Its rows pair a
     * table_name column with a timestamp column.
     */
    public static class DownsyncTimestamps {
        static final String TABLE = "downsynctimestamps";
        static final String PATH = "downsynctimestamps";
        static final String PATH_ID = "downsynctimestamps/#";

        /**
         * Codes for downsynctimestamps and downsynctimestamps/#.
         */
        static final int TOKEN = 300;
        static final int TOKEN_ID = 301;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as
         * vnd.android.cursor.dir/vnd.com.example.app.hub.downsynctimestamps.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds the item type for URIs of the form downsynctimestamps/#.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names; for example, TABLE_NAME is downsynctimestamps.table_name.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TABLE_NAME = TABLE + "." + ColNames.TABLE_NAME;
            String TIMESTAMP = TABLE + "." + ColNames.TIMESTAMP;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            /**
             * The column is named table_name, with an underscore, while the date columns here use
             * camel case.
             */
            String TABLE_NAME = "table_name";
            String TIMESTAMP = "timestamp";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Six columns, indexed 0 to 5 below.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TABLE_NAME,
                    Cols.TIMESTAMP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            int ID = 0;
            int TABLE_NAME = 1;
            int TIMESTAMP = 2;
            int CREATE_DATE = 3;
            int MODIFY_DATE = 4;
            int SYNC_DATE = 5;
        }

        /**
         * For example, id 8 gives .../downsynctimestamps/8, which matches code 301.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Parses segment 1 as a long and throws if it is missing or not numeric.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the tags table. Besides the usual collection and item URIs, it adds tags joined
     * with usertags, both for all tags and for one tag. Its TABLE is public, unlike in most of the
     * table classes.
     */
    public static class Tags {
        public static final String TABLE = "tags";
        static final String PATH = "tags";
        static final String PATH_ID = "tags/#";
        /**
         * Nested paths registered with the matcher. The usertags segment here must equal
         * UserTags.PATH, because buildUserTagsUri appends that constant and relies on the two
         * matching.
         */
        static final String PATH_USER_TAGS = "tags/usertags";
        static final String PATH_ID_USER_TAGS = "tags/#/usertags";

        /**
         * Codes 400 to 403: collection, item, all tags with user tags, and one tag with user tags.
         */
        static final int TOKEN = 400;
        static final int TOKEN_ID = 401;
        static final int TOKEN_USER_TAGS = 402;
        static final int TOKEN_ID_USER_TAGS = 403;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;
        /**
         * Cache for the joined type returned by getContentTypeUserTags. Like the others, it is
         * guarded by Tags.class.
         */
        private static String contentTypeUserTags = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as vnd.android.cursor.dir/vnd.com.example.app.hub.tags.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds a single-row type such as vnd.android.cursor.item/vnd.com.example.app.hub.tags.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Appends the path tags/usertags, rather than a table name, after the authority. The
         * result is vnd.android.cursor.dir/vnd.com.example.app.hub.tags/usertags.
         */
        static synchronized String getContentTypeUserTags() {
            if (contentTypeUserTags == null) {
                contentTypeUserTags = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH_USER_TAGS;
            }
            return contentTypeUserTags;
        }

        /**
         * Qualified names such as tags.name_en. Each name column has a two-letter language suffix:
         * en, de, fr, es or it.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String ORDER_INDEX = TABLE + "." + ColNames.ORDER_INDEX;
            String NAME_EN = TABLE + "." + ColNames.NAME_EN;
            String NAME_DE = TABLE + "." + ColNames.NAME_DE;
            String NAME_FR = TABLE + "." + ColNames.NAME_FR;
            String NAME_ES = TABLE + "." + ColNames.NAME_ES;
            String NAME_IT = TABLE + "." + ColNames.NAME_IT;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Bare names use underscores, for example order_index and name_de.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String TYPE = "type";
            String ORDER_INDEX = "order_index";
            String NAME_EN = "name_en";
            String NAME_DE = "name_de";
            String NAME_FR = "name_fr";
            String NAME_ES = "name_es";
            String NAME_IT = "name_it";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Ten columns, indexed 0 to 9 below. The indexes follow the array, not the declaration
         * order in Cols.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TYPE,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int TYPE = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int CREATE_DATE = 7;
            int MODIFY_DATE = 8;
            int SYNC_DATE = 9;
        }

        /**
         * Tag columns followed by usertags columns for a joined query. The first ten positions
         * match Projection, so the same index constants work for both. Qualified names keep
         * tags._id apart from usertags._id.
         */
        public interface ProjectionWithUserTags {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TYPE,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
                    UserTags.Cols.ID,
                    UserTags.Cols.UPDATE_SOURCE,
                    UserTags.Cols.DELETED,
                    UserTags.Cols.CREATE_DATE,
                    UserTags.Cols.MODIFY_DATE,
                    UserTags.Cols.SYNC_DATE
            };

            int ID = 0;
            int TYPE = 1;
            int NAME_EN = 2;
            int NAME_DE = 3;
            int NAME_FR = 4;
            int NAME_ES = 5;
            int NAME_IT = 6;
            int CREATE_DATE = 7;
            int MODIFY_DATE = 8;
            int SYNC_DATE = 9;

            /**
             * The usertags columns come after the ten tag columns, so their indexes start at 10.
             * For example, USER_TAG_ID at 10 reads usertags._id.
             */
            int USER_TAG_ID = 10;
            int USER_TAG_UPDATE_SOURCE = 11;
            int USER_TAG_DELETED = 12;
            int USER_TAG_CREATE_DATE = 13;
            int USER_TAG_MODIFY_DATE = 14;
            int USER_TAG_SYNC_DATE = 15;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Appends usertags to the collection URI, giving .../tags/usertags, which matches code
         * 402.
         */
        public static Uri buildUserTagsUri() {
            return getContentUri().buildUpon().appendPath(UserTags.PATH).build();
        }

        /**
         * Builds on buildUri, so id 7 gives .../tags/7/usertags, which matches code 403.
         */
        public static Uri buildUserTagsUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserTags.PATH).build();
        }

        /**
         * Reads segment 1, so both .../tags/7 and .../tags/7/usertags yield 7. For
         * .../tags/usertags, segment 1 is usertags and parsing throws NumberFormatException.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the usertags table, match codes 500 and 501. Its columns also appear,
     * qualified, in Tags.ProjectionWithUserTags.
     */
    public static class UserTags {
        static final String TABLE = "usertags";
        static final String PATH = "usertags";
        static final String PATH_ID = "usertags/#";

        /**
         * Codes for usertags and usertags/#.
         */
        static final int TOKEN = 500;
        static final int TOKEN_ID = 501;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as vnd.android.cursor.dir/vnd.com.example.app.hub.usertags.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds the item type for URIs of the form usertags/#.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names such as usertags.update_source. Tags.ProjectionWithUserTags relies on
         * these to avoid name clashes with tags.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String UPDATE_SOURCE = TABLE + "." + ColNames.UPDATE_SOURCE;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            String UPDATE_SOURCE = "update_source";
            String DELETED = "deleted";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Six columns, indexed 0 to 5 below. These indexes apply only to this projection; the
         * joined projection has its own indexes, starting at 10.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.UPDATE_SOURCE,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            int ID = 0;
            int UPDATE_SOURCE = 1;
            int DELETED = 2;
            int CREATE_DATE = 3;
            int MODIFY_DATE = 4;
            int SYNC_DATE = 5;
        }

        /**
         * For example, id 5 gives .../usertags/5, which matches code 501.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Parses segment 1 as a long and throws if it is missing or not numeric.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the messages table, with its localized text columns. It adds paths for messages
     * joined with usermessages, both for all messages and for one message. Its TABLE is public.
     */
    public static class Messages {
        public static final String TABLE = "messages";
        static final String PATH = "messages";
        static final String PATH_ID = "messages/#";
        /**
         * Nested paths whose last segment must equal UserMessages.PATH, because
         * buildUserMessagesUri appends that constant.
         */
        static final String PATH_USER_MESSAGES = "messages/usermessages";
        static final String PATH_ID_USER_MESSAGES = "messages/#/usermessages";

        /**
         * Codes 600 to 603: collection, item, all messages with user messages, and one message
         * with user messages.
         */
        static final int TOKEN = 600;
        static final int TOKEN_ID = 601;
        static final int TOKEN_USER_MESSAGES = 602;
        static final int TOKEN_ID_USER_MESSAGES = 603;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;
        /**
         * Cache for the joined type returned by getContentTypeUserMessages.
         */
        private static String contentTypeUserMessages = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as vnd.android.cursor.dir/vnd.com.example.app.hub.messages.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds a single-row type such as
         * vnd.android.cursor.item/vnd.com.example.app.hub.messages.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Appends the path messages/usermessages, rather than a table name, after the authority.
         * The result is vnd.android.cursor.dir/vnd.com.example.app.hub.messages/usermessages.
         */
        static synchronized String getContentTypeUserMessages() {
            if (contentTypeUserMessages == null) {
                contentTypeUserMessages = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH_USER_MESSAGES;
            }
            return contentTypeUserMessages;
        }

        /**
         * Qualified names such as messages.title_en. Title, subtitle, feedback URL, badge, text
         * and location description each come in five language variants.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String TITLE_EN = TABLE + "." + ColNames.TITLE_EN;
            String TITLE_DE = TABLE + "." + ColNames.TITLE_DE;
            String TITLE_FR = TABLE + "." + ColNames.TITLE_FR;
            String TITLE_ES = TABLE + "." + ColNames.TITLE_ES;
            String TITLE_IT = TABLE + "." + ColNames.TITLE_IT;
            String SUB_TITLE_EN = TABLE + "." + ColNames.SUB_TITLE_EN;
            String SUB_TITLE_DE = TABLE + "." + ColNames.SUB_TITLE_DE;
            String SUB_TITLE_FR = TABLE + "." + ColNames.SUB_TITLE_FR;
            String SUB_TITLE_ES = TABLE + "." + ColNames.SUB_TITLE_ES;
            String SUB_TITLE_IT = TABLE + "." + ColNames.SUB_TITLE_IT;
            String BG_COLOR = TABLE + "." + ColNames.BG_COLOR;
            String BG_IMAGE_URL = TABLE + "." + ColNames.BG_IMAGE_URL;
            String FEEDBACK_URL_EN = TABLE + "." + ColNames.FEEDBACK_URL_EN;
            String FEEDBACK_URL_DE = TABLE + "." + ColNames.FEEDBACK_URL_DE;
            String FEEDBACK_URL_FR = TABLE + "." + ColNames.FEEDBACK_URL_FR;
            String FEEDBACK_URL_ES = TABLE + "." + ColNames.FEEDBACK_URL_ES;
            String FEEDBACK_URL_IT = TABLE + "." + ColNames.FEEDBACK_URL_IT;
            String BADGE_EN = TABLE + "." + ColNames.BADGE_EN;
            String BADGE_DE = TABLE + "." + ColNames.BADGE_DE;
            String BADGE_FR = TABLE + "." + ColNames.BADGE_FR;
            String BADGE_ES = TABLE + "." + ColNames.BADGE_ES;
            String BADGE_IT = TABLE + "." + ColNames.BADGE_IT;
            String TEXT_EN = TABLE + "." + ColNames.TEXT_EN;
            String TEXT_DE = TABLE + "." + ColNames.TEXT_DE;
            String TEXT_FR = TABLE + "." + ColNames.TEXT_FR;
            String TEXT_ES = TABLE + "." + ColNames.TEXT_ES;
            String TEXT_IT = TABLE + "." + ColNames.TEXT_IT;
            String URL = TABLE + "." + ColNames.URL;
            String TAG_IDS = TABLE + "." + ColNames.TAG_IDS;
            String UNIQUE_IDS = TABLE + "." + ColNames.UNIQUE_IDS;
            String LOCATION_DESC_EN = TABLE + "." + ColNames.LOCATION_DESC_EN;
            String LOCATION_DESC_DE = TABLE + "." + ColNames.LOCATION_DESC_DE;
            String LOCATION_DESC_FR = TABLE + "." + ColNames.LOCATION_DESC_FR;
            String LOCATION_DESC_ES = TABLE + "." + ColNames.LOCATION_DESC_ES;
            String LOCATION_DESC_IT = TABLE + "." + ColNames.LOCATION_DESC_IT;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Most names use underscores, but the location description columns use camel case, such as
         * locationDescriptionEn. These are the same strings Places uses, so only the qualified
         * Cols names tell them apart in a join.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String TYPE = "type";
            String TITLE_EN = "title_en";
            String TITLE_DE = "title_de";
            String TITLE_FR = "title_fr";
            String TITLE_ES = "title_es";
            String TITLE_IT = "title_it";
            String SUB_TITLE_EN = "sub_title_en";
            String SUB_TITLE_DE = "sub_title_de";
            String SUB_TITLE_FR = "sub_title_fr";
            String SUB_TITLE_ES = "sub_title_es";
            String SUB_TITLE_IT = "sub_title_it";
            String BG_COLOR = "bg_color";
            String BG_IMAGE_URL = "bg_image_url";
            String FEEDBACK_URL_EN = "feedback_url_en";
            String FEEDBACK_URL_DE = "feedback_url_de";
            String FEEDBACK_URL_FR = "feedback_url_fr";
            String FEEDBACK_URL_ES = "feedback_url_es";
            String FEEDBACK_URL_IT = "feedback_url_it";
            String BADGE_EN = "badge_en";
            String BADGE_DE = "badge_de";
            String BADGE_FR = "badge_fr";
            String BADGE_ES = "badge_es";
            String BADGE_IT = "badge_it";
            String TEXT_EN = "text_en";
            String TEXT_DE = "text_de";
            String TEXT_FR = "text_fr";
            String TEXT_ES = "text_es";
            String TEXT_IT = "text_it";
            String URL = "url";
            String TAG_IDS = "tag_ids";
            String UNIQUE_IDS = "unique_ids";
            String LOCATION_DESC_EN = "locationDescriptionEn";
            String LOCATION_DESC_DE = "locationDescriptionDe";
            String LOCATION_DESC_FR = "locationDescriptionFr";
            String LOCATION_DESC_ES = "locationDescriptionEs";
            String LOCATION_DESC_IT = "locationDescriptionIt";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Forty columns, indexed 0 to 39 below, in the same order as the array.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TYPE,
                    Cols.TITLE_EN,
                    Cols.TITLE_DE,
                    Cols.TITLE_FR,
                    Cols.TITLE_ES,
                    Cols.TITLE_IT,
                    Cols.SUB_TITLE_EN,
                    Cols.SUB_TITLE_DE,
                    Cols.SUB_TITLE_FR,
                    Cols.SUB_TITLE_ES,
                    Cols.SUB_TITLE_IT,
                    Cols.BG_COLOR,
                    Cols.BG_IMAGE_URL,
                    Cols.FEEDBACK_URL_EN,
                    Cols.FEEDBACK_URL_DE,
                    Cols.FEEDBACK_URL_FR,
                    Cols.FEEDBACK_URL_ES,
                    Cols.FEEDBACK_URL_IT,
                    Cols.BADGE_EN,
                    Cols.BADGE_DE,
                    Cols.BADGE_FR,
                    Cols.BADGE_ES,
                    Cols.BADGE_IT,
                    Cols.TEXT_EN,
                    Cols.TEXT_DE,
                    Cols.TEXT_FR,
                    Cols.TEXT_ES,
                    Cols.TEXT_IT,
                    Cols.URL,
                    Cols.TAG_IDS,
                    Cols.UNIQUE_IDS,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int TYPE = 1;
            int TITLE_EN = 2;
            int TITLE_DE = 3;
            int TITLE_FR = 4;
            int TITLE_ES = 5;
            int TITLE_IT = 6;
            int SUB_TITLE_EN = 7;
            int SUB_TITLE_DE = 8;
            int SUB_TITLE_FR = 9;
            int SUB_TITLE_ES = 10;
            int SUB_TITLE_IT = 11;
            int BG_COLOR = 12;
            int BG_IMAGE_URL = 13;
            int FEEDBACK_URL_EN = 14;
            int FEEDBACK_URL_DE = 15;
            int FEEDBACK_URL_FR = 16;
            int FEEDBACK_URL_ES = 17;
            int FEEDBACK_URL_IT = 18;
            int BADGE_EN = 19;
            int BADGE_DE = 20;
            int BADGE_FR = 21;
            int BADGE_ES = 22;
            int BADGE_IT = 23;
            int TEXT_EN = 24;
            int TEXT_DE = 25;
            int TEXT_FR = 26;
            int TEXT_ES = 27;
            int TEXT_IT = 28;
            int URL = 29;
            int TAG_IDS = 30;
            int UNIQUE_IDS = 31;
            int LOCATION_DESC_EN = 32;
            int LOCATION_DESC_DE = 33;
            int LOCATION_DESC_FR = 34;
            int LOCATION_DESC_ES = 35;
            int LOCATION_DESC_IT = 36;
            int CREATE_DATE = 37;
            int MODIFY_DATE = 38;
            int SYNC_DATE = 39;
        }

        /**
         * The forty message columns followed by nine usermessages columns, for 49 entries. The
         * first forty positions match Projection, so message indexes are shared between the two.
         */
        public interface ProjectionWithUserMessages {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TYPE,
                    Cols.TITLE_EN,
                    Cols.TITLE_DE,
                    Cols.TITLE_FR,
                    Cols.TITLE_ES,
                    Cols.TITLE_IT,
                    Cols.SUB_TITLE_EN,
                    Cols.SUB_TITLE_DE,
                    Cols.SUB_TITLE_FR,
                    Cols.SUB_TITLE_ES,
                    Cols.SUB_TITLE_IT,
                    Cols.BG_COLOR,
                    Cols.BG_IMAGE_URL,
                    Cols.FEEDBACK_URL_EN,
                    Cols.FEEDBACK_URL_DE,
                    Cols.FEEDBACK_URL_FR,
                    Cols.FEEDBACK_URL_ES,
                    Cols.FEEDBACK_URL_IT,
                    Cols.BADGE_EN,
                    Cols.BADGE_DE,
                    Cols.BADGE_FR,
                    Cols.BADGE_ES,
                    Cols.BADGE_IT,
                    Cols.TEXT_EN,
                    Cols.TEXT_DE,
                    Cols.TEXT_FR,
                    Cols.TEXT_ES,
                    Cols.TEXT_IT,
                    Cols.URL,
                    Cols.TAG_IDS,
                    Cols.UNIQUE_IDS,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
                    UserMessages.Cols.ID,
                    UserMessages.Cols.TRIGGER_ID,
                    UserMessages.Cols.LIKED,
                    UserMessages.Cols.OPENED_ON,
                    UserMessages.Cols.SEEN_ON,
                    UserMessages.Cols.DELETED,
                    UserMessages.Cols.CREATE_DATE,
                    UserMessages.Cols.MODIFY_DATE,
                    UserMessages.Cols.SYNC_DATE,
            };
            int ID = 0;
            int TYPE = 1;
            int TITLE_EN = 2;
            int TITLE_DE = 3;
            int TITLE_FR = 4;
            int TITLE_ES = 5;
            int TITLE_IT = 6;
            int SUB_TITLE_EN = 7;
            int SUB_TITLE_DE = 8;
            int SUB_TITLE_FR = 9;
            int SUB_TITLE_ES = 10;
            int SUB_TITLE_IT = 11;
            int BG_COLOR = 12;
            int BG_IMAGE_URL = 13;
            int FEEDBACK_URL_EN = 14;
            int FEEDBACK_URL_DE = 15;
            int FEEDBACK_URL_FR = 16;
            int FEEDBACK_URL_ES = 17;
            int FEEDBACK_URL_IT = 18;
            int BADGE_EN = 19;
            int BADGE_DE = 20;
            int BADGE_FR = 21;
            int BADGE_ES = 22;
            int BADGE_IT = 23;
            int TEXT_EN = 24;
            int TEXT_DE = 25;
            int TEXT_FR = 26;
            int TEXT_ES = 27;
            int TEXT_IT = 28;
            int URL = 29;
            int TAG_IDS = 30;
            int UNIQUE_IDS = 31;
            int LOCATION_DESC_EN = 32;
            int LOCATION_DESC_DE = 33;
            int LOCATION_DESC_FR = 34;
            int LOCATION_DESC_ES = 35;
            int LOCATION_DESC_IT = 36;
            int CREATE_DATE = 37;
            int MODIFY_DATE = 38;
            int SYNC_DATE = 39;
            /**
             * The usermessages columns start at 40, after SYNC_DATE at 39, and run to 48. For
             * example, USERMESSAGES_LIKED at 42 reads usermessages.liked.
             */
            int USERMESSAGES_ID = 40;
            int USERMESSAGES_TRIGGER_ID = 41;
            int USERMESSAGES_LIKED = 42;
            int USERMESSAGES_OPENED_ON = 43;
            int USERMESSAGES_SEEN_ON = 44;
            int USERMESSAGES_DELETED = 45;
            int USERMESSAGES_CREATE_DATE = 46;
            int USERMESSAGES_MODIFY_DATE = 47;
            int USERMESSAGES_SYNC_DATE = 48;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Gives .../messages/usermessages, which matches code 602.
         */
        public static Uri buildUserMessagesUri() {
            return getContentUri().buildUpon().appendPath(UserMessages.PATH).build();
        }

        /**
         * Builds on buildUri, so id 9 gives .../messages/9/usermessages, which matches code 603.
         */
        public static Uri buildUserMessagesUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserMessages.PATH).build();
        }

        /**
         * Reads segment 1, so .../messages/9/usermessages yields 9. For .../messages/usermessages,
         * parsing throws NumberFormatException.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the usermessages table, match codes 700 and 701. Its qualified columns are also
     * appended to Messages.ProjectionWithUserMessages.
     */
    public static class UserMessages {
        static final String TABLE = "usermessages";
        static final String PATH = "usermessages";
        static final String PATH_ID = "usermessages/#";

        /**
         * Codes for usermessages and usermessages/#.
         */
        static final int TOKEN = 700;
        static final int TOKEN_ID = 701;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as
         * vnd.android.cursor.dir/vnd.com.example.app.hub.usermessages.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds the item type for URIs of the form usermessages/#.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names such as usermessages.seen_on. They keep these columns distinct from the
         * messages columns of the same bare name in a join.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String TRIGGER_ID = TABLE + "." + ColNames.TRIGGER_ID;
            String LIKED = TABLE + "." + ColNames.LIKED;
            String OPENED_ON = TABLE + "." + ColNames.OPENED_ON;
            String SEEN_ON = TABLE + "." + ColNames.SEEN_ON;
            String DELETED = TABLE + "." + ColNames.DELETED;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            String TRIGGER_ID = "trigger_id";
            String LIKED = "liked";
            String OPENED_ON = "opened_on";
            String SEEN_ON = "seen_on";
            String DELETED = "deleted";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Nine columns, indexed 0 to 8 below. The joined message projection uses different
         * indexes, 40 to 48, for the same columns.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.TRIGGER_ID,
                    Cols.LIKED,
                    Cols.OPENED_ON,
                    Cols.SEEN_ON,
                    Cols.DELETED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            int ID = 0;
            int TRIGGER_ID = 1;
            int LIKED = 2;
            int OPENED_ON = 3;
            int SEEN_ON = 4;
            int DELETED = 5;
            int CREATE_DATE = 6;
            int MODIFY_DATE = 7;
            int SYNC_DATE = 8;
        }

        /**
         * For example, id 2 gives .../usermessages/2, which matches code 701.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Parses segment 1 as a long and throws if it is missing or not numeric.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the places table. Besides the usual collection and item URIs, it adds a
     * three-table path that joins places with userplaces and userplaceattributes, for all places
     * or for one place.
     */
    public static class Places {
        static final String TABLE = "places";
        static final String PATH = "places";
        static final String PATH_ID = "places/#";
        /**
         * Composed from other constants. The first expands to
         * places/userplaces/userplaceattributes and the second to
         * places/#/userplaces/userplaceattributes. Renaming either user table's PATH changes these
         * patterns too.
         */
        static final String PATH_USERPLACES_USERPLACEATTRIBUTES = PATH + "/" + UserPlaces.PATH + "/" + UserPlaceAttributes.PATH;
        static final String PATH_ID_USERPLACES_USERPLACEATTRIBUTES = PATH_ID + "/" + UserPlaces.PATH + "/" + UserPlaceAttributes.PATH;

        static final int TOKEN = 800;
        static final int TOKEN_ID = 801;
        /**
         * These are derived from the two codes above: 800 + 2 = 802 and 801 + 2 = 803. Changing
         * TOKEN or TOKEN_ID moves them as well.
         */
        static final int TOKEN_USERPLACES_USERPLACEATTRIBUTES = TOKEN + 2;
        static final int TOKEN_ID_USERPLACES_USERPLACEATTRIBUTES = TOKEN_ID + 2;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;
        /**
         * Cache for the joined type returned by getContentTypeUserPlacesUserPlaceAttributes.
         */
        private static String contentTypeUserPlacesUserPlaceAttributes = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as vnd.android.cursor.dir/vnd.com.example.app.hub.places.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds a single-row type such as vnd.android.cursor.item/vnd.com.example.app.hub.places.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Appends the joined path after the authority, giving
         * vnd.android.cursor.dir/vnd.com.example.app.hub.places/userplaces/userplaceattributes.
         */
        static synchronized String getContentTypeUserPlacesUserPlaceAttributes() {
            if (contentTypeUserPlacesUserPlaceAttributes == null) {
                contentTypeUserPlacesUserPlaceAttributes = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + PATH_USERPLACES_USERPLACEATTRIBUTES;
            }
            return contentTypeUserPlacesUserPlaceAttributes;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Appends both user-table paths, giving .../places/userplaces/userplaceattributes, which
         * matches code 802.
         */
        public static Uri buildUserPlacesUserPlaceAttributesUri() {
            return getContentUri().buildUpon().appendPath(UserPlaces.PATH).appendPath(UserPlaceAttributes.PATH).build();
        }

        /**
         * Builds on buildUri, so id 5 gives .../places/5/userplaces/userplaceattributes, which
         * matches code 803.
         */
        public static Uri buildUserPlacesUserPlaceAttributesUri(long id) {
            return buildUri(id).buildUpon().appendPath(UserPlaces.PATH).appendPath(UserPlaceAttributes.PATH).build();
        }

        /**
         * Reads segment 1, so both .../places/5 and the joined URI for id 5 yield 5. The joined
         * URI without an id throws NumberFormatException.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }

        /**
         * Qualified names such as places.latitude. Several bare names here, including name, phone,
         * website and type, also occur in other tables.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String HUB_ID = TABLE + "." + ColNames.HUB_ID;
            String UNIQUE_ID = TABLE + "." + ColNames.UNIQUE_ID;
            String PRIVATE_AUTHOR_ID = TABLE + "." + ColNames.PRIVATE_AUTHOR_ID;
            String TYPE = TABLE + "." + ColNames.TYPE;
            String MODEL_VERSION = TABLE + "." + ColNames.MODEL_VERSION;
            String NAME = TABLE + "." + ColNames.NAME;
            String NAME_EN = TABLE + "." + ColNames.NAME_EN;
            String NAME_DE = TABLE + "." + ColNames.NAME_DE;
            String NAME_FR = TABLE + "." + ColNames.NAME_FR;
            String NAME_ES = TABLE + "." + ColNames.NAME_ES;
            String NAME_IT = TABLE + "." + ColNames.NAME_IT;
            String LATITUDE = TABLE + "." + ColNames.LATITUDE;
            String LONGITUDE = TABLE + "." + ColNames.LONGITUDE;
            String OFFLINE_CATEGORY_ID = TABLE + "." + ColNames.OFFLINE_CATEGORY_ID;
            String PHONE = TABLE + "." + ColNames.PHONE;
            String WEBSITE = TABLE + "." + ColNames.WEBSITE;
            String OPENING_HOURS = TABLE + "." + ColNames.OPENING_HOURS;
            String STREET = TABLE + "." + ColNames.STREET;
            String SCORE = TABLE + "." + ColNames.SCORE;
            String WIKI_SCORE = TABLE + "." + ColNames.WIKI_SCORE;
            String LOCATION_DESC = TABLE + "." + ColNames.LOCATION_DESC;
            String LOCATION_DESC_EN = TABLE + "." + ColNames.LOCATION_DESC_EN;
            String LOCATION_DESC_DE = TABLE + "." + ColNames.LOCATION_DESC_DE;
            String LOCATION_DESC_FR = TABLE + "." + ColNames.LOCATION_DESC_FR;
            String LOCATION_DESC_ES = TABLE + "." + ColNames.LOCATION_DESC_ES;
            String LOCATION_DESC_IT = TABLE + "." + ColNames.LOCATION_DESC_IT;
            String LOCATION_DESC_GLOBAL = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL;
            String LOCATION_DESC_GLOBAL_EN = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_EN;
            String LOCATION_DESC_GLOBAL_DE = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_DE;
            String LOCATION_DESC_GLOBAL_FR = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_FR;
            String LOCATION_DESC_GLOBAL_ES = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_ES;
            String LOCATION_DESC_GLOBAL_IT = TABLE + "." + ColNames.LOCATION_DESC_GLOBAL_IT;
            String BOOKING_ID = TABLE + "." + ColNames.BOOKING_ID;
            String BOOKING_PRICE_MIN = TABLE + "." + ColNames.BOOKING_PRICE_MIN;
            String BOOKING_PRICE_MAX = TABLE + "." + ColNames.BOOKING_PRICE_MAX;
            String BOOKING_URL = TABLE + "." + ColNames.BOOKING_URL;
            String BOOKING_CURRENCY = TABLE + "." + ColNames.BOOKING_CURRENCY;
            String BOOKING_RATING = TABLE + "." + ColNames.BOOKING_RATING;
            String BOOKING_REVIEWS_NUMBER = TABLE + "." + ColNames.BOOKING_REVIEWS_NUMBER;
            String BOOKING_REVIEWS_SCORE = TABLE + "." + ColNames.BOOKING_REVIEWS_SCORE;
            String ONLINE_CATEGORY_IDS = TABLE + "." + ColNames.ONLINE_CATEGORY_IDS;
            String ADDRESS = TABLE + "." + ColNames.ADDRESS;
            String CITY = TABLE + "." + ColNames.CITY;
            String STATE = TABLE + "." + ColNames.STATE;
            String COUNTRY_CODE = TABLE + "." + ColNames.COUNTRY_CODE;
            String PRICE_LEVEL = TABLE + "." + ColNames.PRICE_LEVEL;
            String TWITTER = TABLE + "." + ColNames.TWITTER;
            String FACEBOOK = TABLE + "." + ColNames.FACEBOOK;
            String GYG_ID = TABLE + "." + ColNames.GYG_ID;
            String TAKES_RESERVATIONS = TABLE + "." + ColNames.TAKES_RESERVATIONS;
            String TAKES_CREDIT_CARDS = TABLE + "." + ColNames.TAKES_CREDIT_CARDS;
            String HAS_OUTDOOR_SEATS = TABLE + "." + ColNames.HAS_OUTDOOR_SEATS;
            String HAS_PARKING_LOT = TABLE + "." + ColNames.HAS_PARKING_LOT;
            String HAS_STREET_PARKING = TABLE + "." + ColNames.HAS_STREET_PARKING;
            String HAS_VALET_PARKING = TABLE + "." + ColNames.HAS_VALET_PARKING;
            String HAS_WIFI = TABLE + "." + ColNames.HAS_WIFI;
            String HAS_MUSIC = TABLE + "." + ColNames.HAS_MUSIC;
            String HAS_COATCHECK = TABLE + "." + ColNames.HAS_COATCHECK;
            String HAS_RESTROOM = TABLE + "." + ColNames.HAS_RESTROOM;
            String IS_WHEELCHAIR_ACCESSIBLE = TABLE + "." + ColNames.IS_WHEELCHAIR_ACCESSIBLE;
            String EXTRA_WIFI_INFO = TABLE + "." + ColNames.EXTRA_WIFI_INFO;
            String DATA_SOURCE_MAP = TABLE + "." + ColNames.DATA_SOURCE_MAP;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Places uses camel case throughout, for example hubId and nameEn. The boolean-style
         * fields map to short names, such as TAKES_RESERVATIONS to reservations.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String HUB_ID = "hubId";
            String UNIQUE_ID = "uniqueId";
            String PRIVATE_AUTHOR_ID = "privateAuthorId";
            String TYPE = "type";
            String MODEL_VERSION = "modelVersion";
            String NAME = "name";
            String NAME_EN = "nameEn";
            String NAME_DE = "nameDe";
            String NAME_FR = "nameFr";
            String NAME_ES = "nameEs";
            String NAME_IT = "nameIt";
            String LATITUDE = "latitude";
            String LONGITUDE = "longitude";
            String OFFLINE_CATEGORY_ID = "offlineCategoryId";
            String PHONE = "phone";
            String WEBSITE = "website";
            String OPENING_HOURS = "openingHours";
            String STREET = "street";
            String SCORE = "score";
            String WIKI_SCORE = "wikiScore";
            String LOCATION_DESC = "locationDescription";
            String LOCATION_DESC_EN = "locationDescriptionEn";
            String LOCATION_DESC_DE = "locationDescriptionDe";
            String LOCATION_DESC_FR = "locationDescriptionFr";
            String LOCATION_DESC_ES = "locationDescriptionEs";
            String LOCATION_DESC_IT = "locationDescriptionIt";
            String LOCATION_DESC_GLOBAL = "locationDescriptionGlobal";
            String LOCATION_DESC_GLOBAL_EN = "locationDescriptionGlobalEn";
            String LOCATION_DESC_GLOBAL_DE = "locationDescriptionGlobalDe";
            String LOCATION_DESC_GLOBAL_FR = "locationDescriptionGlobalFr";
            String LOCATION_DESC_GLOBAL_ES = "locationDescriptionGlobalEs";
            String LOCATION_DESC_GLOBAL_IT = "locationDescriptionGlobalIt";
            String BOOKING_ID = "bookingId";
            String BOOKING_PRICE_MIN = "bookingPriceMin";
            String BOOKING_PRICE_MAX = "bookingPriceMax";
            String BOOKING_URL = "bookingUrl";
            String BOOKING_CURRENCY = "bookingCurrency";
            String BOOKING_RATING = "bookingRating";
            String BOOKING_REVIEWS_NUMBER = "bookingReviewsNumber";
            String BOOKING_REVIEWS_SCORE = "bookingReviewsScore";
            String ONLINE_CATEGORY_IDS = "onlineCategoyIds";
            String ADDRESS = "address";
            String CITY = "city";
            String STATE = "state";
            String COUNTRY_CODE = "countryCode";
            String PRICE_LEVEL = "priceLevel";
            String TWITTER = "twitter";
            String FACEBOOK = "facebook";
            String GYG_ID = "gygId";
            String TAKES_RESERVATIONS = "reservations";
            String TAKES_CREDIT_CARDS = "creditCards";
            String HAS_OUTDOOR_SEATS = "outdoorSeats";
            String HAS_PARKING_LOT = "parking";
            String HAS_STREET_PARKING = "streetParking";
            String HAS_VALET_PARKING = "valetParking";
            String HAS_WIFI = "wifi";
            String HAS_MUSIC = "music";
            String HAS_COATCHECK = "coatcheck";
            String HAS_RESTROOM = "restroom";
            String IS_WHEELCHAIR_ACCESSIBLE = "wheelchairAccessible";
            String EXTRA_WIFI_INFO = "wifiInfo";
            String DATA_SOURCE_MAP = "dataSourceMap";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * All 66 place columns followed by five userplaces and five userplaceattributes columns,
         * for 76 entries. The array order differs from the order in Cols: NAME, LATITUDE,
         * LONGITUDE and OFFLINE_CATEGORY_ID come before the localized names. The index constants
         * below follow the array, not Cols.
         */
        public interface ProjectionWithUserPlacesUserPlaceAttributes {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.HUB_ID,
                    Cols.UNIQUE_ID,
                    Cols.PRIVATE_AUTHOR_ID,
                    Cols.TYPE,
                    Cols.MODEL_VERSION,
                    Cols.NAME,
                    Cols.LATITUDE,
                    Cols.LONGITUDE,
                    Cols.OFFLINE_CATEGORY_ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.PHONE,
                    Cols.WEBSITE,
                    Cols.OPENING_HOURS,
                    Cols.STREET,
                    Cols.SCORE,
                    Cols.WIKI_SCORE,
                    Cols.LOCATION_DESC,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.LOCATION_DESC_GLOBAL,
                    Cols.LOCATION_DESC_GLOBAL_EN,
                    Cols.LOCATION_DESC_GLOBAL_DE,
                    Cols.LOCATION_DESC_GLOBAL_FR,
                    Cols.LOCATION_DESC_GLOBAL_ES,
                    Cols.LOCATION_DESC_GLOBAL_IT,
                    Cols.BOOKING_ID,
                    Cols.BOOKING_PRICE_MIN,
                    Cols.BOOKING_PRICE_MAX,
                    Cols.BOOKING_URL,
                    Cols.BOOKING_CURRENCY,
                    Cols.BOOKING_RATING,
                    Cols.BOOKING_REVIEWS_NUMBER,
                    Cols.BOOKING_REVIEWS_SCORE,
                    Cols.ONLINE_CATEGORY_IDS,
                    Cols.ADDRESS,
                    Cols.CITY,
                    Cols.STATE,
                    Cols.COUNTRY_CODE,
                    Cols.PRICE_LEVEL,
                    Cols.TWITTER,
                    Cols.FACEBOOK,
                    Cols.GYG_ID,
                    Cols.TAKES_RESERVATIONS,
                    Cols.TAKES_CREDIT_CARDS,
                    Cols.HAS_OUTDOOR_SEATS,
                    Cols.HAS_PARKING_LOT,
                    Cols.HAS_STREET_PARKING,
                    Cols.HAS_VALET_PARKING,
                    Cols.HAS_WIFI,
                    Cols.HAS_MUSIC,
                    Cols.HAS_COATCHECK,
                    Cols.HAS_RESTROOM,
                    Cols.IS_WHEELCHAIR_ACCESSIBLE,
                    Cols.EXTRA_WIFI_INFO,
                    Cols.DATA_SOURCE_MAP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
                    UserPlaces.Cols.ID,
                    UserPlaces.Cols.SAVED,
                    UserPlaces.Cols.CREATE_DATE,
                    UserPlaces.Cols.MODIFY_DATE,
                    UserPlaces.Cols.SYNC_DATE,
                    UserPlaceAttributes.Cols.ID,
                    UserPlaceAttributes.Cols.NOTE,
                    UserPlaceAttributes.Cols.CREATE_DATE,
                    UserPlaceAttributes.Cols.MODIFY_DATE,
                    UserPlaceAttributes.Cols.SYNC_DATE,
            };

            /**
             * Indexes into projection, 0 to 65 for the place columns, in array order.
             */
            int ID = 0;
            int HUB_ID = 1;
            int UNIQUE_ID = 2;
            int PRIVATE_AUTHOR_ID = 3;
            int TYPE = 4;
            int MODEL_VERSION = 5;
            int NAME = 6;
            int LATITUDE = 7;
            int LONGITUDE = 8;
            int OFFLINE_CATEGORY_ID = 9;
            int NAME_EN = 10;
            int NAME_DE = 11;
            int NAME_FR = 12;
            int NAME_ES = 13;
            int NAME_IT = 14;
            int PHONE = 15;
            int WEBSITE = 16;
            int OPENING_HOURS = 17;
            int STREET = 18;
            int SCORE = 19;
            int WIKI_SCORE = 20;
            int LOCATION_DESC = 21;
            int LOCATION_DESC_EN = 22;
            int LOCATION_DESC_DE = 23;
            int LOCATION_DESC_FR = 24;
            int LOCATION_DESC_ES = 25;
            int LOCATION_DESC_IT = 26;
            int LOCATION_DESC_GLOBAL = 27;
            int LOCATION_DESC_GLOBAL_EN = 28;
            int LOCATION_DESC_GLOBAL_DE = 29;
            int LOCATION_DESC_GLOBAL_FR = 30;
            int LOCATION_DESC_GLOBAL_ES = 31;
            int LOCATION_DESC_GLOBAL_IT = 32;
            int BOOKING_ID = 33;
            int BOOKING_PRICE_MIN = 34;
            int BOOKING_PRICE_MAX = 35;
            int BOOKING_URL = 36;
            int BOOKING_CURRENCY = 37;
            int BOOKING_RATING = 38;
            int BOOKING_REVIEWS_NUMBER = 39;
            int BOOKING_REVIEWS_SCORE = 40;
            int ONLINE_CATEGORY_IDS = 41;
            int ADDRESS = 42;
            int CITY = 43;
            int STATE = 44;
            int COUNTRY_CODE = 45;
            int PRICE_LEVEL = 46;
            int TWITTER = 47;
            int FACEBOOK = 48;
            int GYG_ID = 49;
            int TAKES_RESERVATIONS = 50;
            int TAKES_CREDIT_CARDS = 51;
            int HAS_OUTDOOR_SEATS = 52;
            int HAS_PARKING_LOT = 53;
            int HAS_STREET_PARKING = 54;
            int HAS_VALET_PARKING = 55;
            int HAS_WIFI = 56;
            int HAS_MUSIC = 57;
            int HAS_COATCHECK = 58;
            int HAS_RESTROOM = 59;
            int IS_WHEELCHAIR_ACCESSIBLE = 60;
            int EXTRA_WIFI_INFO = 61;
            int DATA_SOURCE_MAP = 62;
            int CREATE_DATE = 63;
            int MODIFY_DATE = 64;
            int SYNC_DATE = 65;
            /**
             * The userplaces columns sit at 66 to 70, directly after SYNC_DATE at 65.
             */
            int USERPLACE_ID = 66;
            int USERPLACE_SAVED = 67;
            int USERPLACE_CREATE_DATE = 68;
            int USERPLACE_MODIFY_DATE = 69;
            int USERPLACE_SYNC_DATE = 70;
            /**
             * The userplaceattributes columns sit at 71 to 75. For example,
             * USERPLACEATTRIBUTE_NOTE at 72 reads userplaceattributes.note.
             */
            int USERPLACEATTRIBUTE_ID = 71;
            int USERPLACEATTRIBUTE_NOTE = 72;
            int USERPLACEATTRIBUTE_CREATE_DATE = 73;
            int USERPLACEATTRIBUTE_MODIFY_DATE = 74;
            int USERPLACEATTRIBUTE_SYNC_DATE = 75;
        }

        /**
         * The same 66 place columns, in the same order, as the first part of the joined
         * projection. Indexes 0 to 65 therefore mean the same column in both, and any change must
         * be made in both arrays.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.HUB_ID,
                    Cols.UNIQUE_ID,
                    Cols.PRIVATE_AUTHOR_ID,
                    Cols.TYPE,
                    Cols.MODEL_VERSION,
                    Cols.NAME,
                    Cols.LATITUDE,
                    Cols.LONGITUDE,
                    Cols.OFFLINE_CATEGORY_ID,
                    Cols.NAME_EN,
                    Cols.NAME_DE,
                    Cols.NAME_FR,
                    Cols.NAME_ES,
                    Cols.NAME_IT,
                    Cols.PHONE,
                    Cols.WEBSITE,
                    Cols.OPENING_HOURS,
                    Cols.STREET,
                    Cols.SCORE,
                    Cols.WIKI_SCORE,
                    Cols.LOCATION_DESC,
                    Cols.LOCATION_DESC_EN,
                    Cols.LOCATION_DESC_DE,
                    Cols.LOCATION_DESC_FR,
                    Cols.LOCATION_DESC_ES,
                    Cols.LOCATION_DESC_IT,
                    Cols.LOCATION_DESC_GLOBAL,
                    Cols.LOCATION_DESC_GLOBAL_EN,
                    Cols.LOCATION_DESC_GLOBAL_DE,
                    Cols.LOCATION_DESC_GLOBAL_FR,
                    Cols.LOCATION_DESC_GLOBAL_ES,
                    Cols.LOCATION_DESC_GLOBAL_IT,
                    Cols.BOOKING_ID,
                    Cols.BOOKING_PRICE_MIN,
                    Cols.BOOKING_PRICE_MAX,
                    Cols.BOOKING_URL,
                    Cols.BOOKING_CURRENCY,
                    Cols.BOOKING_RATING,
                    Cols.BOOKING_REVIEWS_NUMBER,
                    Cols.BOOKING_REVIEWS_SCORE,
                    Cols.ONLINE_CATEGORY_IDS,
                    Cols.ADDRESS,
                    Cols.CITY,
                    Cols.STATE,
                    Cols.COUNTRY_CODE,
                    Cols.PRICE_LEVEL,
                    Cols.TWITTER,
                    Cols.FACEBOOK,
                    Cols.GYG_ID,
                    Cols.TAKES_RESERVATIONS,
                    Cols.TAKES_CREDIT_CARDS,
                    Cols.HAS_OUTDOOR_SEATS,
                    Cols.HAS_PARKING_LOT,
                    Cols.HAS_STREET_PARKING,
                    Cols.HAS_VALET_PARKING,
                    Cols.HAS_WIFI,
                    Cols.HAS_MUSIC,
                    Cols.HAS_COATCHECK,
                    Cols.HAS_RESTROOM,
                    Cols.IS_WHEELCHAIR_ACCESSIBLE,
                    Cols.EXTRA_WIFI_INFO,
                    Cols.DATA_SOURCE_MAP,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE
            };

            /**
             * Indexes 0 to 65, identical to the first 66 constants of the joined projection.
             */
            int ID = 0;
            int HUB_ID = 1;
            int UNIQUE_ID = 2;
            int PRIVATE_AUTHOR_ID = 3;
            int TYPE = 4;
            int MODEL_VERSION = 5;
            int NAME = 6;
            int LATITUDE = 7;
            int LONGITUDE = 8;
            int OFFLINE_CATEGORY_ID = 9;
            int NAME_EN = 10;
            int NAME_DE = 11;
            int NAME_FR = 12;
            int NAME_ES = 13;
            int NAME_IT = 14;
            int PHONE = 15;
            int WEBSITE = 16;
            int OPENING_HOURS = 17;
            int STREET = 18;
            int SCORE = 19;
            int WIKI_SCORE = 20;
            int LOCATION_DESC = 21;
            int LOCATION_DESC_EN = 22;
            int LOCATION_DESC_DE = 23;
            int LOCATION_DESC_FR = 24;
            int LOCATION_DESC_ES = 25;
            int LOCATION_DESC_IT = 26;
            int LOCATION_DESC_GLOBAL = 27;
            int LOCATION_DESC_GLOBAL_EN = 28;
            int LOCATION_DESC_GLOBAL_DE = 29;
            int LOCATION_DESC_GLOBAL_FR = 30;
            int LOCATION_DESC_GLOBAL_ES = 31;
            int LOCATION_DESC_GLOBAL_IT = 32;
            int BOOKING_ID = 33;
            int BOOKING_PRICE_MIN = 34;
            int BOOKING_PRICE_MAX = 35;
            int BOOKING_URL = 36;
            int BOOKING_CURRENCY = 37;
            int BOOKING_RATING = 38;
            int BOOKING_REVIEWS_NUMBER = 39;
            int BOOKING_REVIEWS_SCORE = 40;
            int ONLINE_CATEGORY_IDS = 41;
            int ADDRESS = 42;
            int CITY = 43;
            int STATE = 44;
            int COUNTRY_CODE = 45;
            int PRICE_LEVEL = 46;
            int TWITTER = 47;
            int FACEBOOK = 48;
            int GYG_ID = 49;
            int TAKES_RESERVATIONS = 50;
            int TAKES_CREDIT_CARDS = 51;
            int HAS_OUTDOOR_SEATS = 52;
            int HAS_PARKING_LOT = 53;
            int HAS_STREET_PARKING = 54;
            int HAS_VALET_PARKING = 55;
            int HAS_WIFI = 56;
            int HAS_MUSIC = 57;
            int HAS_COATCHECK = 58;
            int HAS_RESTROOM = 59;
            int IS_WHEELCHAIR_ACCESSIBLE = 60;
            int EXTRA_WIFI_INFO = 61;
            int DATA_SOURCE_MAP = 62;
            int CREATE_DATE = 63;
            int MODIFY_DATE = 64;
            int SYNC_DATE = 65;
        }
    }

    /**
     * Contract for the userplaces table, match codes 900 and 901. Its PATH also forms the middle
     * segment of the Places joined paths.
     */
    public static class UserPlaces {
        static final String TABLE = "userplaces";
        static final String PATH = "userplaces";
        static final String PATH_ID = "userplaces/#";

        /**
         * Codes for userplaces and userplaces/#.
         */
        static final int TOKEN = 900;
        static final int TOKEN_ID = 901;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as
         * vnd.android.cursor.dir/vnd.com.example.app.hub.userplaces.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds the item type for URIs of the form userplaces/#.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names such as userplaces.saved.
         * Places.ProjectionWithUserPlacesUserPlaceAttributes relies on these.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String SAVED = TABLE + "." + ColNames.SAVED;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            String SAVED = "saved";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Five columns, indexed 0 to 4 below. In the joined places projection, the same columns
         * sit at 66 to 70.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.SAVED,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int SAVED = 1;
            int CREATE_DATE = 2;
            int MODIFY_DATE = 3;
            int SYNC_DATE = 4;
        }

        /**
         * For example, id 4 gives .../userplaces/4, which matches code 901.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Parses segment 1 as a long and throws if it is missing or not numeric.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Contract for the userplaceattributes table, match codes 1000 and 1001. Its PATH is the last
     * segment of the Places joined paths.
     */
    public static class UserPlaceAttributes {
        static final String TABLE = "userplaceattributes";
        static final String PATH = "userplaceattributes";
        static final String PATH_ID = "userplaceattributes/#";

        /**
         * Codes for userplaceattributes and userplaceattributes/#. This is the first table whose
         * codes have four digits.
         */
        static final int TOKEN = 1000;
        static final int TOKEN_ID = 1001;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (contentUri == null) {
                contentUri = getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        /**
         * Builds a directory type such as
         * vnd.android.cursor.dir/vnd.com.example.app.hub.userplaceattributes.
         */
        static synchronized String getContentType() {
            if (contentType == null) {
                contentType = "vnd.android.cursor.dir/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentType;
        }

        /**
         * Builds the item type for URIs of the form userplaceattributes/#.
         */
        static synchronized String getContentTypeItem() {
            if (contentTypeItem == null) {
                contentTypeItem = "vnd.android.cursor.item/vnd." + getContentAuthority() + "." + TABLE;
            }
            return contentTypeItem;
        }

        /**
         * Qualified names such as userplaceattributes.note. They keep these columns apart from the
         * places and userplaces columns in the three-table join.
         */
        public interface Cols extends ColNames {
            String ID = TABLE + "." + ColNames.ID;
            String NOTE = TABLE + "." + ColNames.NOTE;
            String CREATE_DATE = TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = TABLE + "." + ColNames.SYNC_DATE;
        }

        public interface ColNames {
            String ID = BaseColumns._ID;
            String NOTE = "note";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Five columns, indexed 0 to 4 below. In the joined places projection, the same columns
         * sit at 71 to 75.
         */
        public interface Projection {
            String[] projection = new String[]{
                    Cols.ID,
                    Cols.NOTE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int NOTE = 1;
            int CREATE_DATE = 2;
            int MODIFY_DATE = 3;
            int SYNC_DATE = 4;
        }

        /**
         * For example, id 6 gives .../userplaceattributes/6, which matches code 1001.
         */
        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Parses segment 1 as a long, so .../userplaceattributes/6 yields 6. It throws if the
         * segment is missing or not numeric.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }
}
