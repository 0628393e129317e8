package com.elbedor.android.host;

import com.algolia.search.SearchFixtures;
import com.elbedor.android.host.algolia.SearchData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Part of the map download stand-in (MapsStandIn): the offline search indexes a map package carries,
 * &lt;prefix&gt;.idx (the places of the search stand-in's data inside the map) and &lt;prefix&gt;.bidx (the
 * boundaries), written by the offline search stand-in's tool (SearchFixtures).
 */
final class MapIndexes {

    private MapIndexes() {
    }

    static byte[] placeIndex(MapsStandIn.MapData m, File workDir) throws IOException {
        File f = new File(workDir, m.prefix() + ".idx");
        SearchFixtures.writePlaceIndex(f, SearchData.placesInside(m.minLat, m.maxLat, m.minLng, m.maxLng));
        return Files.readAllBytes(f.toPath());
    }

    static byte[] boundaryIndex(MapsStandIn.MapData m, File workDir) throws IOException {
        File f = new File(workDir, m.prefix() + ".bidx");
        // The sample boundaries belong to the sample places' city; other maps get an empty index.
        boolean hasPlaces = !SearchData.placesInside(m.minLat, m.maxLat, m.minLng, m.maxLng).isEmpty();
        SearchFixtures.writeBoundaryIndex(f, hasPlaces ? SearchData.boundaries() : new ArrayList<SearchData.Boundary>());
        return Files.readAllBytes(f.toPath());
    }
}
