/*
 * Stores a user profile through Persistable. Its fields are filled by Gson from JSON and copied to
 * and from the users table. Each instance has a local row id that is separate from hubId, the
 * value under the JSON key "id". getSelf returns the row with local id 0, creating and persisting
 * an empty one when it does not exist yet. Incoming data is merged with updateFrom, while setters
 * change only the in-memory object until it is persisted.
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

public class HubUser extends Persistable {

    /**
     * fromOrdinal indexes values() directly, so a stored integer's meaning depends on declaration
     * order. An out-of-range value such as 3 throws ArrayIndexOutOfBoundsException, and reordering
     * the constants changes what stored values mean.
     */
    public static enum Type {
        ANONYMOUS,
        EMAIL,
        FACEBOOK;

        public static Type fromOrdinal(int ordinal) {
            return Type.values()[ordinal];
        }
    }

    public static enum Gender {
        UNKNOWN,
        MALE,
        FEMALE;

        public static Gender fromOrdinal(int ordinal) {
            return Gender.values()[ordinal];
        }
    }

    /**
     * The local row id reserved for the device's own user, used by getSelf.
     */
    private static final int SELF_ID = 0;

    /**
     * The local row id, written as _id only on the first insert. hubId below is the separate value
     * mapped from JSON "id" and may be null.
     */
    private long id;
    private boolean persisted;

    @Expose @SerializedName("id") private Long hubId;
    @Expose private String name;
    @Expose private String about;
    @Expose private String website;
    @Expose private String location;
    @Expose private Integer gender;
    @Expose private Integer standardPicture;
    @Expose private String picUrlPreview;
    @Expose private String picUrlLarge;
    @Expose private Integer authenticated;
    @Expose private String meta;
    @Expose private String email;
    @Expose private String phone;
    @Expose private Integer noOfDevices;

    /**
     * Builds an unsaved user that has only a local id. persisted stays false, so the first persist
     * includes _id.
     */
    private HubUser(long id) {
        super(null);
        this.id = id;
    }

    /**
     * The cursor must use the Users projection, and the column count is checked against it. The
     * date and DELETED columns go to Persistable, and the rest are read by index. The nullable
     * numbers go through the getLong and getInt helpers, while the row id uses c.getLong directly.
     */
    private HubUser(Cursor c) {
        super(c, HubContract.Users.Projection.CREATE_DATE, HubContract.Users.Projection.MODIFY_DATE, HubContract.Users.Projection.SYNC_DATE,
                HubContract.Users.Projection.DELETED);

        if (c.getColumnCount() != HubContract.Users.Projection.projection.length) {
            throw new RuntimeException("Unexpected column count: " + c.getColumnCount() + ", expected " + HubContract.Users.Projection.projection.length);
        }

        this.persisted = true;

        this.id = c.getLong(HubContract.Users.Projection.ID);
        this.hubId = getLong(c, HubContract.Users.Projection.HUB_ID);
        this.name = c.getString(HubContract.Users.Projection.NAME);
        this.about = c.getString(HubContract.Users.Projection.ABOUT);
        this.website = c.getString(HubContract.Users.Projection.WEBSITE);
        this.location = c.getString(HubContract.Users.Projection.LOCATION);
        this.gender = getInt(c, HubContract.Users.Projection.GENDER);
        this.standardPicture = getInt(c, HubContract.Users.Projection.STANDARD_PICTURE);
        this.picUrlPreview = c.getString(HubContract.Users.Projection.PIC_URL_PREVIEW);
        this.picUrlLarge = c.getString(HubContract.Users.Projection.PIC_URL_LARGE);
        this.authenticated = getInt(c, HubContract.Users.Projection.AUTHENTICATED);
        this.meta = c.getString(HubContract.Users.Projection.META);
        this.email = c.getString(HubContract.Users.Projection.EMAIL);
        this.phone = c.getString(HubContract.Users.Projection.PHONE);
        this.noOfDevices = getInt(c, HubContract.Users.Projection.NO_OF_DEVICES);
    }

    /**
     * Throws only when this user already has a hubId that differs from other's. If ours is null,
     * other's is adopted, so null against 42 becomes 42, while 42 against a null other.hubId
     * throws. Every field is overwritten, nulls included, but the local id and the persisted flag
     * are kept.
     */
    public void updateFrom(HubUser other) {
        if (this.hubId != null && !this.hubId.equals(other.hubId)) {
            throw new RuntimeException("update from a different user id? not a good idea at all!");
        }

        super.updateFrom(other);

        this.hubId = other.hubId;
        this.name = other.name;
        this.about = other.about;
        this.website = other.website;
        this.location = other.location;
        this.gender = other.gender;
        this.standardPicture = other.standardPicture;
        this.picUrlPreview = other.picUrlPreview;
        this.picUrlLarge = other.picUrlLarge;
        this.authenticated = other.authenticated;
        this.meta = other.meta;
        this.email = other.email;
        this.phone = other.phone;
        this.noOfDevices = other.noOfDevices;
    }

    /**
     * Looks up the row with local id 0. If the cursor is null or empty, it creates that user,
     * persists it and returns it, so callers never receive null. The cursor is closed in finally
     * after either branch.
     */
    @NonNull
    public static HubUser getSelf(ContentResolver cr) {
        Cursor c = cr.query(HubContract.Users.buildUri(SELF_ID), HubContract.Users.Projection.projection, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                return new HubUser(c);
            } else {
                HubUser newSelf = new HubUser(SELF_ID);
                newSelf.persist(cr);
                return newSelf;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void setItemContentUri(Uri uri) {
        // A null URI changes nothing. A URI for a different id throws rather than marking this
        // user persisted.
        if (uri != null) {
            if (this.id != HubContract.Users.getId(uri)) {
                throw new RuntimeException("got different id back from persistence?!");
            }
            persisted = true;
        }
    }

    @Override
    protected Uri getItemContentUri() {
        return persisted ? HubContract.Users.buildUri(this.id) : null;
    }

    @Override
    @NonNull
    public Uri getContentUri() {
        return HubContract.Users.getContentUri();
    }

    /**
     * Every value is written even when null. _id is included only while the user is not persisted,
     * so updates keep the key.
     */
    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        if (!persisted) {
            cv.put("_id", this.id);
        }
        cv.put("hub_id", this.hubId);
        cv.put("name", this.name);
        cv.put("about", this.about);
        cv.put("website", this.website);
        cv.put("location", this.location);
        cv.put("gender", this.gender);
        cv.put("standardPicture", this.standardPicture);
        cv.put("picUrlPreview", this.picUrlPreview);
        cv.put("picUrlLarge", this.picUrlLarge);
        cv.put("authenticated", this.authenticated);
        cv.put("meta", this.meta);
        cv.put("email", this.email);
        cv.put("phone", this.phone);
        cv.put("noOfDevices", this.noOfDevices);

        return cv;
    }

    /**
     * Returns SOFT where HubTag returns NOT. Likewise, the cursor constructor passes the DELETED
     * index to Persistable where HubTag passes NO_IDX.
     */
    @Override
    @NonNull
    protected DeletionMode getDeletionMode() {
        return DeletionMode.SOFT;
    }

    public Long getHubId() {
        return hubId;
    }

    public String getName() {
        return name;
    }

    /**
     * Like every setter here, this changes only this object; a persist is needed to store the
     * change.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Returns the raw integer. Gender.fromOrdinal converts it and throws on values outside 0 to 2.
     */
    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Integer getStandardPicture() {
        return standardPicture;
    }

    public void setStandardPicture(Integer standardPicture) {
        this.standardPicture = standardPicture;
    }

    public String getPicUrlPreview() {
        return picUrlPreview;
    }

    public void setPicUrlPreview(String picUrlPreview) {
        this.picUrlPreview = picUrlPreview;
    }

    public String getPicUrlLarge() {
        return picUrlLarge;
    }

    public void setPicUrlLarge(String picUrlLarge) {
        this.picUrlLarge = picUrlLarge;
    }

    public Integer getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(Integer authenticated) {
        this.authenticated = authenticated;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getNoOfDevices() {
        return noOfDevices;
    }

    public void setNoOfDevices(Integer noOfDevices) {
        this.noOfDevices = noOfDevices;
    }
}
