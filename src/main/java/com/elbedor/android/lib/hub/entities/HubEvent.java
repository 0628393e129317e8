/*
 * Holds a named, timestamped event with optional key/value attributes and stores the event and its
 * attributes as separate rows through a ContentResolver. queryForUpsync walks a joined cursor in
 * which each event row repeats once per attribute. The cursor constructor consumes one event's run
 * of rows and leaves the cursor on that run's last row, so the outer loop can advance. persist
 * writes the event row first, then links every attribute to the event's id and inserts the
 * attributes in one batch. The nested Gson adapters turn the attribute collection into a flat JSON
 * object of string pairs and back.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.EventsContract.Events;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This Entity contains an event associated with a user for the OurSpots Hub.
 */
public class HubEvent extends Persistable {

    /**
     * Set from a random UUID for new events and read back from the row, so an event keeps the same
     * value across persist and query.
     */
    @Expose private String uuid;
    @Expose @SerializedName("en") private String eventName;
    @Expose @SerializedName("ts") private Date eventTime;
    private Integer appVersionCode;
    /**
     * Null when the event has no attributes: both the map constructor and the cursor constructor
     * turn an empty set into null, and persist skips the batch on null.
     */
    @Expose @SerializedName("attr") private Collection<HubEventAttribute> attributes;

    private Long id;

    /**
     * Stamps the event with the current time, a fresh UUID and the build's version code. A null or
     * empty map leaves attributes null; each map entry becomes one attribute, so attribute keys
     * are unique here.
     */
    public HubEvent(final String eventName, final Map<String, String> attributes) {
        super(null);
        this.uuid = UUID.randomUUID().toString();
        this.eventName = eventName;
        this.eventTime = new Date();
        this.appVersionCode = ElbedorBuildConfig.getVersionCode();
        if (attributes != null && attributes.size() > 0) {
            this.attributes = new ArrayList<>();
            for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
                this.attributes.add(new HubEventAttribute(attribute.getKey(), attribute.getValue()));
            }
        }
    }

    /**
     * Stores every value as passed, including the attribute collection reference, with no UUID or
     * time filled in.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public HubEvent(final String uuid, final String eventName, final Date eventTime, final int appVersionCode, final Collection<HubEventAttribute> attributes) {
        super(null);
        this.uuid = uuid;
        this.eventName = eventName;
        this.eventTime = eventTime;
        this.appVersionCode = appVersionCode;
        this.attributes = attributes;
    }

    private HubEvent(final Cursor c) {
        super(c, Events.ProjectionWithAttributes.CREATE_DATE, Events.ProjectionWithAttributes.MODIFY_DATE, Events.ProjectionWithAttributes.SYNC_DATE, NO_IDX);

        // The index constants only line up with the joined attribute projection, so any other
        // cursor shape fails here instead of reading the wrong columns.
        if (c.getColumnCount() != Events.ProjectionWithAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + Events.ProjectionWithAttributes.projection.length);
        }

        id = c.getLong(Events.ProjectionWithAttributes.ID);
        uuid = c.getString(Events.ProjectionWithAttributes.UUID);
        eventName = c.getString(Events.ProjectionWithAttributes.EVENT_NAME);
        eventTime = new Date(c.getLong(Events.ProjectionWithAttributes.EVENT_TIME));
        appVersionCode = c.getInt(Events.ProjectionWithAttributes.APP_VERSION_CODE);

        attributes = new ArrayList<>();

        Logger.v("HubEvent.ctor", "constructed event " + id);

        // collect the attribute rows that belong to this event
        do {
            // Rows must be grouped by event id. The loop reads the current row and each following
            // row with the same id, and a null attribute id marks a row that carries no attribute.
            // For ids 5, 5, 7 it reads rows 0 and 1, stops on row 2 and steps back to row 1. At
            // the end of the data, moveToNext returns false and stepping back lands on the last
            // row.
            if (!c.isNull(Events.ProjectionWithAttributes.ATTRIBUTES_ID)) {
                attributes.add(new HubEventAttribute(c));
            }
        } while (c.moveToNext() && id.longValue() == c.getLong(Events.ProjectionWithAttributes.ID));

        // An event whose rows held no attribute ends with null attributes, the same as a new event
        // built without attributes.
        if (attributes.isEmpty()) {
            attributes = null;
        }

        // step back so the caller's moveToNext() lands on the next event
        c.moveToPrevious();
    }

    public static Collection<HubEvent> queryForUpsync(final ContentResolver cr) {
        final Collection<HubEvent> items = new ArrayList<>();
        // Selects events whose syncDate is before their modifyDate, with the attribute columns
        // joined in.
        final Cursor c = cr.query(Events.buildAttributesUri(), Events.ProjectionWithAttributes.projection, "events.syncDate<events.modifyDate", null, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    // Each constructor call consumes all rows of one event and rewinds one row, so
                    // this single moveToNext reaches the next event or goes past the end. A null
                    // cursor or an empty result gives an empty collection.
                    while (!c.isAfterLast()) {
                        items.add(new HubEvent(c));
                        c.moveToNext();
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a constructor throws on a column
            // count mismatch.
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    @Override
    protected void setItemContentUri(final Uri uri) {
        if (uri != null) {
            this.id = Events.getId(uri);
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return id != null ? Events.buildUri(id) : null;
    }

    @Override
    @NonNull protected Uri getContentUri() {
        return Events.getContentUri();
    }

    /**
     * Writes only the event's own columns; attributes go to their own rows in persist.
     */
    @Override
    protected ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("eventName", eventName);
        cv.put("eventTime", eventTime.getTime());
        cv.put("appVersionCode", appVersionCode);
        return cv;
    }

    @Override
    @NonNull protected DeletionMode getDeletionMode() {
        return DeletionMode.HARD;
    }

    @Override
    public Uri persist(final ContentResolver cr, final Date syncAndModDate) {
        // The event row is written first because each attribute stores the event's id, which is
        // read from the field after this call.
        final Uri uri = super.persist(cr, syncAndModDate);

        Logger.v("HubEvent.persist", "persisted event " + id);

        if (attributes != null && attributes.size() > 0) {
            final ArrayList<Persistable> persistableList = new ArrayList<>(attributes.size());
            final ArrayList<ContentProviderOperation> operationList = new ArrayList<>(attributes.size());

            for (final HubEventAttribute attribute : attributes) {
                // Each attribute is linked to this event's id before its operation is built, since
                // the attribute's content values include eventId.
                attribute.setEventId(id);
                persistableList.add(attribute);
                operationList.add(attribute.getPersistOperation(null));
            }

            try {
                // All attribute inserts go in one batch to the provider named by the authority of
                // the attributes content URI. Results come back in operation order, so result i
                // maps back to the attribute at index i.
                final ContentProviderResult[] results = cr.applyBatch(HubEventAttribute.sgetContentUri().getAuthority(), operationList);

                for (int i = 0; i < results.length; i++) {
                    //noinspection ConstantConditions
                    persistableList.get(i).processContentProviderResult(results[i]);
                }
            } catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
                // Batch failures are logged and reported but not rethrown; the event's uri is
                // still returned, so the event row can exist without its attributes.
                Logger.e("HubEvent.persist", e);
                Crashlytics.logException(e);
            }
        }

        return uri;
    }

    /**
     * Reads a JSON object of string pairs, such as {"color":"red"}, into one attribute per entry.
     */
    public static class AttributeDeserializer implements JsonDeserializer<Collection<HubEventAttribute>> {
        @Override
        public Collection<HubEventAttribute> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            final Map<String, String> map = context.deserialize(json, new TypeToken<Map<String, String>>() { }.getType());
            final Collection<HubEventAttribute> attributes = new ArrayList<>(map.size());
            for (final Map.Entry<String, String> attribute : map.entrySet()) {
                attributes.add(new HubEventAttribute(attribute.getKey(), attribute.getValue()));
            }
            return attributes;
        }
    }

    /**
     * Writes the attributes as one JSON object keyed by attribute key. Through the HashMap, a
     * later duplicate key overwrites an earlier one, and entry order is not kept.
     */
    public static class AttributeSerializer implements JsonSerializer<Collection<HubEventAttribute>> {
        @Override
        public JsonElement serialize(final Collection<HubEventAttribute> src, final Type typeOfSrc, final JsonSerializationContext context) {
            final Map<String, String> map = new HashMap<>();
            for (final HubEventAttribute attribute : src) {
                map.put(attribute.getKey(), attribute.getValue());
            }
            return context.serialize(map);
        }
    }
}
