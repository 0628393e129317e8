/*
 * Turns an Algolia search response into a list of OnlineAlgoliaPlace objects for onSearchResult,
 * or forwards the error to onSearchFailed after logging it. The response is converted from
 * org.json to a Gson tree, and each element of its hits array is read as one place.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.CompletionHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.JsonToGsonHelper;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import io.gsonfire.GsonFireBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnlineAlgoliaSearchCompletionHandler implements CompletionHandler {

    /**
     * Reads only fields marked with the Expose annotation, the same setup as the single-object
     * handler.
     */
    private static final Gson gson = new GsonFireBuilder().createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public OnlineAlgoliaSearchCompletionHandler() {	}

    @Override
    public void requestCompleted(JSONObject content, AlgoliaException error) {
        if(error == null) {
            Logger.i( "OnlineAlgoliaSearchCompletionHandler.requestCompleted: " + content);
            // A successful reply with null content calls neither callback, so a caller waiting for
            // one gets no answer from here.
            if (null != content) {
                try {
                    // Places keep the order of the hits array, and the list is sized to the hit
                    // count.
                    JsonArray hits = JsonToGsonHelper.convertObject(content).getAsJsonArray("hits");
                    List<OnlineAlgoliaPlace> resultAlgoliaPlaces = new ArrayList<>(hits.size());
                    for (JsonElement hit : hits) {
                        resultAlgoliaPlaces.add(gson.fromJson(hit, OnlineAlgoliaPlace.class));
                    }
                    onSearchResult(resultAlgoliaPlaces);
                } catch (JSONException e) {
                    // A conversion failure is rethrown unchecked, and onSearchFailed is not called
                    // for it.
                    throw new JsonParseException(e);
                }
            }
        } else {
            Logger.e( "OnlineAlgoliaSearchCompletionHandler.requestCompleted", error);
            this.onSearchFailed(error);
        }
    }

    public abstract void onSearchResult(List<OnlineAlgoliaPlace> results);

    public abstract void onSearchFailed(AlgoliaException error);
}
