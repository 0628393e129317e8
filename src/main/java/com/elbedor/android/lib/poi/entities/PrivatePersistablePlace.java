/*
 * Place subclass for private places the user creates, built from a joined cursor row, a parcel,
 * coordinates or a hub record. It adds the private author id to what PersistablePlace stores and
 * parcels. It always reports itself as editable and private. Its only category is the offline
 * user-pin category, created lazily on first access.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

import java.util.ArrayList;
import java.util.List;

class PrivatePersistablePlace extends PersistablePlace {

    public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();
    private List<Category> categories = null;
    private Long privateAuthorId;

    PrivatePersistablePlace(Cursor c, Integer mapId) {
        super(c, Place.PlaceLoadingState.FULL);
        // The author id is read by a fixed column index, so a cursor with a different projection
        // is rejected here rather than read from the wrong column.
        if (c.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);
        }

        this.privateAuthorId = c.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.PRIVATE_AUTHOR_ID);
        // A null mapId leaves the downloaded map id unset.
        if (mapId != null) {
            this.internalSetDownloadedMapId(mapId);
        }
    }

    PrivatePersistablePlace(Parcel p) {
        super(p, Type.PRIVATE);
        // Read after the parent's fields because writeToParcel writes it after super, and both
        // sides must use the same order.
        this.privateAuthorId = ParcelHelper.readLongFromParcel(p);
    }

    PrivatePersistablePlace(String entityName, double lat, double lng) {
        // A new pin starts saved, and its private author id stays null.
        super(null, entityName, lat, lng, Type.PRIVATE, PlaceLoadingState.FULL);
        setSaved(true);
    }

    PrivatePersistablePlace(HubPlace hubPlace) {
        super(hubPlace, Type.PRIVATE, PlaceLoadingState.FULL);
        // The deleted flag is only overwritten when the hub record carries one.
        if (hubPlace.getPrivateDeleted() != null) {
            setDeleted(hubPlace.getPrivateDeleted());
        }
        this.privateAuthorId = hubPlace.getPrivateAuthorId();
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("privateAuthorId", privateAuthorId);
        return cv;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isPrivate() {
        return true;
    }

    @Override
    public void setName(String name) {
        super.internalSetName(name);
    }

    @Override
    public Long getPrivateAuthorId() {
        return privateAuthorId;
    }

    @Override
    public List<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>(1);
            categories.add(OfflineCategorySingleton.getInstance().getCategory(OfflineCategory.OFFLINE_CATEGORY_USER_PIN));
        }
        return categories;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last so the parcel constructor can read it back after the parent's data.
        ParcelHelper.writeLongToParcel(dest, privateAuthorId);
    }
}
