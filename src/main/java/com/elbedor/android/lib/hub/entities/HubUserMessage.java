/*
 * Maps a user's state for one message (liked, opened, seen, and the opened and seen dates) between
 * JSON, content-provider cursors and ContentValues, on top of Persistable. An instance comes from
 * JSON, from the package constructor with a bare id, from a UserMessages cursor row, or from a row
 * of Messages joined with user messages. The persisted flag then decides whether the item has its
 * own URI and whether _id is written. queryForUpsync loads rows changed since their last sync.
 * updateFrom merges another copy with the same id, and toContentValues fills in missing dates
 * before writing.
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
import java.util.Date;

public class HubUserMessage extends Persistable {

    /**
     * Set by either cursor constructor, or by setItemContentUri when the URI id matches. While it
     * is false, getItemContentUri returns null and toContentValues includes _id.
     */
    private boolean persisted = false;

    /**
     * Serialized as messageId. The same value is the row's _id and must equal the owning message's
     * id, which the joined-cursor constructor checks.
     */
    @Expose
    @SerializedName("messageId")
    private long id;

    @Expose
    private Integer triggerId;

    @Expose
    private boolean liked;

    @Expose
    private boolean opened;

    @Expose
    private Date openedOn;

    @Expose
    private boolean seen;

    @Expose
    private Date seenOn;

    /**
     * Builds an unsaved item that holds only its id. No cursor goes to the superclass, and all
     * flags start false with no dates.
     */
    HubUserMessage(long id) {
        super(null);
        this.id = id;
    }

    private HubUserMessage(Cursor c) {
        super(c, HubContract.UserMessages.Projection.CREATE_DATE, HubContract.UserMessages.Projection.MODIFY_DATE,
                HubContract.UserMessages.Projection.SYNC_DATE, HubContract.UserMessages.Projection.DELETED);
        // Every read below uses a fixed projection index, so a cursor built with another
        // projection would read the wrong columns. The count check rejects such a cursor before
        // any read.
        if(c.getColumnCount() != HubContract.UserMessages.Projection.projection.length){
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.UserMessages.Projection.projection.length);
        }

        persisted = true;

        id = c.getLong(HubContract.UserMessages.Projection.ID);
        triggerId = getInt(c, HubContract.UserMessages.Projection.TRIGGER_ID);
        // Any stored value other than 1, including 0, reads as not liked.
        liked = c.getInt(HubContract.UserMessages.Projection.LIKED) == 1;
        // Each flag comes from whether its date column is NULL, so after loading, opened equals
        // openedOn != null and seen equals seenOn != null.
        opened = !c.isNull(HubContract.UserMessages.Projection.OPENED_ON);
        if (opened) {
            openedOn = new Date(c.getLong(HubContract.UserMessages.Projection.OPENED_ON));
        }
        seen = !c.isNull(HubContract.UserMessages.Projection.SEEN_ON);
        if (seen) {
            seenOn = new Date(c.getLong(HubContract.UserMessages.Projection.SEEN_ON));
        }
    }

    /**
     * Reads the user-message columns from a Messages row joined with user messages. messageId is
     * the id of the message on that row.
     */
    HubUserMessage(Cursor c, long messageId) {
        super(c, HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_CREATE_DATE,
                HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_MODIFY_DATE,
                HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_SYNC_DATE,
                HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_DELETED);
        if(c.getColumnCount() != HubContract.Messages.ProjectionWithUserMessages.projection.length){
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Messages.ProjectionWithUserMessages.projection.length);
        }

        persisted = true;

        id = c.getLong(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_ID);
        // A joined row whose user-message id differs from the message id throws, rather than being
        // attached to the wrong message.
        if (id != messageId) {
            throw new IllegalArgumentException("Cannot load a HubUserMessage with an id different from the messages's id");
        }
        triggerId = getInt(c, HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_TRIGGER_ID);
        liked = c.getInt(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_LIKED) == 1;
        opened = !c.isNull(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_OPENED_ON);
        if (opened) {
            openedOn = new Date(c.getLong(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_OPENED_ON));
        }
        seen = !c.isNull(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_SEEN_ON);
        if (seen) {
            seenOn = new Date(c.getLong(HubContract.Messages.ProjectionWithUserMessages.USERMESSAGES_SEEN_ON));
        }
    }

    /**
     * Gives an empty collection when the cursor is null or empty. The finally block closes the
     * cursor even when a row constructor throws.
     */
    public static Collection<HubUserMessage> queryForUpsync(ContentResolver cr) {
        // return all items where
        // - modify date is newer than sync date
        // - id is greater than 0

        Collection<HubUserMessage> items = new ArrayList<HubUserMessage>();
        Cursor c = null;
        try {
            // The ? is bound to the string "0", so only rows with a positive _id and a syncDate
            // earlier than modifyDate are returned.
            c = cr.query(HubContract.UserMessages.getContentUri(), HubContract.UserMessages.Projection.projection,
                    "usermessages.syncDate<usermessages.modifyDate AND usermessages._id>?", new String[]{"0"}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        HubUserMessage i = new HubUserMessage(c);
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
     * Throws unless both items share an id. A null incoming date keeps the current one: with local
     * openedOn T1 and incoming null, openedOn stays T1 and opened stays true.
     */
    public void updateFrom(HubUserMessage m) {
        if (this.id != m.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }
        super.updateFrom(m);
        triggerId = m.triggerId;
        liked = m.liked;
        if (m.openedOn != null) {
            this.openedOn = m.openedOn;
        }
        // The flags are recomputed from the merged dates, not copied, so each flag and its date
        // stay in step.
        opened = (this.openedOn != null);
        if (m.seenOn != null) {
            this.seenOn = m.seenOn;
        }
        seen = (this.seenOn != null);
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        // A null URI changes nothing. A URI carrying a different id throws, because the row is
        // keyed by this item's own id.
        if (uri != null) {
            if (this.id != HubContract.UserMessages.getId(uri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return persisted ? HubContract.UserMessages.buildUri(id) : null;
    }

    @NonNull
    @Override
    protected Uri getContentUri() {
        return HubContract.UserMessages.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id is written only before the first save, since the key is the id this object already
        // holds.
        if(!persisted) {
            cv.put("_id", id);
        }
        cv.put("trigger_id", triggerId);
        cv.put("liked", liked ? 1 : 0);
        // When a flag is true but its date is null, the current time is stored in the field as
        // well as in the values. A later call then reuses that same timestamp.
        if (opened && openedOn == null) {
            openedOn = new Date();
        }
        // Dates are written as epoch milliseconds. A null date writes SQL NULL, which the cursor
        // constructors read back as not opened or not seen.
        cv.put("opened_on", openedOn != null ? openedOn.getTime() : null);
        if (seen && seenOn == null) {
            seenOn = new Date();
        }
        cv.put("seen_on", seenOn != null ? seenOn.getTime() : null);
        return cv;
    }

    @NonNull
    @Override
    protected DeletionMode getDeletionMode() {
        // Deletion uses the SOFT mode, and both cursor constructors hand a deleted column to the
        // superclass.
        return DeletionMode.SOFT;
    }

    public long getId() {
        return id;
    }

    public Integer getTriggerId() {
        return triggerId;
    }

    public boolean isOpened() {
        // The answer comes from the date, not the opened field. An item flagged opened whose date
        // has not yet been filled by toContentValues therefore reports false.
        return (openedOn != null);
    }

    /**
     * Passing null clears both the date and the flag.
     */
    public void setOpenedOn(Date openedOn) {
        this.openedOn = openedOn;
        this.opened = (openedOn != null);
    }

    public boolean isSeen() {
        return (seenOn != null);
    }

    public void setSeenOn(Date seenOn) {
        this.seenOn = seenOn;
        this.seen = (seenOn != null);
    }
}
