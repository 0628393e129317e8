/*
 * Holds the three kinds of map pins: saved places, search results and one selected place. Every
 * change ends in refresh, which joins them in that order, re-indexes them by label for getOverlay,
 * and passes the list to the display. Saved pins come from the renderable map's saved places and
 * are reloaded on demand. Camera fitting for search results runs on its own thread and returns to
 * the main looper.
 */
package com.elbedor.android.lib.maps.overlay;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pins on the map screen: the saved places of the shown map, the current search results and
 * the selected place. Keeps each pin by its label so a touched pin can be found again, and hands
 * the whole set to the display whenever it changes.
 */
public class PinsLayer {

    /**
     * Static and shared with MapAnnotation, so labels stay unique across all layers; the first
     * label is 1.
     */
    private static final AtomicInteger lastLabel = new AtomicInteger(0);

    private final ContentResolver cr;
    private OverlayDisplay display;

    /**
     * The only state under a lock, since getOverlay reads it while refresh rebuilds it.
     */
    private final Map<Integer, Overlay> overlaysByLabel = new HashMap<Integer, Overlay>();
    private final List<Overlay> savedOverlays = new ArrayList<Overlay>();
    private final List<Overlay> searchResults = new ArrayList<Overlay>();
    private Overlay selectedOverlay = null;
    private int mapId = 0;
    /**
     * While set, refresh sends an empty list; any call that shows pins again resets it.
     */
    private boolean hidden = false;

    /**
     * A label no other pin of this process has.
     */
    public static int getNewLabel() {
        return lastLabel.incrementAndGet();
    }

    public PinsLayer(Context context, OverlayDisplay display) {
        this.cr = context.getContentResolver();
        this.display = display;
    }

    /**
     * Reloads the saved places of the given map (0 = no map) and shows the pins again; drops the
     * search results when asked to.
     */
    public void clearAndReload(int mapId, boolean clearSearchResults) {
        this.mapId = mapId;
        hidden = false;
        if (clearSearchResults) {
            searchResults.clear();
        }
        loadSaved();
        refresh();
    }

    private void loadSaved() {
        savedOverlays.clear();
        // With no map, or a map that is no longer renderable, there are no saved pins.
        if (mapId != 0) {
            DownloadedMap map = MapManager.getInstance().getRenderableDownloadedMap(mapId);
            if (map != null) {
                for (Place place : PlaceFactory.querySaved(cr, map)) {
                    savedOverlays.add(place.toOverlay(mapId));
                }
            }
        }
    }

    /**
     * Sets the search result pins, optionally moving the camera so all of them are in view.
     */
    public void setSearchResults(ArrayList<Overlay> overlays, boolean moveMapToShow, int mapId) {
        searchResults.clear();
        if (overlays != null) {
            // Copies the given pins, so later changes to the caller's list don't reach this layer.
            searchResults.addAll(overlays);
        }
        this.mapId = mapId;
        hidden = false;
        refresh();
        if (moveMapToShow && !searchResults.isEmpty()) {
            // Hands over a further copy, because the camera thread runs while searchResults may
            // change.
            moveMapToShow(new ArrayList<Overlay>(searchResults));
        }
    }

    public boolean isDisplayingSearchResults() {
        // Hidden results count as not shown.
        return !hidden && !searchResults.isEmpty();
    }

    /**
     * Marks the given place (null = none); a selected place that has no pin yet gets one (a place
     * saved since the last load joins the saved pins).
     */
    public void setSelectedPoi(Place place) {
        selectedOverlay = null;
        // With no map there is nowhere to pin the place, so no selected pin is made.
        if (place != null && mapId != 0 && !isShown(place)) {
            if (place.isSaved()) {
                // Example: a place saved since the last load isn't found at first; after the
                // reload it is among the saved pins, so it gets no extra selected pin. An unsaved
                // place that is not among the search results gets its own pin.
                loadSaved();
            }
            if (!isShown(place)) {
                selectedOverlay = place.toOverlay(mapId);
            }
        }
        refresh();
    }

    /**
     * Takes every pin off the map until the next reload.
     */
    public void hideAll() {
        hidden = true;
        refresh();
    }

    /**
     * The shown pin with the given label, or null.
     */
    public Overlay getOverlay(int label) {
        synchronized (overlaysByLabel) {
            return overlaysByLabel.get(label);
        }
    }

    public void destroy() {
        savedOverlays.clear();
        searchResults.clear();
        selectedOverlay = null;
        synchronized (overlaysByLabel) {
            overlaysByLabel.clear();
        }
        // With the display gone, later refreshes and pending camera moves do nothing.
        display = null;
    }

    private boolean isShown(Place place) {
        for (Overlay o : savedOverlays) {
            // Saved pins carry the place's id, so only a saved place with an id can match them.
            if (place.isSaved() && place.getId() != null && o.getId() == place.getId()) {
                return true;
            }
        }
        for (Overlay o : searchResults) {
            // Search result pins carry the unique id instead.
            if (o.getId() == place.getUniqueId()) {
                return true;
            }
        }
        return false;
    }

    private void refresh() {
        List<Overlay> shown = new ArrayList<Overlay>();
        if (!hidden) {
            shown.addAll(savedOverlays);
            shown.addAll(searchResults);
            if (selectedOverlay != null) {
                shown.add(selectedOverlay);
            }
        }
        synchronized (overlaysByLabel) {
            // Rebuilt from scratch, so a label stops resolving as soon as its pin leaves the shown
            // list.
            overlaysByLabel.clear();
            for (Overlay o : shown) {
                overlaysByLabel.put(o.getLabel(), o);
            }
        }
        if (display != null) {
            // Sent even when empty, which takes every pin off the map while hidden.
            display.displayOverlays(shown, false);
        }
    }

    /**
     * Asks the display for a camera that fits the pins; off the main thread, as the display may
     * wait for the renderer to answer.
     */
    private void moveMapToShow(final List<Overlay> overlays) {
        // Example: pins at (48.1, 11.5) and (48.3, 11.7) give the box 48.1, 48.3, 11.5, 11.7.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (Overlay o : overlays) {
            minLat = Math.min(minLat, o.getLat());
            maxLat = Math.max(maxLat, o.getLat());
            minLng = Math.min(minLng, o.getLng());
            maxLng = Math.max(maxLng, o.getLng());
        }
        final double[] box = {minLat, maxLat, minLng, maxLng};
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, so a destroy during the call can't turn it null halfway.
                OverlayDisplay d = display;
                // The map screen's implementation takes (minLat, maxLat, minLng, maxLng).
                final CamProperties camProperties = d != null ? d.getCamPropertiesForRectangle(box[0], box[1], box[2], box[3]) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // display is read again on the main thread, so a camera that arrives after
                        // destroy is dropped.
                        if (camProperties != null && display != null) {
                            display.displayMap(camProperties);
                        } else {
                            Logger.d("PinsLayer.moveMapToShow", "no camera for the search results");
                        }
                    }
                });
            }
        }, "PinsLayer.moveMapToShow").start();
    }
}
