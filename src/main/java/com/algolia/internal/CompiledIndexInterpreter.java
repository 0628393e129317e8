/*
 * Java front end to a native search engine over a compiled index held in a byte array, a file path
 * or an Android asset descriptor. The native library is loaded when the class is initialized. Each
 * constructor resets binaryVersion to the -1 sentinel, then passes the source with
 * INSTANT_NB_RESULT and the two credentials to one of the native init methods. Searching,
 * suggesting, highlighting, entry lookup and tuning are all native calls on the same instance, and
 * finalize calls deinit once the object is collected.
 */
package com.algolia.internal;

import android.content.res.AssetFileDescriptor;

import com.algolia.search.Deserializer;

import java.io.FileDescriptor;
import java.io.IOException;

public class CompiledIndexInterpreter {
    private static final String HIGHLIGHT_PREFIX = "<b>";
    private static final String HIGHLIGHT_SUFFIX = "</b>";
    public static final int INSTANT_NB_RESULT = 10;

    private static final int MIN_CHARS_DIST1 = 3;
    private static final int MIN_CHARS_DIST2 = 7;

    static {
        System.loadLibrary("algoliasearch");
    }

    /**
     * Indexes the whole array from offset 0; a null buffer fails with NullPointerException on
     * buffer.length before native init is reached.
     */
    public CompiledIndexInterpreter(byte[] buffer, String developerToken, String applicationId) throws IOException {
        // The field keeps the array strongly reachable for this object's lifetime; the path and
        // descriptor constructors set it to null instead.
        ref = buffer;
        // -1 means the version has not been fetched yet; getBinaryVersion replaces it on its first
        // call.
        binaryVersion = -1;
        init(buffer, 0, buffer.length, INSTANT_NB_RESULT, developerToken, applicationId);
    }
    public CompiledIndexInterpreter(String path, String developerToken, String applicationId) throws IOException {
        ref = null;
        binaryVersion = -1;
        initWithFile(path, INSTANT_NB_RESULT, developerToken, applicationId);
    }
    public CompiledIndexInterpreter(AssetFileDescriptor afd, String developerToken, String applicationId) throws IOException {
        ref = null;
        binaryVersion = -1;
        // An asset descriptor can cover a slice of a larger file, so its start offset and length
        // are passed along rather than reading from position zero.
        initWithFD(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), INSTANT_NB_RESULT, developerToken, applicationId);
    }
    public CompiledIndexInterpreter(byte[] buffer, int offset, int length, String developerToken, String applicationId) throws IOException {
        ref = buffer;
        binaryVersion = -1;
        // Offset and length are not checked on the Java side; they go straight to native init
        // together with the array.
        init(buffer, offset, length, INSTANT_NB_RESULT,developerToken, applicationId);
    }
    @Override
    public void finalize() {
        deinit();
    }

    /**
     * Caches the native result on first call; if nativeGetBinaryVersion itself returned -1, the
     * cache would stay unset and every call would query native code again.
     */
    public int getBinaryVersion() {
        if (binaryVersion == -1) {
            binaryVersion = nativeGetBinaryVersion();
        }
        return binaryVersion;
    }

    public native InterpreterHighlightResult computeHighlightedSnippet(String json, String[] tagsToHighlight, String[] ignoredTerms, int maxValue, int[] boldedAttributes);
    /**
     * nbEntries, getIthEntry and getIthEntryName give index-based access, while the UID variants
     * look entries up by string; entries come back as Deserializer readers.
     */
    public native int nbEntries();
    public native Deserializer getIthEntry(int i);
    public native String getIthEntryName(int i);
    public native Deserializer getEntryByUID(String uid);
    public native String getEntryNameByUID(String uid);
    public native int getClassVersion();

    private int cPtr;
    private byte[] ref;
    private int binaryVersion;

    /**
     * Each search variant returns one InterpreterSearchResult paged by hitsPerPage and page, while
     * each suggest variant returns a bare InterpreterHit array and takes no paging arguments.
     */
    public native InterpreterSearchResult search(String query,
                                                 int hitsPerPage,
                                                 int page,
                                                 String[] tagsFilters,
                                                 int[] orTagsField,
                                                 String[] orTags
    );

    public native InterpreterHit[] suggest(
            String suggestQuery,
            String[] tagsFilters,
            int[] orTagsField,
            String[] orTags
    );

    public native InterpreterSearchResult searchAround(String query,
                        float centerLatitude, float centerLongitude,
                        int maxDistance,
                        int hitsPerPage, int page,
                        String[] tagFilters,
                        int[] orTagsField,
                        String[] orTags);

    public native InterpreterHit[] suggestAround(String query,
            float centerLatitude, float centerLongitude,
            int maxDistance,
            String[] tagFilters,
            int[] orTagsField,
            String[] orTags);

    public native InterpreterSearchResult searchBoundingBox(String query,
                            float p1Latitude, float p1Longitude,
                            float p2Latitude, float p2Longitude,
                            int hitsPerPage, int page,
                            String[] tagFilters,
                            int[] orTagsField,
                            String[] orTags);

    public native InterpreterHit[] suggestBoundingBox(String query,
            float p1Latitude, float p1Longitude,
            float p2Latitude, float p2Longitude,
            String[] tagFilters,
            int[] orTagsField,
            String[] orTags);

    /**
     * In this class these three initializers are called only from the constructors, each receiving
     * INSTANT_NB_RESULT as nbInstantResult.
     */
    native void initWithFile(String path, int nbInstantResult, String developerToken, String applicationId);
    native void initWithFD(FileDescriptor fd, long offset, long length, int nbInstantResult, String developerToken, String applicationId);
    native void init(byte[] ref, int offset, int buffSize, int nbInstantResult, String developerToken, String applicationId);
    native void deinit();
    public native void setLimitSearchQuery(boolean limitSearchQuery);
    public native void setMinWordSizeForApprox(int word1, int word2);
    public native void setHighlightPrefixSuffix(String prefix, String suffix);
    native int nativeGetBinaryVersion();
    /**
     * Argument order differs from searchBoundingBox: the point and maxDistance come first, the tag
     * arrays sit in the middle and the two further coordinate pairs come last, so callers must
     * match it exactly; suggestBoth follows the same order.
     */
    public native InterpreterSearchResult searchBoth(String query,
                        float p1Latitude,
                        float p1Longitude,
                        int maxDistance,
                        int hitsPerPage,
                        int page,
                        String[] tagFilters,
                        int[] orTagsField,
                        String[] orTags,
                        float p2Latitude,
                        float p2Longitude,
                        float p3Latitude,
                        float p3Longitude);

    public native InterpreterHit[] suggestBoth(String query,
            float p1Latitude,
            float p1Longitude,
            int maxDistance,
            String[] tagFilters,
            int[] orTagsField,
            String[] orTags,
            float p2Latitude,
            float p2Longitude,
            float p3Latitude,
            float p3Longitude);

    public native InterpreterHighlightResult highlight(String query,
            String[] tagsToHighlight,
            String[] ignoredTerms,
            int[] boldedAttributes);
    public native void stop();
    public native void setNbHits(int nbHits);
    public native void searchEnablePrefixOnAllWords(boolean prefix);
    public native void searchEnablePrefixOnLastWord(boolean prefix);
    public native void suggestEnablePrefixOnAllWords(boolean prefix);
    public native void suggestEnablePrefixOnLastWord(boolean prefix);
    public native void setRankingOrder(int[] rankingInfo);
}
