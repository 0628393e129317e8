/*
 * Models an address place: the name/coordinate and HubPlace constructors pass Type.ADDR and
 * PlaceLoadingState.FULL to Place, and the parcel constructor passes Type.ADDR. Its category list
 * is built lazily and holds just the offline addresses category.
 */
package com.elbedor.android.lib.poi.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.offline.OfflineCategory;

import java.util.ArrayList;
import java.util.List;

class AddressPlace extends Place {

	public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();

	/**
	 * Creates a fully loaded AddressPlace.
	 * @param name
	 * @param lat
	 * @param lng
	 */
	AddressPlace(final String name, final double lat, final double lng) {
		super(name, lat, lng, Type.ADDR, PlaceLoadingState.FULL);
	}

	/** Ctor from parcel */
	AddressPlace(final Parcel source) {
		super(source, Type.ADDR);
	}

	AddressPlace(final HubPlace hubPlace) {
		super(hubPlace.getName(), hubPlace.getLat(), hubPlace.getLng(), Type.ADDR, PlaceLoadingState.FULL);
	}


	/*********************** abstract methods realized ************************************************/

	@Override
	public List<Category> getCategories() {
		// Built on the first call and cached, so later calls return the same list instance, and
		// changes a caller makes to it persist.
		if (categories == null) {
			categories = new ArrayList<Category>(1);
			categories.add(OfflineCategorySingleton.getInstance().getCategory(OfflineCategory.OFFLINE_CATEGORY_ID_ADDRESSES));
		}
		return categories;
	}

	/*********************** implementation details ***************************************************/

	private List<Category> categories = null;

	/*********************** generated/overridden methods *********************************************/

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes only base fields, which matches the parcel constructor reading only what super
		// reads; a field added here must also be read there in the same order.
		super.writeToParcel(dest, flags);
	}
}
