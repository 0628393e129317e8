package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.elbedor.android.host.HostSync;
import com.elbedor.android.host.HubStandIn;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.HubTestSupport;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The sync adapters run by the host's sync manager against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HubSyncAdapterTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private HubStandIn server;
    private long userId;

    @Before
    public void setUp() throws Exception {
        server = HubTestSupport.startHub();
        // The token is fetched first and off the main thread; peekUserId is read only after that
        // call has returned.
        HostSync.offMain(new Callable<String>() {
            @Override
            public String call() {
                return ElbedorHub.getInstance().getAccessToken();
            }
        });
        userId = ElbedorHub.getInstance().peekUserId();
    }

    /**
     * Returns the first matching row and throws if the tag id is not in the local database.
     */
    private HubTag tag(long id) {
        return HubTag.query(cr, "tags._id=?", new String[]{String.valueOf(id)}, null).iterator().next();
    }

    @Test
    public void syncBringsServerDataDownAndLocalChangesUp() {
        server.grantFeature(userId, "NEWSLETTER", 1L, null);
        server.putTag(500, 1, "Vienna", "Wien");
        server.putUserTag(userId, 263, 0, false);
        JsonObject message = new JsonObject();
        message.addProperty("messageId", 77);
        message.addProperty("type", 2);
        message.addProperty("title_en", "Coffee in Vienna");
        JsonArray uniqueIds = new JsonArray();
        uniqueIds.add(900001L);
        message.add("uniqueIds", uniqueIds);
        message.addProperty("triggerId", 7);
        message.addProperty("liked", true);
        server.sendMessage(userId, message);
        // Tag 246 is read before any sync in this test, so it must already be in the local
        // database; toggling and persisting it marks it for upload.
        HubTag chosen = tag(246);
        chosen.toggleSelected(HubUserTag.UserTagUpdateSource.InterestSelectionScreen);
        chosen.persist(cr);

        // The future handed to requestSync is checked only after awaitIdle, so its being done
        // shows the requested sync finished within the 60 s wait.
        SyncObserver.SyncFuture done = new SyncObserver.SyncFuture();
        ElbedorHub.getInstance().requestSync(done);
        HostSync.awaitIdle(60000);
        assertTrue(done.isDone());

        // Download side: the user id, the granted feature, tag 500, the server-selected tag 263
        // and message 77 with its unique ids and trigger id.
        assertEquals(Long.valueOf(userId), HubUser.getSelf(cr).getHubId());
        assertEquals(1, HubUserProperty.query(cr, "properties.key=?", new String[]{"NEWSLETTER"}, null).size());
        assertEquals("Vienna", tag(500).getName());
        assertTrue(tag(263).isSelected());
        HubMessage stored = HubMessage.query(cr, "messages._id=?", new String[]{"77"}, null).iterator().next();
        assertEquals("Coffee in Vienna", stored.getTitle_en());
        assertEquals(Collections.singletonList(900001L), stored.getUniqueIds());
        assertEquals(Integer.valueOf(7), stored.getUserMessage().getTriggerId());
        // Upload side: the locally toggled tag reached the server, a timezone was sent, and no
        // user tag is left waiting for upload.
        assertTrue(server.userTags(userId).containsKey(246L));
        assertNotNull(server.timezone(userId));
        assertTrue(HubUserTag.queryForUpsync(cr).isEmpty());

        // the state of the message read back from the database goes up unchanged
        JsonObject state = server.messageStates(userId).get(77L);
        // The trigger id and liked flag sent with message 77 come back unchanged in the uploaded
        // message state.
        assertEquals(7, state.get("triggerId").getAsInt());
        assertTrue(state.get("liked").getAsBoolean());
    }

    @Test
    public void recordedEventsAreUploadedEncryptedAndDeleted() {
        // Persisting the event alone is expected to start a sync; no requestSync is made, so
        // awaitIdle just waits for it.
        new HubEvent("Map_opened", Collections.singletonMap("mapId", "4")).persist(cr);
        HostSync.awaitIdle(60000);

        List<JsonObject> events = server.events(userId);
        assertEquals(1, events.size());
        assertEquals("Map_opened", events.get(0).get("en").getAsString());
        assertEquals("4", events.get(0).getAsJsonObject("attr").get("mapId").getAsString());
        assertFalse(events.get(0).has("appVersionCode"));
        // The uploaded event must be removed from the local queue.
        assertTrue(HubEvent.queryForUpsync(cr).isEmpty());
    }

    @Test
    public void rowsWhoseWriteFailedComeDownWithTheNextSync() throws Exception {
        // the syncs below run one at a time, on this test's call
        HostSync.awaitIdle(60000);
        HostSync.enable(false);
        JsonObject message = new JsonObject();
        message.addProperty("messageId", 78);
        message.addProperty("type", 2);
        message.addProperty("title_en", "Cake in Graz");
        server.sendMessage(userId, message);
        server.putTag(501, 1, "Graz", "Graz");
        // the hub's timestamps are whole seconds: the failed sync's comes after the rows' own
        Thread.sleep(1100);
        // With host sync off, message 78 has not come down yet.
        assertTrue(HubMessage.query(cr, "messages._id=?", new String[]{"78"}, null).isEmpty());
        // A separate read-write connection to the same database file, used only to add and drop
        // the failing trigger.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("hub.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        final HubSyncAdapter adapter = new HubSyncAdapter(RuntimeEnvironment.getApplication(), true);
        Callable<Void> sync = new Callable<Void>() {
            @Override
            public Void call() {
                adapter.onPerformSync(new Account("user", "test"), new Bundle(), "hub", null, new SyncResult());
                return null;
            }
        };
        // Messages first, then tags: each pass makes the insert into one table fail for a whole
        // sync run.
        for (String table : new String[]{"messages", "tags"}) {
            // RAISE(ABORT) fails every insert into the table, and the error is expected to come
            // out of offMain as an SQLiteException.
            db.execSQL("CREATE TRIGGER failing BEFORE INSERT ON " + table + " BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            try {
                HostSync.offMain(sync);
                fail("the write into " + table + " did not fail");
            } catch (SQLiteException expected) {
            }
            // The trigger is dropped so the next table's pass can reuse the name and the final
            // sync can write.
            db.execSQL("DROP TRIGGER failing");
        }
        db.close();
        // One clean sync has to bring down both rows whose earlier write failed.
        HostSync.offMain(sync);

        assertEquals("Cake in Graz", HubMessage.query(cr, "messages._id=?", new String[]{"78"}, null).iterator().next().getTitle_en());
        assertEquals("Graz", tag(501).getName());
    }
}
