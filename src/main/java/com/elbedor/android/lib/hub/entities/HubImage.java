/*
 * Carries an image's data as read through Gson and passes it between Android components as a
 * Parcelable. Every field is a nullable wrapper. The parcel format therefore prefixes each number
 * and the date with a presence byte, 0 for null and 1 for a value, and writes liked as a
 * three-state byte, while strings go through writeString directly. The Parcel constructor must
 * read the fields in exactly the order that writeToParcel writes them.
 */
package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * This Entity describes an image in the Hub.
 */
@SuppressWarnings("unused")
public class HubImage implements Parcelable {

    /** The identifier in the OurSpots database. */
    @Expose @SerializedName("id") Long hubId;

    /** The identifier of the user that created the image. */
    @Expose Long userId;

    /** The identifier of the map object that this image is associated with. */
    @Expose Long mapObjId;

    @Expose Long uniqueId;

    /** The URL to the preview image. */
    @Expose String urlPreview;

    /** The URL to the original image. */
    @Expose String urlOriginal;

    /** The URL to the large image. */
    @Expose String urlLarge;

    /** The number of likes. */
    @Expose Integer likesCount;

    /** Whether the user likes this image. */
    @Expose Boolean liked;

    /** The date when the image was created. */
    @Expose Date createdOn;

    /**
     * Only the original URL is set; every other field stays null until it is set or filled by
     * Gson.
     */
    public HubImage(final String imageUrl) {
        setUrlOriginal(imageUrl);
    }

    public Long getHubId() {
        return hubId;
    }

    public void setHubId(final Long hubId) {
        this.hubId = hubId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public Long getMapObjId() {
        return mapObjId;
    }

    public void setMapObjId(final Long mapObjId) {
        this.mapObjId = mapObjId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(final Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getUrlPreview() {
        return urlPreview;
    }

    public void setUrlPreview(final String urlPreview) {
        this.urlPreview = urlPreview;
    }

    public String getUrlOriginal() {
        return urlOriginal;
    }

    public void setUrlOriginal(final String urlOriginal) {
        this.urlOriginal = urlOriginal;
    }

    public String getUrlLarge() {
        return urlLarge;
    }

    public void setUrlLarge(final String urlLarge) {
        this.urlLarge = urlLarge;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(final Integer likesCount) {
        this.likesCount = likesCount;
    }

    public Boolean isLiked() {
        return liked;
    }

    public void setLiked(final Boolean liked) {
        this.liked = liked;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(final Date createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * String fields are wrapped in single quotes, so a null URL prints as 'null'.
     */
    @Override public String toString() {
        return "HubImage{" +
                "hubId=" + hubId +
                ", userId=" + userId +
                ", mapObjId=" + mapObjId +
                ", uniqueId=" + uniqueId +
                ", urlPreview='" + urlPreview + '\'' +
                ", urlOriginal='" + urlOriginal + '\'' +
                ", urlLarge='" + urlLarge + '\'' +
                ", likesCount=" + likesCount +
                ", liked=" + liked +
                ", createdOn=" + createdOn +
                '}';
    }

    ////////////////////////////////
    //////  Parcelable methods //////
    ////////////////////////////////
    protected HubImage(final Parcel in) {
        // Each nullable number is read as a flag byte and, only when that byte is non-zero, as the
        // value itself. For example, a null hubId takes one byte and a set one takes a byte plus
        // eight.
        hubId = in.readByte() == 0 ? null : in.readLong();
        userId = in.readByte() == 0 ? null : in.readLong();
        mapObjId = in.readByte() == 0 ? null : in.readLong();
        uniqueId = in.readByte() == 0 ? null : in.readLong();
        // readString restores null strings as null, so no flag byte precedes them.
        urlPreview = in.readString();
        urlOriginal = in.readString();
        urlLarge = in.readString();
        likesCount = in.readByte() == 0 ? null : in.readInt();
        byte likedVal = in.readByte();
        // Byte 2 means null, 0 means false and any other value means true; liked = false is
        // written as 0 and read back as false.
        liked = likedVal == 2 ? null : likedVal != 0;
        // The date travels as epoch milliseconds and is rebuilt as a new Date.
        createdOn = in.readByte() == 0 ? null : new Date(in.readLong());
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Field order and flag values here must match the Parcel constructor exactly, so a new field
     * has to go in at the same position in both.
     */
    @Override public void writeToParcel(final Parcel dest, final int flags) {
        if (hubId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(hubId);
        }
        if (userId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(userId);
        }
        if (mapObjId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(mapObjId);
        }
        if (uniqueId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(uniqueId);
        }
        dest.writeString(urlPreview);
        dest.writeString(urlOriginal);
        dest.writeString(urlLarge);
        if (likesCount == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(likesCount);
        }
        // Uses 2 for null because 0 and 1 already encode false and true.
        if (liked == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (liked ? 1 : 0));
        }
        if (createdOn == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(createdOn.getTime());
        }
    }

    /**
     * Android uses this to rebuild a HubImage from a parcel; newArray returns an array of nulls of
     * the given size.
     */
    public static final Creator<HubImage> CREATOR = new Creator<HubImage>() {
        @Override
        public HubImage createFromParcel(final Parcel in) {
            return new HubImage(in);
        }

        @Override
        public HubImage[] newArray(final int size) {
            return new HubImage[size];
        }
    };
}
