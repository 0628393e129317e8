/*
 * Adapts Algolia's callback for a single-object fetch into two typed callbacks. A successful
 * response is converted from org.json to a Gson tree and read as an OnlineAlgoliaPlace for
 * onObjectLoaded; an error is logged and passed to onObjectLoadFailed.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.CompletionHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.JsonToGsonHelper;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import io.gsonfire.GsonFireBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnlineAlgoliaGetObjectCompletionHandler implements CompletionHandler {
    /**
     * Only fields marked with the Expose annotation are read from the response.
     */
    private static final Gson gson = new GsonFireBuilder().createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public void requestCompleted(JSONObject content, AlgoliaException error) {
        if(error == null) {
            Logger.i( "OnlineAlgoliaGetObjectCompletionHandler.requestCompleted: " + content);
            // A successful reply with null content calls neither callback.
            if (null != content) {
                try {
                    this.onObjectLoaded(gson.fromJson(JsonToGsonHelper.convertObject(content), OnlineAlgoliaPlace.class));
                } catch (JSONException e) {
                    // A conversion failure is rethrown unchecked on the callback's thread, and
                    // onObjectLoadFailed is not called for it.
                    throw new JsonParseException(e);
                }
            }
        } else {
            Logger.e( "OnlineAlgoliaGetObjectCompletionHandler.requestCompleted", error);
            this.onObjectLoadFailed(error);
        }
    }

    public abstract void onObjectLoaded(OnlineAlgoliaPlace object);

    public abstract void onObjectLoadFailed(AlgoliaException e);
}
