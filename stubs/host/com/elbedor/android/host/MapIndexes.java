package com.elbedor.android.host;

import com.elbedor.android.host.algolia.IndexFile;

import java.io.File;

/**
 * Part of the map download stand-in (MapsStandIn): the offline search indexes a map package carries,
 * &lt;prefix&gt;.idx (places) and &lt;prefix&gt;.bidx (boundaries), in the format of the offline search
 * stand-in (algolia.IndexFile).
 */
final class MapIndexes {

    private MapIndexes() {
    }

    static byte[] placeIndex(int mapId, File workDir) {
        return empty();
    }

    static byte[] boundaryIndex(int mapId, File workDir) {
        return empty();
    }

    private static byte[] empty() {
        IndexFile file = new IndexFile();
        file.binaryVersion = 7;
        return file.toBytes();
    }
}
