/*
 * Opens and creates the SQLite file that holds the events and attributes tables named in
 * EventsContract, where each attribute row points at its event through eventId. onCreate builds
 * both tables, reset drops and rebuilds them in one transaction, and onOpen sets a busy timeout on
 * each connection it opens. The two private copy methods move the database file to or from the
 * app's external files directory, closing the open database before touching the file.
 */
package com.elbedor.android.lib.hub.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.hub.database.EventsContract.Attributes;
import com.elbedor.android.lib.hub.database.EventsContract.Events;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class EventsDatabase extends SQLiteOpenHelper {

    /**
     * Left outer join, so events with no attributes still appear once, with null attribute
     * columns; the qualified Cols names keep the shared column names apart.
     */
    interface Joins {
        String EVENTS_JOIN_ATTRIBUTES = Events.TABLE + " left outer join "
                + Attributes.TABLE + " on " + Events.Cols.ID + " = " + Attributes.Cols.EVENT_ID;
    }

    private static final String DATABASE_NAME = "events.sqlite";
    private static final int DATABASE_VERSION = 1;

    /**
     * How long a connection waits for a lock held by another connection before the operation fails
     * with a busy error.
     */
    private static final int BUSY_TIMEOUT_MS = 5000;

    /**
     * Date columns default to the current time in milliseconds at whole-second precision, since
     * strftime('%s') yields seconds; syncDate defaults to 0. ON CONFLICT REPLACE makes an insert
     * with an existing _id replace the old row instead of failing.
     */
    private static final String CREATE_TABLE_EVENTS =
            "CREATE TABLE " + Events.TABLE + "("
                    + Events.ColNames.ID + " INTEGER NOT NULL,"
                    + Events.ColNames.UUID + " TEXT NOT NULL,"
                    + Events.ColNames.EVENT_NAME + " TEXT NOT NULL,"
                    + Events.ColNames.EVENT_TIME + " INTEGER NOT NULL,"
                    + Events.ColNames.APP_VERSION_CODE + " INTEGER NOT NULL,"
                    + Events.ColNames.CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + Events.ColNames.MODIFY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + Events.ColNames.SYNC_DATE + " INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + Events.ColNames.ID + ") ON CONFLICT REPLACE"
                    + ")";

    /**
     * The foreign key deletes an event's attributes when the event is deleted, and updates their
     * eventId when the event's _id changes. Being deferred, it is checked only at commit, so rows
     * can be written in either order inside a transaction. SQLite applies it only on connections
     * with foreign key support turned on.
     */
    private static final String CREATE_TABLE_ATTRIBUTES =
            "CREATE TABLE " + Attributes.TABLE + "("
                    + Attributes.ColNames.ID + " INTEGER NOT NULL,"
                    + Attributes.ColNames.EVENT_ID + " INTEGER NOT NULL,"
                    + Attributes.ColNames.KEY + " TEXT NOT NULL,"
                    + Attributes.ColNames.VALUE + " TEXT NOT NULL,"
                    + Attributes.ColNames.CREATE_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + Attributes.ColNames.MODIFY_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000),"
                    + Attributes.ColNames.SYNC_DATE + " INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + Attributes.ColNames.ID + ") ON CONFLICT REPLACE,"
                    + "FOREIGN KEY(" + Attributes.ColNames.EVENT_ID + ") REFERENCES " + Events.TABLE + "(" + Events.ColNames.ID + ") ON UPDATE CASCADE ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"
                    + ")";

    EventsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops the child attributes table before events, then recreates both. If either drop fails,
     * for example because the table is missing, endTransaction runs without
     * setTransactionSuccessful and everything rolls back.
     */
    void reset(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("drop table " + Attributes.TABLE);
            db.execSQL("drop table " + Events.TABLE);
            onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EVENTS);
        db.execSQL(CREATE_TABLE_ATTRIBUTES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing atm
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("PRAGMA busy_timeout = " + BUSY_TIMEOUT_MS + ";", null);
        try {
            cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the database only to learn its file path, closes it so the file is not in use, then
     * copies the file under the same name into the external files directory. Any failure is logged
     * and swallowed; the finally block closes whatever is still open, which is why each reference
     * is nulled right after its own close.
     */
    private void exportDatabase(Context context) {

        SQLiteDatabase db = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            db = getReadableDatabase();
            if (null != db) {
                File file = new File(db.getPath());
                db.close();
                db = null;
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                FileHelper.copy(bufferedInputStream, new File(context.getExternalFilesDir(null), DATABASE_NAME));
                bufferedInputStream.close();
                bufferedInputStream = null;
            }
        } catch (Throwable throwable) {
            Logger.e("EventsDatabase.ctor", "Could not export Database", throwable);
        } finally {
            if (null != db) {
                db.close();
            }
            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    /* we give up */
                }
            }
        }
    }

    /**
     * Works like exportDatabase in reverse: after closing the open database, it overwrites the
     * database file with the copy in the external files directory.
     */
    private void importDatabase(Context context) {

        SQLiteDatabase db = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            db = getReadableDatabase();
            if (null != db) {
                File file = new File(db.getPath());
                db.close();
                db = null;
                bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(context.getExternalFilesDir(null), DATABASE_NAME)));
                FileHelper.copy(bufferedInputStream, file);
                bufferedInputStream.close();
                bufferedInputStream = null;
            }
        } catch (Throwable throwable) {
            Logger.e("EventsDatabase.ctor", "Could not export Database", throwable);
        } finally {
            if (null != db) {
                db.close();
            }
            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    /* we give up */
                }
            }
        }
    }
}
