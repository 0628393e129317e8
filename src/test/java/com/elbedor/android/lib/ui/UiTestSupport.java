/*
 * Helpers shared by the screen tests. hubPlace builds a Place through the same JSON, HubPlace and
 * PlaceFactory path the app uses for hub data. findTexts walks the view tree for visible TextViews
 * with an exact text, and clickText clicks the nearest clickable ancestor of the first match.
 */
package com.elbedor.android.lib.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elbedor.android.lib.CommonTestSupport;
import com.elbedor.android.lib.hub.HubTestSupport;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.maps.MapsTestSupport;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the screen tests: fresh singletons, the stand-in servers, and finding views by
 * their text.
 */
public final class UiTestSupport {

    private UiTestSupport() {
    }

    /**
     * Meant to run first in each screen test's setup; the singletons are reset before the hub
     * starts, so the hub begins on fresh state.
     */
    public static void setUp() throws Exception {
        CommonTestSupport.resetSingletons();
        MapsTestSupport.resetSingletons();
        HubTestSupport.startHub();
    }

    /**
     * A place as the hub sends it (HubPlace JSON), built by the app's own factory; categoryId is an
     * online category such as "elb_cafes".
     */
    public static Place hubPlace(long uniqueId, String name, double lat, double lng, String categoryId) {
        JsonObject json = new JsonObject();
        json.addProperty("uniqueId", uniqueId);
        json.addProperty("name", name);
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lng);
        json.addProperty("publish", true);
        JsonArray categories = new JsonArray();
        categories.add(categoryId);
        json.add("categoryIds", categories);
        // Only fields of HubPlace marked with @Expose are filled, the same rule the app's hub
        // parsing uses.
        HubPlace hubPlace = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, HubPlace.class);
        return PlaceFactory.createFromHubPlace(hubPlace, RuntimeEnvironment.getApplication().getContentResolver());
    }

    /** The shown views under root whose text equals the given one. */
    public static List<TextView> findTexts(View root, CharSequence text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text.toString(), found);
        return found;
    }

    /** The one shown view under root with that text, clicked. */
    public static void clickText(View root, CharSequence text) {
        List<TextView> found = findTexts(root, text);
        if (found.isEmpty()) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        // When several views show the text, the first one in depth-first order wins.
        View v = found.get(0);
        // Climbs from the label through its parents until one has a click listener, since a row
        // often keeps the listener on a container; the climb stops at a parent that isn't a View.
        while (v != null && !v.hasOnClickListeners()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to click for \"" + text + "\"");
        }
        v.performClick();
    }

    private static void collect(View v, String text, List<TextView> found) {
        // An invisible or gone view hides its whole subtree, so the walk skips its children too;
        // only the visibility flag is checked, not whether the view is on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The match is exact and case-sensitive on the full text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), text, found);
            }
        }
    }
}
