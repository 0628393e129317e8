/*
 * Records a "Save" tracking event for a place off the calling thread. tagSaveEvent starts an
 * AsyncTask whose background step collects the save channel, the screen the user came from, the
 * place's map id and the generic place attributes, then hands them to the TrackingManager.
 */
package com.elbedor.android.lib.poi.entities;

import android.os.AsyncTask;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;

public class PlaceUtilities {
    public static void tagSaveEvent(Place obj, String saveChannel, String poiScreenCameFrom) {
        new TagSaveEventAsyncTask(obj, saveChannel, poiScreenCameFrom).execute();
    }

    /**
     * Static nested class, so it keeps no reference to an outer instance; the final fields hold
     * the arguments captured when the task is created.
     */
    private static class TagSaveEventAsyncTask extends AsyncTask<Void,Void,Void> {

        private final Place obj;
        private final String saveChannel;
        private final String poiScreenCameFrom;

        TagSaveEventAsyncTask(Place obj, String saveChannel, String poiScreenCameFrom) {
            this.obj = obj;
            this.saveChannel = saveChannel;
            this.poiScreenCameFrom = poiScreenCameFrom;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Map<String, Object> trackingAttrs = new HashMap<>();
            trackingAttrs.put("save_channel", saveChannel);
            trackingAttrs.put("poi_screen_came_from", poiScreenCameFrom);
            trackingAttrs.put("map_id", obj.getMapId());

            // putAll runs after the three explicit keys, so a generic attribute that uses the same
            // key replaces them.
            trackingAttrs.putAll(TrackingHelper.getGenericPlaceAttrs(CityMaps2GoApplication.get(), obj));

            TrackingManager.getInstance().tagEvent("Save", trackingAttrs);
            return null;
        }
    }
}
