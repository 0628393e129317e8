/*
 * Maps each URI to a SelectionBuilder through EventsContract's UriMatcher and runs the request on
 * EventsDatabase. Reads use the readable database and register the URI for change notification.
 * Writes notify that URI afterwards, asking for a network sync only after inserts. Deleting events
 * runs together with the cleanup of their attributes in one transaction, and applyBatch wraps a
 * whole batch in another, so a failure leaves the tables unchanged.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.util.SelectionBuilder;
import com.elbedor.android.lib.hub.database.EventsContract.Attributes;
import com.elbedor.android.lib.hub.database.EventsContract.Events;

import java.util.ArrayList;

/**
 * ContentProvider over EventsDatabase for the authority "<appId>.events": the events the app records
 * and their attributes, until EventSyncAdapter has uploaded them. Joined queries come ordered by
 * events._id, so each event's rows are consecutive. Deleting an event deletes its attributes with it.
 */
public class EventsProvider extends ContentProvider {
    private EventsDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new EventsDatabase(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        switch (EventsContract.getUriMatcher().match(uri)) {
            case EventsContract.TOKEN:
                return EventsContract.getContentType();
            case Events.TOKEN:
                return Events.getContentType();
            case Events.TOKEN_ID:
                return Events.getContentTypeItem();
            case Events.TOKEN_ATTRIBUTES:
            // Both join URIs return the attribute-row type, with or without a single event id.
            case Events.TOKEN_ID_ATTRIBUTES:
                return Events.getContentTypeAttributes();
            case Attributes.TOKEN:
                return Attributes.getContentType();
            case Attributes.TOKEN_ID:
                return Attributes.getContentTypeItem();
            default:
                // Unmatched URIs throw here and in every other method; they never produce an empty
                // result.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.v("EventsProvider.query", "uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int token = EventsContract.getUriMatcher().match(uri);
        final SelectionBuilder builder;
        switch (token) {
            case Events.TOKEN_ATTRIBUTES:
                builder = new SelectionBuilder().table(EventsDatabase.Joins.EVENTS_JOIN_ATTRIBUTES);
                break;
            case Events.TOKEN_ID_ATTRIBUTES:
                builder = new SelectionBuilder().table(EventsDatabase.Joins.EVENTS_JOIN_ATTRIBUTES)
                        .where(Events.Cols.ID + "=?", String.valueOf(Events.getId(uri)));
                break;
            default:
                builder = buildSimpleSelection(uri, token);
        }
        // A caller's sortOrder takes precedence. Otherwise attribute URIs sort by attribute id,
        // join URIs by event id then attribute id so each event's rows stay together, and event
        // URIs by event id.
        final String order = sortOrder != null ? sortOrder
                : token == Attributes.TOKEN || token == Attributes.TOKEN_ID ? Attributes.Cols.ID
                : token == Events.TOKEN_ATTRIBUTES || token == Events.TOKEN_ID_ATTRIBUTES ? Events.Cols.ID + "," + Attributes.Cols.ID
                : Events.Cols.ID;
        // The caller's selection is ANDed onto the URI's own clause; projection columns pass
        // through unchanged because no map() is set.
        final Cursor c = builder.where(selection, selectionArgs).query(db, projection, order);
        final Context context = getContext();
        if (context != null) {
            // Lets this cursor's observers hear the notifyChange calls that writes make on the
            // same URI.
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Logger.v("EventsProvider.insert", "uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final Uri resultUri;
        switch (EventsContract.getUriMatcher().match(uri)) {
            case Events.TOKEN:
                // insertOrThrow throws SQLException on failure instead of returning -1, so the
                // built URI always carries a real row id.
                resultUri = Events.buildUri(db.insertOrThrow(Events.TABLE, null, values));
                break;
            case Attributes.TOKEN:
                resultUri = Attributes.buildUri(db.insertOrThrow(Attributes.TABLE, null, values));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // true asks the resolver to request a sync, which only inserts do.
        notifyChange(uri, true);
        return resultUri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.v("EventsProvider.update", "uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Join URIs are rejected here, so an update always targets one table.
        final SelectionBuilder builder = buildSimpleSelection(uri, EventsContract.getUriMatcher().match(uri));
        final int rows = builder.where(selection, selectionArgs).update(db, values);
        notifyChange(uri, false);
        return rows;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Logger.v("EventsProvider.delete", "uri=" + uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int token = EventsContract.getUriMatcher().match(uri);
        int rows;
        if (token == EventsContract.TOKEN) {
            // The root URI clears the whole database through the helper; the 1 returned is a
            // marker, not a row count.
            mOpenHelper.reset(db);
            rows = 1;
        } else {
            final SelectionBuilder builder = buildSimpleSelection(uri, token).where(selection, selectionArgs);
            db.beginTransaction();
            try {
                if (token == Events.TOKEN || token == Events.TOKEN_ID) {
                    // the attributes go with their event (foreign keys are not enforced)
                    new SelectionBuilder().table(Attributes.TABLE)
                            .where(Attributes.ColNames.EVENT_ID + " IN (SELECT " + Events.ColNames.ID + " FROM " + Events.TABLE
                                    + (builder.getSelection().isEmpty() ? "" : " WHERE " + builder.getSelection()) + ")", builder.getSelectionArgs())
                            .delete(db);
                }
                // Events are deleted after their attributes. Both deletes commit together, or, if
                // either throws, neither does.
                rows = builder.delete(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        notifyChange(uri, false);
        return rows;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                // results is passed in so an operation can refer back to the result of an earlier
                // one in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation applied. An exception skips it, and endTransaction
            // then rolls back the whole batch, including the nested transactions of delete.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a single-table builder for event and attribute URIs, adding an id clause for item
     * URIs; any other token throws.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, int token) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (token) {
            case Events.TOKEN:
                return builder.table(Events.TABLE);
            case Events.TOKEN_ID:
                return builder.table(Events.TABLE).where(Events.Cols.ID + "=?", String.valueOf(Events.getId(uri)));
            case Attributes.TOKEN:
                return builder.table(Attributes.TABLE);
            case Attributes.TOKEN_ID:
                return builder.table(Attributes.TABLE).where(Attributes.Cols.ID + "=?", String.valueOf(Attributes.getId(uri)));
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    private void notifyChange(Uri uri, boolean syncToNetwork) {
        final Context context = getContext();
        // Skipped when the provider has no Context, so no notification is sent.
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
    }
}
