/*
 * Represents a hub message as an entity, built either from one row of a joined
 * messages/usermessages cursor or from JSON through Gson plus the post processor below. It is
 * written back through the Persistable content-provider machinery. Per-user state lives in a
 * HubUserMessage that is built, persisted, deleted, updated and serialized together with the
 * message. The static queries read rows through a ContentResolver and put every message they build
 * into a shared LRU cache keyed by message id, which the single-id lookup consults first. The
 * localized getters pick the column for the current UI language and fall back to English.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.LruCache;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import io.gsonfire.PostProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HubMessage extends Persistable {


    // for caching messages by id
    private static LruCache<Long,HubMessage> messageCache = new LruCache<>(500);

    // persisted means "persisted with an id" and so corresponds to the existence of the entity in the db
    private boolean persisted = false;

    /**
     * Read from and written to JSON under the key "messageId" instead of the field name.
     */
    @Expose
    @SerializedName("messageId")
    private long id;

    @Expose
    private int type;

    @Expose
    private String
            title_en, title_de, title_fr, title_es, title_it,
            subTitle_en, subTitle_de, subTitle_fr, subTitle_es, subTitle_it,
            bgColor, bgImageUrl,
            feedbackUrl_en, feedbackUrl_de, feedbackUrl_fr, feedbackUrl_es, feedbackUrl_it,
            badge_en, badge_de, badge_fr, badge_es, badge_it,
            text_en, text_de, text_fr, text_es, text_it,
            url;

    @Expose
    private ArrayList<Long> tagIds;

    @Expose
    private ArrayList<Long> uniqueIds;

    @Expose
    private String
            locationDescription_en, locationDescription_de, locationDescription_fr,
            locationDescription_es, locationDescription_it;

    /**
     * Filled by the cursor constructor, by the protected constructor, or, for Gson-built
     * instances, by GsonPostProcessor.postDeserialize. Persist, setDeleted and updateFrom all
     * dereference it without a null check.
     */
    @NonNull
    private HubUserMessage userMessage;


    /**
     * Expects the cursor to sit on a row produced with ProjectionWithUserMessages.projection. The
     * date column indexes passed to super come from that same projection.
     */
    public HubMessage(Cursor cursor) {
        super(cursor, HubContract.Messages.ProjectionWithUserMessages.CREATE_DATE, HubContract.Messages.ProjectionWithUserMessages.MODIFY_DATE,
                HubContract.Messages.ProjectionWithUserMessages.SYNC_DATE, NO_IDX);
        // Every read below uses fixed column indexes, so a cursor from any other projection is
        // rejected before those indexes can pick the wrong columns.
        if (cursor.getColumnCount() != HubContract.Messages.ProjectionWithUserMessages.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() + ", expected " + HubContract.Messages.ProjectionWithUserMessages.projection.length);
        }
        // The row came from the database, so the entity already exists there. Later writes
        // therefore omit _id.
        persisted = true;
        this.id = cursor.getLong(HubContract.Messages.ProjectionWithUserMessages.ID);
        this.type = cursor.getInt(HubContract.Messages.ProjectionWithUserMessages.TYPE);
        this.title_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TITLE_EN);
        this.title_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TITLE_DE);
        this.title_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TITLE_FR);
        this.title_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TITLE_ES);
        this.title_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TITLE_IT);
        this.subTitle_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.SUB_TITLE_EN);
        this.subTitle_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.SUB_TITLE_DE);
        this.subTitle_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.SUB_TITLE_FR);
        this.subTitle_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.SUB_TITLE_ES);
        this.subTitle_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.SUB_TITLE_IT);
        this.bgColor = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BG_COLOR);
        this.bgImageUrl = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BG_IMAGE_URL);
        this.feedbackUrl_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.FEEDBACK_URL_EN);
        this.feedbackUrl_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.FEEDBACK_URL_DE);
        this.feedbackUrl_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.FEEDBACK_URL_FR);
        this.feedbackUrl_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.FEEDBACK_URL_ES);
        this.feedbackUrl_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.FEEDBACK_URL_IT);
        this.badge_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BADGE_EN);
        this.badge_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BADGE_DE);
        this.badge_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BADGE_FR);
        this.badge_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BADGE_ES);
        this.badge_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.BADGE_IT);
        this.text_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TEXT_EN);
        this.text_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TEXT_DE);
        this.text_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TEXT_FR);
        this.text_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TEXT_ES);
        this.text_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TEXT_IT);
        this.url = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.URL);

        // Tag ids are stored as one comma-separated string. Empty pieces are skipped, so if split
        // yields "4", "" and "17" the list becomes [4, 17]. A null result from split leaves tagIds
        // null. A non-numeric piece makes Long.valueOf throw NumberFormatException.
        List<String> stringTagIds = StringHelper.split(cursor.getString(HubContract.Messages.ProjectionWithUserMessages.TAG_IDS), ",");
        if (stringTagIds != null) {
            this.tagIds = new ArrayList<>(stringTagIds.size());
            for (String tagId : stringTagIds) {
                if (!StringHelper.isEmpty(tagId)) {
                    this.tagIds.add(Long.valueOf(tagId));
                }
            }
        }

        // Same parsing as the tag ids, applied to the unique ids column.
        List<String> stringUniqueIds = StringHelper.split(cursor.getString(HubContract.Messages.ProjectionWithUserMessages.UNIQUE_IDS), ",");
        if (stringUniqueIds != null) {
            this.uniqueIds = new ArrayList<>(stringUniqueIds.size());
            for (String uniqueId : stringUniqueIds) {
                if (!StringHelper.isEmpty(uniqueId)) {
                    this.uniqueIds.add(Long.valueOf(uniqueId));
                }
            }
        }

        this.locationDescription_en = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.LOCATION_DESC_EN);
        this.locationDescription_de = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.LOCATION_DESC_DE);
        this.locationDescription_fr = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.LOCATION_DESC_FR);
        this.locationDescription_es = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.LOCATION_DESC_ES);
        this.locationDescription_it = cursor.getString(HubContract.Messages.ProjectionWithUserMessages.LOCATION_DESC_IT);

        // The user message is read from the same joined row and is given this message's id.
        this.userMessage = new HubUserMessage(cursor, id);
    }

    /**
     * Builds an in-memory message with no cursor. The id stays 0 and persisted stays false until
     * something sets them.
     */
    protected HubMessage(@NonNull MessageType type, @NonNull HubUserMessage userMessage) {
        super(null);
        this.type = type.getToken();
        this.userMessage = userMessage;
    }

    /**
     * Queries the user-messages URI with the joined projection and builds one HubMessage per row,
     * caching each one. The result is empty when the provider returns null or no rows. The finally
     * block closes the cursor even if a constructor throws.
     */
    public static Collection<HubMessage> query(ContentResolver cr, String selection, String[] args, String sortOrder) {
        Collection<HubMessage> items = new ArrayList<>();
        Cursor itemsCursor = cr.query(HubContract.Messages.buildUserMessagesUri(), HubContract.Messages.ProjectionWithUserMessages.projection,
                selection, args, sortOrder);
        if (itemsCursor != null) {
            try {
                if (itemsCursor.moveToFirst()) {
                    while (!itemsCursor.isAfterLast()) {
                        HubMessage item = new HubMessage(itemsCursor);
                        messageCache.put(item.getId(), item);
                        items.add(item);
                        itemsCursor.moveToNext();
                    }
                }
            } finally {
                if (itemsCursor != null) {
                    itemsCursor.close();
                }
            }
        }
        return items;
    }

    /**
     * Keeps rows whose user-message deleted column is not "1" and orders them by user-message
     * create date, newest first.
     */
    public static Collection<HubMessage> queryVisible(ContentResolver cr) {
        return query(cr, "usermessages.deleted<>?", new String[]{"1"},
                "usermessages.createDate DESC");
    }

    /**
     * Returns the cached instance when present, even if its row has since changed. On a miss it
     * queries by messages._id, which also caches the result. It returns null when no row matches.
     */
    public static HubMessage query(ContentResolver cr, long id) {
        HubMessage message = messageCache.get(id);
        if (message == null) {
            Collection<HubMessage> result = HubMessage.query(cr, "messages._id=?",
                    new String[]{Long.toString(id)}, null);
            if (!result.isEmpty()) {
                Iterator<HubMessage> iter = result.iterator();
                message = iter.next();
            }
        }
        return message;
    }

    /**
     * Counts the joined rows whose user message has no seen_on value. An empty cursor fails
     * moveToFirst and falls through to 0. The return inside try still runs the finally block, so
     * the cursor is closed.
     */
    public static int queryNumberOfUnseenMessages(ContentResolver cr) {
        Cursor itemsCursor = cr.query(HubContract.Messages.buildUserMessagesUri(), new String[]{"messages._id"},
                "usermessages.seen_on IS NULL", null, null);
        if (itemsCursor != null) {
            try {
                if (itemsCursor.moveToFirst()) {
                    return itemsCursor.getCount();
                }
            } finally {
                if (itemsCursor != null) {
                    itemsCursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Copies all content from a message with the same id, for example a freshly synced copy, and
     * throws RuntimeException on an id mismatch. The persisted flag and id are kept. The tagIds
     * and uniqueIds lists are shared by reference rather than copied. The user message is updated
     * in place.
     */
    public void updateFrom(HubMessage otherMessage) {
        if (this.id != otherMessage.id) {
            throw new RuntimeException("update from a different property id? not a good idea at all!");
        }

        // Lets Persistable copy its own state before the message fields are overwritten.
        super.updateFrom(otherMessage);

        this.type = otherMessage.type; // do not copy id
        this.title_en = otherMessage.title_en;
        this.title_de = otherMessage.title_de;
        this.title_fr = otherMessage.title_fr;
        this.title_es = otherMessage.title_es;
        this.title_it = otherMessage.title_it;
        this.subTitle_en = otherMessage.subTitle_en;
        this.subTitle_de = otherMessage.subTitle_de;
        this.subTitle_fr = otherMessage.subTitle_fr;
        this.subTitle_es = otherMessage.subTitle_es;
        this.subTitle_it = otherMessage.subTitle_it;
        this.bgColor = otherMessage.bgColor;
        this.bgImageUrl = otherMessage.bgImageUrl;
        this.feedbackUrl_en = otherMessage.feedbackUrl_en;
        this.feedbackUrl_de = otherMessage.feedbackUrl_de;
        this.feedbackUrl_fr = otherMessage.feedbackUrl_fr;
        this.feedbackUrl_es = otherMessage.feedbackUrl_es;
        this.feedbackUrl_it = otherMessage.feedbackUrl_it;
        this.badge_en = otherMessage.badge_en;
        this.badge_de = otherMessage.badge_de;
        this.badge_fr = otherMessage.badge_fr;
        this.badge_es = otherMessage.badge_es;
        this.badge_it = otherMessage.badge_it;
        this.text_en = otherMessage.text_en;
        this.text_de = otherMessage.text_de;
        this.text_fr = otherMessage.text_fr;
        this.text_es = otherMessage.text_es;
        this.text_it = otherMessage.text_it;
        this.url = otherMessage.url;
        this.tagIds = otherMessage.tagIds;
        this.uniqueIds = otherMessage.uniqueIds;
        this.locationDescription_en = otherMessage.locationDescription_en;
        this.locationDescription_de = otherMessage.locationDescription_de;
        this.locationDescription_fr = otherMessage.locationDescription_fr;
        this.locationDescription_es = otherMessage.locationDescription_es;
        this.locationDescription_it = otherMessage.locationDescription_it;
        this.userMessage.updateFrom(otherMessage.userMessage);
    }

    /**
     * When given a non-null item URI, the id in it must equal this message's id, otherwise
     * RuntimeException. A null URI leaves persisted unchanged.
     */
    @Override
    protected void setItemContentUri(Uri itemUri) {
        if (itemUri != null) {
            if (this.id != HubContract.Messages.getId(itemUri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            this.persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        // Only a persisted message has an item URI. Before that this returns null.
        return persisted ? HubContract.Messages.buildUri(id) : null;
    }

    @Override
    @NonNull
    protected Uri getContentUri() {
        return HubContract.Messages.getContentUri();
    }



    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The first write carries the id received from the server as _id. Once persisted, the key
        // is left out so updates do not touch it.
        if (!persisted) {
            cv.put("_id", this.id);
        }
        cv.put("type", this.type);
        cv.put("title_en", this.title_en);
        cv.put("title_de", this.title_de);
        cv.put("title_fr", this.title_fr);
        cv.put("title_es", this.title_es);
        cv.put("title_it", this.title_it);
        cv.put("sub_title_en", this.subTitle_en);
        cv.put("sub_title_de", this.subTitle_de);
        cv.put("sub_title_fr", this.subTitle_fr);
        cv.put("sub_title_es", this.subTitle_es);
        cv.put("sub_title_it", this.subTitle_it);
        cv.put("bg_color", this.bgColor);
        cv.put("bg_image_url", this.bgImageUrl);
        cv.put("feedback_url_en", this.feedbackUrl_en);
        cv.put("feedback_url_de", this.feedbackUrl_de);
        cv.put("feedback_url_fr", this.feedbackUrl_fr);
        cv.put("feedback_url_es", this.feedbackUrl_es);
        cv.put("feedback_url_it", this.feedbackUrl_it);
        cv.put("badge_en", this.badge_en);
        cv.put("badge_de", this.badge_de);
        cv.put("badge_fr", this.badge_fr);
        cv.put("badge_es", this.badge_es);
        cv.put("badge_it", this.badge_it);
        cv.put("text_en", this.text_en);
        cv.put("text_de", this.text_de);
        cv.put("text_fr", this.text_fr);
        cv.put("text_es", this.text_es);
        cv.put("text_it", this.text_it);
        cv.put("url", this.url);
        // Joins the lists with commas to match the split in the cursor constructor, so [4, 17] is
        // stored as "4,17".
        cv.put("tag_ids", StringHelper.implode(this.tagIds, ","));
        cv.put("unique_ids", StringHelper.implode(this.uniqueIds, ","));
        cv.put("locationDescriptionEn", this.locationDescription_en);
        cv.put("locationDescriptionDe", this.locationDescription_de);
        cv.put("locationDescriptionFr", this.locationDescription_fr);
        cv.put("locationDescriptionEs", this.locationDescription_es);
        cv.put("locationDescriptionIt", this.locationDescription_it);
        return cv;
    }


    @Override
    @NonNull
    protected DeletionMode getDeletionMode() {
        return DeletionMode.NOT;
    }

    /**
     * Mirrors the flag onto the user message. queryVisible filters on usermessages.deleted, so the
     * two rows must agree.
     */
    @Override
    public void setDeleted(boolean deleted) {
        super.setDeleted(deleted);
        userMessage.setDeleted(deleted);
    }

    /**
     * Writes the message row first, then the user message with a null date. Only the message URI
     * is returned.
     */
    @Override
    public Uri persist(ContentResolver cr, Date syncAndModDate) {
        Uri messageUri = super.persist(cr, syncAndModDate);

        userMessage.persist(cr, null);

        return messageUri;
    }

    public long getId() {
        return id;
    }

    /**
     * Can return null when the stored token has no MessageType, for example 4.
     */
    public MessageType getType() {
        return MessageType.fromToken(type);
    }

    public String getTitle_en() {
        return title_en;
    }

    /**
     * DE, FR, ES and IT select their own column, and any other language starts from null. A null
     * localized value falls back to title_en, so with FR and title_fr null the English title is
     * returned. An empty string is not null and is returned as is.
     */
    public String getTitle() {
        Language uiLang = DeviceHelper.getCurrentUILanguageConstant();
        String result = null;
        if (uiLang == Language.DE) {
            result = title_de;
        }
        if (uiLang == Language.FR) {
            result = title_fr;
        }
        if (uiLang == Language.ES) {
            result = title_es;
        }
        if (uiLang == Language.IT) {
            result = title_it;
        }
        if (result == null) {
            result = title_en;
        }
        return result;
    }

    /**
     * Same language selection and English fallback as getTitle, applied to the subtitle columns.
     */
    public String getSubTitle() {
        Language uiLang = DeviceHelper.getCurrentUILanguageConstant();
        String result = null;
        if (uiLang == Language.DE) {
            result = subTitle_de;
        }
        if (uiLang == Language.FR) {
            result = subTitle_fr;
        }
        if (uiLang == Language.ES) {
            result = subTitle_es;
        }
        if (uiLang == Language.IT) {
            result = subTitle_it;
        }
        if (result == null) {
            result = subTitle_en;
        }
        return result;
    }

    public String getBgImageUrl() {
        return bgImageUrl;
    }

    /**
     * Same language selection and English fallback as getTitle, applied to the badge columns.
     */
    public String getBadge() {
        Language uiLang = DeviceHelper.getCurrentUILanguageConstant();
        String result = null;
        if (uiLang == Language.DE) {
            result = badge_de;
        }
        if (uiLang == Language.FR) {
            result = badge_fr;
        }
        if (uiLang == Language.ES) {
            result = badge_es;
        }
        if (uiLang == Language.IT) {
            result = badge_it;
        }
        if (result == null) {
            result = badge_en;
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    public List<Long> getTagIds() {
        return tagIds;
    }

    public ArrayList<Long> getUniqueIds() {
        return uniqueIds;
    }

    /**
     * Same language selection and English fallback as getTitle, applied to the location
     * description columns.
     */
    public String getLocationDescription() {
        Language uiLang = DeviceHelper.getCurrentUILanguageConstant();
        String result = null;
        if (uiLang == Language.DE) {
            result = locationDescription_de;
        }
        if (uiLang == Language.FR) {
            result = locationDescription_fr;
        }
        if (uiLang == Language.ES) {
            result = locationDescription_es;
        }
        if (uiLang == Language.IT) {
            result = locationDescription_it;
        }
        if (result == null) {
            result = locationDescription_en;
        }
        return result;
    }

    @NonNull
    public HubUserMessage getUserMessage() {
        return this.userMessage;
    }

    /**
     * Walks tagIds in stored order and runs one HubTag query per id until a Destination tag is
     * found. It returns null when tagIds is null, when no tag is found, or when none is a
     * destination.
     */
    public HubTag getFirstDesinationTag(ContentResolver cr) {
        if (this.tagIds != null) {
            for (long tagId : this.tagIds) {
                HubTag tag = HubTag.query(cr, tagId);
                if (tag != null && tag.getType() == HubTag.TagType.Destination) {
                    return tag;
                }
            }
        }
        return null;
    }

    public long getFirstDesinationTagId(ContentResolver cr) {
        HubTag tag = getFirstDesinationTag(cr);
        // Returns 0 when there is no destination tag.
        return tag != null ? tag.getId() : 0;
    }

    /**
     * The tokens are the integers stored in the type column and sent in JSON. Token 4 has no
     * constant.
     */
    public static enum MessageType {

        MultiPoi         (1),
        SinglePoi        (2),
        InterestSelection(3),
        Tutorial         (5),
        Feedback         (6),
        Monetization     (7),
        Web              (8),
        NativeAd         (9);

        private int token;

        MessageType(int token) {
            this.token = token;
        }

        public int getToken() {
            return token;
        }

        /**
         * Maps each token back to its constant. Any unlisted token, such as 4 or 0, yields null
         * instead of throwing.
         */
        public static MessageType fromToken(int token) {
            MessageType result = null;
            switch (token) {
                case 1: result = MultiPoi; break;
                case 2: result = SinglePoi; break;
                case 3: result = InterestSelection; break;
                case 5: result = Tutorial; break;
                case 6: result = Feedback; break;
                case 7: result = Monetization; break;
                case 8: result = Web; break;
                case 9: result = NativeAd; break;
                default: break;
            }
            return result;
        }
    }

    /**
     * User-message fields travel in the same flat JSON object as the message fields, so this
     * processor splits them apart on read and merges them back in on write.
     */
    public static class GsonPostProcessor implements PostProcessor<HubMessage> {

        @Override
        public void postDeserialize(HubMessage result, JsonElement src, Gson gson) {
            // Parses the whole source object a second time as a HubUserMessage, which picks up the
            // user-message keys sitting beside the message keys.
            result.userMessage = gson.fromJson(src, HubUserMessage.class);
        }

        @Override
        public void postSerialize(JsonElement result, HubMessage src, Gson gson) {
            // Only an object result can take extra members. Any other JSON shape is left
            // unchanged.
            if (result.isJsonObject()) {
                JsonObject resultObject = result.getAsJsonObject();
                JsonElement eUserMessage = gson.toJsonTree(src.userMessage);
                if (eUserMessage.isJsonObject()) {
                    // Adds each user-message member to the message object. A key already present
                    // is replaced by the user-message value.
                    for (Map.Entry<String, JsonElement> eMember : eUserMessage.getAsJsonObject().entrySet()) {
                        resultObject.add(eMember.getKey(), eMember.getValue());
                    }
                }
            }

        }
    }
}
