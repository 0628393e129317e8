/*
 * Prepares a fresh environment for every search test and blocks the test thread until asynchronous
 * answers arrive. setUp starts a server with SearchStandIn registered on it, nulls each manager's
 * static instance, and writes the Berlin place index, boundary index and map database before
 * registering the map with MapManager. search and offMain both poll while idling Robolectric's
 * main looper, where listener callbacks and client answers are delivered, and both give up after
 * 20 seconds.
 */
package com.elbedor.android.lib.common.search;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.algolia.search.Index;
import com.algolia.search.SearchFixtures;
import com.elbedor.android.host.SearchStandIn;
import com.elbedor.android.host.StandInServer;
import com.elbedor.android.host.algolia.SearchData;
import com.elbedor.android.lib.db.OfflineCategorySingleton;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Shared setup of the search tests: the stand-ins, a downloaded map of the sample city, waits. */
final class SearchTestSupport {

    /**
     * Id under which the map is registered with MapManager.
     */
    static final int MAP_ID = 4;

    private SearchTestSupport() {
    }

    /** Fresh singletons for this test's Application, the online stand-in, the licence, the Berlin map. */
    static DownloadedMap setUp() throws Exception {
        StandInServer server = StandInServer.start();
        SearchStandIn.register(server);
        // Each listed class keeps its instance in a static field of its own type. Setting that
        // field to null makes the next getInstance build a new instance for this test's
        // Application; other static fields are left as they are.
        for (Class<?> c : new Class<?>[]{OfflineAlgoliaManager.class, OnlineAlgoliaManager.class, SearchManager.class,
                MapManager.class, OfflineCategorySingleton.class, OnlineCategorySingleton.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        OfflineAlgoliaManager.getInstance();
        // The app carries no licence key; a test gives its own.
        Index.initLibrary("test-licence");

        MapManager mm = MapManager.getInstance();
        File dir = mm.getDownloadedMapsDirectory();
        // The place index, boundary index and map database all share the base name berlin, which
        // is also the name given to the DownloadedMap.
        SearchFixtures.writePlaceIndex(new File(dir, "berlin.idx"), SearchData.places());
        SearchFixtures.writeBoundaryIndex(new File(dir, "berlin.bidx"), SearchData.boundaries());
        File ulmdb = new File(dir, "berlin.ulmdb");
        // Deleted first so that a database left over from an earlier run does not end up with a
        // second MAP_CONFIG row.
        ulmdb.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ulmdb, null);
        db.execSQL("CREATE TABLE MAP_CONFIG (VERSION INTEGER, STYLESHEET_NAME TEXT, STYLESHEET_CREATED_AT INTEGER,"
                + " CENTER_LATITUDE REAL, CENTER_LONGITUDE REAL, CORD1_LATITUDE REAL, CORD1_LONGITUDE REAL,"
                + " CORD2_LATITUDE REAL, CORD2_LONGITUDE REAL)");
        ContentValues v = new ContentValues();
        v.put("VERSION", 40);
        v.put("STYLESHEET_NAME", "original");
        v.put("STYLESHEET_CREATED_AT", 1L);
        // A centre point and two corner coordinates. Alexanderplatz and the region box used by the
        // tests lie between the two corners.
        v.put("CENTER_LATITUDE", 52.52);
        v.put("CENTER_LONGITUDE", 13.405);
        v.put("CORD1_LATITUDE", 52.33);
        v.put("CORD1_LONGITUDE", 13.08);
        v.put("CORD2_LATITUDE", 52.68);
        v.put("CORD2_LONGITUDE", 13.77);
        db.insert("MAP_CONFIG", null, v);
        DownloadedMap map = new DownloadedMap(MAP_ID, "berlin", "Berlin", "Germany", "DE");
        // update reads from the open database, so it has to run before close.
        map.update(db);
        db.close();
        map.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
        mm.addDownloadedMap(map);
        return map;
    }

    /** Runs SearchManager's search as the search screen does and waits for its answer on the main looper. */
    static Answer search(final SearchResultListenerCall call) throws Exception {
        final Answer answer = new Answer();
        call.start(new SearchResultListener() {
            @Override
            public void onResult(ElbedorSearchResult result) {
                answer.result = result;
                answer.done = true;
            }

            @Override
            public void onError(Exception e) {
                answer.error = e;
                answer.done = true;
            }
        });
        // Polls for up to 20000 ms. Each pass runs everything queued on the main looper, where the
        // listener is called, then sleeps 5 ms so background work can move on.
        long until = System.currentTimeMillis() + 20000;
        while (!answer.done && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A timeout becomes an AssertionError instead of an Answer with neither a result nor an
        // error set.
        if (!answer.done) {
            throw new AssertionError("no answer from the search");
        }
        return answer;
    }

    /** Runs blocking app code off the main thread while the main looper delivers the client's answers. */
    static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<T> f = ex.submit(work);
            long until = System.currentTimeMillis() + 20000;
            // The work may itself wait for answers posted to the main looper, so this thread keeps
            // idling the looper while the future is pending.
            while (!f.isDone() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // If the 20 s ran out, get blocks until the work ends. An exception thrown by the work
            // surfaces wrapped in an ExecutionException.
            return f.get();
        } finally {
            // shutdownNow interrupts any work still running, so the executor thread does not
            // outlive the call.
            ex.shutdownNow();
        }
    }

    static List<String> names(List<Place> places) {
        List<String> names = new ArrayList<>();
        for (Place p : places) {
            names.add(p.getName());
        }
        return names;
    }

    interface SearchResultListenerCall {
        void start(SearchResultListener listener);
    }

    /**
     * The fields are written by the listener and read by the polling loop, hence volatile. done is
     * set last, so result or error is already visible once done reads true.
     */
    static final class Answer {
        volatile boolean done;
        volatile ElbedorSearchResult result;
        volatile Exception error;
    }
}
