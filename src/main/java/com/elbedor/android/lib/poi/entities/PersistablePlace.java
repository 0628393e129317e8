package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.common.helpers.ParcelHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;

import java.util.Date;

abstract class PersistablePlace extends Place {

	/**
	 * Creates an unpersisted place
	 *
	 * @param modelVersion is used for merging updates into contents, and is per place.
	 */

	PersistablePlace(final Integer modelVersion, final String name, final double lat, final double lng, Type type, PlaceLoadingState loadingState) {
		super(name, lat, lng, type, loadingState);
		this.modelVersion = modelVersion;
	}

	PersistablePlace(final Cursor cursor, PlaceLoadingState loadingState) {
		// Name, lat, lng and type are read from fixed columns 6, 7, 8 and 4 before loadFromLocalDb
		// checks the column count. A cursor with another projection fails here or reads wrong
		// values.
		super(cursor.getString(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.NAME),
				cursor.getDouble(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LATITUDE),
				cursor.getDouble(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.LONGITUDE),
				Type.fromOrdinal(cursor.getInt(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.TYPE)), loadingState);
		this.loadFromLocalDb(cursor);
	}

	/**
	 * Used only by parcelable.CREATOR
	 */
	PersistablePlace(final Parcel source, Type type) {
		super(source, type);
		// These reads must match the writes in writeToParcel field for field and in the same
		// order. Otherwise every later value is read from the wrong offset.
		this.id = ParcelHelper.readLongFromParcel(source);
		this.hubId = ParcelHelper.readLongFromParcel(source);
		this.modelVersion = ParcelHelper.readIntFromParcel(source);
		this.userPlace = (UserPlace) ParcelHelper.readParcelableFromParcel(source, UserPlace.class.getClassLoader());
		this.userPlaceAttributes = (UserPlaceAttributes) ParcelHelper.readParcelableFromParcel(source, UserPlaceAttributes.class.getClassLoader());

	}

	PersistablePlace(final HubPlace hubPlace, final Type type, final PlaceLoadingState placeLoadingState) {
		super(hubPlace.getName(), hubPlace.getLat().doubleValue(), hubPlace.getLng().doubleValue(), type, placeLoadingState);
		this.hubId = hubPlace.getHubId();
		this.modelVersion = hubPlace.getModelVersion();
	}

	/**
	 * use this method to augment from localDB
	 */
	protected void loadFromLocalDb(Cursor cursor) {
		// Columns 63, 64 and 65 are handed to the base loader. NO_IDX passes no column for the
		// last slot.
		super.loadFromCursor(cursor, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.CREATE_DATE,
				HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.MODIFY_DATE,
				HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.SYNC_DATE, NO_IDX);

		// sanity check on the column count:
		if (cursor.getColumnCount() != HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length) {
			throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " +
					HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection.length);
		}
		final long localId = cursor.getLong(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.ID);
		// An already known local id may not be overwritten by a different row. A null id just
		// takes the row's id.
		if (null != this.id && this.id != localId) {
			throw new RuntimeException("augmenting from db with a different local id? not a good idea at all!");
		}
		this.id = localId;

		final Long hubId = getLong(cursor, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.HUB_ID);
		// A null hub id from the db never clears a known one. Two different non-null hub ids are
		// rejected.
		if (null != this.hubId && null != hubId && !this.hubId.equals(hubId))
			throw new RuntimeException("augmenting from db with a different hub id? not a good idea at all!");
		if (null != hubId)
			this.hubId = hubId;

		final Integer modelVersion = getInt(cursor, HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.MODEL_VERSION);
		// Keeps the greater version. For example, with 3 in memory and 5 in the db the result is
		// 5. If the memory value is null, the db value is taken even when it is also null.
		if (null == this.modelVersion || (null != modelVersion && this.modelVersion < modelVersion))
			this.modelVersion = modelVersion;

		// This must run after the id is set above, because the user rows are keyed to this place's
		// local id.
		if (!cursor.isNull(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACE_ID)) {
			this.userPlace = new UserPlace(cursor, this.id.longValue());
		}
		if (!cursor.isNull(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.USERPLACEATTRIBUTE_ID)) {
			this.userPlaceAttributes = new UserPlaceAttributes(cursor, this.id.longValue());
		}
	}


	/*********************** abstract methods realized *******************************************/

	@Override
	protected void setItemContentUri(Uri itemUri) {
		if (itemUri != null) {
			this.id = HubContract.Places.getId(itemUri);
		}
	}

	@Override
	protected Uri getItemContentUri() {
		return (this.id != null ? HubContract.Places.buildUri(this.id) : null);
	}

	@Override
	@NonNull
	public final Uri getContentUri() {
		return HubContract.Places.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("hubId", this.hubId);
		cv.put("modelVersion", this.modelVersion);

		cv.put("name", this.getName());
		cv.put("latitude", this.getLat());
		cv.put("longitude", this.getLng());
		cv.put("type", this.getType().getType());


		return cv;
	}

	@NonNull
	@Override
	protected Persistable.DeletionMode getDeletionMode() {
		// Places are not deleted on removal, whatever that mode implies in the base class.
		return Persistable.DeletionMode.NOT;
	}

	@Override
	public void setDeleted(boolean newDeleteStatus) {
		super.setDeleted(newDeleteStatus);
		// Deleted status is passed on to the attached user rows so they stay in step with the
		// place.
		if (null != this.userPlace) {
			this.userPlace.setDeleted(newDeleteStatus);
		}
		if (null != this.userPlaceAttributes) {
			this.userPlaceAttributes.setDeleted(newDeleteStatus);
		}
	}


	@Override
	public Uri persist(final ContentResolver contentResolver, final Date modDate) {
		// The place row is written first. The user rows are then stamped with this.id so they
		// attach to this place's local id.
		final Uri ret = super.persist(contentResolver, modDate);
		if (null != this.userPlace) {
			this.userPlace.setId(this.id);
			this.userPlace.persist(contentResolver, null);
		}
		if (null != this.userPlaceAttributes) {
			this.userPlaceAttributes.setId(this.id);
			this.userPlaceAttributes.persist(contentResolver, null);
		}
		return ret;
	}

	@Override
	public boolean isPersistable() {
		return true;
	}

	@Override
	public void setSaved(boolean saved) {
		if (null == this.userPlace) {
			// The id may still be null on an unpersisted place. persist sets it again before the
			// user row is written.
			this.userPlace = new UserPlace(this.id);
		}
		this.userPlace.setSaved(saved);
	}

	@Override
	public void setUserNote(String userNote) {
		if (null == this.userPlaceAttributes) {
			this.userPlaceAttributes = new UserPlaceAttributes(this.id);
		}
		this.userPlaceAttributes.setNote(userNote);
	}

	@Override
	public String getUserNote() {
		return (null != this.userPlaceAttributes ? this.userPlaceAttributes.getNote() : null);
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public Long getHubId() {
		return this.hubId;
	}

	@Override
	public Integer getModelVersion() {
		return this.modelVersion;
	}

	/**
	 * Sets the version with no comparison, unlike loadFromLocalDb, which only ever raises it.
	 */
	void internalSetModelVersion(Integer modelVersion) {
		this.modelVersion = modelVersion;
	}

	@Override
	public boolean isSaved() {
		return (null != this.userPlace && this.userPlace.isSaved());
	}

	/*********************** implementation details **********************************************/

	/**
	 * The local db id of a Place
	 */
	private Long id = null;

	/**
	 * The id, by which the backend knows an Place
	 */
	private Long hubId;

	/**
	 * The version of the contents from the hub.
	 * Basically an increasing number; when loading from the db the greater version is kept.
	 */
	private Integer modelVersion;

	/**
	 * additional information about user x place.
	 * To easily persist this too, we keep it here, and provide a method that stores
	 * this amongst the other stuff (if set).
	 */
	private UserPlace userPlace;

	/**
	 * additional information about attributes user wants to give to this place.
	 * To easily persist this too, we keep it here, and provide a method that stores
	 * this amongst the other stuff (if set).
	 */
	private UserPlaceAttributes userPlaceAttributes;

	/*********************** generated/overridden methods *********************************************/

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the parcel constructor exactly.
		super.writeToParcel(dest, flags);

		ParcelHelper.writeLongToParcel(dest, this.id);
		ParcelHelper.writeLongToParcel(dest, this.hubId);
		ParcelHelper.writeIntToParcel(dest, this.modelVersion);
		ParcelHelper.writeParcelableToParcel(dest, this.userPlace, flags);
		ParcelHelper.writeParcelableToParcel(dest, this.userPlaceAttributes, flags);
	}
}
