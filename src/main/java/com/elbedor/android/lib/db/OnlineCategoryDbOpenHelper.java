/*
 * Opens the single, language-independent online category database copied from assets at version 3
 * with forced upgrade. A NullPointerException thrown while opening for writing is rethrown as an
 * SQLiteException, which OnlineCategorySingleton's reset path catches.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class OnlineCategoryDbOpenHelper extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "elbedor_online_categories.sqlite";
    private static final int DATABASE_VERSION = 3;

    public OnlineCategoryDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        setForcedUpgrade();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        }
        catch (NullPointerException e) {
            throw new SQLiteException("Could not open database", e);
        }
    }

}
