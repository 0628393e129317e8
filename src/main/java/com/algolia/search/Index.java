package com.algolia.search;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * Index references. Can be mutable only if the index has been loaded from a fil
 *         e
 * 
 * @param <T>
 *            User objects
 */
public class Index<T extends Indexable> {
	
	private static String staticLicenseKey;

	public static void initLibrary(String licenseKey) {
		staticLicenseKey = licenseKey;
	}

	private IndexSearcher<T> searcher;
	private IndexListener<T> listener;

	private IndexVersion version;
	private HashMap<String, T> entries;
	private String fileName;

	private boolean enableCompactIV;
	private boolean entriesChanged;
	private boolean verbose;

	private Class<T> userDataClass;

	private String prefix;
	private String suffix;

	private int nbCharsDist1;
	private int nbCharsDist2;

	private int nbEntriesSuggestCache;

	private List<RankingCriteria> rankingOrder;

	private Object indexLock;
	
	private String packageName;

	/**
	 * Create a read only index from an input stream
	 * 
	 * @param localInputStream 
	 * 				inputStream to read, may be null
	 * @param listener appListener 
	 * 				Listener associated with this index. Callbacks will be called in a worker thread
	 * @param userDataClass 
	 *  			the class that has to be used for user object serialization / deserialization.
	 *  			Must not be null
	 */
	public Index(IndexListener<T> listener, InputStream localInputStream, Class<T> userDataClass) {
		this.listener = listener;
		this.userDataClass = userDataClass;

		if (userDataClass == null) {
			throw new RuntimeException("error: UserDataClass cannot be null");
		}
		if (listener == null) {
			throw new RuntimeException("error: IndexListener cannot be null");
		}
		
		this.packageName = "";
		// The package name is passed to searchers and writers together with the license key. It
		// stays empty when the listener is not a Context or the lookup throws.
		if (listener instanceof Context) {
			try {
				this.packageName = ((Context) listener).getPackageName();
			} catch (Exception e) {
				this.packageName = "";
			}
		}
		
		// The license key must be set by initLibrary before any Index is built, because each
		// searcher and writer receives it.
		if (Index.staticLicenseKey == null) {
			throw new RuntimeException(
					"error: you should call initLibrary() method before instanciate Index class");
		}

		// A null stream leaves searcher null, so searches return empty results and
		// getNbPublishedEntries gives 0.
		if (localInputStream != null) {
			this.searcher = new IndexSearcher<T>(this, listener,
					localInputStream, userDataClass, Index.staticLicenseKey,
					this.packageName);
			this.searcher.start();
			this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
		} else {
			this.searcher = null;
		}

		this.enableCompactIV = false;
		this.entries = null;
		this.entriesChanged = false;
		this.fileName = null;
		// -1 means "not set". _index and the searcher setup only forward these values when they
		// differ from -1.
		this.nbEntriesSuggestCache = -1;
		this.nbCharsDist1 = -1;
		this.nbCharsDist2 = -1;
		this.prefix = "<em>";
		this.suffix = "</em>";
		this.rankingOrder = null;
		this.verbose = false;
		this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
		this.indexLock = new Object();
	}
	
	/**
	 * Create an updatable index
	 * 
	 * @param listener
	 *            Listener associated with this index. Callbacks will be called
	 *            in a worker thread
	 * @param fileName
	 *            path to store the index. This path MUST be write accessible.
	 * @param userDataClass
	 *            the class that has to be used for user object serialization /
	 *            deserialization. Must not be null
	 * @throws FileNotFoundException
	 *             if the local file 'localFileName' exists but cannot be open
	 */
	public Index(IndexListener<T> listener, String fileName, Class<T> userDataClass) throws FileNotFoundException {
		this.listener = listener;
		this.userDataClass = userDataClass;
		this.entries = null;
		this.entriesChanged = false;
		// Keeping fileName non-null is what makes this index writable.
		this.fileName = fileName;
		this.nbEntriesSuggestCache = -1;
		
		if (userDataClass == null) {
			throw new RuntimeException("error: UserDataClass cannot be null");
		}
		if (listener == null) {
			throw new RuntimeException("error: IndexListener cannot be null");
		}
		
		this.packageName = "";
		if (listener instanceof Context) {
			try {
				this.packageName = ((Context) listener).getPackageName();
			} catch (Exception e) {
				this.packageName = "";
			}
		}
		
		File f = new File(fileName);
		if (Index.staticLicenseKey == null) {
			throw new RuntimeException(
					"error: you should call initLibrary() method before instanciate Index class");
		}
		// A missing path, or one that is a directory, gives an index with no published data. The
		// first publishChanges creates the file at this path.
		if (!f.exists() || !f.isFile()) {
			this.searcher = null;
		} else {
			this.searcher = new IndexSearcher<T>(this, listener, fileName,
					userDataClass, Index.staticLicenseKey, this.packageName);
			this.searcher.start();
			this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
		}
		this.enableCompactIV = false;
		this.nbCharsDist1 = -1;
		this.nbCharsDist2 = -1;
		this.prefix = "<em>";
		this.suffix = "</em>";
		this.rankingOrder = null;
		this.verbose = false;
		this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
		this.indexLock = new Object();
	}

	/**
	 * Create a read only index. If you try to add a record or if you try to call publishChanges(), it will throw
	 * a RuntimeException.
	 *
	 * @param listener
	 *            Listener associated with this index. Callbacks will be called
	 *            in a worker thread
	 * @param assetFd
	 *            assetFileDescriptor pointing to a file in assets. use assets.openFd("myLocalFile") to obtain it
	 *
	 * @param userDataClass
	 *            the class that has to be used for user object serialization /
	 *            deserialization. Must not be null
	 * @throws FileNotFoundException
	 *             if the local file 'localFileName' exists but cannot be open
	 */
	public Index(IndexListener<T> listener, AssetFileDescriptor assetFd, Class<T> userDataClass) throws FileNotFoundException {
		this.listener = listener;
		this.userDataClass = userDataClass;
		this.entries = null;
		this.entriesChanged = false;
		// Asset-backed indexes are always read-only, because fileName stays null.
		this.fileName = null;
		this.nbEntriesSuggestCache = -1;

		if (userDataClass == null) {
			throw new RuntimeException("error: UserDataClass cannot be null");
		}
		if (listener == null) {
			throw new RuntimeException("error: IndexListener cannot be null");
		}
		
		this.packageName = "";
		if (listener instanceof Context) {
			try {
				this.packageName = ((Context) listener).getPackageName();
			} catch (Exception e) {
				this.packageName = "";
			}
		}

		this.enableCompactIV = false;
		if (Index.staticLicenseKey == null) {
			throw new RuntimeException(
					"error: you should call initLibrary() method before instanciate Index class");
		}
		// The searcher is always created here, unlike the other constructors, so an asset index
		// always has a searcher.
		this.searcher = new IndexSearcher<T>(this, listener,
						assetFd, userDataClass, Index.staticLicenseKey, this.packageName);
		this.searcher.setHighlightPrefixSuffix("<em>", "</em>");
		this.searcher.start();
		this.nbCharsDist1 = -1;
		this.nbCharsDist2 = -1;
		this.prefix = "<em>";
		this.suffix = "</em>";
		this.rankingOrder = null;
		this.verbose = false;
		this.version = IndexVersion.ALGOLIA_SEARCH_2_2;
		this.indexLock = new Object();
	}

	@Override
	public void finalize() {
		if (this.searcher != null) {
			this.searcher.stopProcessing();
			this.searcher = null;
		}
	}

	/**
	 * After stop, the index behaves as unloaded. Searches return empty results, and a successful
	 * publish creates a new searcher.
	 */
	public void stop() {
		if (this.searcher != null) {
			this.searcher.stopProcessing();
			this.searcher = null;
		}
	}

	/**
	 * Gets a description of the index.
	 * the returned description is not normative, it is only used for about popup.
	 * applications are not supposed to parse it.
	 * 
	 * @return a description of the index
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		if (this.fileName == null)
			builder.append("Index loaded from asset/InputStream");
		else {
			builder.append("Index loaded from file:");
			builder.append(this.fileName);
		}
		builder.append(", nbEntries:");
		builder.append(this.getNbPublishedEntries());
		return builder.toString();
	}

	int getObjectsClassVersion() {
		synchronized (this) {
			if (this.searcher == null)
				return 0;
			return this.searcher.getObjectsClassVersion();
		}
	}
	
	/**
	 * Sets the content of a UserObject.
	 * You can insert a completely new UserObject in the index.
	 * Setting a UserObject whose UID already exists replaces the existing record.
	 * To delete an UserObject, use removeEntryByUID()
	 * @param userData
	 *            The UserObject to store
	 */
	public void setEntry(T userData) {
		// A null fileName is the read-only marker. It is set by the InputStream and
		// AssetFileDescriptor constructors, and every mutating method checks it first.
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		// The map is filled lazily from the published index on the first edit, so setEntry only
		// adds to or replaces the existing records.
		synchronized (this) {
			if (this.entries == null) {
				_initEntries();
			}
			final String uid = userData.getUID();
			// The UID is the map key, so a duplicate UID replaces the previous object.
			this.entries.put(uid, userData);
			this.entriesChanged = true;
		}
	}

	/**
	 * Removes an UserObject
	 * @param uid
	 *            the unique identifier of the UserObject to remove
	 */
	public void removeEntryByUID(String uid) {
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		synchronized (this) {
			if (this.entries == null) {
				_initEntries();
			}
			this.entries.remove(uid);
			this.entriesChanged = true;
		}
	}

	/**
	 * Removes all the records but does not apply changes until the call to publishChanges()
	 */
	public void removeAllEntries() {
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		// Installs an empty map instead of loading the published entries. Publishing then writes
		// an empty index, and revertChanges brings the published data back.
		synchronized (this) {
			this.entriesChanged = true;
			this.entries = new HashMap<String, T>();
		}
	}

	/**
	 *
	 * @return a boolean indicating whether there is an update colled to publishChanges() unapplied or not
	 */
	public boolean hasChanges() {
		return this.entriesChanged;
	}

	/**
	 * Tells the client of the version of the Algolia Search Format format to generate,
	 * useful to ensure compatibility with client application
	 * @param version
	 *            The requested version
	 */
	public void setPublishFormat(IndexVersion version) {
		this.version = version;
	}

	/**
	 * Tell the library to publish the changes made with setEntry(UserObject uo) / removeEntryByUID() calls
	 * @return false if the index could not be written, true otherwise
	 */
	public boolean publishChanges() {
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		// With no pending edits nothing is written, and true is returned without touching the
		// file.
		if (!this.entriesChanged) return true;
		synchronized (this.indexLock) {
			return this._index();
		}
	}

	/**
	 * Same as publishChanges but in the background
	 */
	public void publishChangesInBackground() {
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		// With no pending edits no task is started and publishChangesResult is never called.
		if (this.entriesChanged) {
			new PublishIndexTask().execute();
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both the source and the target
	 * stream. If read or write throws, neither stream is closed here.
	 */
	public static void copyResourceToFile(InputStream is, String fileName) throws IOException {
		final FileOutputStream fos = new FileOutputStream(fileName);
		final byte[] buffer = new byte[1024];
		int size;
		while (true) {
			size = is.read(buffer, 0, 1024);
			if (size < 0)
				break;
			fos.write(buffer, 0, size);
		}
		is.close();
		fos.close();
	}	

	/**
	 * Revert the changes to the index. All changes that have not been
	 * published will be lost
	 */
	public void revertChanges() {
		synchronized (this) {
			if (this.fileName == null){
				throw new RuntimeException("Read-only index: modifications forbidden");
			}
			// Clearing entries makes the next edit or read reload from the published searcher.
			// Unpublished edits are discarded.
			if (this.entriesChanged) {
				this.entriesChanged = false;
				this.entries = null;
			}
		}
	}

	/**
	 * Takes effect only on the next _index call, because the writer reads the flag when it is
	 * created.
	 */
	void increaseCompression(boolean enable) {
		this.enableCompactIV = enable;
	}

	/**
	 * Set the number of results cached in memory for the active suggest query
	 * This function allows to avoid calculating same queries all the time
	 *
	 * @param size
	 *            the number of results
	 */
	public void setHitsCacheSize(int size) {
		// -1 keeps the writer's default. The value is applied at publish time, not to the current
		// searcher.
		this.nbEntriesSuggestCache = size;
	}

	/**
	 * Asynchronous version of the search method.
	 * The result is returned using the IndexListener.searchResult callback.
	 *
	 * @param query
	 *            The query to launch
	 */
	public void asyncSearch(SearchQuery query) {
		// With no loaded index, the listener is called right away on the caller's thread with an
		// empty result. A loaded index answers through the searcher's worker instead.
		synchronized (this) {
			if (this.searcher == null) {
				if (this.listener != null) {
					this.listener.searchResult(this, new SearchResult<T>(0), query);
				}
			}
			if (this.searcher != null) {
				this.searcher.search(query);
			}
		}
	}

	/**
	 * Asynchronous version of the search method.
	 * The result is returned using the IndexListener.searchResult callback.
	 * In this search method, user can customize the IndexListener used.
	 *
	 * @param query
	 *            The query to launch
	 */
	public void asyncSearch(SearchQuery query, IndexListener<T> l) {
		synchronized (this) {
			if (this.searcher == null) {
				if (l != null) {
					l.searchResult(this, new SearchResult<T>(0), query);
				}
			}
			if (this.searcher != null) {
				this.searcher.search(query, l);
			}
		}
	}

	/**
	 * Suggest for users using the published index
	 *
	 * @param query
	 *            user query to perform : <br/>
	 *            "a surrounded string with quotes must matched exactly" <br/>
	 *            +mandatory<br/>
	 *            -forbiden <br/>
	 *            Just put one of those operator before a word to change his
	 *            mechanisme<br/>
	 *            You can separate filters.
	 *            <ul>
	 *            <li>q.filters("type:mobile +(tag:android OR tag:ios) -version:1.0")</li>
	 *            <li>q.filters("type:mobile").filters("+(tag:android OR tag:ios) -version:1.0")</li>
	 *            </ul>
	 *
	 * @return the result of the query, or null if the query failed
	 */
	public SearchResult<T> search(final SearchQuery query) {
		synchronized (this) {
			SearchResult<T> res = null;
			// An unloaded index gives an empty result, while a failed query gives null. Callers
			// need to handle both.
			if (this.searcher == null)
				return new SearchResult<T>(0);
			try {
				res = this.searcher.searcher().search(query);
			} catch (final InstantiationException e) {
				Log.e("AlgoliaSearch", "Suggest query was canceled:"
						+ (e.getMessage() == null ? "" : e.getMessage())
						+ "(Class should be public with an empty constructor)");
			} catch (final Exception e) {
				e.printStackTrace();
				Log.e("AlgoliaSearch",
						"Suggest query was canceled:"
								+ (e.getMessage() == null ? "" : e.getMessage()));
			}
			return res;
		}
	}

	/**
	 * Performs a batch of queries, calling the default listener at the end.
	 * @param queries The queries to execute
	 */
	public void batchSearch(List<SearchQuery> queries) {
		synchronized (this) {
			if (this.searcher == null) {
				if (this.listener != null) {
					this.listener.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
				}
			}
			if (this.searcher != null) {
				this.searcher.batchSearch(queries);
			}
		}
	}

	/**
	 * Performs a batch of queries, calling a custom IndexListener at the end.
	 * @param queries The queries to execute
	 */
	public void batchSuggest(List<SearchQuery> queries, IndexListener<T> l) {
		synchronized (this) {
			if (this.searcher == null) {
				if (l != null) {
					l.batchSearchResults(this, new ArrayList<SearchResult<T>>(), queries);
				}
			}
			if (this.searcher != null) {
				this.searcher.batchSearch(queries, l);
			}
		}
	}

	/**
	 * Compute highlighted text
	 *
	 * @param userQuery
	 *            the matched user query
	 * @param hit
	 *            a valid hit
	 * @return a string that can be printed with the corresponding formating.
	 */
	public HighlightResult highlight(String userQuery, Hit<T> hit) {
		if (userQuery == null)
			throw new RuntimeException("Cannot highlight an empty String");
		if (hit == null)
			throw new RuntimeException("Null hit passed to highlight method");
		synchronized (this) {
			// Returns null when no index is loaded. The null checks above run first even in that
			// case.
			HighlightResult str = null;
			if (this.searcher != null) {
				str = this.searcher.highlight(userQuery, hit);
			}
			return str;
		}
	}

	/**
	 * Computes a highlighted snippet of a valid hit based on a userQuery
	 *
	 * @param userQuery
	 *            the matched user query
	 * @param hit
	 *            a valid hit
	 * @return a string that can be printed with the corresponding formatting.
	 */
	public HighlightResult computeHighlightedSnippet(String userQuery, Hit<T> hit, int nbWordsInSnippet) {
		if (userQuery == null)
			throw new RuntimeException("Cannot compute snippet on an empty String");
		if (hit == null)
			throw new RuntimeException("Null hit passed to computeHighlightedSnippet method");
		synchronized (this) {
			HighlightResult res = null;
			if (this.searcher != null) {
				res = this.searcher.computeHighlightedSnippet(userQuery, hit, nbWordsInSnippet);
			}
			return res;
		}
	}

	/**
	 * Set the number of allowed typos in the query
	 *
	 * For exemple setting [5, 8] for nbCharsDist1 and nbCharsDist2 will
	 * tolerate :
	 * <ul>
	 * <li>4 letters words : no typo</li>
	 * <li>5,6,7 letters words : One typo authorized</li>
	 * <li>8+ letters words : Two typos authorized</li>
	 * </ul>
	 *
	 * @param nbCharsDist1
	 *            minimum word size to allow one typo
	 * @param nbCharsDist2
	 *            minimum word size to allow two typos
	 */
	public void setMinWordSizeForApprox(int nbCharsDist1, int nbCharsDist2) {
		// The values are stored as well as forwarded, so a searcher created by a later publish
		// inherits them.
		synchronized (this) {
			this.nbCharsDist1 = nbCharsDist1;
			this.nbCharsDist2 = nbCharsDist2;
			if (this.searcher != null)
				this.searcher.setMinWordSizeForApprox(nbCharsDist1, nbCharsDist2);
		}
	}

	/**
	 * Set the prefix and suffix to use for highlight (default <em> and </em>)
	 *
	 * @param prefix prefix string to show around highlighted advanced
	 * @param suffix Suffix string to shows around highlighted advanced
	 */
	public void setHighlightPrefixSuffix(String prefix, String suffix) {
		synchronized (this) {
			this.prefix = prefix;
			this.suffix = suffix;
			if (this.searcher != null)
				this.searcher.setHighlightPrefixSuffix(prefix, suffix);
		}
	}

	/**
	 * You can change the behaviur of the sort for the ranking defining sort Criteria
	 *
	 * @param sortCriteria the ranking criteria, in the order they are applied
	 */
	public void setRankingOrder(List<RankingCriteria> sortCriteria) {
		synchronized (this) {
			this.rankingOrder = sortCriteria;
			if (this.searcher != null) {
				this.searcher.setRankingOrder(sortCriteria);
			}
		}
	}

	/**
	 *
	 * Print Debug message if verbose is true
	 *
	 * @param verbose Display debug mesages or not
	 */
	public void setDebug(boolean verbose) {
		synchronized (this) {
			this.verbose = verbose;
			if (this.searcher != null) {
				this.searcher.setDebug(verbose);
			}
		}
	}

	/**
	 * Gets the number of published entries in this index
	 * @return the number of published entries
	 */
	public int getNbPublishedEntries() {
		synchronized (this) {
			if (this.searcher == null)
				return 0;
			return this.searcher.nbEntries();
		}
	}

	/*
	 * Load all published entries on demand
	 */
	private void _initEntries() {
		// Loads the published entries. The callers hold the monitor, so no publish can drop the map
		// between their null check and their use of it.
		try {
			final HashMap<String, T> dict;
			int nbEntries = 0;
			SyncIndexSearcher<T> localSearcher = null;
			synchronized (this) {
				// With no published searcher, for example a file that did not exist yet at
				// construction, nbEntries stays 0. The loop never touches the null localSearcher,
				// so edits start from an empty map.
				if (this.searcher != null) {
					if (Index.staticLicenseKey == null) {
						throw new RuntimeException(
								"error: you should call initLibrary() method before instanciate Index class");
					}
					localSearcher = new SyncIndexSearcher<T>(this.searcher.searcher(), Index.staticLicenseKey, this.packageName);
					nbEntries = localSearcher.nbEntries();
				}
			}
			dict = new HashMap<String, T>(nbEntries);
			for (int i = 0; i < nbEntries; i++) {
				final T userData = localSearcher.getEntry(i);
				final String uid = userData.getUID();
				dict.put(uid, userData);
			}
			synchronized (this) {
				// A concurrent caller may have filled entries while this one was reading. The
				// first map wins and this copy is discarded, so edits already made to it are not
				// lost.
				if (this.entries != null) return;
				this.entries = dict;
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create an HashMap of all the published objects indexed by their Unique Identifier
	 * @return an HashMap of objects indexed by their UID
	 */
	public Map<String, T> getAllPublishedEntriesByUID() {
		try {
			final HashMap<String, T> dict;
			int nbEntries = 0;
			SyncIndexSearcher<T> localSearcher = null;
			synchronized (this) {
				// The cached edit map is returned only when it holds no unpublished changes,
				// because then it equals the published content. Otherwise a fresh copy is read
				// from the searcher, and unpublished edits are never exposed here.
				if ((this.entries != null) && (this.entriesChanged == false))
					return new HashMap<String, T>(this.entries);
				if (this.searcher != null) {
					if (Index.staticLicenseKey == null) {
						throw new RuntimeException(
								"error: you should call initLibrary() method before instanciate Index class");
					}
					localSearcher = new SyncIndexSearcher<T>(this.searcher.searcher(), Index.staticLicenseKey, this.packageName);
					nbEntries = localSearcher.nbEntries();
				}
			}
			dict = new HashMap<String, T>(nbEntries);
			for (int i = 0; i < nbEntries; i++) {
				final T userData = localSearcher.getEntry(i);
				dict.put(userData.getUID(), userData);
			}
			return dict;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets an UserEntry from its unique identifier
	 * @param uid the unique identifier of this UserEntry
	 * @return the UserObject corresponding to the UID, or null if not found
	 */
	public T getEntryByUID(String uid) {
		synchronized (this) {
			try {
				if (this.searcher == null)
					return null;
				return this.searcher.getEntryByUID(uid);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Gets an UserEntry from its unique identifier
	 * You will get the last value assign by setEntry()/removeEntryByUID()/removeAllEntries()
	 * It will not return data present in the index
	 * @param uid the unique identifier of this UserEntry
	 * @return the UserObject corresponding to the UID, or null if not found
	 */
	public T getUnpublishedEntryByUID(String uid) {
		if (this.fileName == null){
			throw new RuntimeException("Read-only index: modifications forbidden");
		}
		synchronized (this) {
			if (this.entries == null) {
				_initEntries();
			}
			return this.entries.get(uid);
		}
	}

	// Returns false if the index could not be written, true otherwise
	private boolean _index() {
		// Builds the whole index again from the in-memory entries rather than patching the
		// existing file. The writer gets the compression flag, license key, package name and
		// format version as they are at this moment.
		final IndexWriter<T> writer = new IndexWriter<T>(this.enableCompactIV, this.userDataClass, Index.staticLicenseKey, this.packageName, this.version);

		if (this.nbEntriesSuggestCache != -1) {
			writer.setSuggestNbResults(this.nbEntriesSuggestCache);
		}
		// Snapshot and reset happen under the same monitor that setEntry/removeEntryByUID use, so
		// an edit made during the snapshot is either fully included or applied afterwards and
		// marked as a pending change.
		synchronized (this) {
			// Another publish may have consumed the changes while this call waited on indexLock.
			// In that case there is nothing to write and the call counts as success.
			if (!this.entriesChanged)
				return true;
			for (final T userObject : this.entries.values()) {
				writer.addEntry(userObject);
			}
			// The map is kept until the file is written, so a failed write keeps the
			// unpublished edits.
			this.entriesChanged = false;
		}
		// File writing runs outside the monitor, so searches and edits are not blocked during
		// compilation.
		if (!writer.compileToFile(this.fileName)) {
			synchronized (this) {
				if (this.entries != null)
					this.entriesChanged = true;
			}
			return false;
		} else { // Success
			// The old searcher keeps answering queries until the new one is started and
			// configured. Only then is it stopped.
			final IndexSearcher<T> oldSearcher = this.searcher;
			try {
				final InputStream is = new FileInputStream(this.fileName);
				this.searcher = new IndexSearcher<T>(this, this.listener, is, this.userDataClass, Index.staticLicenseKey, this.packageName);
				this.searcher.start();
				is.close();
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
			if (this.searcher == null)
				throw new RuntimeException("Could not load index in " + this.fileName);
			// A new searcher starts with its own defaults, so every setting the caller made on
			// this Index is replayed onto it. Settings still at -1 or null are skipped, which
			// leaves the searcher defaults in place.
			this.searcher.setDebug(this.verbose);
			if ((this.prefix != null) && (this.suffix != null)) {
				this.searcher.setHighlightPrefixSuffix(this.prefix, this.suffix);
			}
			if ((this.nbCharsDist1 != -1) && (this.nbCharsDist2 != -1)) {
				this.searcher.setMinWordSizeForApprox(this.nbCharsDist1, this.nbCharsDist2);
			}
			if (this.rankingOrder != null) {
				this.searcher.setRankingOrder(this.rankingOrder);
			}
			if (oldSearcher != null) {
				oldSearcher.stopProcessing();
			}
			synchronized (this) {
				// Dropping the map makes the next edit reload it from the published searcher,
				// unless an edit arrived during compilation.
				if (!this.entriesChanged)
					this.entries = null;
			}
		}
		return true;
	}
	
	// callback is not used : listener is used in background publishChangesResult
	private class PublishIndexTask extends AsyncTask<Boolean, Integer,	Boolean> {
	     @Override
		protected Boolean doInBackground(Boolean... empty)
	     {
	         // Shares indexLock with publishChanges, so a foreground and a background publish
	         // never compile to the same file at once.
	         synchronized (Index.this.indexLock) {
	        	return Index.this._index();
	         }
	     }

	     @Override
		protected void onProgressUpdate(Integer... progress)
	     {
	     }

	     @Override
		protected void onPostExecute(Boolean result)
	     {
	         // onPostExecute runs on the thread that owns the AsyncTask's main looper, not the
	         // worker. The callback receives the result of _index, which is false when the file
	         // could not be written.
	         if (Index.this.listener != null) {
	        	Index.this.listener.publishChangesResult(Index.this, Index.this.fileName, result);
	         }
	     }
	 }
}
