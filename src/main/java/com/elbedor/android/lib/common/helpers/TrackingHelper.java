/*
 * Three builders, each returning a fresh HashMap. The generic place map also merges in the
 * category map. Values go through putIfNotNull, except the map id and the public and saved flags,
 * which are always put.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the attribute maps that tracking events carry about a place. Null values are left out.
 */
public class TrackingHelper {

    private TrackingHelper() {
    }

    /**
     * What every place event says about the place: its ids, English name, map, primary category
     * (with its parents, see {@link #getAllCategoryParentsAttrs(Place)}) and whether it is public
     * and saved.
     */
    public static Map<String, Object> getGenericPlaceAttrs(Context ctx, Place place) {
        final Map<String, Object> attrs = new HashMap<>();
        // A null place gives an empty map, not null.
        if (place == null) {
            return attrs;
        }
        putIfNotNull(attrs, "poi_id", place.getId());
        putIfNotNull(attrs, "poi_hub_id", place.getHubId());
        // Falls back to the local name when there is no English name; if both are null the key is
        // absent.
        putIfNotNull(attrs, "poi_name", place.getNameEn() != null ? place.getNameEn() : place.getName());
        // Put without the null check, unlike the ids above.
        attrs.put("poi_map_id", place.getMapId());
        attrs.put("poi_type", place.isPublic() ? "public" : "private");
        attrs.put("poi_saved", place.isSaved() ? "yes" : "no");
        // Merged last; its "category" keys do not overlap the "poi_" keys above.
        attrs.putAll(getAllCategoryParentsAttrs(place));
        return attrs;
    }

    /**
     * What a hotel-booking event says: where the user came from, which banner was used and the
     * place's booking id, price range and rating.
     */
    public static Map<String, Object> getBookingWebAttrs(Place place, String cameFrom, String bannerChannel) {
        final Map<String, Object> attrs = new HashMap<>();
        putIfNotNull(attrs, "poi_screen_came_from", cameFrom);
        putIfNotNull(attrs, "banner_channel", bannerChannel);
        // A null place still yields the two context keys.
        if (place != null) {
            putIfNotNull(attrs, "booking_id", place.getBookingId());
            putIfNotNull(attrs, "booking_price_min", place.getBookingPriceMin());
            putIfNotNull(attrs, "booking_price_max", place.getBookingPriceMax());
            putIfNotNull(attrs, "booking_currency", place.getBookingCurrency());
            putIfNotNull(attrs, "booking_rating", place.getBookingRating());
        }
        return attrs;
    }

    /**
     * The primary category and each of its parents by level: "category_level_&lt;level&gt;" =
     * tracking name, plus "category" = the primary category's own tracking name.
     */
    public static Map<String, Object> getAllCategoryParentsAttrs(Place place) {
        final Map<String, Object> attrs = new HashMap<>();
        if (place == null) {
            return attrs;
        }
        Category category = place.getPrimaryCategory();
        if (category != null) {
            // The loop below starts from the same category, so its level key repeats this name.
            putIfNotNull(attrs, "category", category.getTrackingName());
        }
        // walk up the tree; the level guard stops a malformed tree that points at itself
        int steps = 0;
        // steps++ compares before incrementing, so steps 0 to 15 pass and at most 16 categories
        // are visited.
        while (category != null && steps++ < 16) {
            // Two categories with the same level share one key, and the one visited later, higher
            // in the tree, wins.
            putIfNotNull(attrs, "category_level_" + category.getLevel(), category.getTrackingName());
            category = category.getParentCategory();
        }
        return attrs;
    }

    private static void putIfNotNull(Map<String, Object> attrs, String key, Object value) {
        // A null value leaves the key absent rather than mapping it to null.
        if (value != null) {
            attrs.put(key, value);
        }
    }
}
