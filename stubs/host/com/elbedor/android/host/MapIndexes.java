/*
 * Builds, for one MapData, the user and recommendation rows of the map database and the two index
 * files. MapsStandIn.writeUlmdb calls recommendations with an open database. placeIndex and
 * boundaryIndex each write a file into the caller's work directory and return its bytes, leaving
 * the file for the caller to delete. Each place with an article gets one to three recommendations
 * per language, the count being one plus its id modulo three.
 */
package com.elbedor.android.host;

import android.database.sqlite.SQLiteDatabase;

import com.algolia.search.SearchFixtures;
import com.elbedor.android.host.algolia.SearchData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Part of the map download stand-in (MapsStandIn): the offline search indexes a map package carries,
 * &lt;prefix&gt;.idx (the places of the search stand-in's data inside the map) and &lt;prefix&gt;.bidx (the
 * boundaries), written by the offline search stand-in's tool (SearchFixtures), and the users' recommendations
 * in the map database: the sights of the map (its places with a wiki article) are recommended, in each language
 * of their articles, by some of the stand-in's users.
 */
final class MapIndexes {

    /** The users who write recommendations: hub id, name, avatar picture. */
    private static final Object[][] AUTHORS = {{9001L, "Anna", 3}, {9002L, "Ben", 12}, {9003L, "Chiara", 27}};
    /** A recommendation's text per SearchData.LANGUAGES, around the place's name. */
    private static final String[] MESSAGES = {"%s is well worth the visit.", "%s ist einen Besuch wert.",
            "%s vaut le détour.", "%s merece la visita.", "%s merita una visita."};

    private MapIndexes() {
    }

    /** Writes the user and recommendation tables of the map database. */
    static void recommendations(MapsStandIn.MapData m, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (user_hub_id INTEGER PRIMARY KEY, u_name TEXT, standardPicture INTEGER)");
        db.execSQL("CREATE TABLE recommendation (r_id INTEGER PRIMARY KEY, r_uniqueid INTEGER, author_id INTEGER, "
                + "languageDetected TEXT, date INTEGER, message TEXT, rating REAL)");
        for (Object[] author : AUTHORS) {
            db.execSQL("INSERT INTO user VALUES (?,?,?)", author);
        }
        for (SearchData.Place p : SearchData.placesInside(m.minLat, m.maxLat, m.minLng, m.maxLng)) {
            for (int lang = 0; lang < SearchData.LANGUAGES.length; lang++) {
                if (p.wikiTitles[lang] == null) {
                    continue;
                }
                String name = p.localNames[lang] != null ? p.localNames[lang] : p.name;
                // one to all of the users, by the place's id
                int authors = 1 + (int) (p.uniqueId % AUTHORS.length);
                for (int a = 0; a < authors; a++) {
                    db.execSQL("INSERT INTO recommendation (r_uniqueid, author_id, languageDetected, date, message, rating) VALUES (?,?,?,?,?,?)",
                            new Object[]{p.uniqueId, AUTHORS[a][0], SearchData.LANGUAGES[lang], 1500000000000L + (p.uniqueId * 10 + a) * 3600000L,
                                    String.format(MESSAGES[lang], name), 1 + (p.uniqueId + a) % 5});
                }
            }
        }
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
