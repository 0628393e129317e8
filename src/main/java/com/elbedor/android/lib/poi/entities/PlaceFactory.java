/*
 * Builds Place objects from several sources (rows of the joined places, user-places and attributes
 * content URI, Algolia search results, hub records, parcels and plain coordinates) and picks the
 * concrete subclass from the place type. The query methods run one content-resolver query over the
 * joined URI with the shared projection. Each row becomes a Place through createFromCursor, and
 * the cursor is closed in a finally block. queryByUniqueId and queryByLocalId reuse query and keep
 * only the first row. The two count methods run the same join with just the id column and also
 * record the count in Crashlytics.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.offlinealgolia.PlaceIndexable;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

public class PlaceFactory implements Parcelable.Creator<Place> {

    public static Place createFromCursor(Cursor c) {
        return createFromCursor(c, null);
    }

    /**
     * Reads the type ordinal from the TYPE column of the joined projection. Only PUBLIC and
     * PRIVATE rows produce a place; any other type, or an ordinal fromOrdinal does not know, gives
     * null, which query skips. mapId is handed to the constructor, where null means no downloaded
     * map id is set.
     */
    private static Place createFromCursor(Cursor c, Integer mapId) {
        Place.Type type = Place.Type.fromOrdinal(c.getInt(HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.TYPE));

        if (type != null) {
            switch (type) {
                case PUBLIC:
                    return new PublicPersistablePlace(c, mapId);
                case PRIVATE:
                    return new PrivatePersistablePlace(c, mapId);
                default:
                    break;

            }
        }
        return null;
    }

    @NonNull
    public static Collection<Place> query(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder, Integer mapId) {
        Collection<Place> items = new ArrayList<>();

        // ContentResolver.query may return null, so both the row loop and the close in finally
        // check for it.
        Cursor c = cr.query(HubContract.Places.buildUserPlacesUserPlaceAttributesUri(), HubContract.Places.ProjectionWithUserPlacesUserPlaceAttributes.projection, selection, selectionArgs, sortOrder);
        try {
            // An empty result makes moveToFirst false, so the method returns an empty collection
            // and never null.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    Place p = createFromCursor(c, mapId);
                    if (p != null) {
                        items.add(p);
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    @Nullable
    public static Place queryByUniqueId(ContentResolver cr, long uniqueId, Integer mapId) {
        // No sort order is given, so if several rows match, the one returned is whichever the
        // cursor yields first.
        Collection<Place> placeCollection = PlaceFactory.query(cr, "places.uniqueId=?", new String[]{Long.toString(uniqueId)}, null, mapId);
        return !placeCollection.isEmpty() ? placeCollection.iterator().next() : null;
    }

    @Nullable
    public static Place queryByLocalId(ContentResolver cr, long localId, Integer mapId) {
        Collection<Place> placeCollection = PlaceFactory.query(cr, "places._id=?", new String[]{Long.toString(localId)}, null, mapId);
        return !placeCollection.isEmpty() ? placeCollection.iterator().next() : null;
    }

    @NonNull
    public static Collection<Place> querySaved(ContentResolver cr){
        return querySaved(cr, null);
    }

    @NonNull
    public static Collection<Place> querySaved(ContentResolver cr, DownloadedMap map){
        // Keeps saved places inside the map's box: latitude runs from the south-east latitude up
        // to the north-west one, and longitude from the north-west longitude up to the south-east
        // one. For example, seLat 48.0, nwLat 48.3, nwLng 11.3 and seLng 11.7 keep places with
        // 48.0 ≤ lat ≤ 48.3 and 11.3 ≤ lng ≤ 11.7. mapId is passed as null, so no map id is set on
        // the results.
        if (map != null){
            return query(cr, "userplaces.saved=? AND " +
                            "places.latitude>=? AND " +
                            "places.latitude<=? AND " +
                            "places.longitude>=? AND " +
                            "places.longitude<=?",
                    new String[]{"1",
                            String.valueOf(map.getSeLat()),
                            String.valueOf(map.getNwLat()),
                            String.valueOf(map.getNwLng()),
                            String.valueOf(map.getSeLng())}, null, null);
        }else{
            return query(cr, "userplaces.saved=?", new String[]{"1"}, null, null);
        }
    }

    /**
     * The count comes from getCount on a cursor with one column. With no saved rows, moveToFirst
     * fails, 0 is returned and the Crashlytics value is left untouched.
     */
    public static int queryGlobalSaveCount(ContentResolver cr) {
        Cursor c = cr.query(HubContract.Places.buildUserPlacesUserPlaceAttributesUri(), new String[] {"places._id"}, "userplaces.saved=?", new String[]{"1"}, null);
        int count = 0;
        try {
            if (c != null && c.moveToFirst()) {
                count = c.getCount();
                Crashlytics.setInt("NUMBER_OF_SAVES", count);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    public static int queryGlobalNoteCount(ContentResolver cr) {
        // Counts joined rows whose note column is non-null. It needs no selection arguments and
        // follows the same null and empty handling as the save count.
        Cursor c = cr.query(HubContract.Places.buildUserPlacesUserPlaceAttributesUri(), new String[] {"places._id"}, "userplaceattributes.note is not null", null, null);
        int count = 0;
        try {
            if (c != null && c.moveToFirst()) {
                count = c.getCount();
                Crashlytics.setInt("NUMBER_OF_NOTES", count);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    /**
     * A null indexable yields null instead of a place.
     */
    public static Place createFromAlgolia(PlaceIndexable indexable, ContentResolver cr, int mapId) {
        return indexable == null ? null : new PublicPersistablePlace(indexable, cr, mapId);
    }

    /**
     * If the online object's JSON cannot be parsed, the stack trace is printed and null is
     * returned, so callers must handle a null place.
     */
    public static Place createFromOnlineAlgolia(OnlineAlgoliaPlace onlineObject, ContentResolver cr) {
        PublicPersistablePlace place = null;
        try {
            place = new PublicPersistablePlace(onlineObject, cr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return place;
    }

    /**
     * The private-place constructor used here marks the pin as saved right away.
     */
    public static Place createUserPin(String entityName, double lat, double lng){
        return new PrivatePersistablePlace(entityName, lat, lng);
    }

    public static Place createAddressPlace(String entityName, double lat, double lng){
        return new AddressPlace(entityName, lat, lng);
    }

    /**
     * A null or invalid hub record gives null. A missing type is derived from the publish flag:
     * true gives PUBLIC, while false or null gives PRIVATE. ADDON and USERPUBLIC build public
     * places, PRIVATERATING builds a private one and ADDR builds an address place.
     */
    public static Place createFromHubPlace(HubPlace hubPlace, ContentResolver cr) {
        Place place = null;
        if (hubPlace != null && hubPlace.isValid()) {
            Integer typeOrdinal = hubPlace.getType();

            Place.Type type = null;
            if (typeOrdinal != null) {
                type = Place.Type.fromOrdinal(typeOrdinal);
            } else {
                Boolean publish = hubPlace.getPublish();
                if (publish != null && publish) {
                    type = Place.Type.PUBLIC;
                } else {
                    type = Place.Type.PRIVATE;
                }
            }

            // fromOrdinal may return null for an unknown ordinal; the place then stays null
            // here.
            if (type != null) switch (type) {
                case PUBLIC:
                case ADDON:
                case USERPUBLIC:
                    place = new PublicPersistablePlace(hubPlace, cr);
                    break;
                case PRIVATE:
                case PRIVATERATING:
                    place = new PrivatePersistablePlace(hubPlace);
                    break;
                case ADDR:
                    place = new AddressPlace(hubPlace);
                    break;
            }
        }
        return place;
    }

    @Override
    public Place createFromParcel(Parcel source) {
        // The first int is read as the type ordinal, and the chosen constructor then reads the
        // rest of the parcel. Only PUBLIC, PRIVATE and ADDR are handled; any other type returns
        // null.
        Place.Type type = Place.Type.fromOrdinal(source.readInt());

        if (type != null) {
            switch (type) {
                case PUBLIC:
                    return new PublicPersistablePlace(source);
                case PRIVATE:
                    return new PrivatePersistablePlace(source);
                case ADDR:
                    return new AddressPlace(source);
            }
        }
        return null;
    }

    @Override
    public Place[] newArray(int size) {
        return new Place[size];
    }
}
