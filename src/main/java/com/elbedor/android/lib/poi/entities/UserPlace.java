/*
 * A persistable row of the user-places table that holds per-user state for a place, mainly whether
 * it is saved. Its id is the id of the Place it belongs to. It can be loaded from its own
 * projection, from the joined place projection (where the id must match the place's), from a
 * parcel, or created empty for a place id. The persisted flag tracks whether the row exists yet.
 * Before the first write, toContentValues includes _id so the insert takes the place's id, and
 * getItemContentUri returns null; once setItemContentUri confirms the id, writes target that row.
 * getDeletionMode returns NOT.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

class UserPlace extends Persistable implements Parcelable {

    public static final Parcelable.Creator<UserPlace> CREATOR
            = new Parcelable.Creator<UserPlace>() {
        public UserPlace createFromParcel(Parcel in) {
            return new UserPlace(in);
        }

        public UserPlace[] newArray(int size) {
            return new UserPlace[size];
        }
    };
    private boolean persisted;
    private Long id;
    private boolean saved;

    /**
     * Reads in the same order writeToParcel writes: the parent's data, then the persisted byte,
     * the id and the saved byte.
     */
    private UserPlace(Parcel in) {
        super(in);
        persisted = in.readByte() == 1;
        id = in.readLong();
        saved = in.readByte() == 1;
    }

    /**
     * Creates new UserPlace with null data attributes except placeId.
     * @param placeId ID of corresponding Place which is always required
     */
    UserPlace(Long placeId) {
        super(null);
        id = placeId;
    }

    private UserPlace(Cursor c) {
        // Column indices 2, 3 and 4 go to the same parameters that the joined constructor fills
        // with the create, modify and sync date columns; columns 0 and 1 hold the id and the saved
        // flag.
        super(c, 2, 3, 4, NO_IDX);

        if (c.getColumnCount() != HubContract.UserPlaces.Projection.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.UserPlaces.Projection.projection.length);
        }

        this.persisted = true;
        this.id = c.getLong(0);
        this.saved = c.getInt(1) == 1;
    }

    /**
     * Loading UserPlace from Place.Projection
     *
     * @param c Cursor
     * @param placeId long
     */
    UserPlace(Cursor c, long placeId) {
        super(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_CREATE_DATE,
                HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_MODIFY_DATE,
                HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_SYNC_DATE, NO_IDX);

        if (c.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);
        }

        this.persisted = true;
        this.id = c.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_ID);
        if (this.id != placeId) { // a UserPlace always shares the id of its Place
            throw new IllegalArgumentException("Cannot load a UserPlace with an id different from the Place's id");
        }
        // Only a stored value of exactly 1 counts as saved.
        this.saved = c.getInt(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_SAVED) == 1;
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        // A null uri leaves persisted unchanged. A uri whose id differs from this row's id throws,
        // because the row must keep the place's id.
        if (uri != null) {
            if (this.id != HubContract.UserPlaces.getId(uri))
                throw new RuntimeException("got different id back from persistence?!");
            this.persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        // Null until the row is persisted and has an id, so nothing can address a row that has not
        // been written yet.
        return persisted && id != null ? HubContract.UserPlaces.buildUri(id) : null;
    }

    @NonNull
    @Override
    protected Uri getContentUri() {
        return HubContract.UserPlaces.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id is sent only on the first write so the new row gets the place's id; later writes
        // send only the saved flag.
        if (!persisted) {
            cv.put("_id", id);
        }
        cv.put("saved", saved ? 1 : 0);
        return cv;
    }

    @NonNull
    @Override
    protected Persistable.DeletionMode getDeletionMode() {
        return Persistable.DeletionMode.NOT;
    }

    void setId(Long id) {
        this.id = id;
    }

    void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out);
        out.writeByte(persisted ? (byte) 1 : 0);
        // writeLong unboxes id, so id must be non-null when the object is parcelled.
        out.writeLong(id);
        out.writeByte(!saved ? (byte) 0 : (byte) 1);
    }

    boolean isSaved() {
        return saved;
    }
}
