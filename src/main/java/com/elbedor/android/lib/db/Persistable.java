/*
 * Base for records stored through a content provider: it tracks a deletion flag and creation,
 * modification and sync timestamps, and reads them from a Cursor or Parcel. It also turns the
 * record into a single insert, update or delete operation. Subclasses supply the collection and
 * item URIs, the deletion mode and their own ContentValues. persist builds that operation with
 * getPersistOperation and applies it as a one-element batch. It then passes the result to
 * processContentProviderResult, so a newly inserted record learns its item URI. Dates are stored
 * as epoch milliseconds in the createDate, modifyDate and syncDate columns.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.db.util.Lists;

import java.util.Date;

public abstract class Persistable {
    /**
     * Negative sentinel for an absent column; loadFromCursor skips any index below zero, so
     * subclasses can pass this for columns their query lacks.
     */
    protected static final int NO_IDX = -1;

    @Expose
    private boolean deleted;
    @Expose
    private java.util.Date createdOn;
    private java.util.Date modifiedOn;
    private java.util.Date syncedOn;

    protected Persistable(Cursor c, int createdOnIdx, int modifiedOnIdx, int syncedOnIdx, int deletedIdx) {
        this.loadFromCursor(c, createdOnIdx, modifiedOnIdx, syncedOnIdx, deletedIdx);
    }

    protected Persistable(Parcel pc) {
        this.readFromParcel(pc);
    }

    /**
     * A field is set only when its index is non-negative and the value is not SQL NULL; otherwise
     * it keeps its current value (null or false). The flag is read only in SOFT mode and is true
     * only for the integer 1. A null cursor changes nothing.
     */
    protected void loadFromCursor(Cursor c, int createdOnIdx, int modifiedOnIdx, int syncedOnIdx, int deletedIdx) {
        if (c != null) {
            if (createdOnIdx >= 0 && !c.isNull(createdOnIdx))
                createdOn = new java.util.Date(c.getLong(createdOnIdx));
            if (modifiedOnIdx >= 0 && !c.isNull(modifiedOnIdx))
                modifiedOn = new java.util.Date(c.getLong(modifiedOnIdx));
            if (syncedOnIdx >= 0 && !c.isNull(syncedOnIdx))
                syncedOn = new java.util.Date(c.getLong(syncedOnIdx));
            if (this.getDeletionMode() == DeletionMode.SOFT && deletedIdx >= 0 && !c.isNull(deletedIdx))
                deleted = c.getInt(deletedIdx) == 1;
        }
    }

    /**
     * Copies the deletion flag only in SOFT mode, and createdOn only when the original has one;
     * modifiedOn and syncedOn are not copied.
     */
    protected void updateFrom(Persistable original) {
        if (this.getDeletionMode() == DeletionMode.SOFT) deleted = original.deleted;
        if (original.createdOn != null) createdOn = original.createdOn;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    protected java.util.Date getCreatedOn() {
        return createdOn;
    }

    protected void setCreatedOn(java.util.Date createdOn) {
        this.createdOn = createdOn;
    }

    protected java.util.Date getModifiedOn() {
        return modifiedOn;
    }

    protected void setModifiedOn(java.util.Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    protected java.util.Date getSyncedOn() {
        return syncedOn;
    }

    protected void setSyncedOn(java.util.Date syncedOn) {
        this.syncedOn = syncedOn;
    }

    /**
     * In HARD mode with a known item URI this issues a delete. Otherwise the record goes through
     * the update or insert path, and deleted=1 is written only in SOFT mode.
     */
    public final void delete(ContentResolver cr) {
        this.setDeleted(true);
        this.persist(cr, null);
    }

    public final Uri persist(ContentResolver cr) {
        return this.persist(cr, null);
    }

    /**
     * Returns the item URI reported by the provider, or the URI known before the call when the
     * provider reports none or the batch fails. Failures are logged and sent to Crashlytics
     * instead of being thrown. The batch targets the authority of getContentUri, so that provider
     * must also handle the item URI.
     */
    public Uri persist(ContentResolver cr, java.util.Date serverSyncDate) {
        Uri uri = getItemContentUri();

        ContentProviderOperation op = getPersistOperation(serverSyncDate);

        try {
            // Index 0 is the only result, because the batch holds exactly one operation.
            ContentProviderResult result = cr.applyBatch(this.getContentUri().getAuthority(), Lists.newArrayList(op))[0];
            Uri uriPersisted = processContentProviderResult(result);
            if (uriPersisted != null) {
                uri = uriPersisted;
            }
        } catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
            Logger.e("Persistable.persist", e);
            Crashlytics.logException(e);
        }

        return uri;
    }

    protected abstract @NonNull Uri getContentUri();

    protected abstract Uri getItemContentUri();

    protected abstract void setItemContentUri(Uri uri);

    protected abstract
    @NonNull
    DeletionMode getDeletionMode();

    protected abstract ContentValues toContentValues();

    /**
     * Only a non-null result URI, as an insert yields, replaces the stored item URI; update and
     * delete results carry a count instead, so this returns null for them.
     */
    public final Uri processContentProviderResult(ContentProviderResult result) {
        if (result.uri != null) {
            setItemContentUri(result.uri);
        }
        return result.uri;
    }

    /**
     * Even if the operation is never applied, building it fills and stores createdOn, modifiedOn
     * and syncedOn on this instance.
     */
    public final ContentProviderOperation getPersistOperation(Date syncDate) {
        DeletionMode deletionMode = this.getDeletionMode();

        Uri uri = getItemContentUri();
        ContentProviderOperation operation;
        if (uri != null && deletionMode == DeletionMode.HARD && this.isDeleted()) {
            // The expected count makes applyBatch throw OperationApplicationException when the row
            // is already gone; persist catches that exception.
            operation = ContentProviderOperation.newDelete(uri).withExpectedCount(1).build();
        } else {
            Date createdDate = this.getCreatedOn();
            Date syncedDate = this.getSyncedOn();

            if (createdDate == null) {
                createdDate = new Date();
                this.setCreatedOn(createdDate);
            }

            // A server sync date doubles as the modification time, so a record written from a sync
            // carries the server's date rather than the local clock.
            Date modifiedDate = syncDate != null ? syncDate : new Date();
            this.setModifiedOn(modifiedDate);

            if (syncDate != null) {
                syncedDate = syncDate;
                this.setSyncedOn(syncedDate);
            } else if (syncedDate == null) {
                syncedDate = new Date(0);
                this.setSyncedOn(syncedDate);
            }

            // The fixed columns are put after toContentValues, so they overwrite any same-named
            // keys the subclass supplies.
            ContentValues cv = this.toContentValues();
            if (deletionMode == DeletionMode.SOFT) {
                cv.put("deleted", isDeleted() ? 1 : 0);
            }
            cv.put("createDate", createdDate.getTime());
            cv.put("modifyDate", modifiedDate.getTime());
            cv.put("syncDate", syncedDate.getTime());
            if (uri != null) {
                // The selection skips rows stored with a newer modifyDate. A row saved at 2000 ms
                // is left alone by a write stamped 1500 ms but updated by one stamped 2000 ms or
                // later. No error follows, since no expected count is set.
                operation = ContentProviderOperation.newUpdate(uri)
                        .withValues(cv)
                        .withSelection("modifyDate<=?", new String[]{Long.toString(modifiedDate.getTime())})
                        .build();
            } else {
                operation = ContentProviderOperation.newInsert(this.getContentUri())
                        .withValues(cv)
                        .build();
            }
        }
        return operation;
    }

    /**
     * These helpers return null for an SQL NULL column instead of the primitive value the Cursor
     * getter would give; getBoolean treats only the integer 1 as true.
     */
    protected Short getShort(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getShort(index);
    }

    protected Integer getInt(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    protected Long getLong(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected Float getFloat(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getFloat(index);
    }

    protected Double getDouble(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    protected Boolean getBoolean(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    /**
     * Writes deleted as one byte, then createdOn, modifiedOn and syncedOn as epoch milliseconds
     * via ParcelHelper, passing null for an unset date.
     */
    protected void writeToParcel(Parcel out) {
        if (out != null) {
            out.writeByte((byte) (this.isDeleted() ? 1 : 0));

            java.util.Date createdOn = this.getCreatedOn();
            ParcelHelper.writeLongToParcel(out, createdOn != null ? createdOn.getTime() : null);

            java.util.Date modifiedOn = this.getModifiedOn();
            ParcelHelper.writeLongToParcel(out, modifiedOn != null ? modifiedOn.getTime() : null);

            java.util.Date syncedOn = this.getSyncedOn();
            ParcelHelper.writeLongToParcel(out, syncedOn != null ? syncedOn.getTime() : null);
        }
    }

    /**
     * Reads the same sequence back. It runs from the Parcel constructor, before any subclass
     * constructor body, so a subclass must call writeToParcel before writing its own fields.
     */
    private void readFromParcel(Parcel in) {
        if (in != null) {
            this.setDeleted(in.readByte() == 1);

            Long createdOn = ParcelHelper.readLongFromParcel(in);
            if (createdOn != null) this.setCreatedOn(new java.util.Date(createdOn));

            Long modifiedOn = ParcelHelper.readLongFromParcel(in);
            if (modifiedOn != null) this.setModifiedOn(new java.util.Date(modifiedOn));

            Long syncedOn = ParcelHelper.readLongFromParcel(in);
            if (syncedOn != null) this.setSyncedOn(new java.util.Date(syncedOn));
        }
    }

    /**
     * HARD removes the row when a deleted record is persisted, SOFT stores the flag in the deleted
     * column, and NOT writes no deletion state.
     */
    public enum DeletionMode {
        HARD, SOFT, NOT
    }
}
