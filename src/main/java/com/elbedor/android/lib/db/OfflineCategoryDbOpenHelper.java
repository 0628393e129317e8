/*
 * Opens a category-name SQLite database copied from the app assets, one file per UI language
 * picked at construction. A NullPointerException thrown while opening for writing is rethrown as
 * an SQLiteException, so callers' SQLiteException handlers also catch it.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class OfflineCategoryDbOpenHelper extends SQLiteAssetHelper {

    /**
     * The %1$s slot receives getUiLang() of the current UI language, so a language change makes a
     * new helper open a different file.
     */
    private static final String DATABASE_NAME = "category_names_%1$s.sqlite";
    private static final int DATABASE_VERSION = 2;

    public OfflineCategoryDbOpenHelper(Context context) {

        super(context, String.format(DATABASE_NAME, DeviceHelper.getCurrentUILanguageConstant().getUiLang()), null, DATABASE_VERSION);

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
