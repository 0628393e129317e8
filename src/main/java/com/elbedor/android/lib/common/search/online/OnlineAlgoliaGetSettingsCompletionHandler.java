/*
 * Logs the outcome of an Algolia settings request and forwards either the raw JSON or the error to
 * the matching abstract callback.
 */
package com.elbedor.android.lib.common.search.online;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.CompletionHandler;
import com.elbedor.android.lib.Logger;

import org.json.JSONObject;

public abstract class OnlineAlgoliaGetSettingsCompletionHandler implements CompletionHandler {

    public OnlineAlgoliaGetSettingsCompletionHandler() {	}

    @Override
    public void requestCompleted(JSONObject content, AlgoliaException error) {
        if(error == null) {
            Logger.i("OnlineAlgoliaGetSettingsCompletionHandler.requestCompleted: " + content);
            // The content is passed unchanged and unchecked, so an implementation may receive
            // null.
            this.onSettingsReceived(content);
        } else {
            Logger.e("OnlineAlgoliaGetSettingsCompletionHandler.requestCompleted", error);
            this.onGetSettingsFailed(error);
        }
    }

    public abstract void onSettingsReceived(JSONObject content);

    public abstract void onGetSettingsFailed(AlgoliaException e);
}
