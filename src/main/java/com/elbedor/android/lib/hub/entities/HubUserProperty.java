/*
 * Represents a keyed user property holding an optional number and an optional string, mapped
 * through Persistable between JSON, Properties cursor rows and ContentValues. The database id is
 * kept out of JSON. It stays null until a row is loaded or setItemContentUri supplies one, and
 * that null or non-null state decides whether the item has its own URI. Equality and hashing look
 * only at the key and the two values.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.Collection;

public class HubUserProperty extends Persistable {

    /**
     * Row id. It is null for a new property and is set from the cursor or from the URI handed back
     * after persisting.
     */
    private Long id;

    /**
     * Serialized as featureKey. updateFrom, equals and hashCode call methods on it, so each of
     * them throws on a null key.
     */
    @Expose
    @SerializedName("featureKey")
    private String key;

    @Expose
    private Long numberValue;

    @Expose
    private String stringValue;

    /**
     * Either value may be null. The shorter constructors pass null for whichever value they are
     * not given.
     */
    public HubUserProperty(String key) {
        this(key, null, null);
    }
    public HubUserProperty(String key, Long numberValue) {
        this(key, numberValue, null);
    }
    public HubUserProperty(String key, String stringValue) {
        this(key, null, stringValue);
    }
    public HubUserProperty(String key, Long numberValue, String stringValue) {
        super(null);
        this.key = key;
        this.numberValue = numberValue;
        this.stringValue = stringValue;
    }

    private HubUserProperty(Cursor c) {
        // Uses fixed positions. Columns 0 to 3 hold id, key, numberValue and stringValue. Columns
        // 4 to 6 go to the superclass as the create, modify and sync dates, and -1 fills the
        // deleted-column slot.
        super(c, 4, 5, 6, -1);
        if(c.getColumnCount() != HubContract.Properties.Projection.projection.length){
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Properties.Projection.projection.length);
        }

        id = c.getLong(0);
        key = c.getString(1);
        numberValue = getLong(c, 2);
        stringValue = c.getString(3);
    }

    /**
     * Runs the caller's selection, arguments and sort order over the Properties table. A null or
     * empty cursor gives an empty collection, and the cursor is closed in finally.
     */
    public static Collection<HubUserProperty> query(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder) {

        Collection<HubUserProperty> items = new ArrayList<HubUserProperty>();
        Cursor c = null;
        try {
            c = cr.query(HubContract.Properties.getContentUri(), HubContract.Properties.Projection.projection,
                    selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        HubUserProperty i = new HubUserProperty(c);
                        items.add(i);
                        c.moveToNext();
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    /**
     * The keys must match or a RuntimeException is thrown. Both values are copied even when null,
     * so a property switched from a number to a string loses its number.
     */
    public void updateFrom(HubUserProperty p) {
        if (!this.key.equals(p.key)) {
            throw new RuntimeException("update from a different property key? not a good idea at all!");
        }
        super.updateFrom(p);
        numberValue = p.numberValue;
        stringValue = p.stringValue;
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        if (uri != null) {
            // Takes the id from the returned URI, so later getItemContentUri calls address that
            // row.
            id = HubContract.Properties.getId(uri);
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return id != null ? HubContract.Properties.buildUri(id) : null;
    }

    @NonNull
    @Override
    public Uri getContentUri() {
        return HubContract.Properties.getContentUri();
    }

    @Override
    protected ContentValues toContentValues() {
        // The id is never written, because the database supplies it. Null values are stored as SQL
        // NULL.
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("numberValue", numberValue);
        cv.put("stringValue", stringValue);
        return cv;
    }

    @NonNull
    @Override
    protected DeletionMode getDeletionMode() {
        // Deletion uses the HARD mode, and the cursor constructor maps no deleted column.
        return DeletionMode.HARD;
    }

    public String getKey() {
        return key;
    }

    public Long getNumberValue() {
        return numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * Ignores the id and the persistence dates. For example, key "a" with numberValue 5 and no
     * string equals any other property with key "a", 5 and null, whichever row each came from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HubUserProperty that = (HubUserProperty) o;

        if (!key.equals(that.key)) return false;
        if (numberValue != null ? !numberValue.equals(that.numberValue) : that.numberValue != null)
            return false;
        return !(stringValue != null ? !stringValue.equals(that.stringValue) : that.stringValue != null);

    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over the same three fields that equals compares, which keeps the
        // two consistent.
        int result = key.hashCode();
        result = 31 * result + (numberValue != null ? numberValue.hashCode() : 0);
        result = 31 * result + (stringValue != null ? stringValue.hashCode() : 0);
        return result;
    }
}
