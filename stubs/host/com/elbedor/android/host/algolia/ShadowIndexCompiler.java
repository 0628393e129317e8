package com.elbedor.android.host.algolia;

import com.algolia.internal.IndexCompiler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the index writer of the closed native library "algoliasearch" (the natives of
 * com.algolia.internal.IndexCompiler) under Robolectric: collects the entries and writes them in
 * the format of {@link IndexFile}, which ShadowCompiledIndexInterpreter reads.
 * The binary version written is 7, or 3 + the code given to saveForOldVersions (1.0 = 0 ... 2.2 = 4).
 */
@Implements(IndexCompiler.class)
public class ShadowIndexCompiler {

    private IndexFile file;

    @Implementation
    protected void init(boolean useCompactPV, int defaultHeaderValue, String developerToken, String applicationId) {
        file = new IndexFile();
        file.binaryVersion = 7;
        file.classVersion = defaultHeaderValue;
    }

    @Implementation
    protected void deinit() {
        file = null;
    }

    @Implementation
    protected void addEntry(String[] attributes, String entryName, int defaultOrder, byte[] serializedValue,
                            float latitude, float longitude, String[] tags) {
        IndexFile.Entry e = new IndexFile.Entry();
        e.name = entryName;
        e.defaultOrder = defaultOrder;
        e.latitude = latitude;
        e.longitude = longitude;
        e.attributes = attributes == null ? new String[0] : attributes.clone();
        e.tags = tags == null ? null : tags.clone();
        e.userData = serializedValue == null ? null : serializedValue.clone();
        file.entries.add(e);
    }

    @Implementation
    protected byte[] compile() {
        return file.toBytes();
    }

    @Implementation
    protected boolean compileToFileAtomically(String fileName) {
        File target = new File(fileName);
        File tmp = new File(fileName + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(file.toBytes());
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(target);
    }

    @Implementation
    protected void saveForOldVersions(int binaryVersion) {
        file.binaryVersion = 3 + binaryVersion;
    }

    @Implementation
    protected void setSuggestNbResults(int nbResults) {
        file.suggestNbResults = nbResults;
    }

    @Implementation
    protected int getBinaryVersion() {
        return file.binaryVersion;
    }
}
