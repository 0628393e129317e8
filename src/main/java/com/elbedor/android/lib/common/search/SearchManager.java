/*
 * Runs searches off the main thread. A SearchCallable, either built from a query and the
 * application's ContentResolver or supplied directly, executes on the shared AsyncTask thread
 * pool, and its outcome is delivered to a SearchResultListener on the main thread. The returned
 * AsyncTask lets callers cancel.
 */
package com.elbedor.android.lib.common.search;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.exceptions.InvalidArgumentsException;
import com.elbedor.android.lib.common.search.callables.SearchCallable;

public class SearchManager {
	
	private static SearchManager instance = null;
	
	private ContentResolver cr;
	
	public static SearchManager getInstance() {
		if(instance == null) {
			instance = new SearchManager();
		}
		
		return instance;
	}
	
	private SearchManager() {
        CityMaps2GoApplication application = CityMaps2GoApplication.get();
		cr = application.getContentResolver();
	}

    public AsyncTask search(ElbedorSearchQuery query, SearchResultListener readyCallback) {
		return search(new SearchCallable(query, cr), readyCallback);
	}

	public AsyncTask search(SearchCallable callable, SearchResultListener readyCallback) {
        final AsyncSearchTask asyncSearchTask = new AsyncSearchTask(readyCallback);
        // THREAD_POOL_EXECUTOR lets searches run in parallel instead of queuing on the serial
        // default executor.
        return asyncSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callable);
    }

    private class AsyncSearchTask extends AsyncTask<SearchCallable, Void, ElbedorSearchResult> {

        private SearchResultListener listener;
        private Exception thrownEx;

        private AsyncSearchTask(SearchResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected ElbedorSearchResult doInBackground(SearchCallable... arg) {
            try {
                if (arg.length != 1) {
                    throw new InvalidArgumentsException("An AsyncSearchTask can only process one Callable!");
                }

                SearchCallable searchCallable = arg[0];
                // A task cancelled before it starts skips the call and returns null.
                if (!isCancelled()) {
                    return searchCallable.call();
                }
            } catch (Exception ex) {
                // Exceptions, including the argument check above, are kept so onPostExecute can
                // report them on the main thread.
                thrownEx = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ElbedorSearchResult result) {
            if (listener != null) {
                // A null result counts as an error even without an exception, so onError may
                // receive null.
                if (thrownEx != null || result == null) {
                    listener.onError(thrownEx);
                } else {
                    listener.onResult(result);
                }
            }
        }
    }
}
