package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract.DownsyncTimestamps;

import java.util.Date;

/**
 * Persistable for the timestamp of a downsync operation to the Hub for a particular table.
 */
public class HubDownsyncTimestamp extends Persistable {

    private Long id;
    private String tableName;
    private Date timestamp;

    private HubDownsyncTimestamp(final String tableName, final Date timestamp) {
        super(null);
        this.tableName = tableName;
        this.timestamp = timestamp;
    }

    private HubDownsyncTimestamp(final Cursor c) {
        // Columns 3 to 5 of the downsync timestamp projection feed the base class; NO_IDX passes
        // no column for its last slot. Columns 0 to 2 must stay id, table name and timestamp in
        // that order.
        super(c, DownsyncTimestamps.Projection.CREATE_DATE, DownsyncTimestamps.Projection.MODIFY_DATE, DownsyncTimestamps.Projection.SYNC_DATE, NO_IDX);
        this.id = c.getLong(DownsyncTimestamps.Projection.ID);
        this.tableName = c.getString(DownsyncTimestamps.Projection.TABLE_NAME);
        this.timestamp = new Date(c.getLong(DownsyncTimestamps.Projection.TIMESTAMP));
    }

    /**
     * Returns the row for tableName, and if none exists, inserts and returns one dated at epoch 0
     * so the first downsync for that table fetches everything. Never returns null.
     */
    public static HubDownsyncTimestamp query(final ContentResolver cr, final String tableName) {
        final Cursor c = cr.query(DownsyncTimestamps.getContentUri(), DownsyncTimestamps.Projection.projection, "downsynctimestamps.table_name=?",
                new String[]{tableName}, null);
        try {
            if (c != null && c.moveToFirst()) {
                // object was read from the DB
                return new HubDownsyncTimestamp(c);
            } else {
                // object could not be read - create default object
                final HubDownsyncTimestamp created = new HubDownsyncTimestamp(tableName, new Date(0));
                created.persist(cr);
                return created;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Copies the base state plus table name and timestamp but keeps this object's id, so it still
     * refers to the same local row.
     */
    public void updateFrom(final HubDownsyncTimestamp other) {
        super.updateFrom(other);
        this.tableName = other.tableName;
        this.timestamp = other.timestamp;
    }

    @Override
    protected void setItemContentUri(final Uri uri) {
        if (uri != null) {
            this.id = DownsyncTimestamps.getId(uri);
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return id != null ? DownsyncTimestamps.buildUri(id) : null;
    }

    @Override
    @NonNull protected Uri getContentUri() {
        return DownsyncTimestamps.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("table_name", tableName);
        // Stored as epoch milliseconds; the cursor constructor reads it back with getLong, so the
        // two must use the same unit.
        cv.put("timestamp", timestamp.getTime());
        return cv;
    }

    @Override
    @NonNull protected DeletionMode getDeletionMode() {
        return DeletionMode.HARD;
    }

    /**
     * @return the local id of this downsync timestamp entry.
     */
    public Long getId() {
        return id;
    }

    /**
     * @return the name of the table in the local database that this timestamp belongs to.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the stored downsync date of this table. It can be set and persisted independently of a downsync process.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Changes only the object in memory; persist must be called for the new date to reach the
     * database.
     */
    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }
}
