/*
 * Records which tag a user picked and from which screen or message, mapped through Persistable
 * between JSON, cursor rows and ContentValues. The row id is the tag's own id. An item is
 * therefore created from a tag id and a source, or loaded from the UserTags table or from a joined
 * Tags row. The persisted flag then decides whether the item has its own URI and whether _id is
 * written. queryForUpsync reuses query to find rows changed since their last sync, and
 * UserTagUpdateSource maps each source to the integer token that is stored and serialized.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.Collection;

public class HubUserTag extends Persistable {

    /**
     * True after a cursor load, or after setItemContentUri with a matching id. It governs
     * getItemContentUri and whether toContentValues writes _id.
     */
    private boolean persisted = false;

    /**
     * Serialized as tagId. It is the tag's id, not a separate key.
     */
    @Expose
    @SerializedName("tagId")
    private long id;

    /**
     * Holds the integer token of a UserTagUpdateSource, named lastUpdateSource in JSON.
     */
    @Expose
    @SerializedName("lastUpdateSource")
    private int updateSource;

    private HubUserTag(Cursor c) {
        super(c, HubContract.UserTags.Projection.CREATE_DATE, HubContract.UserTags.Projection.MODIFY_DATE, HubContract.UserTags.Projection.SYNC_DATE,
                HubContract.UserTags.Projection.DELETED);
        // Reads use fixed projection indexes, so a cursor with a different column count is
        // rejected before any read.
        if(c.getColumnCount() != HubContract.UserTags.Projection.projection.length){
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.UserTags.Projection.projection.length);
        }

        persisted = true;

        id = c.getLong(HubContract.UserTags.Projection.ID);
        updateSource = c.getInt(HubContract.UserTags.Projection.UPDATE_SOURCE);
    }

    /**
     * Reads the user-tag columns from a Tags row joined with user tags. A user-tag id that differs
     * from tagId throws, so a tag is never paired with another tag's row.
     */
    HubUserTag(Cursor c, long tagId) {
        super(c, HubContract.Tags.ProjectionWithUserTags.USER_TAG_CREATE_DATE, HubContract.Tags.ProjectionWithUserTags.USER_TAG_MODIFY_DATE,
                HubContract.Tags.ProjectionWithUserTags.USER_TAG_SYNC_DATE, HubContract.Tags.ProjectionWithUserTags.USER_TAG_DELETED);
        if(c.getColumnCount() != HubContract.Tags.ProjectionWithUserTags.projection.length){
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Tags.ProjectionWithUserTags.projection.length);
        }

        persisted = true;

        id = c.getLong(HubContract.Tags.ProjectionWithUserTags.USER_TAG_ID);
        if (id != tagId) {
            throw new IllegalArgumentException("Cannot load a HubUserTag with an id different from the Tag's id");
        }
        updateSource = c.getInt(HubContract.Tags.ProjectionWithUserTags.USER_TAG_UPDATE_SOURCE);
    }

    /**
     * Creates an unsaved item. updateSource must not be null, because its token is read at once.
     */
    HubUserTag(long tagId, UserTagUpdateSource updateSource) {
        super(null);
        this.id = tagId;
        this.updateSource = updateSource.getToken();
    }

    /**
     * Runs any selection over UserTags. A null or empty cursor gives an empty collection, and the
     * cursor is closed in finally even if a row fails the column check.
     */
    public static Collection<HubUserTag> query(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder) {

        Collection<HubUserTag> items = new ArrayList<HubUserTag>();
        Cursor c = null;
        try {
            c = cr.query(HubContract.UserTags.getContentUri(), HubContract.UserTags.Projection.projection,
                    selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        HubUserTag i = new HubUserTag(c);
                        items.add(i);
                        c.moveToNext();
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * Filters only on syncDate being earlier than modifyDate, with no id filter and no selection
     * arguments.
     */
    public static Collection<HubUserTag> queryForUpsync(ContentResolver cr) {
        // return all items where
        // - modify date is newer than sync date
        return HubUserTag.query(cr, "usertags.syncDate<usertags.modifyDate", null, null);
    }

    /**
     * The ids must match. Apart from what the superclass merges, only updateSource is copied.
     */
    public void updateFrom(HubUserTag t) {
        if (this.id != t.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }
        super.updateFrom(t);
        updateSource = t.updateSource;
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        if (uri != null) {
            // A URI carrying another id throws, because the row key is fixed by the tag id.
            if (this.id != HubContract.UserTags.getId(uri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return persisted ? HubContract.UserTags.buildUri(id) : null;
    }

    @NonNull
    @Override
    protected Uri getContentUri() {
        return HubContract.UserTags.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id is sent only before the first save. After that the row is addressed through
        // getItemContentUri.
        if(!persisted) {
            cv.put("_id", id);
        }
        cv.put("update_source", updateSource);
        return cv;
    }

    @NonNull
    @Override
    protected DeletionMode getDeletionMode() {
        // Deletion uses the SOFT mode, and both cursor constructors pass a deleted column to the
        // superclass.
        return DeletionMode.SOFT;
    }

    public long getId() {
        return id;
    }

    /**
     * Only the token is kept, so the enum value has to be recovered with fromToken.
     */
    void setUpdateSource(UserTagUpdateSource updateSource) {
        this.updateSource = updateSource.getToken();
    }

    public enum UserTagUpdateSource {
        InterestSelectionScreen(0),
        OnboardingScreen(1),
        InterestRequestMessage(2),
        SpecificRequestMessage(3);

        private int token;

        UserTagUpdateSource(int token) {
            this.token = token;
        }

        public int getToken() {
            return token;
        }

        /**
         * Inverse of getToken for tokens 0 to 3. Any other token returns null, so callers must
         * handle null.
         */
        public static UserTagUpdateSource fromToken(int token) {
            switch (token) {
                case 0:
                    return InterestSelectionScreen;
                case 1:
                    return OnboardingScreen;
                case 2:
                    return InterestRequestMessage;
                case 3:
                    return SpecificRequestMessage;
                default:
                    return null;
            }
        }
    }
}
