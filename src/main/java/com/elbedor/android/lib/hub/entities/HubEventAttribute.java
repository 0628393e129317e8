/*
 * Holds one key/value pair tied to an event row by eventId and maps it to and from its own table
 * through the ContentResolver. HubEvent builds these from a map or a JSON object, sets the event
 * id before persisting them in a batch, and reads them back from the joined event cursor. In that
 * cursor the attribute columns sit beside the owning event's columns.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.EventsContract.Attributes;
import com.elbedor.android.lib.hub.database.EventsContract.Events;

/**
 * This Entity contains an event attribute associated with an event.
 */
public class HubEventAttribute extends Persistable {

    private Long id;
    private Long eventId;
    private String key;
    private String value;

    public HubEventAttribute(final String key, final String value) {
        super(null);
        this.key = key;
        this.value = value;
    }

    /**
     * Reads from the same joined row as HubEvent and takes eventId from the event's id column; it
     * is package-private because only HubEvent's cursor walk supplies such a row.
     */
    HubEventAttribute(final Cursor c) {
        super(c, Events.ProjectionWithAttributes.ATTRIBUTES_CREATE_DATE, Events.ProjectionWithAttributes.ATTRIBUTES_MODIFY_DATE,
                Events.ProjectionWithAttributes.ATTRIBUTES_SYNC_DATE, NO_IDX);

        if (c.getColumnCount() != Events.ProjectionWithAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + Events.ProjectionWithAttributes.projection.length);
        }

        id = c.getLong(Events.ProjectionWithAttributes.ATTRIBUTES_ID);
        eventId = c.getLong(Events.ProjectionWithAttributes.ID);
        key = c.getString(Events.ProjectionWithAttributes.ATTRIBUTES_ATTRIBUTE_NAME);
        value = c.getString(Events.ProjectionWithAttributes.ATTRIBUTES_ATTRIBUTE_VALUE);
    }

    public Long getId() {
        return id;
    }

    public Long getEventId() {
        return eventId;
    }

    /**
     * Called by HubEvent.persist once the event has an id; until then eventId is null for
     * attributes built from a key and value.
     */
    void setEventId(final Long eventId) {
        this.eventId = eventId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void setItemContentUri(final Uri uri) {
        if (uri != null) {
            this.id = Attributes.getId(uri);
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return id != null ? Attributes.buildUri(id) : null;
    }

    @Override
    @NonNull protected Uri getContentUri() {
        return sgetContentUri();
    }

    /**
     * Static so HubEvent can take the provider authority for its batch without an attribute
     * instance.
     */
    @NonNull static Uri sgetContentUri() {
        return Attributes.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        // eventId is null unless it was set by HubEvent or read from a cursor.
        cv.put("eventId", eventId);
        cv.put("attrName", key);
        cv.put("attrValue", value);
        return cv;
    }

    @Override
    @NonNull protected DeletionMode getDeletionMode() {
        return DeletionMode.HARD;
    }
}
