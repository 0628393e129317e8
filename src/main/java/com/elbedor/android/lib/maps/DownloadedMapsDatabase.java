/*
 * Opens and creates the SQLite file of downloaded maps as version 1, with one table of per-map
 * metadata. The table holds localized names, state and country data, flags for wiki downloads,
 * stylesheet data, bounds, a status, and the last camera position. DownloadedMapsProvider is the
 * one shown user; it reads and writes this table through getReadableDatabase and
 * getWritableDatabase.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.maps.DownloadedMapsContract.DownloadedMaps;
import com.elbedor.android.lib.maps.DownloadedMapsContract.DownloadedMaps.ColNames;

/**
 * The store of the maps the user downloaded (one row per map, whatever its status), as
 * DownloadedMapsContract describes it.
 */
public class DownloadedMapsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "downloadedmaps.db";
    private static final int DATABASE_VERSION = 1;

    public DownloadedMapsDatabase(Context context) {
        // A null cursor factory gives SQLite's default cursors; the file is created on first
        // access, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid. The rowid that
        // insertWithOnConflict returns is therefore the map id, and the provider builds the item
        // uri from it. The file prefix, English name, English country name, ISO code and status
        // are NOT NULL, so an insert that leaves any of them out fails. The flag columns are
        // integers that default to 0. Each localized value has one column per language (en, de,
        // fr, es, it), and the provider's aliases choose one of them at query time.
        db.execSQL("CREATE TABLE " + DownloadedMaps.TABLE + " ("
                + ColNames.ID + " INTEGER PRIMARY KEY NOT NULL,"
                + ColNames.FILENAME_PREFIX + " TEXT NOT NULL,"
                + ColNames.NAME_EN + " TEXT NOT NULL,"
                + ColNames.NAME_DE + " TEXT,"
                + ColNames.NAME_FR + " TEXT,"
                + ColNames.NAME_ES + " TEXT,"
                + ColNames.NAME_IT + " TEXT,"
                + ColNames.STATE_ABBREVIATION + " TEXT,"
                + ColNames.STATE_NAME_EN + " TEXT,"
                + ColNames.STATE_NAME_DE + " TEXT,"
                + ColNames.STATE_NAME_FR + " TEXT,"
                + ColNames.STATE_NAME_ES + " TEXT,"
                + ColNames.STATE_NAME_IT + " TEXT,"
                + ColNames.COUNTRY_NAME_EN + " TEXT NOT NULL,"
                + ColNames.COUNTRY_NAME_DE + " TEXT,"
                + ColNames.COUNTRY_NAME_FR + " TEXT,"
                + ColNames.COUNTRY_NAME_ES + " TEXT,"
                + ColNames.COUNTRY_NAME_IT + " TEXT,"
                + ColNames.COUNTRY_ISO_CODE + " TEXT NOT NULL,"
                + ColNames.COUNTRY_ADDRESS_FORMAT + " TEXT,"
                + ColNames.COUNTRY_ADDRESS_POSITION + " INTEGER,"
                + ColNames.COUNTRY_LANGUAGE_RENDERING_STYLE_BOTH + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_ARTICLE_EN + " INTEGER,"
                + ColNames.WIKI_ARTICLE_DE + " INTEGER,"
                + ColNames.WIKI_ARTICLE_FR + " INTEGER,"
                + ColNames.WIKI_ARTICLE_ES + " INTEGER,"
                + ColNames.WIKI_ARTICLE_IT + " INTEGER,"
                + ColNames.WIKI_INTENDED + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_EVER_INTENDED + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_IS_DOWNLOADED_EN + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_IS_DOWNLOADED_DE + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_IS_DOWNLOADED_FR + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_IS_DOWNLOADED_ES + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.WIKI_IS_DOWNLOADED_IT + " INTEGER NOT NULL DEFAULT 0,"
                + ColNames.VERSION + " INTEGER,"
                + ColNames.STYLESHEET_NAME + " TEXT,"
                + ColNames.STYLESHEET_CREATEDAT + " INTEGER,"
                + ColNames.CENTER_LAT + " REAL,"
                + ColNames.CENTER_LNG + " REAL,"
                + ColNames.NW_LAT + " REAL,"
                + ColNames.NW_LNG + " REAL,"
                + ColNames.SE_LAT + " REAL,"
                + ColNames.SE_LNG + " REAL,"
                + ColNames.STATUS + " INTEGER NOT NULL,"
                + ColNames.LAST_LAT + " REAL,"
                + ColNames.LAST_LNG + " REAL,"
                + ColNames.LAST_ZOOM + " REAL,"
                + ColNames.LAST_AZI + " REAL,"
                + ColNames.LAST_ELE + " REAL)");
    }

    /**
     * The method changes nothing, so raising DATABASE_VERSION also needs the schema change written
     * here; otherwise old tables stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }
}
