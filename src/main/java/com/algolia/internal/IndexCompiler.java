/*
 * Java handle to a native index builder. The constructor passes the compact flag, default header
 * value and credentials to native init, and entries go to addEntry with their serialized value,
 * coordinates and tags. compile returns the index as bytes, while compileToFileAtomically writes
 * it to a file and reports success as a boolean. finalize calls deinit when the object is
 * collected.
 */
package com.algolia.internal;

public class IndexCompiler {
    static {
        System.loadLibrary("algoliasearch");
    }

    public IndexCompiler(boolean useCompactVI, int defaultHeaderValue, String developerToken, String applicationId) {
        init(useCompactVI, defaultHeaderValue, developerToken, applicationId);
    }
    @Override
    public void finalize() {
        deinit();
    }


    public native void addEntry(String[] attributes,
                                           String entryName,
                                           int defaultOrder,
                                           byte[] serializedValue,
                                           float latitude,
                                           float longitude,
                                           String[] tags);

    public native byte[] compile();
    public native void saveForOldVersions(int binaryVersion);
    public native void setSuggestNbResults(int nbResults);
    public native boolean compileToFileAtomically(String fileName);
    public native int getBinaryVersion();

    native void init(boolean useCompactPV, int defaultHeaderValue, String developerToken, String applicationId);
    native void deinit();
    private int cPtr;
}
