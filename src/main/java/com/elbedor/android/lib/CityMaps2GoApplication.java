/*
 * All start-up work happens in attachBaseContext, in a fixed order: store the singleton, load the
 * build settings, then initialise the runtime helper with this Application. The listener methods
 * keep no state and only write log lines. The class implements IndexListener without a type
 * argument, hence the rawtypes suppression.
 */
package com.elbedor.android.lib;

import android.app.Application;
import android.content.Context;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;

import java.util.List;

/**
 * The app's Application. It keeps itself for {@link #get()} and, before anything else runs
 * (content providers are created after attachBaseContext and before onCreate), reads the host
 * app's build settings and the runtime facts that the rest of the code relies on: every
 * ElbedorBuildConfig getter waits until ElbedorBuildConfig.init() has run.
 * It is also the listener of the offline search indexes (OfflineAlgoliaManager opens each index
 * with it); the app searches them synchronously, so their asynchronous answers are only logged.
 */
@SuppressWarnings("rawtypes")
public class CityMaps2GoApplication extends Application implements IndexListener {

    private static final String TAG = "CityMaps2GoApplication";

    /**
     * Null until attachBaseContext runs, so get() called earlier returns null; afterwards it is
     * always this same object.
     */
    private static CityMaps2GoApplication instance;

    public static CityMaps2GoApplication get() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        try {
            // A RuntimeException is logged rather than rethrown, so start-up continues and
            // ElbedorRuntimeHelper.init below still runs.
            ElbedorBuildConfig.init();
        } catch (RuntimeException e) {
            // No app BuildConfig: the getters are released and answer their defaults.
            Logger.e(TAG, e);
        }
        ElbedorRuntimeHelper.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reassigns the same object that attachBaseContext already stored.
        instance = this;
    }

    @Override
    public void searchResult(Index index, SearchResult result, SearchQuery query) {
        // Only logs the index; the result and query are dropped.
        Logger.v(TAG, "asynchronous search result of " + index);
    }

    @Override
    public void batchSearchResults(Index index, List results, List queries) {
        Logger.v(TAG, "asynchronous batch search results of " + index);
    }

    @Override
    public void publishChangesResult(Index index, String fileName, boolean success) {
        // Logs at info level, above the verbose level used by the two search callbacks.
        Logger.i(TAG, "published changes of " + fileName + ": " + success);
    }
}
