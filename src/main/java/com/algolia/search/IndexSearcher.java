/*
 * Runs searches on a dedicated background thread against a SyncIndexSearcher and delivers results
 * to IndexListener callbacks. Callers post work through search() or batchSearch(). These store
 * only the latest pending query, so a newer call replaces one not yet taken, then stop any search
 * in progress and signal a condition that wakes the run() loop. Each loop pass first runs a
 * pending batch, then a pending single query. When the listener is an Activity, the callback is
 * posted to the UI thread. Pending-query fields are guarded by the object monitor, threadLock and
 * queryCond only handle sleeping and waking, and stopProcessing() ends the loop.
 */
package com.algolia.search;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Asynchronous Index searcher thread
 * This class is managing a SyncIndexSearcher and
 * implement search asynchronously against this SyncIndexSearcher
 * The user specify when creating the IndexSearcher the Indexable class use to deserialize objects
 * and asynchronous callback for search results. The user can then send his queries 
 * running on its thread, and get results on a callback
 * associated to the query in a dedicated asynchronous thread
 */
class IndexSearcher<T extends Indexable> extends Thread {
  public static final String TAG = "AlgoliaSearch";
  
  /**
   * Does the actual index lookups; each posting method and the two stop-then-set setters call its
   * stop() before handing over new work.
   */
  private SyncIndexSearcher<T> searcher;
  private Index<T> index;
  /**
   * Used only to park the worker on queryCond when nothing is pending; the query fields are
   * protected by synchronized(this), and where both are held threadLock is taken first.
   */
  private ReentrantLock threadLock;
  private Condition queryCond;
  private boolean verbose;
  /**
   * Pending single query, or null when none; set by search() and taken then cleared by run(), so
   * only the newest query posted before the worker takes it is executed.
   */
  private SearchQuery lastSearchQuery;
  /**
   * Listener captured together with the pending query: either the default listener or the one
   * passed to search().
   */
  private IndexListener<T> lastSearchListener;
  /**
   * Pending batch under the same latest-wins rule; in each loop pass it is executed before the
   * single query.
   */
  private List<SearchQuery> lastBatchSearchQuery;
  private IndexListener<T> lastBatchSearchListener;
  /**
   * Loop flag; every constructor sets it true and only stopProcessing() sets it false.
   */
  private boolean processing;
  /**
   * Default listener used by the one-argument search() and batchSearch() overloads.
   */
  private IndexListener<T> listener;

  /**
   * The three constructors set identical state and differ only in where SyncIndexSearcher reads
   * the index from. Queries posted before start() stay in the pending fields, and the first pass
   * runs them because needWait is then false.
   */
  public IndexSearcher(Index<T> index, IndexListener<T> listener,
      InputStream localInputStream, Class<T> userDataClass, String license,
      String packageName) {

    this.index = index;
    this.searcher = new SyncIndexSearcher<T>(localInputStream, userDataClass,
        license, packageName);
    this.processing = true;
    this.lastSearchQuery = null;
    this.lastBatchSearchQuery = null;
    this.verbose = false;
    this.listener = listener;
    this.threadLock = new ReentrantLock();
    this.queryCond = threadLock.newCondition();
    this.lastBatchSearchListener = null;
    this.lastSearchListener = null;
  }

  /**
   * Same state as the stream constructor, reading the index through an asset file descriptor.
   */
  public IndexSearcher(Index<T> index, IndexListener<T> listener,
      AssetFileDescriptor fd, Class<T> userDataClass, String license,
      String packageName) {
    this.index = index;
    this.searcher = new SyncIndexSearcher<T>(fd, userDataClass, license,
        packageName);
    this.processing = true;
    this.lastSearchQuery = null;
    this.lastBatchSearchQuery = null;
    this.verbose = false;
    this.listener = listener;
    this.threadLock = new ReentrantLock();
    this.queryCond = threadLock.newCondition();
    this.lastBatchSearchListener = null;
    this.lastSearchListener = null;
  }

  /**
   * Same state as the other constructors, reading the index from a file name.
   */
  public IndexSearcher(Index<T> index, IndexListener<T> listener,
      String fileName, Class<T> userDataClass, String license,
      String packageName) {
    this.index = index;
    this.searcher = new SyncIndexSearcher<T>(fileName, userDataClass, license,
        packageName);
    this.processing = true;
    this.lastSearchQuery = null;
    this.lastBatchSearchQuery = null;
    this.verbose = false;
    this.listener = listener;
    this.threadLock = new ReentrantLock();
    this.queryCond = threadLock.newCondition();
    this.lastBatchSearchListener = null;
    this.lastSearchListener = null;
  }

  @Override
  public void run() {
    try {
		// Local copy of the flag, refreshed under the monitor at the end of each pass and used as
		// the while condition.
		boolean processing;
		synchronized (this) {
			processing = this.processing;
		}
      
      while (processing) {
        boolean needWait;

        threadLock.lock();
        try {
          synchronized (this) {
            // Waits only if nothing is pending and processing is still true. After
            // stopProcessing() both pending fields are null but the flag is false, so the worker
            // does not sleep again.
            needWait = this.lastSearchQuery == null && this.lastBatchSearchQuery == null
                && this.processing;
          }

          if (needWait) {
            // The lock is held from the needWait check until await releases it, so a signal
            // cannot be sent in between; await returns and the loop rechecks the fields.
            queryCond.await();
          }
        } catch (InterruptedException e) {
        } finally {
          threadLock.unlock();
        }

        /* Handle BatchSuggest first */
        List<SearchQuery> batchSearchQuery = null;

        // Taking and clearing in one monitor block means a batchSearch() arriving during execution
        // is kept for the next pass rather than lost or run twice.
        synchronized (this) {
          batchSearchQuery = this.lastBatchSearchQuery;
          this.lastBatchSearchQuery = null;
        }

        if (batchSearchQuery != null && this.processing) {
          try {
            long beforeT = System.nanoTime();
            List<SearchResult<T>> res = new ArrayList<SearchResult<T>>();
            boolean canceled = false;

            // Queries run in list order. A null result from the searcher marks the whole batch as
            // canceled, and no callback is sent even if other queries returned results.
            for (SearchQuery q : batchSearchQuery) {
              if (this.processing) {
                SearchResult<T> r = searcher.search(q);
                if (r == null)
                  canceled = true;
                else
                  res.add(r);
              }
            }
            long after = System.nanoTime();
            
            if (!canceled && this.processing) {
              // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, truncated:
              // 2,750,000 ns is logged as 2ms.
              if (verbose)
                Log.d(TAG,
                    "Batch suggest query in :"
                        + ((after - beforeT) / 1000000) + "ms");

              if (lastBatchSearchListener != null) {
                // Results are handed over through fields so the Runnable can reach them; the
                // Runnable reads these fields when it executes, not when it is posted.
                this.uiThreadBatchSearchQuery = batchSearchQuery;
                this.uiThreadBatchSearchResult = res;

                // An Activity listener is called on its UI thread via runOnUiThread; any other
                // listener is called directly on this worker thread.
                if (lastBatchSearchListener instanceof Activity) {
                  ((Activity) lastBatchSearchListener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      lastBatchSearchListener.batchSearchResults(index,
                          uiThreadBatchSearchResult, uiThreadBatchSearchQuery);
                    }
                  });
                } else {
                  lastBatchSearchListener.batchSearchResults(index,
                      uiThreadBatchSearchResult, uiThreadBatchSearchQuery);
                }
              }
            }
          } catch (java.lang.InstantiationException e) {
            // Logged with a hint about the user data class; the loop then continues with any
            // pending single query.
            Log.e(
                TAG,
                "Batch Suggest queries was canceled:"
                    + (e.getMessage() != null ? e.getMessage() : "")
                    + "(Class should be public with an empty constructor)");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(
                TAG,
                "Batch suggest queries was canceled:"
                    + (e.getMessage() != null ? e.getMessage() : ""));
          }
        }

        /* Then handle regular Suggest */
        SearchQuery searchQuery = null;

        synchronized (this) {
          // Same take-and-clear step as for the batch, so a search() posted while this query runs
          // waits for the next pass.
          searchQuery = this.lastSearchQuery;
          this.lastSearchQuery = null;
        }

        if (searchQuery != null && this.processing) {
          try {
            long beforeT = System.nanoTime();
            SearchResult<T> res;

            // The search runs outside the object monitor, so search() and batchSearch() do not
            // block on it and their searcher.stop() call can cancel it.
            res = searcher.search(searchQuery);
            long after = System.nanoTime();

            // A null result produces no log and no callback, as in the batch path.
            if (res != null) {
              if (verbose)
                Log.d(TAG,
                    "Search for(" + searchQuery.toString() + ") nbRs("
                        + res.hits.size() + ") in :"
                        + ((after - beforeT) / 1000000) + "ms");
              if (lastSearchListener != null) {
                this.uiThreadSearchQuery = searchQuery;
                this.uiThreadSearchResult = res;
          
                if (lastSearchListener instanceof Activity) {
                  ((Activity) lastSearchListener).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      lastSearchListener.searchResult(index,
                          uiThreadSearchResult, uiThreadSearchQuery);
                    }
                  });
                } else {
                  lastSearchListener.searchResult(index,
                      uiThreadSearchResult, uiThreadSearchQuery);
                }
              }
            }
          } catch (java.lang.InstantiationException e) {
            Log.e(
                TAG,
                "Search query("
                    + searchQuery.toString()
                    + ") was canceled:"
                    + (e.getMessage() != null ? e.getMessage() : "")
                    + "(Class should be public with an empty constructor)");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(
                TAG,
                "Search query("
                    + searchQuery.toString()
                    + ") was canceled:"
                    + (e.getMessage() != null ? e.getMessage() : ""));
          }
        }

        // The loop exits here when stopProcessing() has run, after finishing the work of the
        // current pass.
        synchronized (this) {
          processing = this.processing;
        }
      }
    } catch (Exception e) {
      // Reached only for exceptions outside the per-query handlers; it ends the thread, logging
      // the message or a generic text when there is none.
      if (e.getMessage() != null) {
        Log.e(TAG, e.getMessage());
      } else
        Log.e(TAG, "ProcessingThread.run error");
    }
  }

  /*
   * Return the objects class version of the underlying searcher, or 0 if
   * there is no searcher
   */
  public int getObjectsClassVersion() {
    synchronized (this) {
      if (this.searcher != null)
        return this.searcher.getObjectsClassVersion();
      else
        return 0;
    }
  }

  /**
   * Query, listener and stop() are set inside one monitor block relative to run()'s take-and-clear
   * step, and the signal afterwards wakes the worker if it is waiting. A call while the worker is
   * busy replaces any batch not yet taken.
   */
  public void batchSearch(List<SearchQuery> queries) {
    synchronized (this) {
      this.lastBatchSearchQuery = queries;
      this.lastBatchSearchListener = this.listener;
      if (searcher != null)
        searcher.stop();
    }

    // Signal the thread to continue
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Same as the one-argument batchSearch, but the given listener applies to this batch only and
   * the default listener stays unchanged.
   */
  public void batchSearch(List<SearchQuery> queries,
      IndexListener<T> resultListener) {
    synchronized (this) {
      this.lastBatchSearchQuery = queries;
      this.lastBatchSearchListener = resultListener;
      if (searcher != null)
        searcher.stop();
    }

    // Signal the thread to continue
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Stops any search in progress, then posts this query for the default listener; only the newest
   * query before the worker takes it is executed.
   */
  public void search(SearchQuery query) {
	    synchronized (this) {
	      if (searcher != null)
	        searcher.stop();
	      this.lastSearchQuery = query;
	      this.lastSearchListener = this.listener;
	    }

	    // Signal the thread to continue
	    try {
	      threadLock.lock();
	      queryCond.signal();
	    } finally {
	      threadLock.unlock();
	    }
	  }
  
  /**
   * Same as the one-argument search, with a listener that applies to this query only.
   */
  public void search(SearchQuery query, IndexListener<T> resultListener) {
    synchronized (this) {
      if (searcher != null)
        searcher.stop();
      this.lastSearchQuery = query;
      this.lastSearchListener = resultListener;
    }

    // Signal the thread to continue
    try {
      threadLock.lock();
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /*
   * Set the minimum word sizes for approximate (fuzzy) matching with one and
   * two errors
   */
  public void setMinWordSizeForApprox(int nbCharsDist1, int nbCharsDist2) {
    // The query already taken by the worker is stopped, not rerun, because run() has already
    // cleared it from the pending field.
    if (searcher != null) {
      searcher.stop();
      searcher.setMinWordSizeForApprox(nbCharsDist1, nbCharsDist2);
    }
  }

  /**
   * Set the Prefix/Suffix string for highlighting matched subwords*
   */
  public void setHighlightPrefixSuffix(String prefix, String suffix) {
    // Same stop-then-set pattern for the highlight markers.
    if (searcher != null) {
      searcher.stop();
      searcher.setHighlightPrefixSuffix(prefix, suffix);
    }
  }

  public void setRankingOrder(List<RankingCriteria> sortCriteria) {
    this.searcher.setRankingOrder(sortCriteria);
  }

  /**
   * Synchronously call for highlighting a string according to a hit *
   */
  public HighlightResult highlight(String text, Hit<T> hit) {
    // Runs synchronously on the caller's thread, not on the worker; returns null when there is no
    // searcher.
    return (searcher == null) ? null : searcher.highlight(text, hit);
  }

  public HighlightResult computeHighlightedSnippet(String text, Hit<T> hit,
      int nbWordsInSnippet) {
    return (searcher == null) ? null : searcher.computeHighlightedSnippet(text,
        hit, nbWordsInSnippet);
  }

  /**
   * 
   *  Interface for accessing Index content (like a database) *
   */
  public int nbEntries() {
    // Entry accessors forward to the searcher on the caller's thread and return 0 or null when
    // there is no searcher.
    return (searcher == null) ? 0 : searcher.nbEntries();
  }

  public T getEntry(int ith) throws IOException, IllegalAccessException,
      java.lang.InstantiationException {
    return (searcher == null) ? null : searcher.getEntry(ith);
  }

  public String getEntryName(int ith) throws IOException,
      IllegalAccessException, java.lang.InstantiationException {
    return (searcher == null) ? null : searcher.getEntryName(ith);
  }

  public T getEntryByUID(String uid) throws IOException,
      IllegalAccessException, java.lang.InstantiationException {
    return (searcher == null) ? null : searcher.getEntryByUID(uid);
  }

  public String getEntryNameByUID(String uid) throws IOException,
      IllegalAccessException, java.lang.InstantiationException {
    return (searcher == null) ? null : searcher.getEntryNameByUID(uid);
  }

  /**
   * Verbose timing informations in the debug log **
   */
  public void setDebug(boolean verbose) {
    // Read by the worker on each pass to decide whether to log timings.
    this.verbose = verbose;
  }

  /** Must be called to quit the processing thread **/
  public final void stopProcessing() {
    // Flag change, clearing of pending queries and the signal happen while both locks are held, so
    // a waiting worker wakes, finds nothing to run and leaves the loop; a search already running
    // is not interrupted here.
    try {
      threadLock.lock();
      synchronized (this) {
        this.processing = false;
        this.lastSearchQuery = null;
        this.lastBatchSearchQuery = null;
      }
      queryCond.signal();
    } finally {
      threadLock.unlock();
    }
  }

  /**
   * Gives direct access to the searcher, bypassing the worker thread and its pending-query
   * handling.
   */
  public final SyncIndexSearcher<T> searcher() {
    return this.searcher;
  }
  
  /**
   * Hand-off fields from the worker to the UI-thread Runnable for single-query results.
   */
  private SearchQuery uiThreadSearchQuery;
  private SearchResult<T> uiThreadSearchResult;

  /**
   * Hand-off fields for batch results, read by the batch Runnable.
   */
  private List<SearchQuery> uiThreadBatchSearchQuery;
  private List<SearchResult<T>> uiThreadBatchSearchResult;  
  
}
