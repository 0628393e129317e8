/*
 * Stores hub events through the content resolver, some with attributes and one without, and checks
 * four things: the joined event–attribute rows, the events queued for upload, deletion of each
 * event with its attributes, and the reset that deletes the provider's base URI.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elbedor.android.lib.hub.entities.HubEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Events stored with their attributes through the events provider, read for upload and deleted. */
@RunWith(RobolectricTestRunner.class)
public class EventsProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Gives one "event:attribute" pair per row of the join, in cursor order, separated by spaces;
     * an event with no attributes still gives one row, whose attribute name reads as "null".
     */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        Cursor c = cr.query(EventsContract.Events.buildAttributesUri(), EventsContract.Events.ProjectionWithAttributes.projection, null, null, null);
        while (c.moveToNext()) {
            rows.append(c.getString(EventsContract.Events.ProjectionWithAttributes.EVENT_NAME)).append(':')
                    .append(c.getString(EventsContract.Events.ProjectionWithAttributes.ATTRIBUTES_ATTRIBUTE_NAME)).append(' ');
        }
        c.close();
        return rows.toString().trim();
    }

    @Test
    public void eventsAreStoredWithTheirAttributesGroupedAndDeletedWithThem() {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("screen", "map");
        attributes.put("mapId", "4");
        new HubEvent("Map_opened", attributes).persist(cr);
        new HubEvent("App_started", null).persist(cr);
        Map<String, String> one = new LinkedHashMap<>();
        one.put("code", "x");
        new HubEvent("Redeem_tried", one).persist(cr);

        // The attributes keep the order they were put in, because the map is a LinkedHashMap:
        // screen comes before mapId.
        assertEquals("Map_opened:screen Map_opened:mapId App_started:null Redeem_tried:code", rows());
        Collection<HubEvent> upload = HubEvent.queryForUpsync(cr);
        // Three events, not four joined rows: the events are grouped for upload, so the two
        // attributes of Map_opened travel in one event.
        assertEquals(3, upload.size());

        for (HubEvent event : upload) {
            event.delete(cr);
        }
        assertEquals("", rows());
        // The attributes table is queried on its own, to show that deleting an event also removed
        // its attribute rows and left none behind.
        Cursor attributesLeft = cr.query(EventsContract.Attributes.getContentUri(), EventsContract.Attributes.Projection.projection, null, null, null);
        assertEquals(0, attributesLeft.getCount());
        attributesLeft.close();

        new HubEvent("After_reset", one).persist(cr);
        // The reset on the base URI reports 1 for the single event, although that event carries
        // one attribute row.
        assertEquals(1, cr.delete(EventsContract.getBaseContentUri(), null, null));
        assertEquals("", rows());
    }
}
