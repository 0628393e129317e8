package com.elbedor.android.lib.poi.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

/**
 * Per-user attributes of a Place (the user's note). Its id always equals the Place's id, and it is
 * never deleted through persistence.
 */
class UserPlaceAttributes extends Persistable implements Parcelable {

    public static final Parcelable.Creator<UserPlaceAttributes> CREATOR
            = new Parcelable.Creator<UserPlaceAttributes>() {
        public UserPlaceAttributes createFromParcel(Parcel in) {
            return new UserPlaceAttributes(in);
        }

        public UserPlaceAttributes[] newArray(int size) {
            return new UserPlaceAttributes[size];
        }
    };
    private boolean persisted;
    private Long id;
    private String note;

    /**
     * Field order must match writeToParcel: superclass data, persisted, id, note.
     */
    private UserPlaceAttributes(Parcel in) {
        super(in);
        persisted = in.readByte() == 1;
        id = in.readLong();
        note = in.readString();
    }

    /**
     * Creates new UserPlaceAttributes with null data attributes except placeId.
     * @param placeId ID of corresponding Place which is always required
     */
    UserPlaceAttributes(Long placeId) {
        super(null);
        id = placeId;
    }

    /**
     * Reads the user-place-attributes block at the end of the joined projection: id at 71, note at
     * 72, base columns at 73 to 75.
     */
    UserPlaceAttributes(Cursor c, long placeId) {
        super(c, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_CREATE_DATE,
                HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_MODIFY_DATE,
                HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_SYNC_DATE, NO_IDX);

        if (c.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);
        }

        this.persisted = true;
        this.id = c.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_ID);
        if (this.id != placeId) {
            throw new IllegalArgumentException("Cannot load UserPlaceAttributes with an id different from the Place's id");
        }
        this.note = c.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_NOTE);
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        if (uri != null) {
            if (this.id != HubContract.UserPlaceAttributes.getId(uri))
                throw new RuntimeException("got different id back from persistence?!");
            this.persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return persisted && id != null ? HubContract.UserPlaceAttributes.buildUri(id) : null;
    }

    @NonNull
    @Override
    protected Uri getContentUri() {
        return HubContract.UserPlaceAttributes.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (!persisted) {
            cv.put(HubContract.UserPlaceAttributes.ColNames.ID, id);
        }
        cv.put(HubContract.UserPlaceAttributes.ColNames.NOTE, note);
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

    void setNote(String note) {
        this.note = note;
    }

    String getNote() {
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out);
        out.writeByte(persisted ? (byte) 1 : 0);
        out.writeLong(id);
        out.writeString(note);
    }
}
