/*
 * Defines, creates and migrates the app's local SQLite file "hub.sqlite" through Android's
 * SQLiteOpenHelper. A new file goes through onCreate, which builds the ten current tables and
 * seeds 21 tags and a tutorial message. Four companion tables (usertags, usermessages, userplaces,
 * userplaceattributes) reuse their parent row's _id as a foreign key. An existing file goes
 * through onUpgrade, whose numbered steps change older tables until step 14 copies the old user,
 * feature, timestamp, tag, message and mapObject tables into the current layout and drops them.
 * onOpen sets a lock wait on every open, and the Joins strings pair each parent row with its
 * optional companion rows.
 */
package com.elbedor.android.lib.hub.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.hub.entities.HubMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The framework compares the file's stored version with DATABASE_VERSION. Version 0 leads to
 * onCreate and a lower version leads to onUpgrade, each inside a framework transaction. A higher
 * stored version goes to the framework's default onDowngrade, which this class does not override.
 */
public class HubDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes existing files run onUpgrade. A new value needs its own "version < N &&
	 * newVersion >= N" step there, and onCreate must build the resulting layout itself, because a
	 * new install never runs onUpgrade.
	 */
	private static final int DATABASE_VERSION = 14;
    /**
     * Name of the file in the app's database directory. exportDatabase and importDatabase also use
     * it as the name of the copy in the external files directory.
     */
    private static final String DATABASE_NAME = "hub.sqlite";
    
    /**
     * Current users layout. Like every current table it ends with createDate, modifyDate and
     * syncDate. The default strftime('%s','now')*1000 gives epoch milliseconds at whole-second
     * precision: a row inserted at second 1234.6 gets 1234000. syncDate defaults to 0. Step 14
     * gives the row flagged self the _id 0.
     */
    private static final String CREATE_TABLE_USERS = "CREATE TABLE users(" +
    		"_id INTEGER PRIMARY KEY," +
    		"hub_id INTEGER," +
            "name TEXT," +
            "about TEXT," +
            "website TEXT," +
            "location TEXT," +
            "gender INTEGER," +
            "standardPicture INTEGER," +
            "picUrlPreview TEXT," +
            "picUrlLarge TEXT," +
            "authenticated INTEGER," +
            "meta TEXT," +
            "email TEXT," +
            "phone TEXT," +
            "noOfDevices INTEGER," +
            "deleted INTEGER NOT NULL DEFAULT 0," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0)";

    /**
     * Key/value rows holding an integer and/or a text value per key. key is NOT NULL but not
     * UNIQUE, so nothing in the schema stops two rows with the same key.
     */
    private static final String CREATE_TABLE_PROPERTIES = "CREATE TABLE properties(" +
            "_id INTEGER PRIMARY KEY," +
            "key TEXT NOT NULL," +
            "numberValue INTEGER," +
            "stringValue TEXT," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0)";

    /**
     * Step 14 fills this with at most one "tags" row and one "messages" row, converting old second
     * values to milliseconds. table_name is not unique, so any further rows come from the code
     * that writes here.
     */
    private static final String CREATE_TABLE_DOWNSYNC_TIMESTAMPS = "CREATE TABLE downsynctimestamps(" +
            "_id INTEGER PRIMARY KEY," +
            "table_name TEXT NOT NULL," +
            "timestamp INTEGER NOT NULL," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0)";

    /**
     * _id is the tag's own id (246, 263, … in the seed), not a local row counter. Only name_en is
     * required among the localized names. order_index places the seeded tags at 0 to 20.
     */
    private static final String CREATE_TABLE_TAGS = "CREATE TABLE tags(" +
            "_id INTEGER PRIMARY KEY," +
    		"type INTEGER NOT NULL," +
    		"name_en TEXT NOT NULL," +
    		"name_de TEXT," +
    		"name_fr TEXT," +
    		"name_es TEXT," +
    		"name_it TEXT," +
            "order_index INTEGER," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0)";

    /**
     * Companion of tags sharing its _id. Step 14 copies only old rows with selected=1, and
     * onCreate seeds none. The foreign key cascades deletes and _id changes from tags. Being
     * DEFERRABLE INITIALLY DEFERRED, it is checked at commit, so a transaction may write a
     * usertags row before its tag. SQLite enforces foreign keys only on connections that enable
     * them.
     */
    private static final String CREATE_TABLE_USER_TAGS = "CREATE TABLE usertags(" +
            "_id INTEGER PRIMARY KEY," +
            "update_source INTEGER NOT NULL DEFAULT -1," +
            "deleted INTEGER NOT NULL DEFAULT 0," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0," +
            "FOREIGN KEY(_id) REFERENCES tags(_id) " +
            "ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)";

    /**
     * Content per message, with per-language columns for title, subtitle, feedback URL, badge,
     * text and location description. tag_ids and unique_ids are plain TEXT, so their list format
     * is set by whatever writes them. Row _id 0 is the tutorial message that onCreate and step 14
     * insert.
     */
    private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE messages(" +
            "_id INTEGER PRIMARY KEY," +
            "type INTEGER NOT NULL," +
            "title_en TEXT," +
            "title_de TEXT," +
            "title_fr TEXT," +
            "title_it TEXT," +
            "title_es TEXT," +
            "sub_title_en TEXT," +
            "sub_title_de TEXT," +
            "sub_title_fr TEXT," +
            "sub_title_it TEXT," +
            "sub_title_es TEXT," +
            "bg_color TEXT," +
            "bg_image_url TEXT," +
            "feedback_url_en TEXT," +
            "feedback_url_de TEXT," +
            "feedback_url_fr TEXT," +
            "feedback_url_it TEXT," +
            "feedback_url_es TEXT," +
            "badge_en TEXT," +
            "badge_de TEXT," +
            "badge_fr TEXT," +
            "badge_it TEXT," +
            "badge_es TEXT," +
            "text_en TEXT," +
            "text_de TEXT," +
            "text_fr TEXT," +
            "text_it TEXT," +
            "text_es TEXT," +
            "url TEXT," +
            "tag_ids TEXT," +
            "unique_ids TEXT," +
            "locationDescriptionEn TEXT, " +
            "locationDescriptionDe TEXT, " +
            "locationDescriptionFr TEXT, " +
            "locationDescriptionEs TEXT, " +
            "locationDescriptionIt TEXT, " +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0" +
            ")";

    /**
     * Per-message state under the message's _id. liked and deleted default to 0, while trigger_id,
     * opened_on and seen_on start NULL. It uses the same deferred, cascading foreign key as
     * usertags.
     */
    private static final String CREATE_TABLE_USER_MESSAGES = "CREATE TABLE usermessages(" +
            "_id INTEGER PRIMARY KEY," +
            "trigger_id INTEGER," +
            "liked INTEGER NOT NULL DEFAULT 0," +
            "opened_on INTEGER," +
            "seen_on INTEGER," +
            "deleted INTEGER NOT NULL DEFAULT 0," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0," +
            "FOREIGN KEY(_id) REFERENCES messages(_id) " +
            "ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)";

    /**
     * type defaults to 3, the value step 7 gives old map objects whose poiId is 0. name, latitude
     * and longitude are NOT NULL. The column name onlineCategoyIds is spelled this way in every
     * statement that uses it, so renaming it means changing all of them together.
     */
    private static final String CREATE_TABLE_PLACES = "CREATE TABLE places(" +
            "_id INTEGER PRIMARY KEY," +
            "hubId INTEGER," +
    		"uniqueId INTEGER, " +
    		"privateAuthorId INTEGER, " +
    		"type INTEGER NOT NULL DEFAULT 3," +
    		"modelVersion INTEGER, " +
    		"name TEXT NOT NULL," +
    		"latitude REAL NOT NULL," +
    		"longitude REAL NOT NULL," +
    		"offlineCategoryId INTEGER," +
    		"nameEn TEXT," +
    		"nameDe TEXT," +
    		"nameFr TEXT, " +
    		"nameEs TEXT, " +
    		"nameIt TEXT, " +
    		"phone TEXT, " +
    		"website TEXT, " +
    		"openingHours TEXT, " +
    		"street TEXT, " +
            "score REAL, " +
            "wikiScore REAL, " +
    		"locationDescription TEXT, " +
    		"locationDescriptionEn TEXT, " +
    		"locationDescriptionDe TEXT, " +
    		"locationDescriptionFr TEXT, " +
    		"locationDescriptionEs TEXT, " +
    		"locationDescriptionIt TEXT, " +
    		"locationDescriptionGlobal TEXT, " +
    		"locationDescriptionGlobalEn TEXT, " +
    		"locationDescriptionGlobalDe TEXT, " +
    		"locationDescriptionGlobalFr TEXT, " +
    		"locationDescriptionGlobalEs TEXT, " +
    		"locationDescriptionGlobalIt TEXT, " +
            "bookingId INTEGER, " +
            "bookingPriceMin REAL, " +
            "bookingPriceMax REAL, " +
            "bookingUrl TEXT, " +
            "bookingCurrency TEXT, " +
            "bookingRating REAL, " +
            "bookingReviewsNumber INTEGER, " +
            "bookingReviewsScore REAL, " +
            "onlineCategoyIds TEXT, " +
            "address TEXT, " +
            "city TEXT, " +
            "state TEXT, " +
            "countryCode TEXT, " +
            "priceLevel INTEGER, " +
            "twitter TEXT, " +
            "facebook TEXT, " +
            "gygId TEXT, " +
            "reservations INTEGER, " +
            "creditCards INTEGER, " +
            "outdoorSeats INTEGER, " +
            "parking INTEGER, " +
            "streetParking INTEGER, " +
            "valetParking INTEGER, " +
            "wifi INTEGER, " +
            "music INTEGER, " +
            "coatcheck INTEGER, " +
            "restroom INTEGER, " +
            "wheelchairAccessible INTEGER, " +
            "wifiInfo INTEGER, " +
            "dataSourceMap INTEGER, " +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0" +
            ")";
    /**
     * Step 14 creates one row here for each old map object with a non-null saved, under the same
     * _id as places. Deleting or renumbering a place cascades here.
     */
    private static final String CREATE_TABLE_USER_PLACES = "CREATE TABLE userplaces(" +
            "_id INTEGER PRIMARY KEY," +
    		"saved INTEGER NOT NULL DEFAULT 0," +
    		"createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
    		"modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
    		"syncDate INTEGER NOT NULL DEFAULT 0," +
            "FOREIGN KEY(_id) REFERENCES places(_id) " +
            "ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)";

    /**
     * Holds a note per place under the place's _id. As a separate table it lets a place have a
     * note row without a userplaces row, and the reverse. Step 14 copies only non-null notes.
     */
    private static final String CREATE_TABLE_USERPLACEATTRIBUTES = "CREATE TABLE userplaceattributes(" +
            "_id INTEGER PRIMARY KEY," +
            "note TEXT," +
            "createDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "modifyDate INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)," +
            "syncDate INTEGER NOT NULL DEFAULT 0," +
            "FOREIGN KEY(_id) REFERENCES places(_id) " +
            "ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)";

    /**
     * Opening is lazy: the file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call, not here. The null factory selects the default cursor factory.
     */
    public HubDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Rebuilds an empty current schema: it drops all ten tables and reruns onCreate, so the seeded
     * tags and tutorial message return and every other row is lost. Companion tables are dropped
     * before the tables their foreign keys point to. No DROP uses IF EXISTS, so a missing table
     * throws. setTransactionSuccessful is then skipped, and endTransaction rolls everything back,
     * leaving the old tables in place.
     */
    void reset(SQLiteDatabase db) {
    	db.beginTransaction();
    	try {
	    	db.execSQL("drop table userplaceattributes");
	    	db.execSQL("drop table userplaces");
	    	db.execSQL("drop table places");
	    	db.execSQL("drop table usermessages");
	    	db.execSQL("drop table messages");
	        db.execSQL("drop table usertags");
	        db.execSQL("drop table tags");
	        db.execSQL("drop table downsynctimestamps");
	        db.execSQL("drop table properties");
	        db.execSQL("drop table users");
	        // Runs inside the same transaction, so the drops and the re-creation commit or roll
	        // back together.
	        onCreate(db);
	        db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
    }

    /**
     * Builds the version-14 layout directly, since new installs never pass through onUpgrade. Each
     * parent table is created before its companions: tags before usertags, messages before
     * usermessages, places before userplaces and userplaceattributes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USERS);
        db.execSQL(CREATE_TABLE_PROPERTIES);
        db.execSQL(CREATE_TABLE_DOWNSYNC_TIMESTAMPS);
        // The 21 seeded tags that follow use the same _id values and order_index 0 to 20 as the
        // order updates in step 14. New and upgraded installs therefore rank them alike. Their
        // timestamps come from the column defaults.
        db.execSQL(CREATE_TABLE_TAGS);


        // initial db values
        db.execSQL("INSERT INTO tags (_id,type,name_en,name_de,name_es,name_fr,name_it,order_index) VALUES " +
                    "(246, 2, 'Food & Drink', 'Essen & Trinken', 'Gastronom"+'\u00ED'+"a y copas', 'Restos, bistrots et march"+'\u00E9'+"s', 'Mangiare e bere', 0), " +
                    "(263, 2, 'Nightlife', 'Nachtleben', 'Vida nocturna', 'Vie nocturne', 'Vita notturna', 1), " +
                    "(21, 2, 'Shopping', 'Shopping', 'Compras', 'Shopping', 'Shopping', 2), " +
                    "(244, 2, 'Events & Activities', 'Events & Aktivit"+'\u00E4'+"ten', 'Eventos y actividades', 'Activit"+'\u00E9'+"s et "+'\u00E9'+"v"+'\u00E9'+"nements', 'Eventi e attivit"+'\u00E0'+"', 3), " +
                    "(262, 2, 'Art & Culture', 'Kunst & Kultur', 'Arte y cultura', 'Arts et culture', 'Arte e cultura', 4), " +
                    "(234, 2, 'Historical Architecture', 'Historische Architektur', 'Arquitectura cl"+'\u00E1'+"sica', 'Architecture historique', 'Architettura storica', 5), " +
                    "(235, 2, 'Modern Architecture', 'Moderne Architektur', 'Arquitectura moderna', 'Architecture moderne', 'Architettura moderna', 6), " +
                    "(239, 2, 'Hotels & Guesthouses', 'Hotels & Pensionen', 'Hoteles y pensiones', 'H"+'\u00F4'+"tels et pensions de famille', 'Hotel e pensioni', 7), " +
                    "(241, 2, 'Hostels', 'Hostels', 'Albergues', 'H"+'\u00E9'+"bergement : foyers', 'Ostelli', 8), " +
                    "(373, 2, 'Budget Travel $', 'Budget Reisen $', 'Viaje econ"+'\u00F3'+"mico $', 'Voyage sur un budget $', 'Viaggio economico $', 9), " +
                    "(374, 2, 'Luxury Travel $$$', 'Luxus Reisen $$$', 'Viaje exclusivo $$$', 'Voyage de luxe $$$', 'Viaggio di lusso $$$', 10), " +
                    "(255, 2, 'The Beauty of Nature', 'Natursch"+'\u00F6'+"nheiten', 'Parajes naturales', 'La beaut"+'\u00E9'+" de la nature', 'La bellezza della natura', 11), " +
                    "(253, 2, 'City & Urban Life', 'Stadtleben', 'Ciudad y vida urbana', 'Ville et vie citadine', 'Citt"+'\u00E0'+" e vita urbana', 12), " +
                    "(243, 2, 'Authentic Experience', 'Authentisch Reisen', 'Experiencia aut"+'\u00E9'+"ntica', 'Exp"+'\u00E9'+"rience authentique', 'Esperienza autentica', 13), " +
                    "(264, 2, 'Hidden Gems', 'Neues Entdecken', 'Tesoros ocultos', 'Joyaux cach"+'\u00E9'+"s', 'Perle nascoste', 14), " +
                    "(245, 2, 'Road Trips', 'Road Trips', 'Viajes por carretera', 'Voyage par la route', 'Viaggi in auto', 15), " +
                    "(266, 2, 'Interested in History', 'Interessiert an Geschichte ', 'Amante de la historia', 'Attrait pour l''histoire', 'Interessato in storia', 16), " +
                    "(254, 2, 'Spots of Serenity', 'Orte der Ruhe', 'Oasis de tranquilidad', 'Lieux de s"+'\u00E9'+"r"+'\u00E9'+"nit"+'\u00E9'+"', 'Posti tranquilli', 17), " +
                    "(267, 2, 'Sports', 'Sportlich Aktiv', 'Deporte', 'Sports', 'Sport', 18), " +
                    "(248, 2, 'Veggie & Vegan', 'Vegan & Vegetarisch', 'Cocina vegetariana', 'Cuisine v"+'\u00E9'+"g"+'\u00E9'+"tarienne', 'Cibo vegetariano', 19), " +
                    "(259, 2, 'Family Friendly', 'F"+'\u00FC'+"r die ganze Familie ', 'Vacaciones en familia', 'Ambiance familiale', 'Per famiglie', 20)");

        // Created after the seed; no usertags rows are seeded, so this table starts empty.
        db.execSQL(CREATE_TABLE_USER_TAGS);
        db.execSQL(CREATE_TABLE_MESSAGES);
        db.execSQL(CREATE_TABLE_USER_MESSAGES);

        // initial db values
        db.execSQL("INSERT INTO messages (_id,type,title_en,createDate,modifyDate,syncDate)" +
        		" VALUES " + "(0," + HubMessage.MessageType.Tutorial.getToken() + ",\"Tutorial Story\",0,0,0)");
        // Companion row for the tutorial message inserted just above under _id 0. Its three
        // timestamps are given as 0 instead of the current-time defaults, and liked and deleted
        // take their default 0. The message's type comes from
        // HubMessage.MessageType.Tutorial.getToken() and is pasted into the SQL text. The
        // double-quoted "Tutorial Story" matches no column, so SQLite stores it as a string.
        db.execSQL("INSERT INTO usermessages (_id,createDate,modifyDate,syncDate)" +
        		" VALUES " + "(0,0,0,0)");

        // Places and its two companions are created last, and nothing is seeded into them.
        db.execSQL(CREATE_TABLE_PLACES);
        
        db.execSQL(CREATE_TABLE_USER_PLACES);
        db.execSQL(CREATE_TABLE_USERPLACEATTRIBUTES);
    }

    /**
     * Runs numbered steps in ascending order. Each step runs when the stored version is below its
     * number and newVersion reaches it, so the steps add up. Example: a file at 12 opened with 14
     * runs steps 13 and 14; a file at 6 runs steps 7 through 14. A statement that throws aborts
     * the framework's transaction, and the file keeps its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The framework writes newVersion only after this method returns, so this read gives the
    	// same value as oldVersion.
    	final int version = db.getVersion();

        if (version < 2 && newVersion >= 2) {
            // CREATE TABLE IF NOT EXISTS leaves an existing user table alone. self marks the row
            // that step 14 renumbers to _id 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS user (" +
                    "_id INTEGER PRIMARY KEY," +
                    "user_hub_id INTEGER," +
                    "name TEXT," +
                    "about TEXT," +
                    "website TEXT," +
                    "location TEXT," +
                    "gender INTEGER," +
                    "standardPicture INTEGER," +
                    "picUrlPreview TEXT," +
                    "picUrlLarge TEXT," +
                    "authenticated INTEGER," +
                    "meta TEXT," +
                    "email TEXT," +
                    "phone TEXT," +
                    "noOfDevices INTEGER," +
                    "self INTEGER," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "deleted INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");
        }

        if (version < 3 && newVersion >= 3) {
            // Step 14 copies this key/value table into properties, keeping only rows with
            // deleted=0.
            db.execSQL("CREATE TABLE IF NOT EXISTS feature (" +
                    "_id INTEGER PRIMARY KEY," +
                    "key TEXT NOT NULL," +
                    "numberValue INTEGER," +
                    "stringValue TEXT," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "deleted INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");
        }

        if (version < 4 && newVersion >= 4) {
            // a NOT NULL column can only be added with a default value
            db.execSQL("ALTER TABLE userusageEvent ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
            // Backfills the new column so existing rows carry their creation time instead of the
            // default 0.
            db.execSQL("UPDATE userusageEvent SET modifyDate=createDate");
            db.execSQL("ALTER TABLE userusageEventAttribute ADD COLUMN modifyDate INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE userusageEventAttribute SET modifyDate=createDate");
        }

        if (version < 5 && newVersion >= 5) {
            // Here _id is a local row number and tag_id is the tag's own id; step 14 makes tag_id
            // the _id of tags. selected feeds usertags in step 14. Column order matters because
            // the insert below names no columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS tag (" +
                    "_id INTEGER PRIMARY KEY," +
                    "tag_id INTEGER NOT NULL," +
                    "type INTEGER NOT NULL," +
                    "image_name TEXT," +
                    "name_en TEXT NOT NULL," +
                    "name_de TEXT," +
                    "name_es TEXT," +
                    "name_fr TEXT," +
                    "name_it TEXT," +
                    "selected INTEGER NO NULL," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "deleted INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");

            // fill in the predefined tags
        	long currentTime = System.currentTimeMillis();
            // Positional insert. Each tuple fills _id, tag_id, type, image_name, name_en, name_de,
            // name_es, name_fr, name_it, selected, createDate, modifyDate, deleted and syncDate,
            // so name_es comes before name_fr. Every row starts with selected 0 and deleted 0.
            // createDate, modifyDate and syncDate all get the same currentTime in milliseconds.
            db.execSQL("INSERT INTO tag " +
                    "VALUES" +
                    "(1, 246, 2, 'ic_interest_246', 'Food & Drink', 'Essen & Trinken', 'Gastronom"+'\u00ED'+"a y copas', 'Restos, bistrots et march"+'\u00E9'+"s', 'Mangiare e bere', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(2, 263, 2, 'ic_interest_263', 'Nightlife', 'Nachtleben', 'Vida nocturna', 'Vie nocturne', 'Vita notturna', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(3, 21, 2, 'ic_interest_21', 'Shopping', 'Shopping', 'Compras', 'Shopping', 'Shopping', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(4, 244, 2, 'ic_interest_244', 'Events & Activities', 'Events & Aktivit"+'\u00E4'+"ten', 'Eventos y actividades', 'Activit"+'\u00E9'+"s et "+'\u00E9'+"v"+'\u00E9'+"nements', 'Eventi e attivit"+'\u00E0'+"', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(5, 262, 2, 'ic_interest_262', 'Art & Culture', 'Kunst & Kultur', 'Arte y cultura', 'Arts et culture', 'Arte e cultura', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(6, 234, 2, 'ic_interest_234', 'Historical Architecture', 'Historische Architektur', 'Arquitectura cl"+'\u00E1'+"sica', 'Architecture historique', 'Architettura storica', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(7, 235, 2, 'ic_interest_235', 'Modern Architecture', 'Moderne Architektur', 'Arquitectura moderna', 'Architecture moderne', 'Architettura moderna', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(8, 239, 2, 'ic_interest_239', 'Hotels & Guesthouses', 'Hotels & Pensionen', 'Hoteles y pensiones', 'H"+'\u00F4'+"tels et pensions de famille', 'Hotel e pensioni', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(9, 241, 2, 'ic_interest_241', 'Hostels', 'Hostels', 'Albergues', 'H"+'\u00E9'+"bergement : foyers', 'Ostelli', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(10, 373, 2, 'ic_interest_373', 'Budget Travel $', 'Budget Reisen $', 'Viaje econ"+'\u00F3'+"mico $', 'Voyage sur un budget $', 'Viaggio economico $', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(11, 374, 2, 'ic_interest_374', 'Luxury Travel $$$', 'Luxus Reisen $$$', 'Viaje exclusivo $$$', 'Voyage de luxe $$$', 'Viaggio di lusso $$$', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(12, 255, 2, 'ic_interest_255', 'The Beauty of Nature', 'Natursch"+'\u00F6'+"nheiten', 'Parajes naturales', 'La beaut"+'\u00E9'+" de la nature', 'La bellezza della natura', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(13, 253, 2, 'ic_interest_253', 'City & Urban Life', 'Stadtleben', 'Ciudad y vida urbana', 'Ville et vie citadine', 'Citt"+'\u00E0'+" e vita urbana', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(14, 243, 2, 'ic_interest_243', 'Authentic Experience', 'Authentisch Reisen', 'Experiencia aut"+'\u00E9'+"ntica', 'Exp"+'\u00E9'+"rience authentique', 'Esperienza autentica', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(15, 264, 2, 'ic_interest_264', 'Hidden Gems', 'Neues Entdecken', 'Tesoros ocultos', 'Joyaux cach"+'\u00E9'+"s', 'Perle nascoste', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(16, 245, 2, 'ic_interest_245', 'Road Trips', 'Road Trips', 'Viajes por carretera', 'Voyage par la route', 'Viaggi in auto', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(17, 266, 2, 'ic_interest_266', 'Interested in History', 'Interessiert an Geschichte ', 'Amante de la historia', 'Attrait pour l''histoire', 'Interessato in storia', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(18, 254, 2, 'ic_interest_254', 'Spots of Serenity', 'Orte der Ruhe', 'Oasis de tranquilidad', 'Lieux de s"+'\u00E9'+"r"+'\u00E9'+"nit"+'\u00E9'+"', 'Posti tranquilli', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(19, 267, 2, 'ic_interest_267', 'Sports', 'Sportlich Aktiv', 'Deporte', 'Sports', 'Sport', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(20, 248, 2, 'ic_interest_248', 'Veggie & Vegan', 'Vegan & Vegetarisch', 'Cocina vegetariana', 'Cuisine v"+'\u00E9'+"g"+'\u00E9'+"tarienne', 'Cibo vegetariano', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")," +
                    "(21, 259, 2, 'ic_interest_259', 'Family Friendly', 'F"+'\u00FC'+"r die ganze Familie ', 'Vacaciones en familia', 'Ambiance familiale', 'Per famiglie', 0, " + currentTime + "," + currentTime + ", 0, " + currentTime + ")");
        }

        if(version < 6 && newVersion >= 6) {
            // One table per message row holding both content and state. message_id is the
            // message's own id, _id is a local row number, and user_id is required. Step 14 splits
            // these rows into messages and usermessages, keyed by message_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS message (" +
                    "_id INTEGER PRIMARY KEY," +
                    "user_id INTEGER NOT NULL," +
                    "message_id INTEGER NOT NULL," +
                    "type INTEGER NOT NULL," +
                    "title_en TEXT," +
                    "title_de TEXT," +
                    "title_fr TEXT," +
                    "title_it TEXT," +
                    "title_es TEXT," +
                    "sub_title_en TEXT," +
                    "sub_title_de TEXT," +
                    "sub_title_fr TEXT," +
                    "sub_title_it TEXT," +
                    "sub_title_es TEXT," +
                    "bg_color TEXT," +
                    "bg_image_url TEXT," +
                    "feedback_url_en TEXT," +
                    "feedback_url_de TEXT," +
                    "feedback_url_fr TEXT," +
                    "feedback_url_it TEXT," +
                    "feedback_url_es TEXT," +
                    "badge_en TEXT," +
                    "badge_de TEXT," +
                    "badge_fr TEXT," +
                    "badge_it TEXT," +
                    "badge_es TEXT," +
                    "url TEXT," +
                    "liked INTEGER NOT NULL," +
                    "opened INTEGER NOT NULL," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "deleted INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");

            // Stores a timestamp per table_name. Step 14 reads only the rows named tag_all and
            // message and multiplies their timestamp by 1000.
            db.execSQL("CREATE TABLE IF NOT EXISTS timestamp (" +
                    "_id INTEGER PRIMARY KEY," +
                    "table_name TEXT," +
                    "timestamp INTEGER NOT NULL," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "deleted INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");
        }

        if(version < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE message ADD COLUMN tag_ids TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN unique_ids TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN trigger_id INTEGER");
            db.execSQL("ALTER TABLE message ADD COLUMN seen_on INTEGER");
            db.execSQL("ALTER TABLE message ADD COLUMN opened_on INTEGER");
            // Existing tag rows read -1 in update_source, the same default that usertags uses
            // later.
            db.execSQL("ALTER TABLE tag ADD COLUMN update_source INTEGER DEFAULT -1");

            // rebuild mapObject with the new columns
        	db.execSQL("ALTER TABLE mapObject RENAME TO mapObject_TMP");

        	// create new table
            db.execSQL("CREATE TABLE IF NOT EXISTS mapObject (" +
                    "_id INTEGER PRIMARY KEY," +
                    "hubId INTEGER," +
                    "uniqueId INTEGER," +
                    "addressId_deprecated INTEGER," +                      // this field was renamed from addressId
                    "wikiId_deprecated INTEGER, " +               	// this field was renamed from wikiId
                    "privateAuthorId INTEGER," +
                    "modelVersion INTEGER," +
                    "name TEXT," +
                    "latitude REAL," +
                    "longitude REAL," +
                    "mabObjType INTEGER," +
                    "categoryId INTEGER," +
                    "nameEn TEXT," +
                    "nameDe TEXT," +
                    "nameFr TEXT," +
                    "nameEs TEXT," +
                    "nameIt TEXT," +
                    "phone TEXT," +
                    "website TEXT, " +
                    "openingHours TEXT," +
                    "street TEXT," +
                    "score REAL," +
                    "wikiScore REAL," +
                    "locationDescription TEXT, " +
                    "locationDescriptionEn TEXT," +
                    "locationDescriptionDe TEXT," +
                    "locationDescriptionFr TEXT," +
                    "locationDescriptionEs TEXT," +
                    "locationDescriptionIt TEXT, " +
                    "locationDescriptionGlobal TEXT, " +
                    "locationDescriptionGlobalEn TEXT," +
                    "locationDescriptionGlobalDe TEXT," +
                    "locationDescriptionGlobalFr TEXT," +
                    "locationDescriptionGlobalEs TEXT," +
                    "locationDescriptionGlobalIt TEXT, " +
                    "bookingId INTEGER," +
                    "bookingPriceMin REAL," +
                    "bookingPriceMax REAL," +
                    "bookingUrl TEXT," +
                    "bookingCurrency TEXT," +
                    "bookingRating REAL," +
                    "bookingReviewsNumber INTEGER," +
                    "bookingReviewsScore REAL," +
                    "saved INTEGER," +
                    "deleted INTEGER NOT NULL," +
                    "createDate INTEGER NOT NULL," +
                    "modifyDate INTEGER NOT NULL," +
                    "syncDate INTEGER NOT NULL" +
                    ")");

        	// Copies old rows into the rebuilt mapObject. poiId becomes uniqueId, and addressId
        	// and wikiId move to the *_deprecated columns. mabObjType is derived from poiId: poiId
        	// 57 gives 0, poiId 0 gives 3. A NULL poiId also gives 3, because NULL <> 0 is not
        	// true and CASE falls to ELSE. Columns not listed, such as nameEn and the booking
        	// fields, start NULL.
        	final String insertIntoNewMapObjectSql = "INSERT INTO mapObject" +
        			" (" +
        			"_id" +
        			",hubId" +
        			",uniqueId" +
        			",addressId_deprecated" +
        			",wikiId_deprecated" +
        			",name" +
        			",latitude" +
        			",longitude" +
        			",mabObjType" +
                    ",saved" +
                    ",deleted" +
                    ",createDate" +
                    ",modifyDate" +
                    ",syncDate" +
                    ")" +
        			" SELECT " +
                    "_id" +
        			",hubId" +
        			",poiId" +
        			",addressId" +
        			",wikiId" +
        			",name" +
        			",latitude" +
        			",longitude" +
        			"," + "CASE WHEN poiId <> 0 THEN 0 ELSE 3 END" +
                    ",saved" +
                    ",deleted" +
                    ",createDate" +
                    ",modifyDate" +
                    ",syncDate" +
        			" FROM " + "mapObject_TMP";
        	// Has to run before the DROP below, since the SELECT reads mapObject_TMP. If it
        	// throws, the upgrade transaction rolls back the rename as well.
        	db.execSQL(insertIntoNewMapObjectSql);
        	db.execSQL("DROP TABLE IF EXISTS mapObject_TMP" );
        	
        	// drop old table
        	db.execSQL("DROP TABLE IF EXISTS mapObjectLabel" );

            // These columns belong to message, which the mapObject rebuild above does not touch.
            db.execSQL("ALTER TABLE message ADD COLUMN text_en TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_de TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_fr TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_it TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN text_es TEXT");
        }

        if(version < 8 && newVersion >= 8) {
            // seconds to milliseconds
            long currentTime = System.currentTimeMillis();
            // Turns seconds into milliseconds: 1500 becomes 1500000.
            db.execSQL("UPDATE userusageEvent SET syncDate=syncDate*1000");
            db.execSQL("UPDATE userusageEventAttribute SET syncDate=syncDate*1000");
            // Scales opened_on by 1000 but skips rows holding 2147483647 (Integer.MAX_VALUE), so
            // the next statement still finds them unchanged. A NULL opened_on matches neither
            // WHERE and stays NULL. Both statements stamp modifyDate with the same currentTime.
            db.execSQL("UPDATE message SET opened_on=opened_on*1000, modifyDate=" + currentTime + " WHERE opened_on<2147483647");
            // Rows holding 2147483647 take seen_on as their opened_on, unscaled. If this ran
            // before the scaling statement, that statement would multiply the copied seen_on
            // values by 1000.
            db.execSQL("UPDATE message SET opened_on=seen_on, modifyDate=" + currentTime + " WHERE opened_on=2147483647");
        }

        if(version < 9 && newVersion >= 9) {
            // Step 14 does not copy userAdId into users, so its values go when the user table is
            // dropped.
            db.execSQL("ALTER TABLE user ADD COLUMN userAdId TEXT");
        }

        if(version < 10 && newVersion >= 10) {
            // Step 14 moves note into userplaceattributes and the other columns added here into
            // places.
            db.execSQL("ALTER TABLE mapObject ADD COLUMN note TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN onlineCategoyIds TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN address TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN city TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN state TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN countryCode TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN priceLevel INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN twitter TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN facebook TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN gygId TEXT");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN reservations INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN creditCards INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN outdoorSeats INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN parking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN streetParking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN valetParking INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wifi INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN music INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN coatcheck INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN restroom INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wheelchairAccessible INTEGER");
            db.execSQL("ALTER TABLE mapObject ADD COLUMN wifiInfo INTEGER");
        }

        if(version < 11 && newVersion >= 11) {
            // These columns are carried into messages by step 14.
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionEn TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionDe TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionFr TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionEs TEXT");
            db.execSQL("ALTER TABLE message ADD COLUMN locationDescriptionIt TEXT");
        }

        if(version < 12 && newVersion >= 12) {
            // Carried into places by step 14.
            db.execSQL("ALTER TABLE mapObject ADD COLUMN dataSourceMap INTEGER");
        }

        if(version < 13 && newVersion >= 13) {
            // Step 14 does not copy timezone, so it is dropped with the user table.
            db.execSQL("ALTER TABLE user ADD COLUMN timezone INTEGER");
        }

        // Each block creates a current table, copies rows with INSERT … SELECT, then drops the
        // source. A source must outlive every copy that reads it: tag feeds tags and usertags,
        // message feeds messages and usermessages, and mapObject feeds three tables. None of these
        // CREATEs uses IF NOT EXISTS, so a current-named table already present makes this step
        // throw.
        if(version < 14 && newVersion >= 14) {
            // users
        	db.execSQL(CREATE_TABLE_USERS);
        	// Copies users column by column and keeps each _id, renaming user_hub_id to hub_id.
        	// self, userAdId and timezone are not carried over.
        	db.execSQL("insert into users(_id,hub_id,name,about,website,location,gender,standardPicture,"
        													+ "picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,"
        													+ "createDate,modifyDate,syncDate) select _id,user_hub_id,name,about,website,location,gender,standardPicture,picUrlPreview,picUrlLarge,authenticated,meta,email,phone,noOfDevices,deleted,createDate,modifyDate,syncDate from user");
        	// the own user gets _id 0
        	db.execSQL("update users set _id=0 where _id in (select _id from user where self=1 limit 1)");
        	// Dropped only after the renumbering above, whose subquery reads self from user.
        	// Because of LIMIT 1, that update renumbers at most one row, and it changes nothing
        	// when no row has self=1.
        	db.execSQL("drop table user");
            // properties
            db.execSQL(CREATE_TABLE_PROPERTIES);
        	// _id is left out, so properties assigns new row ids. Rows with deleted=1 are
        	// discarded, since properties has no deleted column.
        	db.execSQL("insert into properties(key,numberValue,stringValue,createDate,modifyDate,syncDate) " +
        				"select key,numberValue,stringValue,createDate,modifyDate,syncDate from feature where deleted=0");
        	db.execSQL("drop table feature");
        	// downsynctimestamps
            db.execSQL(CREATE_TABLE_DOWNSYNC_TIMESTAMPS);
        	// The double-quoted "tags" and "tag_all" match no column of timestamp, so SQLite reads
        	// them as string literals. LIMIT 1 keeps at most one row per name, and timestamp*1000
        	// turns 1500 seconds into 1500000. syncDate starts at 0. With no matching row, nothing
        	// is inserted.
        	db.execSQL("insert into downsynctimestamps(table_name,timestamp,createDate,modifyDate,syncDate) " +
    			"select " + "\"tags\",timestamp*1000,createDate,modifyDate,0 from timestamp where table_name=\"tag_all\" limit 1");
        	// The same conversion for the message row, stored under the name "messages".
        	db.execSQL("insert into downsynctimestamps(table_name,timestamp,createDate,modifyDate,syncDate) " +
    			"select " + "\"messages\",timestamp*1000,createDate,modifyDate,0 from timestamp where table_name=\"message\" limit 1");
        	db.execSQL("drop table timestamp");
            // tags
            db.execSQL(CREATE_TABLE_TAGS);
        	// tag_id becomes _id. INSERT OR IGNORE keeps the first row for each tag_id and skips
        	// later duplicates instead of failing on the primary key. image_name, selected,
        	// deleted and update_source stay behind, and order_index starts NULL.
        	db.execSQL("insert or ignore into tags(_id,type,name_en,name_de,name_fr,name_es,name_it,createDate,modifyDate,syncDate) " +
			"select " + "tag_id,type,name_en,name_de,name_fr,name_es,name_it,createDate,modifyDate,syncDate from tag");
        	// order of the predefined tags
        	db.execSQL("update tags set order_index= 0 where _id=246");
        	// Together these give the 21 seeded ids order_index 0 to 20 in onCreate's order. An id
        	// missing from tags simply updates nothing, and every other tag keeps NULL.
        	db.execSQL("update tags set order_index= 1 where _id=263");
        	db.execSQL("update tags set order_index= 2 where _id= 21");
        	db.execSQL("update tags set order_index= 3 where _id=244");
        	db.execSQL("update tags set order_index= 4 where _id=262");
        	db.execSQL("update tags set order_index= 5 where _id=234");
        	db.execSQL("update tags set order_index= 6 where _id=235");
        	db.execSQL("update tags set order_index= 7 where _id=239");
        	db.execSQL("update tags set order_index= 8 where _id=241");
        	db.execSQL("update tags set order_index= 9 where _id=373");
        	db.execSQL("update tags set order_index=10 where _id=374");
        	db.execSQL("update tags set order_index=11 where _id=255");
        	db.execSQL("update tags set order_index=12 where _id=253");
        	db.execSQL("update tags set order_index=13 where _id=243");
        	db.execSQL("update tags set order_index=14 where _id=264");
        	db.execSQL("update tags set order_index=15 where _id=245");
        	db.execSQL("update tags set order_index=16 where _id=266");
        	db.execSQL("update tags set order_index=17 where _id=254");
        	db.execSQL("update tags set order_index=18 where _id=267");
        	db.execSQL("update tags set order_index=19 where _id=248");
        	db.execSQL("update tags set order_index=20 where _id=259");
            // usertags
            db.execSQL(CREATE_TABLE_USER_TAGS);
        	// Only selected=1 rows become usertags, keyed by tag_id like tags, and duplicates are
        	// ignored as above. update_source comes from the column step 7 added.
        	db.execSQL("insert or ignore into usertags(_id,update_source,createDate,modifyDate,syncDate) " +
    			"select " + "tag_id,update_source,createDate,modifyDate,syncDate from tag where selected=1");
    		// Dropped only after both tags and usertags have read it.
    		db.execSQL("drop table tag");
        	// messages and usermessages
            db.execSQL(CREATE_TABLE_MESSAGES);
        	// message_id becomes _id, and OR IGNORE keeps the first row per message_id. user_id,
        	// liked, opened and deleted do not go into messages; the per-message state goes to
        	// usermessages next.
        	db.execSQL("insert or ignore into messages(" +
        			"_id,type,title_en,title_de,title_fr,title_es,title_it," +
        			"sub_title_en,sub_title_de,sub_title_fr,sub_title_es,sub_title_it,bg_color,bg_image_url," +
        			"feedback_url_en,feedback_url_de,feedback_url_fr,feedback_url_es,feedback_url_it," +
        			"badge_en,badge_de,badge_fr,badge_es,badge_it," +
        			"text_en,text_de,text_fr,text_es,text_it," +
        			"url,tag_ids,unique_ids," +
        			"locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt," +
        			"createDate,modifyDate,syncDate) " +
			"select " + "message_id,type,title_en,title_de,title_fr,title_es,title_it," +
        			"sub_title_en,sub_title_de,sub_title_fr,sub_title_es,sub_title_it,bg_color,bg_image_url," +
        			"feedback_url_en,feedback_url_de,feedback_url_fr,feedback_url_es,feedback_url_it," +
        			"badge_en,badge_de,badge_fr,badge_es,badge_it," +
        			"text_en,text_de,text_fr,text_es,text_it," +
        			"url,tag_ids,unique_ids," +
        			"locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt," +
        			"createDate,modifyDate,syncDate from message");
            db.execSQL(CREATE_TABLE_USER_MESSAGES);
        	// Reads the same message rows keyed by message_id, so for duplicate ids the first row
        	// wins here too. The old opened flag is not copied; only opened_on is.
        	db.execSQL("insert or ignore into usermessages(_id,trigger_id,liked,opened_on,seen_on,deleted,createDate,modifyDate,syncDate) " +
    			"select " + "message_id, trigger_id, liked, opened_on, seen_on, deleted, createDate, modifyDate, syncDate from message");
        	// Dropped only after both copies above have read it.
        	db.execSQL("drop table message");
            // initial db values
            db.execSQL("INSERT INTO messages (_id,type,title_en,createDate,modifyDate,syncDate)" +
            		" VALUES " + "(0," + HubMessage.MessageType.Tutorial.getToken() + ",\"Tutorial Story\",0,0,0)");
            // Adds the tutorial pair as onCreate does, with zero timestamps. These are plain
            // INSERTs, so a migrated message that already holds _id 0 causes a primary key
            // conflict that throws and rolls back the whole upgrade.
            db.execSQL("INSERT INTO usermessages (_id,createDate,modifyDate,syncDate)" +
            		" VALUES " + "(0,0,0,0)");
        	// places and userplaces and userplaceattributes
            db.execSQL(CREATE_TABLE_PLACES);
        	// Copies every mapObject row, mapping mabObjType to type and categoryId to
        	// offlineCategoryId; note, saved and deleted do not go to places. A row lacking name,
        	// latitude or longitude makes this throw, because places declares them NOT NULL. A
        	// NULL mabObjType also throws, since an explicit NULL does not fall back to the
        	// default 3.
        	db.execSQL("insert into places(" +
					"_id,hubId,uniqueId,privateAuthorId,type,modelVersion," +
					"name,latitude,longitude," +
                    "offlineCategoryId," +
					"nameEn,nameDe,nameFr,nameEs,nameIt," +
					"phone,website,openingHours,street," +
					"score,wikiScore," +
					"locationDescription," +
					"locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt," +
					"locationDescriptionGlobal," +
					"locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt," +
					"bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore," +
					"onlineCategoyIds," +
                    "address,city,state,countryCode,priceLevel,twitter,facebook,gygId," +
                    "reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo," +
                    "dataSourceMap," +
					"createDate,modifyDate,syncDate) " +
				"select " +
					"_id,hubId,uniqueId,privateAuthorId,mabObjType,modelVersion," +
					"name,latitude,longitude," +
                    "categoryId," +
					"nameEn,nameDe,nameFr,nameEs,nameIt," +
					"phone,website,openingHours,street," +
					"score,wikiScore," +
					"locationDescription," +
					"locationDescriptionEn,locationDescriptionDe,locationDescriptionFr,locationDescriptionEs,locationDescriptionIt," +
					"locationDescriptionGlobal," +
					"locationDescriptionGlobalEn,locationDescriptionGlobalDe,locationDescriptionGlobalFr,locationDescriptionGlobalEs,locationDescriptionGlobalIt," +
					"bookingId,bookingPriceMin,bookingPriceMax,bookingUrl,bookingCurrency,bookingRating,bookingReviewsNumber,bookingReviewsScore," +
					"onlineCategoyIds," +
                    "address,city,state,countryCode,priceLevel,twitter,facebook,gygId," +
                    "reservations,creditCards,outdoorSeats,parking,streetParking,valetParking,wifi,music,coatcheck,restroom,wheelchairAccessible,wifiInfo," +
                    "dataSourceMap," +
					"createDate,modifyDate,syncDate from mapObject");
            db.execSQL(CREATE_TABLE_USER_PLACES);
        	// Rows with a non-null saved become userplaces under the same _id, even when saved is
        	// 0.
        	db.execSQL("insert into userplaces(" +
        				"_id,saved,createDate,modifyDate,syncDate) " +
    			"select _id,saved,createDate,modifyDate,syncDate from mapObject where saved is not null");
            db.execSQL(CREATE_TABLE_USERPLACEATTRIBUTES);
        	// Rows with a non-null note move here, so one place can get both a userplaces row and
        	// a userplaceattributes row.
        	db.execSQL("insert into userplaceattributes(" +
        				"_id,note,createDate,modifyDate,syncDate) " +
    			"select _id,note,createDate,modifyDate,syncDate from mapObject where note is not null");
        	// Dropped last, after the three copies above have read it.
        	db.execSQL("drop table mapObject");
        }
    }
    
    /**
     * Runs on every open, after any create or upgrade. It sets SQLite's busy timeout, so a
     * statement waits up to BUSY_TIMEOUT_MS for a lock held by another connection before failing
     * with a busy error.
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS + ";", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * In milliseconds, so 5000 means a five-second wait. Declaring it after onOpen is legal,
     * because a static constant does not depend on textual order.
     */
    private static final int BUSY_TIMEOUT_MS = 5000;

    /**
     * Copies the database file to DATABASE_NAME in the app's external files directory. The
     * database is opened only to learn its path and is closed before the copy starts. Any
     * Throwable is logged, and the method returns normally.
     */
    private void exportDatabase(Context ctx) {
        SQLiteDatabase db = null;
        BufferedInputStream source = null;

        try {
            // getReadableDatabase may first run onCreate or onUpgrade when the file is new or
            // older than DATABASE_VERSION.
            db = getReadableDatabase();

            if (db != null) {
                final File databasePath = new File(db.getPath());

                // Closes the helper's cached connection; a later getReadableDatabase or
                // getWritableDatabase call reopens it.
                db.close();

                // Setting db to null keeps the finally block from closing it a second time.
                db = null;

                source = new BufferedInputStream(new FileInputStream(databasePath));
                FileHelper.copy(source, new File(ctx.getExternalFilesDir(null), DATABASE_NAME));
                source.close();

                // Setting source to null after the explicit close keeps finally from closing it
                // again. If something throws earlier, finally closes it and ignores any
                // IOException.
                source = null;
            }
        } catch (Throwable t) {
            // Catching Throwable logs errors as well as exceptions, so neither reaches the caller.
            Logger.e("EventsDatabase.ctor", "Could not export Database", t);
        } finally {
            if (db != null) {
                db.close();
            }

            if (source != null) {
                try {
                    source.close();
                } catch (IOException ioe) {
                    // swallow exception
                }
            }
        }
    }

    /**
     * The reverse of exportDatabase: it overwrites the file at the database's own path with
     * DATABASE_NAME from the external files directory. The helper's connection is closed first, so
     * none is open during the copy. The next open reads the copied file and runs onUpgrade if its
     * stored version is below DATABASE_VERSION.
     */
    private void importDatabase(Context ctx) {
        SQLiteDatabase db = null;
        BufferedInputStream source = null;

        try {
            db = getReadableDatabase();

            if (db != null) {
                final File databasePath = new File(db.getPath());

                db.close();

                db = null;

                // A missing external file makes FileInputStream throw FileNotFoundException, which
                // the catch below logs. In that case the database file is left as it was.
                source = new BufferedInputStream(new FileInputStream(new File(ctx.getExternalFilesDir(null), DATABASE_NAME)));
                FileHelper.copy(source, databasePath);
                source.close();

                source = null;
            }
        } catch (Throwable t) {
            Logger.e("EventsDatabase.ctor", "Could not export Database", t);
        } finally {
            if (db != null) {
                db.close();
            }

            if (source != null) {
                try {
                    source.close();
                } catch (IOException ioe) {
                    // swallow exception
                }
            }
        }
    }

	/**
	 * FROM clauses for reading a parent table together with its companion rows. LEFT OUTER JOIN
	 * keeps every parent row: a tag, message or place without a companion still appears, with NULL
	 * in the companion's columns. Both sides use the column name _id, so queries must qualify it.
	 */
	interface Joins {

        String TAGS_JOIN_USER_TAGS = "tags left outer join usertags on tags._id = usertags._id";
        
        String MESSAGES_JOIN_USER_MESSAGES = "messages left outer join usermessages on messages._id = usermessages._id";
        
        /**
         * Joins both place companions on the same places._id. Each companion has _id as its
         * primary key, so each place yields exactly one row.
         */
        String PLACES_JOIN_USER_PLACES_PLACE_ATTRIBUTES = "places"
        		+ " left outer join userplaces on places._id = userplaces._id"
        		+ " left outer join userplaceattributes on places._id = userplaceattributes._id";
    }
}
