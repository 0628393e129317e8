/*
 * Content provider over the downloaded-maps table. Each call maps its uri to either the whole
 * table or one row by id. The id narrowing is merged with the caller's selection in
 * buildSelection, and expandAliases swaps localized alias columns for the column of the current
 * language. Writes notify the uri's observers, and query cursors watch that uri, so open cursors
 * learn of changes.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.elbedor.android.lib.maps.DownloadedMapsContract.DownloadedMaps;
import com.elbedor.android.lib.maps.DownloadedMapsContract.DownloadedMaps.Cols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the downloaded maps ("maps", "maps/#") from DownloadedMapsDatabase. An insert replaces
 * the row with the same _id, as DownloadedMap.persist inserts for both creating and updating.
 */
public class DownloadedMapsProvider extends ContentProvider {

    private DownloadedMapsDatabase database;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file opens on the first get*Database call.
        database = new DownloadedMapsDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown uris throw rather than return null.
        switch (DownloadedMapsContract.getUriMatcher().match(uri)) {
            case DownloadedMaps.TOKEN:
                return DownloadedMaps.getContentType();
            case DownloadedMaps.TOKEN_ID:
                return DownloadedMaps.getContentTypeItem();
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = buildSelection(uri, selection, selectionArgs, args);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(DownloadedMaps.TABLE);
        // Table-wide queries get a null where from buildSelection; group and having are never
        // used.
        Cursor cursor = builder.query(database.getReadableDatabase(), expandAliases(projection), where,
                args.toArray(new String[args.size()]), null, null, sortOrder);
        // Ties the cursor to the uri it was asked for, so a notifyChange on that uri marks the
        // cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table uri accepts inserts; the row id comes from the values, not from the uri.
        if (DownloadedMapsContract.getUriMatcher().match(uri) != DownloadedMaps.TOKEN) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // CONFLICT_REPLACE deletes any row with the same id and then inserts, so columns missing
        // from values fall back to their defaults or null instead of keeping old data.
        long id = database.getWritableDatabase().insertWithOnConflict(DownloadedMaps.TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // -1 means the insert failed, for example because a NOT NULL column was missing; no change
        // is notified then.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return DownloadedMaps.buildUri((int) id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = buildSelection(uri, selection, selectionArgs, args);
        int count = database.getWritableDatabase().update(DownloadedMaps.TABLE, values, where,
                args.toArray(new String[args.size()]));
        // Observers are told only when a row really changed, the same as in delete.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = buildSelection(uri, selection, selectionArgs, args);
        int count = database.getWritableDatabase().delete(DownloadedMaps.TABLE, where,
                args.toArray(new String[args.size()]));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The caller's selection, narrowed to the row for "maps/#"; its values go into args.
     */
    private static String buildSelection(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        // Example: "maps/7" with the selection "status=?" and args ["2"] gives "<id>=? AND
        // (status=?)" with args ["7", "2"]. The id goes into args first because its placeholder
        // comes first.
        StringBuilder where = new StringBuilder();
        switch (DownloadedMapsContract.getUriMatcher().match(uri)) {
            case DownloadedMaps.TOKEN:
                break;
            case DownloadedMaps.TOKEN_ID:
                where.append(Cols.ID).append("=?");
                args.add(String.valueOf(DownloadedMaps.getId(uri)));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        // An empty where becomes null, which SQLite takes as every row.
        return where.length() > 0 ? where.toString() : null;
    }

    /**
     * Replaces the localized aliases of the contract's projection by the column of the user's
     * language.
     */
    private static String[] expandAliases(String[] projection) {
        // A null projection means every column, and there are no aliases to resolve then.
        if (projection == null) {
            return null;
        }
        String[] result = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            String column = projection[i];
            String source = null;
            if (Cols.NAME_LOCALIZED.equals(column)) {
                source = DownloadedMaps.getLocalizedNameColumn();
            } else if (Cols.STATE_NAME_LOCALIZED.equals(column)) {
                source = DownloadedMaps.getLocalizedStateNameColumn();
            } else if (Cols.COUNTRY_NAME_LOCALIZED.equals(column)) {
                source = DownloadedMaps.getLocalizedCountryNameColumn();
            } else if (Cols.WIKI_ARTICLE_LOCALIZED.equals(column)) {
                source = DownloadedMaps.getLocalizedWikiArticleColumn();
            } else if (Cols.WIKI_IS_DOWNLOADED_LOCALIZED.equals(column)) {
                source = DownloadedMaps.getLocalizedWikiIsDownloadedColumn();
            }
            // The resulting text is "<language column> AS <alias>", so the cursor still names the
            // column by its alias; any other column passes through unchanged.
            result[i] = source != null ? source + " AS " + column : column;
        }
        return result;
    }
}
