package com.algolia.search;

import android.content.res.AssetFileDescriptor;

import com.algolia.internal.CompiledIndexInterpreter;
import com.algolia.internal.InterpreterHighlightResult;
import com.algolia.internal.InterpreterHit;
import com.algolia.internal.InterpreterSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that allows you to search into an algolia index in a synchronous way.<br>
 * Several SyncIndexSearcher objects, of the same class, can share the same (read-only) indexed data, to minimize the memory usage.
 *<br><br>
 * Several set* methods allows you to configure the search results: their impact is saved into an internal class of this one.
 * It is expected that they rarely change along a given user search session. So to avoid issues, they are *not* thread safe.<br>
 */
class SyncIndexSearcher<T extends Indexable> {
    /**
     * If this boolean is set to true won't return any hit, even if the method was started
     */
    private boolean stop;
    /*
     * This class holds the data for a query/results pair
     */
    private static class CacheEntry<T extends Indexable> {
        /**
         * Holds one query/result pair. The cache stores entries at the index equal to the
         * serialized query's length, so a hit also needs an exact string match on query.
         */
        public CacheEntry(String q, SearchResult<T> r) {
            query = q;
            result = r;
        }
        public String query;
        public SearchResult<T> result;
    }
    /**
     * The interpreter of the compiled index
     */
    private CompiledIndexInterpreter searcher;
    /**
     * The index data read from an InputStream, or null when the index is loaded from a file or an asset.
     */
    private byte[] buffer;
    /**
     * Offset of the index data in the buffer
     */
    private int bufferOffset;
    /**
     * Length of the buffer
     */
    private int bufferLength;
    /**
     * The filename holding the data
     */
    private String filename;
    /**
     * A cache of the already computed results, indexed by the length of the serialized query
     */
    private List<CacheEntry<T>> cache;
    /**
     * The class that will be used to instantiate and deserialize the user data.
     */
    private Class<T> clazz;

    /**
     * Creates a new searcher, where the user data has the same Java class as the one of the SyncIndexSearcher passed in parameter.
     * If the passed SyncIndexSearcher class uses the same underlying buffer/file, it will avoid data duplication.
     * @param other the searcher whose data and user data class are reused
     * @param algoliaLicense the license key
     * @param packageName the package name of the application
     */
    public SyncIndexSearcher(final SyncIndexSearcher<T> other, final String algoliaLicense,final String packageName) {
        // Only the fields describing where the data lives are copied. A new interpreter is built
        // over the same buffer or file, so the settings from the set* methods and the cache are
        // not carried over.
        try {
            buffer = other.buffer;
            bufferOffset = other.bufferOffset;
            bufferLength = other.bufferLength;
            filename = other.filename;
            // A non-null buffer means the other searcher was built from an InputStream. Otherwise
            // it was built from a file name. A searcher built from an AssetFileDescriptor has both
            // buffer and filename null, so copying it passes a null filename here.
            if(other.buffer != null){
                searcher = new CompiledIndexInterpreter(buffer, bufferOffset, bufferLength, algoliaLicense, packageName);
            }
            else{
                searcher = new CompiledIndexInterpreter(filename, algoliaLicense, packageName);
            }
            clazz = other.clazz;
            cache = new ArrayList<CacheEntry<T>>();
        }
        catch(IOException e) {
            // IOException is checked, so it is wrapped, and constructors never declare it to
            // callers.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new searcher.
     * @param fileName the name of the file holding the previously built data. Note that this file name should be visible from the apk, with read access.
     * @param userDataClass the class of the user data that is going to be retrieved once a search is completed
     * @param algoliaLicense the license key
     * @param packageName the package name of the application
     */
    public SyncIndexSearcher(final String fileName, final Class<T> userDataClass,final String algoliaLicense,final String packageName) {
        try {
            // The data comes from a file. Leaving buffer null makes the copy constructor reopen
            // this file by name.
            buffer = null;
            bufferOffset = 0;
            bufferLength = 0;
            filename = fileName;
            searcher = new CompiledIndexInterpreter(fileName, algoliaLicense, packageName);
            clazz = userDataClass;
            cache = new ArrayList<CacheEntry<T>>();
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Creates a new searcher using a file descriptor (stored in an asset fd for instance).
     * @param asset the asset containing the previously built data. Note that this assetFileDescriptor should be visible from the apk, with read access.
     * @param userDataClass the class of the user data that is going to be retrieved once a search is completed
     * @param algoliaLicense the license key
     * @param packageName the package name of the application
     */
    public SyncIndexSearcher(final AssetFileDescriptor asset, final Class<T> userDataClass,final String algoliaLicense,final String packageName) {
        try {
            // Both buffer and filename stay null because the descriptor itself is not kept.
            buffer = null;
            bufferOffset = 0;
            bufferLength = 0;
            filename = null;
            searcher = new CompiledIndexInterpreter(asset, algoliaLicense, packageName);
            clazz = userDataClass;
            cache = new ArrayList<CacheEntry<T>>();
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new searcher using a localInputStream.
     * The whole stream is read into memory.
     * @param localInputStream the inputstream. Note that you should open it in reading mode before calling this function
     * @param userDataClass the class of the user data that is going to be retrieved once a search is completed
     * @param algoliaLicense the license key
     * @param packageName the package name of the application
     */
    public SyncIndexSearcher(final InputStream localInputStream, final Class<T> userDataClass,final String algoliaLicense,final String packageName) {
        try {

            // The stream is copied through a 1024-byte scratch array into idxBuffer, which is
            // sized up front from available().
            byte[] buff = new byte[1024];
            // The whole index must fit in this array. If the stream yields more bytes than
            // available() reported, the copy loop writes past the end and throws
            // ArrayIndexOutOfBoundsException. If it yields fewer, the tail stays zero-filled.
            byte[] idxBuffer = new byte[localInputStream.available()];

            int j=0;
            int nbBytesRead=localInputStream.read(buff);
            // read() returns -1 at end of stream. Stopping on 0 as well means a zero-byte read
            // also ends the copy.
            while(nbBytesRead > 0){
                for(int i=0;i<nbBytesRead;++i){
                    idxBuffer[j+i]=buff[i];
                }
                j += nbBytesRead;
                nbBytesRead=localInputStream.read(buff);
            }

            buffer = idxBuffer;
            bufferOffset = 0;
            // The length is the array length, not j, the count of bytes actually read. Copies of
            // this searcher reuse this offset and length.
            bufferLength = buffer.length;
            searcher = new CompiledIndexInterpreter(buffer, algoliaLicense, packageName);

            clazz = userDataClass;
            cache = new ArrayList<CacheEntry<T>>();
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Controls the maximum number of allowed typos per word in the query as a function of their length.<br><br>
     * This methode is not thread safe. Moreover, it invalidates the internal cache.
     * @param nbCharsDist1 if a word has at least this number of character, 1 typo will be tolerated 
     * @param nbCharsDist2 if a word has at least this number of character, 2 typos will be tolerated
     */
    public void setMinWordSizeForApprox(final int nbCharsDist1, final int nbCharsDist2){
        searcher.setMinWordSizeForApprox(nbCharsDist1, nbCharsDist2);
        // Cached results were computed with the old settings, so they are dropped.
        cache.clear();
    }
    /**
     * Specifies the prefix and suffix tags that will be used to enclose the matches in highlighted result.<br> 
     * This methode is not thread safe. Moreover, it invalidates the internal cache.
     * @param preftag the prefix tag
     * @param postfag the suffix tag 
     */
    public void setHighlightPrefixSuffix(final String preftag, final String postfag){
        searcher.setHighlightPrefixSuffix(preftag, postfag);
        cache.clear();
    }
    /**
     * Highlights the provided Hit, according to the previous search performed on the provided data.
     * It associates a level of confidence to the inferred: how well was the match with the previous search.
     * No internal cache is used during this operation.
     * This methode is not thread safe. However, it can be called concurrently during a given search is going on.
     * @param dataToHighlight the piece of data that is highlighted
     * @param hit the hit object containing information about the previous search
     * @return the highlighted result
     */
    public HighlightResult highlight(final String dataToHighlight, final Hit<T> hit){
        // The interpreter takes arrays, so the matched lists from the hit are copied into String
        // arrays.
        String[] matchedPrefixes = new String[hit.matchedPrefixes.size()];
        for(int i=0;i<hit.matchedPrefixes.size();++i) matchedPrefixes[i] = hit.matchedPrefixes.get(i);

        String[] matchedWords = new String[hit.matchedWords.size()];
        for(int i=0;i<hit.matchedWords.size();++i) matchedWords[i] = hit.matchedWords.get(i);

        InterpreterHighlightResult ihr = searcher.highlight(dataToHighlight, matchedPrefixes, matchedWords, hit._matchedWordSequence);
        HighlightResult.Level level = HighlightResult.Level.NO_MATCH;
        // The level starts at NO_MATCH. It becomes PARTIAL_MATCH for any matched query word, and
        // FULL_MATCH when the count equals prefixes plus words. For example, 1 prefix and 2 words
        // with 3 matched gives FULL_MATCH. With no matched prefixes or words and 0 matched, the
        // second test also gives FULL_MATCH.
        if(ihr.queryWordsMatched > 0) level = HighlightResult.Level.PARTIAL_MATCH;
        if(ihr.queryWordsMatched == matchedPrefixes.length + matchedWords.length) level = HighlightResult.Level.FULL_MATCH; 

        return new HighlightResult(ihr.highlightedText, level, ihr.queryWordsMatched);
    }

    /**
     * Highlights the provided Hit, according to the previous search performed on the provided data.
     * It adds underlying logic to return a truncated string including the hit with a limited number of words.
     * It associates a level of confidence to the inferred: how well was the match with the previous search.
     * No internal cache is used during this operation.
     * This methode is not thread safe. However, it can be called concurrently during a given search is going on. 
     * @param dataToHighlight the piece of data that is highlighted
     * @param hit the hit object containing information about the previous search
     * @param nbWordsCloseMatch the number of words in the snippet
     * @return the highlighted result
     */
    public HighlightResult computeHighlightedSnippet(final String dataToHighlight, final Hit<T> hit, final int nbWordsCloseMatch){
        String[] matchedPrefixes = new String[hit.matchedPrefixes.size()];
        for(int i=0;i<hit.matchedPrefixes.size();++i) matchedPrefixes[i] = hit.matchedPrefixes.get(i);

        String[] matchedWords = new String[hit.matchedWords.size()];
        for(int i=0;i<hit.matchedWords.size();++i) matchedWords[i] = hit.matchedWords.get(i);

        // Same as highlight, but nbWordsCloseMatch limits the snippet's word count.
        InterpreterHighlightResult ihr = searcher.computeHighlightedSnippet(dataToHighlight, matchedPrefixes, matchedWords, nbWordsCloseMatch, hit._matchedWordSequence);

        HighlightResult.Level level = HighlightResult.Level.NO_MATCH;
        if(ihr.queryWordsMatched > 0) level = HighlightResult.Level.PARTIAL_MATCH;
        if(ihr.queryWordsMatched == matchedPrefixes.length + matchedWords.length) level = HighlightResult.Level.FULL_MATCH; 

        return new HighlightResult(ihr.highlightedText, level, ihr.queryWordsMatched);
    }

    /**
     * Returns the number of indexed entries in the underlying database
     * @return the number of indexed entries in the underlying database
     */
    public int nbEntries(){ return searcher.nbEntries(); }


    /**
     * Returns the i-th user data.
     * @param ith the number of the entry to fetch
     * @return the specified user data
     */
    public T getEntry(final int ith) throws IOException, IllegalAccessException, InstantiationException{
        T userData;
        final Deserializer des = searcher.getIthEntry(ith);
        // Returns null when there is no entry or no user data class, so no instance is created.
        if(des == null || clazz == null) userData = null;
        else {
            // newInstance requires a public no-argument constructor on clazz. Failures surface as
            // the declared reflective exceptions.
            userData = clazz.newInstance();
            userData.deserialize(des, searcher.getClassVersion());
            //if the binary version is below 6, it means that it's a compiled old Algolia index
			//The generator won't know if you want to useing an old user data class. We let you the job of converting the content.
            if(userData instanceof IndexableLegacy && searcher.getBinaryVersion() < 6){
        		IndexableLegacy specialObjet = (IndexableLegacy)userData;
        		String content = searcher.getIthEntryName(ith);
        		specialObjet.convertFromAlgoliaV1(content);
                }
            }
        return userData;
        }
    /**
     * Returns the name of the i-th object (as specified when indexing)
     * @param ith the number of the entry to fetch
     * @return the name of the specified user data
     */
    public String getEntryName(final int ith) throws IOException, IllegalAccessException, InstantiationException{
        return searcher.getIthEntryName(ith);
    }

    /**
     * Returns the user data of the object having the specified uid.
     * @param uid the uid of the object, should be of the same type as the one used during indexation
     * @return the specified user data
     */
    public T getEntryByUID(final String uid) throws IOException, IllegalAccessException, InstantiationException{
        T userData;
        final Deserializer des = searcher.getEntryByUID(uid);
        // Same null rule and legacy conversion as getEntry, looked up by uid instead of position.
        if(des == null || clazz == null) userData = null;
        else {
            userData = clazz.newInstance();
            userData.deserialize(des, searcher.getClassVersion());
            //if the binary version is below 6, it means that it's a compiled old Algolia index
			//The generator won't know if you want to useing an old user data class. We let you the job of converting the content.
            if(userData instanceof IndexableLegacy && searcher.getBinaryVersion() < 6){
        		IndexableLegacy specialObjet = (IndexableLegacy)userData;
        		String content = searcher.getEntryNameByUID(uid);
        		specialObjet.convertFromAlgoliaV1(content);
            }
        }
        return userData;
    }
    /**
     * Returns the content of the object having the specified uid.
     * @param uid the uid of the object, should be of the same type as the one used during indexation
     * @return the content of the specified user data
     */
    public String getEntryNameByUID(final String uid) throws IOException, IllegalAccessException, InstantiationException{
        return searcher.getEntryNameByUID(uid);
    }


    /**
     * Specifies the way of how to sort the retrieved hits.<br>
     * This methode is not thread safe.<br>
     * And it invalidates the internal cache.
     * @param rankingCriterias the critierias in the sorting order
     */
    public void setRankingOrder(final List<RankingCriteria> rankingCriterias){
        // The first pass only sizes the array. POSITION_OF_FIRST_MATCHED_WORD takes two slots, so
        // three criteria that include it give nb = 4.
        int nb = 0;
        for(final RankingCriteria c : rankingCriterias){
            if(c == RankingCriteria.POSITION_OF_FIRST_MATCHED_WORD) nb += 2;
            else nb++;
        }
        final int[] tmp = new int[nb];
        int idx = 0;
        for(final RankingCriteria c : rankingCriterias){
            switch(c){
                case NUMBER_OF_TYPOS: tmp[idx++] = 0; break;
                case POSITION_OF_FIRST_TYPO: tmp[idx++] = 1; break;
                // This criterion expands to interpreter codes 2 then 6, in that order. The other
                // criteria map one-to-one to codes 0, 1, 3, 4 and 5.
                case POSITION_OF_FIRST_MATCHED_WORD: tmp[idx++] = 2; tmp[idx++] = 6; break;
                case PROXIMITY: tmp[idx++] = 3; break;
                case SCORE_INDEXING_TIME: tmp[idx++] = 4; break;
                case SCORE_GEO_DISTANCE: tmp[idx++] = 5; break;
                // Reached for any criterion not listed here. The exception is thrown before the
                // interpreter or the cache is touched.
                default: throw new UnsupportedOperationException();
            }
        }
        searcher.setRankingOrder(tmp);
        cache.clear();
    }


    /**
     * Stops the current search: it will return null instead of hits, even if it was launched.
     */
    public void stop() {
        // The flag is checked in search after the interpreter returns, so a stopped search yields
        // null even if the interpreter finished. search() resets it to false at its start, so a
        // stop issued before search begins has no effect on that search.
        stop = true;
        searcher.stop();
    }

    /**
     * The main method of this class: performs the search defined in the SearchQuery object passed in parameter.<br>
     * The configuration settings of this current object are applied (set* methods).
     * @param query the query to perform
     * @return the results, encapsulated into a SearchResult object, or null if the search was stopped
     */
    public SearchResult<T> search(final SearchQuery query) throws IllegalAccessException, InstantiationException {
        try {
        	
        	// The lock makes concurrent searches, and their shared interpreter settings and cache,
        	// run one at a time. The set* methods and stop do not take this lock.
        	synchronized(this)
        	{
        		stop = false;
        		// Convert the query in a string to look it up in the cache and check if we have already did the computation
        		final String querySerialized = query.toString();
        		// A cache slot is keyed by query length, so each length keeps only the most recent
        		// query. A query of length 5 hits only if slot 5 holds the identical string.
        		if(cache.size() > querySerialized.length()){
        			if(cache.get(querySerialized.length()).query.equals(querySerialized)){
        				return cache.get(querySerialized.length()).result;
        			}
        		}

        		// Convert list of orTag lists to arrays, skipping null tags
        		int[] orTagsField = null;
        		// The OR tags are flattened into parallel arrays, with orTagsField[k] holding the
        		// group index of orTags[k]. For groups [[a,null],[b]] this gives fields [0,1] and
        		// tags [a,b]. Null groups and null tags are skipped.
        		String[] orTags = null;
        		if(query.getORTags() != null){
        			int s = 0;
        			for(int i=0;i<query.getORTags().size();++i){
        				final List<String> l = query.getORTags().get(i);
        				if(l != null){
        					for(int j=0;j<l.size();++j){
        						if(l.get(j) != null) ++s;
        					}
        				}
        			}
        			// The first pass counted non-null tags so that both arrays are sized exactly.
        			orTagsField = new int[s];
        			orTags = new String[s];
        			int idx = 0;
        			for(int i=0;i<query.getORTags().size();++i){
        				final List<String> l = query.getORTags().get(i);
        				if(l != null){
        					for(int j=0;j<l.size();++j){
        						if(l.get(j) != null){
        							orTagsField[idx] = i;
        							orTags[idx] = l.get(j);
        							++idx;
        						}
        					}
        				}
        			}
        		}
        		// AND tags are compacted the same way. They stay null when the query has none, and
        		// the null is passed on to the interpreter.
        		String[] tags = null;
        		if(query.getTags() != null){
        			final List<String> qTags = query.getTags();
        			int s=0;
        			for(int i=0;i<qTags.size();++i) { if(qTags.get(i) != null) ++s; }
        			tags = new String[s];
        			int idx=0;
        			for(int i=0; i<qTags.size();++i){
        				if(qTags.get(i) != null) { tags[idx++] = qTags.get(i); }
        			}
        		}
        		// detect if a suggest is needed
        		if(query.getNbHitsPerPage() == 0 && query.getMaxHitsToRetrieve() > 0){
        			searcher.setNbHits(query.getMaxHitsToRetrieve());

        			//note that we could share the same code with the "classical" search,
        			//since we have many parameters unused here this would be really ugly
        			InterpreterHit[] tmp;
        			// PREFIX_ON_ALL_WORDS sets only the all-words flag, leaving the last-word flag
        			// as an earlier query set it.
        			if( query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS ) searcher.suggestEnablePrefixOnAllWords(true);
        			else if( query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX ) {
        				searcher.suggestEnablePrefixOnAllWords(false);
        				searcher.suggestEnablePrefixOnLastWord(false);
        			}
        			else if( query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD ) {
        				searcher.suggestEnablePrefixOnAllWords(false);
        				searcher.suggestEnablePrefixOnLastWord(true);
        			}
        			String qStr = query.getQueryString();
        			// A null query string is searched as an empty string.
        			if(qStr == null) qStr = "";
        			if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH ){
        				tmp = searcher.suggestBoth(qStr, query.getAroundLatitude(), query.getAroundLongitude(), 
        						query.getAroundRadius(), tags, orTagsField, orTags, 
        						query.getP1Latitude(), query.getP1Longitude(),
        						query.getP2Latitude(), query.getP2Longitude());
        			}
        			else if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC ){
        				tmp = searcher.suggestAround(qStr, query.getAroundLatitude(), query.getAroundLongitude(), 
        						query.getAroundRadius(), tags, orTagsField, orTags);
        			}
        			else if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX ){
        				tmp = searcher.suggestBoundingBox(qStr, query.getP1Latitude(), query.getP1Longitude(),
        						query.getP2Latitude(), query.getP2Longitude(), tags, orTagsField, orTags);
        			}
        			else{ //none
        				tmp = searcher.suggest(qStr, tags, orTagsField, orTags);
        			}

        			// Checked after the interpreter returns and before the result is cached, so a
        			// stopped search is neither returned nor cached.
        			if(stop) return null;

        			final SearchResult<T> res = new SearchResult<T>(tmp.length);

        			//now, we construct the user dataset
        			final int classVersion = searcher.getClassVersion();
        			for(final InterpreterHit h : tmp){
        				// A hit with no stored user data, or a searcher with no class, produces a
        				// Hit whose user data is null.
        				if(h.userData == null || clazz == null) {
        					res.hits.add(new Hit<T>(h.score, h.distance, h.geoDistance, h.firstApproxPosition, null, h.matchedWords, h.matchedPrefixes, 
        							h.proximityDistance, h.firstMatchedWord, h.matchedWordSequence,h.nbExactWords));
        				}
        				else{
        					final T userData =  clazz.newInstance();
        					userData.deserialize(h.userData, classVersion);
                            //if the binary version is below 6, it means that it's a compiled old Algolia index
                			//The generator won't know if you want to useing an old user data class. We let you the job of converting the content.
                            if(userData instanceof IndexableLegacy && searcher.getBinaryVersion() < 6){
                        		IndexableLegacy specialObjet = (IndexableLegacy)userData;
                        		String content = h.content;
                        		specialObjet.convertFromAlgoliaV1(content);
                                }
        					res.hits.add(new Hit<T>(h.score, h.distance, h.geoDistance, h.firstApproxPosition, userData, h.matchedWords, h.matchedPrefixes, 
        							h.proximityDistance, h.firstMatchedWord, h.matchedWordSequence, h.nbExactWords));
        				}            
        			}

        			// The cache list grows with empty placeholders up to the query's length, so
        			// its size tracks the longest query seen. Placeholders have an empty query and
        			// a null result.
        			while (cache.size() < querySerialized.length() + 1)
        			{
        				cache.add(new CacheEntry<T>("", null));
        			}
        			CacheEntry<T> c = cache.get(querySerialized.length());
        			c.query = querySerialized; c.result = res;
        			return res;
        		}

        		// set the various parameters:
        		if( query.getMaxHitsToRetrieve() == 0) { searcher.setLimitSearchQuery(false); }
        		else { searcher.setLimitSearchQuery(true); searcher.setNbHits(query.getMaxHitsToRetrieve());}
        		// Same prefix handling as the suggest path, using the search variants of the
        		// flags.
        		if(query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_ALL_WORDS) { searcher.searchEnablePrefixOnAllWords(true); }
        		else if(query.getQueryStringType() == SearchQuery.StringQueryType.NO_PREFIX) {
        			searcher.searchEnablePrefixOnAllWords(false);
        			searcher.searchEnablePrefixOnLastWord(false);
        		}
        		else if(query.getQueryStringType() == SearchQuery.StringQueryType.PREFIX_ON_LAST_WORD) {
        			searcher.searchEnablePrefixOnAllWords(false);
        			searcher.searchEnablePrefixOnLastWord(true);
        		}

        		String qStr = query.getQueryString();
        		
        		if(qStr == null) qStr = "";
        		InterpreterSearchResult isr;
        		if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.BOTH ){
        			isr = searcher.searchBoth(qStr, query.getAroundLatitude(), query.getAroundLongitude(), 
        					query.getAroundRadius(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, orTagsField, orTags, 
        					query.getP1Latitude(), query.getP1Longitude(),
        					query.getP2Latitude(), query.getP2Longitude());
        		}
        		else if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.AROUND_LOC ){
        			isr = searcher.searchAround(qStr, query.getAroundLatitude(), query.getAroundLongitude(), 
        					query.getAroundRadius(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, orTagsField, orTags);
        		}
        		else if( query.getGeolocQueryType() == SearchQuery.GeolocQueryType.INSIDE_BOUNDING_BOX ){
        			isr = searcher.searchBoundingBox(qStr, query.getP1Latitude(), query.getP1Longitude(),
        					query.getP2Latitude(), query.getP2Longitude(), query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, orTagsField, orTags);
        		}
        		else{ //none
        			isr = searcher.search(qStr, query.getNbHitsPerPage(), query.getPageToRetrieve(), tags, orTagsField, orTags);
        		}

        		// The same stop check as on the suggest path.
        		if(stop) return null;

        		final SearchResult<T> res = new SearchResult<T>(isr.hits.length);

        		//now, we construct the user dataset
        		final int classVersion = searcher.getClassVersion();
        		for(final InterpreterHit h : isr.hits){
        			if(h.userData == null || clazz == null) {
        				res.hits.add(new Hit<T>(h.score, h.distance, h.geoDistance, h.firstApproxPosition, null, h.matchedWords, h.matchedPrefixes, 
        						h.proximityDistance, h.firstMatchedWord, h.matchedWordSequence,h.nbExactWords));
        			}
        			else{
        				final T userData =  clazz.newInstance();
        				userData.deserialize(h.userData, classVersion);
        				//if the binary version is below 6, it means that it's a compiled old Algolia index
            			//The generator won't know if you want to useing an old user data class. We let you the job of converting the content.
                        if(userData instanceof IndexableLegacy && searcher.getBinaryVersion() < 6){
                    		IndexableLegacy specialObjet = (IndexableLegacy)userData;
                    		String content = h.content;
                    		specialObjet.convertFromAlgoliaV1(content);
                            }

        				res.hits.add(new Hit<T>(h.score, h.distance, h.geoDistance, h.firstApproxPosition, userData, h.matchedWords, h.matchedPrefixes, 
        						h.proximityDistance, h.firstMatchedWord, h.matchedWordSequence, h.nbExactWords));
        			}            
        		}
        		// Same cache growth and overwrite as the suggest path. Page and per-page values
        		// are part of the serialized query, so different pages use different keys.
        		while (cache.size() < querySerialized.length() + 1)
        		{
        			cache.add(new CacheEntry<T>("", null));
        		}
        		CacheEntry<T> x = cache.get(querySerialized.length());
        		x.query = querySerialized; x.result = res;
        		return res;
        	}
            
        }
        catch(IOException e) {
            // Only IOException is wrapped. The reflective exceptions propagate as declared.
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the version of the previously built class.
     * @return the version of the previously built class
     */
    public int getObjectsClassVersion(){ return searcher.getClassVersion(); }
}
