/*
 * Serves the tables of the SQLite database opened by HubDatabase as a ContentProvider. Each call
 * turns its URI into an integer token through HubContract's UriMatcher: tokens such as 100 name a
 * whole table, 101 one row by id, 402/403, 602/603 and 802/803 joined views, and 0 the root. Reads
 * go through buildExpandedSelection, which adds the joins, while updates and deletes go through
 * buildSimpleSelection. After every write a change notification is sent whose sync-to-network flag
 * comes from shouldTriggerSync and, for inserts and updates, a comparison of the syncDate and
 * modifyDate values. applyBatch runs a whole list of operations in one database transaction.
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

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tokens from HubContract's matcher are the shared key between getType, the selection builders,
 * insert and shouldTriggerSync, so a new URI pattern has to be added to each switch that should
 * accept it.
 */
public class HubProvider extends ContentProvider {
    /**
     * Created in onCreate and shared by every method; readable and writable handles are taken from
     * it per call.
     */
    private HubDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        mOpenHelper = new HubDatabase(context);
        // Returning true reports the provider as loaded.
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Maps the token to a MIME type; list and item tokens get distinct types, while each pair
        // of join tokens (402/403, 602/603, 802/803) returns one shared type.
        final int match = HubContract.getUriMatcher().match(uri);
        switch (match) {

            // Token 0 is the root URI, the same one delete treats as a database reset.
            case 0:
                return HubContract.getContentType();

            case 100:
                return HubContract.Users.getContentType();
            case 101:
                return HubContract.Users.getContentTypeItem();

            case 200:
                return HubContract.Properties.getContentType();
            case 201:
                return HubContract.Properties.getContentTypeItem();

            case 300:
                return HubContract.DownsyncTimestamps.getContentType();
            case 301:
                return HubContract.DownsyncTimestamps.getContentTypeItem();

            case 400:
                return HubContract.Tags.getContentType();
            case 401:
                return HubContract.Tags.getContentTypeItem();
            case 402:
                return HubContract.Tags.getContentTypeUserTags();
            case 403:
                return HubContract.Tags.getContentTypeUserTags();

            case 500:
                return HubContract.UserTags.getContentType();
            case 501:
                return HubContract.UserTags.getContentTypeItem();

            case 600:
                return HubContract.Messages.getContentType();
            case 601:
                return HubContract.Messages.getContentTypeItem();
            case 602:
                return HubContract.Messages.getContentTypeUserMessages();
            case 603:
                return HubContract.Messages.getContentTypeUserMessages();

            case 700:
                return HubContract.UserMessages.getContentType();
            case 701:
                return HubContract.UserMessages.getContentTypeItem();

            case 800:
                return HubContract.Places.getContentType();
            case 801:
                return HubContract.Places.getContentTypeItem();
            case 802:
                return HubContract.Places.getContentTypeUserPlacesUserPlaceAttributes();
            case 803:
                return HubContract.Places.getContentTypeUserPlacesUserPlaceAttributes();

            case 900:
                return HubContract.UserPlaces.getContentType();
            case 901:
                return HubContract.UserPlaces.getContentTypeItem();

            case 1000:
                return HubContract.UserPlaceAttributes.getContentType();
            case 1001:
                return HubContract.UserPlaceAttributes.getContentTypeItem();

            default:
                // UriMatcher.match returns NO_MATCH for an unregistered URI, which lands here.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Decides whether a write should ask the sync framework to upload: only the usertags tokens
     * (500, 501) and usermessages tokens (700, 701) return true. Every other table token returns
     * false, and the join tokens and any unknown token throw; callers build their selection or run
     * their insert before calling this, so join URIs already fail there.
     */
    private boolean shouldTriggerSync(int token) {
        boolean flag;
        switch (token) {
            case 500:
                flag = true;
                break;
            case 501:
                flag = true;
                break;

            case 900:
                flag = false;
                break;
            case 901:
                flag = false;
                break;

            case 700:
                flag = true;
                break;
            case 701:
                flag = true;
                break;

            case 0:
                flag = false;
                break;

            case 100:
                flag = false;
                break;
            case 101:
                flag = false;
                break;

            case 200:
                flag = false;
                break;
            case 201:
                flag = false;
                break;

            case 300:
                flag = false;
                break;
            case 301:
                flag = false;
                break;

            case 400:
                flag = false;
                break;
            case 401:
                flag = false;
                break;

            case 600:
                flag = false;
                break;
            case 601:
                flag = false;
                break;

            case 800:
                flag = false;
                break;
            case 801:
                flag = false;
                break;

            case 1000:
                flag = false;
                break;
            case 1001:
                flag = false;
                break;

            default:
                // Join tokens such as 402 are absent from this switch and would throw here if they
                // reached it.
                throw new UnsupportedOperationException("Unknown token: " + token);
        }
        return flag;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the URI and projection are logged, not the selection or its arguments.
        Logger.v("query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int token = HubContract.getUriMatcher().match(uri);
        // The expanded builder adds left outer joins for join tokens and delegates plain table and
        // item tokens to buildSimpleSelection; the root token 0 throws here, so the root URI
        // cannot be queried.
        final SelectionBuilder builder = buildExpandedSelection(uri, token);
        // The caller's selection and arguments are added to the builder on top of any id
        // restriction the URI produced, and the builder runs the query with the given projection
        // and sort order.
        return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Values are logged via toString, so a null values argument fails here before any database
        // work.
        Logger.v("insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int token = HubContract.getUriMatcher().match(uri);
        Uri resultUri;
        long id;
        // Only whole-table tokens are accepted; item URIs such as 101 and join URIs go to the
        // default case.
        switch (token) {
            case 100:
                // insertOrThrow throws SQLException on failure instead of returning -1, so the id
                // used for the result URI is always a real row id.
                id = db.insertOrThrow("users", null, values);
                resultUri = HubContract.Users.buildUri(id);
                break;
            case 200:
                id = db.insertOrThrow("properties", null, values);
                resultUri = HubContract.Properties.buildUri(id);
                break;
            case 300:
                id = db.insertOrThrow("downsynctimestamps", null, values);
                resultUri = HubContract.DownsyncTimestamps.buildUri(id);
                break;
            case 400:
                id = db.insertOrThrow("tags", null, values);
                resultUri = HubContract.Tags.buildUri(id);
                break;
            case 500:
                id = db.insertOrThrow("usertags", null, values);
                resultUri = HubContract.UserTags.buildUri(id);

                break;
            case 600:
                id = db.insertOrThrow("messages", null, values);
                resultUri = HubContract.Messages.buildUri(id);
                break;
            case 700:
                id = db.insertOrThrow("usermessages", null, values);
                resultUri = HubContract.UserMessages.buildUri(id);
                break;
            case 800:
                id = db.insertOrThrow("places", null, values);
                resultUri = HubContract.Places.buildUri(id);
                break;
            case 900:
                id = db.insertOrThrow("userplaces", null, values);
                resultUri = HubContract.UserPlaces.buildUri(id);
                break;
            case 1000:
                id = db.insertOrThrow("userplaceattributes", null, values);
                resultUri = HubContract.UserPlaceAttributes.buildUri(id);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // For the tables that sync, an insert only triggers an upload when the row was modified
        // after its last sync.
        boolean syncToNetwork = shouldTriggerSync(token);
        if (syncToNetwork) {
            Long syncEntry = values.getAsLong("syncDate");
            // A missing syncDate or modifyDate counts as 0.
            long lSyncDate = syncEntry != null ? syncEntry : 0;
            Long modifyEntry = values.getAsLong("modifyDate");
            long lModifyDate = modifyEntry != null ? modifyEntry : 0;


            // Example: syncDate 1000 and modifyDate 1500 gives true and requests an upload; a row
            // written back with syncDate 1500 and modifyDate 1500 gives false, so data coming from
            // the network is not sent back; with neither key 0 < 0 is false.
            syncToNetwork = lSyncDate < lModifyDate;
        }

        final Context context = getContext();
        if (context != null) {
            // The third argument of notifyChange tells the resolver whether to request a sync to
            // the network along with notifying observers.
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
        return resultUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Logger.v("delete(uri=" + uri + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int token = HubContract.getUriMatcher().match(uri);
        int rows;
        // The root URI does not delete rows; it resets the whole database through
        // HubDatabase.reset and reports one affected row whatever the caller passed as selection.
        if (token == 0) {
            // Special case for resetting the database
            mOpenHelper.reset(db);
            rows = 1;
            final Context context = getContext();
            if (context != null) {
                // The reset is announced with sync off so that wiping local data is not pushed
                // upstream.
                context.getContentResolver().notifyChange(uri, null, false);
            }
        } else {
            // Root and join tokens are not in buildSimpleSelection, so only table and item URIs
            // reach the delete.
            final SelectionBuilder builder = buildSimpleSelection(uri, token);
            rows = builder.where(selection, selectionArgs).delete(db);

            // Deletes carry no values to compare, so the sync flag is taken straight from the
            // token, with no timestamp check.
            boolean syncToNetwork = shouldTriggerSync(token);
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null, syncToNetwork);
            }
        }
        return rows;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in insert, values must be non-null because they are logged first.
        Logger.v("update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int token = HubContract.getUriMatcher().match(uri);
        // The simple selection is used so updates touch one real table; a join or root URI throws
        // before anything is written.
        final SelectionBuilder builder = buildSimpleSelection(uri, token);
        // The URI's id restriction and the caller's selection are combined before the update runs.
        int numRowsAffected = builder.where(selection, selectionArgs).update(db, values);

        boolean syncToNetwork = shouldTriggerSync(token);
        if (syncToNetwork) {
            Long syncEntry = values.getAsLong("syncDate");
            // Only the values in this update are checked, so an update that does not set
            // modifyDate reads it as 0 and does not trigger an upload unless syncDate is negative.
            long lSyncDate = syncEntry != null ? syncEntry : 0;
            Long modifyEntry = values.getAsLong("modifyDate");
            long lModifyDate = modifyEntry != null ? modifyEntry : 0;


            // Same rule as insert: modifyDate must be strictly greater than syncDate.
            syncToNetwork = (lSyncDate < lModifyDate);
        }
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
        return numRowsAffected;
    }

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // All operations share one transaction, so either every one is committed or none is.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into insert, update or delete on this provider, which
                // fetch the same writable database from the helper and so join this transaction;
                // passing results and i lets an operation refer back to the results of earlier
                // ones.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // If any operation throws, this line is skipped and endTransaction rolls the whole
            // batch back; change notifications already sent by the individual operations are not
            // taken back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}. This is used by {@link #update(Uri, ContentValues, String, String[])} and {@link #delete(Uri, String, String[])}, since the query selection must be parsed differently.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, int token) {
        // Token 0 and the join tokens are not handled here and fall to the default case, which is
        // why delete deals with token 0 itself first.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (token) {
            case 100:
                return builder.table("users");
            case 101:
                // The id variable declared in this case is reused by the later cases because all
                // cases of a switch share one scope. For example, an item URI whose id is 42
                // yields where users._id=? with argument "42".
                long id = HubContract.Users.getId(uri);
                return builder.table("users")
                        .where("users._id=?", String.valueOf(id));

            case 200:
                return builder.table("properties");
            case 201:
                id = HubContract.Properties.getId(uri);
                return builder.table("properties")
                        .where("properties._id=?", String.valueOf(id));

            case 300:
                return builder.table("downsynctimestamps");
            case 301:
                id = HubContract.DownsyncTimestamps.getId(uri);
                return builder.table("downsynctimestamps")
                        .where("downsynctimestamps._id=?", String.valueOf(id));

            case 400:
                return builder.table("tags");
            case 401:
                id = HubContract.Tags.getId(uri);
                return builder.table("tags")
                        .where("tags._id=?", String.valueOf(id));

            case 500:
                return builder.table("usertags");
            case 501:
                id = HubContract.UserTags.getId(uri);
                return builder.table("usertags")
                        .where("usertags._id=?", String.valueOf(id));

            case 600:
                return builder.table("messages");
            case 601:
                id = HubContract.Messages.getId(uri);
                return builder.table("messages")
                        .where("messages._id=?", String.valueOf(id));

            case 700:
                return builder.table("usermessages");
            case 701:
                id = HubContract.UserMessages.getId(uri);
                return builder.table("usermessages")
                        .where("usermessages._id=?", String.valueOf(id));

            case 800:
                return builder.table("places");
            case 801:
                id = HubContract.Places.getId(uri);
                return builder.table("places")
                        .where("places._id=?", String.valueOf(id));

            case 900:
                return builder.table("userplaces");
            case 901:
                id = HubContract.UserPlaces.getId(uri);
                return builder.table("userplaces")
                        .where("userplaces._id=?", String.valueOf(id));

            case 1000:
                return builder.table("userplaceattributes");
            case 1001:
                id = HubContract.UserPlaceAttributes.getId(uri);
                return builder.table("userplaceattributes")
                        .where("userplaceattributes._id=?", String.valueOf(id));
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested {@link Uri}. This is usually only used by {@link #query(Uri, String[], String, String[], String)}, since it performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int token) {
        // Assigned exactly once in each join case; all plain cases return early instead.
        final SelectionBuilder builder;
        switch (token) {
            case 100:
            case 101:
            case 200:
            case 201:
            case 300:
            case 301:
            case 400:
            case 401:
            case 500:
            case 501:
            case 600:
            case 601:
            case 700:
            case 701:
            case 800:
            case 801:
            case 900:
            case 901:
            case 1000:
            case 1001:
                // Plain table and item tokens need no joins, so queries on them use the same
                // selection as update and delete.
                return buildSimpleSelection(uri, token);

            case 402:
                // The left outer join keeps every tag, even one with no usertags row, whose
                // usertags columns come back null; rows are matched on sharing the same _id.
                builder = new SelectionBuilder().table(
                        "tags left outer join usertags on tags._id = usertags._id");
                break;
            case 403:
                builder = new SelectionBuilder().table(
                        "tags left outer join usertags on tags._id = usertags._id")
                        .where("tags._id=?",
                                String.valueOf(HubContract.Tags.getId(uri)));
                break;

            case 602:
                // Same pattern as the tags join: every message is kept, and its usermessages
                // columns are matched on equal _id.
                builder = new SelectionBuilder().table(
                        "messages left outer join usermessages on messages._id = usermessages._id");
                break;
            case 603:
                builder = new SelectionBuilder().table(
                        "messages left outer join usermessages on messages._id = usermessages._id")
                        .where("messages._id=?",
                                String.valueOf(HubContract.Messages.getId(uri)));
                break;

            case 802:
                // Two joins chained on places._id attach both userplaces and userplaceattributes
                // columns to each place, and a place missing either row still appears.
                builder = new SelectionBuilder().table(
                        "places left outer join userplaces on places._id = userplaces._id"
                                + " left outer join userplaceattributes on places._id = userplaceattributes._id");
                break;
            case 803:
                builder = new SelectionBuilder().table(
                        "places left outer join userplaces on places._id = userplaces._id"
                                + " left outer join userplaceattributes on places._id = userplaceattributes._id")
                        .where("places._id=?",
                                String.valueOf(HubContract.Places.getId(uri)));
                break;
            default:
                // Reached for token 0 and any unregistered URI.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return builder;
    }
}
