/*
 * Represents a tag of one of three kinds, read from a content provider joined with the user's
 * per-tag selection and written back through Persistable. Every tag loaded by query goes into a
 * shared LRU cache of up to 500 entries keyed by id, and the lookup by id checks that cache before
 * the provider. The persisted flag decides both whether an item URI exists and whether _id is
 * written. Selection lives in an optional HubUserTag: toggling creates or flags it in memory, and
 * persist writes the tag row first and the user tag after it.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.LruCache;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class HubTag extends Persistable {

    /**
     * Tokens are the integers stored in the type column. fromToken returns null for any other
     * value, such as 4, and getType passes that null on.
     */
    public static enum TagType {

        Destination(1),
        Interest(2),
        Language(3);

        private int token;

        private TagType(int token) {
            this.token = token;
        }

        public int getToken() {
            return token;
        }

        public static TagType fromToken(int token) {
            switch (token) {
                case 1: return Destination;
                case 2: return Interest;
                case 3: return Language;
            }
            return null;
        }

    }

    /**
     * Static and shared by all callers, so a cached tag is the same instance another caller may
     * hold and have changed. In this class entries are only put and read; they leave the cache
     * only through LRU eviction.
     */
    private static LruCache<Long, HubTag> tagCache = new LruCache<Long, HubTag>(500);

    @Expose private long id;
    @Expose private int type;

    @Expose private String name_en;
    @Expose private String name_de;
    @Expose private String name_fr;
    @Expose private String name_es;
    @Expose private String name_it;


    /**
     * False for an instance not read from a cursor, until setItemContentUri receives a URI. While
     * it is false, getItemContentUri returns null and toContentValues includes _id.
     */
    private boolean persisted = false;
    private HubUserTag userTag;

    /**
     * The cursor must use ProjectionWithUserTags. Columns 0 to 6 are the tag fields, 7 to 9 go to
     * Persistable, and NO_IDX passes no column for the last Persistable index. Column 10 onward is
     * the joined user tag.
     */
    private HubTag(Cursor c) {
        super(c, HubContract.Tags.ProjectionWithUserTags.CREATE_DATE, HubContract.Tags.ProjectionWithUserTags.MODIFY_DATE,
                HubContract.Tags.ProjectionWithUserTags.SYNC_DATE, NO_IDX);

        if (c.getColumnCount() != HubContract.Tags.ProjectionWithUserTags.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Tags.ProjectionWithUserTags.projection.length);
        }

        persisted = true;

        this.id = c.getLong(HubContract.Tags.ProjectionWithUserTags.ID);
        this.type = c.getInt(HubContract.Tags.ProjectionWithUserTags.TYPE);
        this.name_en = c.getString(HubContract.Tags.ProjectionWithUserTags.NAME_EN);
        this.name_de = c.getString(HubContract.Tags.ProjectionWithUserTags.NAME_DE);
        this.name_fr = c.getString(HubContract.Tags.ProjectionWithUserTags.NAME_FR);
        this.name_es = c.getString(HubContract.Tags.ProjectionWithUserTags.NAME_ES);
        this.name_it = c.getString(HubContract.Tags.ProjectionWithUserTags.NAME_IT);

        // the joined user tag columns are null when the tag has no user tag
        if (!c.isNull(HubContract.Tags.ProjectionWithUserTags.USER_TAG_ID)) {
            userTag = new HubUserTag(c, id);
        }
    }

    /**
     * Queries the user-tags URI with the joined projection and builds one tag per row, in cursor
     * order. Each row replaces any older cache entry for its id. A null cursor or an empty result
     * gives an empty collection. The cursor is closed even if building a tag throws.
     */
    public static Collection<HubTag> query(ContentResolver cr, String where, String[] whereArgs, String sortOrder) {
        Collection<HubTag> items = new ArrayList<HubTag>();

        Cursor c = cr.query(HubContract.Tags.buildUserTagsUri(), HubContract.Tags.ProjectionWithUserTags.projection, where, whereArgs, sortOrder);
        try {
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    HubTag tag = new HubTag(c);
                    tagCache.put(tag.getId(), tag);
                    items.add(tag);
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    public static Collection<HubTag> query(ContentResolver cr, TagType type, String sortOrder) {
        // Filters on the numeric token, so Interest becomes "tags.type=?" with the argument "2".
        return query(cr, "tags.type=?", new String[] {Integer.toString(type.getToken())}, sortOrder);
    }

    /**
     * Checks the cache first. On a miss it queries by _id, which also caches the result. Returns
     * null when neither finds the id, and that miss is not cached, so a later call queries again.
     */
    public static HubTag query(ContentResolver cr, long id) {
        HubTag tag = tagCache.get(id);
        if (tag == null) {
            Collection<HubTag> objects = query(cr, "tags._id=?", new String[] {Long.toString(id)}, null);
            if (!objects.isEmpty()) {
                tag = objects.iterator().next();
            }
        }
        return tag;
    }

    /**
     * Overwrites this instance in place, so holders of it, cache entries included, see the new
     * values. A user tag on other is merged into ours, or adopted when we have none. When other
     * has no user tag, ours is kept rather than cleared.
     */
    public void updateFrom(HubTag other) {
        if (this.id != other.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }

        super.updateFrom(other);
        this.type = other.type;
        this.name_en = other.name_en;
        this.name_de = other.name_de;
        this.name_fr  = other.name_fr;
        this.name_es  = other.name_es;
        this.name_it  = other.name_it;

        if (other.userTag != null) {
            if (this.userTag != null) {
                this.userTag.updateFrom(other.userTag);
            } else {
                // Adoption needs the user tag's id to equal this tag's id. Otherwise the method
                // throws, but only after the name and type fields above have already been
                // overwritten.
                if (this.id != other.userTag.getId()) {
                    throw new RuntimeException("update from a different property id? not a good idea at all!");
                }
                this.userTag = other.userTag;
            }
        }
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        // A null URI leaves persisted unchanged. A URI for a different id throws instead of
        // marking this tag persisted.
        if (uri != null) {
            if (this.id != HubContract.Tags.getId(uri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return persisted ? HubContract.Tags.buildUri(this.id) : null;
    }

    @Override
    @NonNull
    protected Uri getContentUri() {
        return HubContract.Tags.getContentUri();
    }

    /**
     * _id is written only while the tag is not persisted, so an update never rewrites the key.
     */
    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        if (!persisted) {
            cv.put("_id", this.id);
        }
        cv.put("type", this.type);
        cv.put("name_en", this.name_en);
        cv.put("name_de", this.name_de);
        cv.put("name_fr", this.name_fr);
        cv.put("name_es", this.name_es);
        cv.put("name_it", this.name_it);

        return cv;
    }

    @Override
    @NonNull
    protected DeletionMode getDeletionMode() {
        return DeletionMode.NOT;
    }

    /**
     * The tag row goes through Persistable first. The user tag is then persisted with a null date
     * rather than syncAndModDate, and the tag's own URI is what gets returned.
     */
    @Override
    public Uri persist(ContentResolver cr, Date syncAndModDate) {
        Uri uri = super.persist(cr, syncAndModDate);

        if (userTag != null) {
            userTag.persist(cr, null);
        }

        return uri;
    }

    public long getId() {
        return id;
    }

    public TagType getType() {
        return TagType.fromToken(type);
    }

    /**
     * Picks the name for the current UI language. It falls back to English when that language is
     * not German, French, Spanish or Italian, or when its name is null. For example, FR with
     * name_fr null returns name_en, which may itself be null.
     */
    public String getName() {
        String result = null;
        Language uiLang = DeviceHelper.getCurrentUILanguageConstant();
        if (uiLang == Language.DE) {
            result = this.name_de;
        }
        if (uiLang == Language.FR) {
            result = this.name_fr;
        }
        if (uiLang == Language.ES) {
            result = this.name_es;
        }
        if (uiLang == Language.IT) {
            result = this.name_it;
        }
        if (result == null) {
            result = this.name_en;
        }
        return result;
    }

    /**
     * A user tag flagged deleted counts as not selected.
     */
    public boolean isSelected() {
        return userTag != null && !userTag.isDeleted();
    }

    /**
     * Deselecting a tag that has no user tag does nothing, while selecting one creates a user tag
     * for this id. An existing user tag is flagged rather than dropped, so the object remains for
     * the next persist.
     */
    private void setSelected(boolean selected, HubUserTag.UserTagUpdateSource updateSource) {
        if (userTag != null) {
            userTag.setDeleted(!selected);
            userTag.setUpdateSource(updateSource);
        } else if (selected) {
            userTag = new HubUserTag(this.id, updateSource);
        }
    }

    /**
     * Flips the current state in memory only; nothing is stored until persist runs.
     */
    public void toggleSelected(HubUserTag.UserTagUpdateSource updateSource) {
        this.setSelected(!this.isSelected(), updateSource);
    }

}
