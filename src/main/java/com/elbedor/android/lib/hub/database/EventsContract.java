/*
 * Defines the content URIs, MIME types, URI matcher, table names and column sets for an events
 * store in which each event owns any number of key/value attributes. The authority comes from the
 * application id. The base URI, content URIs, type strings and matcher are built from it on first
 * use and cached in static fields guarded by the owning class's lock. The nested Events and
 * Attributes classes each give unqualified column names for the table definition and
 * table-qualified names for queries that join the two tables. They also give projections whose int
 * constants are the column positions in the returned cursor, and getUriMatcher maps each supported
 * path to one of their TOKEN constants.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elbedor.android.lib.ElbedorBuildConfig;

public class EventsContract {

    /**
     * Match code for the bare authority URI with no path; Events codes sit in the 100s and
     * Attributes codes in the 200s, so all codes registered in getUriMatcher are distinct.
     */
    static final int TOKEN = 0;

    /**
     * Cached derived values, each null until its getter first runs; the getters are static
     * synchronized, so concurrent first calls still build one value.
     */
    private static String contentAuthority = null;
    private static Uri baseContentUri = null;
    private static String contentType = null;
    private static UriMatcher uriMatcher = null;

    /**
     * Returns the application id followed by ".events"; for an id of app.id the authority is
     * app.id.events.
     */
    public static synchronized String getContentAuthority() {
        if (null == contentAuthority) {
            contentAuthority = String.format("%s.events", ElbedorBuildConfig.getApplicationId());
        }
        return contentAuthority;
    }

    public static synchronized Uri getBaseContentUri() {
        if (null == baseContentUri) {
            baseContentUri = Uri.parse(String.format("%s://%s", ContentResolver.SCHEME_CONTENT, getContentAuthority()));
        }
        return baseContentUri;
    }

    /**
     * Directory MIME type for the whole authority, vnd.android.cursor.dir/vnd.app.id.events for
     * the example id.
     */
    static synchronized String getContentType() {
        if (null == contentType) {
            contentType = String.format("vnd.android.cursor.dir/vnd.%s", getContentAuthority());
        }
        return contentType;
    }

    /**
     * Builds the matcher once; a URI that fits none of the registered patterns yields NO_MATCH
     * (-1). In the patterns # stands for one numeric segment, so events/42 gives Events.TOKEN_ID
     * and events/42/attributes gives Events.TOKEN_ID_ATTRIBUTES, while events/abc matches nothing.
     */
    static synchronized UriMatcher getUriMatcher() {
        if (null == uriMatcher) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            String uriAuthority = getContentAuthority();
            // A null path registers the authority root itself, matched as TOKEN.
            uriMatcher.addURI(uriAuthority, null, TOKEN);
            uriMatcher.addURI(uriAuthority, Events.PATH, Events.TOKEN);
            uriMatcher.addURI(uriAuthority, Events.PATH_ID, Events.TOKEN_ID);
            uriMatcher.addURI(uriAuthority, Events.PATH_ATTRIBUTES, Events.TOKEN_ATTRIBUTES);
            uriMatcher.addURI(uriAuthority, Events.PATH_ID_ATTRIBUTES, Events.TOKEN_ID_ATTRIBUTES);
            uriMatcher.addURI(uriAuthority, Attributes.PATH, Attributes.TOKEN);
            uriMatcher.addURI(uriAuthority, Attributes.PATH_ID, Attributes.TOKEN_ID);
        }
        return uriMatcher;
    }

    private EventsContract() {
        /* do not instantiate */
    }

    /**
     * Names, paths, tokens and URIs for the events table, one row per recorded event.
     */
    public static class Events {

        /**
         * Bare column names, as used in the table definition.
         */
        public interface ColNames {
            String ID = BaseColumns._ID;
            String UUID = "uuid";
            String EVENT_NAME = "eventName";
            String EVENT_TIME = "eventTime";
            String APP_VERSION_CODE = "appVersionCode";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Redeclares every name prefixed with the table, e.g. events._id, hiding the bare ColNames
         * constants; both tables have _id, createDate, modifyDate and syncDate, so queries over
         * the events-attributes join need these to avoid ambiguous column names.
         */
        public interface Cols extends ColNames {
            String ID = Events.TABLE + "." + ColNames.ID;
            String UUID = Events.TABLE + "." + ColNames.UUID;
            String EVENT_NAME = Events.TABLE + "." + ColNames.EVENT_NAME;
            String EVENT_TIME = Events.TABLE + "." + ColNames.EVENT_TIME;
            String APP_VERSION_CODE = Events.TABLE + "." + ColNames.APP_VERSION_CODE;
            String CREATE_DATE = Events.TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = Events.TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = Events.TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Column order for single-table queries; each int below is the cursor index of the
         * matching array entry, so inserting a column in the array means renumbering every later
         * constant.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.UUID,
                    Cols.EVENT_NAME,
                    Cols.EVENT_TIME,
                    Cols.APP_VERSION_CODE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int UUID = ID + 1;
            int EVENT_NAME = UUID + 1;
            int EVENT_TIME = EVENT_NAME + 1;
            int APP_VERSION_CODE = EVENT_TIME + 1;
            int CREATE_DATE = APP_VERSION_CODE + 1;
            int MODIFY_DATE = CREATE_DATE + 1;
            int SYNC_DATE = MODIFY_DATE + 1;
        }

        /**
         * Projection for the events-attributes join: the eight event columns at 0..7 followed by
         * six attribute columns at 8..13, so ATTRIBUTES_ATTRIBUTE_NAME is 9 and reads
         * attributes.attrName. The attribute eventId column is left out, since the join makes it
         * equal to the event _id.
         */
        public interface ProjectionWithAttributes {
            String[] projection = {
                    Cols.ID,
                    Cols.UUID,
                    Cols.EVENT_NAME,
                    Cols.EVENT_TIME,
                    Cols.APP_VERSION_CODE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
                    Attributes.Cols.ID,
                    Attributes.Cols.KEY,
                    Attributes.Cols.VALUE,
                    Attributes.Cols.CREATE_DATE,
                    Attributes.Cols.MODIFY_DATE,
                    Attributes.Cols.SYNC_DATE
            };

            int ID = 0;
            int UUID = ID + 1;
            int EVENT_NAME = UUID + 1;
            int EVENT_TIME = EVENT_NAME + 1;
            int APP_VERSION_CODE = EVENT_TIME + 1;
            int CREATE_DATE = APP_VERSION_CODE + 1;
            int MODIFY_DATE = CREATE_DATE + 1;
            int SYNC_DATE = MODIFY_DATE + 1;
            int ATTRIBUTES_ID = SYNC_DATE + 1;
            int ATTRIBUTES_ATTRIBUTE_NAME = ATTRIBUTES_ID + 1;
            int ATTRIBUTES_ATTRIBUTE_VALUE = ATTRIBUTES_ATTRIBUTE_NAME + 1;
            int ATTRIBUTES_CREATE_DATE = ATTRIBUTES_ATTRIBUTE_VALUE + 1;
            int ATTRIBUTES_MODIFY_DATE = ATTRIBUTES_CREATE_DATE + 1;
            int ATTRIBUTES_SYNC_DATE = ATTRIBUTES_MODIFY_DATE + 1;
        }

        /**
         * The paths double as UriMatcher patterns: PATH_ID_ATTRIBUTES is events/#/attributes, the
         * attributes of one event.
         */
        static final String TABLE = "events";
        static final String PATH = TABLE;
        static final String PATH_ID = TABLE + "/#";
        static final String PATH_ATTRIBUTES = TABLE + "/" + Attributes.PATH;
        static final String PATH_ID_ATTRIBUTES = TABLE + "/#/" + Attributes.PATH;

        static final int TOKEN = 100;
        static final int TOKEN_ID = 101;
        static final int TOKEN_ATTRIBUTES = 102;
        static final int TOKEN_ID_ATTRIBUTES = 103;

        /**
         * Lazily built values, guarded by Events.class because the getters are static synchronized
         * in this nested class.
         */
        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;
        private static String contentTypeAttributes = null;

        public static synchronized Uri getContentUri() {
            if (null == contentUri) {
                contentUri = EventsContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (null == contentType) {
                contentType = String.format("vnd.android.cursor.dir/vnd.%s.%s", EventsContract.getContentAuthority(), Events.TABLE);
            }
            return contentType;
        }

        /**
         * Single-row type, vnd.android.cursor.item/vnd.<authority>.events, set apart from the dir
         * type of getContentType.
         */
        static synchronized String getContentTypeItem() {
            if (null == contentTypeItem) {
                contentTypeItem = String.format("vnd.android.cursor.item/vnd.%s.%s", EventsContract.getContentAuthority(), Events.TABLE);
            }
            return contentTypeItem;
        }

        /**
         * Type for attribute lists reached under events, ending in .events/attributes.
         */
        static synchronized String getContentTypeAttributes() {
            if (null == contentTypeAttributes) {
                contentTypeAttributes = String.format("vnd.android.cursor.dir/vnd.%s.%s/%s", EventsContract.getContentAuthority(), Events.TABLE, Attributes.PATH);
            }
            return contentTypeAttributes;
        }

        public static Uri buildUri(long eventId) {
            return getContentUri().buildUpon().appendPath(String.valueOf(eventId)).build();
        }

        /**
         * events/attributes without an id, matched as TOKEN_ATTRIBUTES.
         */
        public static Uri buildAttributesUri() {
            return getContentUri().buildUpon().appendPath(Attributes.PATH).build();
        }

        /**
         * events/<id>/attributes; getId can read the id back from this URI too, since it stays the
         * second path segment.
         */
        public static Uri buildAttributesUri(long eventId) {
            return buildUri(eventId).buildUpon().appendPath(Attributes.PATH).build();
        }

        /**
         * Parses the second path segment, so both events/42 and events/42/attributes give 42. A
         * URI with fewer than two segments throws IndexOutOfBoundsException, and a non-numeric one
         * such as events/attributes throws NumberFormatException.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }

    /**
     * Names, paths, tokens and URIs for the attributes table, where each row is one key/value pair
     * belonging to the event whose _id is in eventId.
     */
    public static class Attributes {

        public interface ColNames {
            String ID = BaseColumns._ID;
            String EVENT_ID = "eventId";
            String KEY = "attrName";
            String VALUE = "attrValue";
            String CREATE_DATE = "createDate";
            String MODIFY_DATE = "modifyDate";
            String SYNC_DATE = "syncDate";
        }

        /**
         * Table-qualified names, e.g. attributes.attrName, for the join with events.
         */
        public interface Cols extends ColNames {
            String ID = Attributes.TABLE + "." + ColNames.ID;
            String EVENT_ID = Attributes.TABLE + "." + ColNames.EVENT_ID;
            String KEY = Attributes.TABLE + "." + ColNames.KEY;
            String VALUE = Attributes.TABLE + "." + ColNames.VALUE;
            String CREATE_DATE = Attributes.TABLE + "." + ColNames.CREATE_DATE;
            String MODIFY_DATE = Attributes.TABLE + "." + ColNames.MODIFY_DATE;
            String SYNC_DATE = Attributes.TABLE + "." + ColNames.SYNC_DATE;
        }

        /**
         * Indexes follow the array order; ATTRIBUTE_NAME is 2 and reads the KEY column attrName.
         */
        public interface Projection {
            String[] projection = {
                    Cols.ID,
                    Cols.EVENT_ID,
                    Cols.KEY,
                    Cols.VALUE,
                    Cols.CREATE_DATE,
                    Cols.MODIFY_DATE,
                    Cols.SYNC_DATE,
            };

            int ID = 0;
            int EVENT_ID = ID + 1;
            int ATTRIBUTE_NAME = EVENT_ID + 1;
            int ATTRIBUTE_VALUE = ATTRIBUTE_NAME + 1;
            int CREATE_DATE = ATTRIBUTE_VALUE + 1;
            int MODIFY_DATE = CREATE_DATE + 1;
            int SYNC_DATE = MODIFY_DATE + 1;
        }

        /**
         * Attributes are also reachable directly at attributes and attributes/#, apart from the
         * events/.../attributes paths.
         */
        static final String TABLE = "attributes";
        static final String PATH = TABLE;
        static final String PATH_ID = TABLE + "/#";

        static final int TOKEN = 200;
        static final int TOKEN_ID = 201;

        private static Uri contentUri = null;
        private static String contentType = null;
        private static String contentTypeItem = null;

        public static synchronized Uri getContentUri() {
            if (null == contentUri) {
                contentUri = EventsContract.getBaseContentUri().buildUpon().appendPath(PATH).build();
            }
            return contentUri;
        }

        static synchronized String getContentType() {
            if (null == contentType) {
                contentType = String.format("vnd.android.cursor.dir/vnd.%s.%s", EventsContract.getContentAuthority(), Attributes.TABLE);
            }
            return contentType;
        }

        static synchronized String getContentTypeItem() {
            if (null == contentTypeItem) {
                contentTypeItem = String.format("vnd.android.cursor.item/vnd.%s.%s", EventsContract.getContentAuthority(), Attributes.TABLE);
            }
            return contentTypeItem;
        }

        public static Uri buildUri(long id) {
            return getContentUri().buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Reads the second path segment, so attributes/7 gives 7; the same exceptions as
         * Events.getId apply to shorter or non-numeric paths.
         */
        public static long getId(Uri uri) {
            return Long.valueOf(uri.getPathSegments().get(1));
        }
    }
}
