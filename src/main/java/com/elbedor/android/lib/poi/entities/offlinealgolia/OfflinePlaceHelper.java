/*
 * Looks up places in the per-map offline index that the OfflineAlgoliaManager singleton hands out.
 * getPlaceIndexable fetches a raw entry by its numeric id, and PlaceExistsInMap and the id-based
 * getPlace build on it. The title-based getPlace searches by tag first and then by text. Both
 * getPlace methods convert the entry through PlaceFactory with the context's content resolver, and
 * they give null when the map has no index or nothing matches.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import android.content.Context;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.List;

public class OfflinePlaceHelper {

    public static boolean PlaceExistsInMap(int mapid, long uid) {
       PlaceIndexable indexable = getPlaceIndexable(mapid, uid);
        return indexable != null;
    }

    /**
     * Returns null when the manager has no index for mapid or no entry has the uid; for example,
     * uid 42 is looked up as the string "42".
     */
    public static PlaceIndexable getPlaceIndexable(int mapid, long uid) {
        Index<PlaceIndexable> index = OfflineAlgoliaManager.getInstance().getSearchIndex(mapid);
        if (index == null) {
            return null;
        }

        PlaceIndexable indexable = index.getEntryByUID(String.valueOf(uid));

        return indexable;
    }

    public static Place getPlace(Context context, int mapid, long uid) {
        PlaceIndexable indexable = getPlaceIndexable(mapid, uid);
        if (indexable == null) {
            return null;
        }

        return PlaceFactory.createFromAlgolia(indexable, context.getContentResolver(), mapid);
    }

    public static Place getPlace(Context context, int mapid, String title) {
        Place place = null;
        Index<PlaceIndexable> index = OfflineAlgoliaManager.getInstance().getSearchIndex(mapid);
        if (index != null) {
            // First tries an exact tag filter built from the title by
            // StringHelper.getTitleFromFilename.
            SearchQuery query = new SearchQuery().addTagFilter(StringHelper.getTitleFromFilename(title));
            List<Hit<PlaceIndexable>> hits = index.search(query).hits;
            if (hits.isEmpty()) {
                // fall back to a text search on the filename without its last five characters
                title = title.substring(0, title.length()-5);

                SearchQuery backuppQQuery = new SearchQuery(title);
                hits = index.search(backuppQQuery).hits;
            }

            if (!hits.isEmpty()) {
                // Only the first hit is converted; if both searches come back empty, place stays
                // null.
                PlaceIndexable indexable = hits.get(0).userData;
                place = PlaceFactory.createFromAlgolia(indexable, context.getContentResolver(), mapid);

            }

        }
        return place;
    }

}
