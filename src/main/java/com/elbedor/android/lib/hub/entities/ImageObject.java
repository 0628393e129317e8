/*
 * Carries an image's metadata as received through Gson and lets it pass between Android components
 * as a Parcelable. The Parcel constructor reads the fourteen fields in exactly the order
 * writeToParcel writes them, using the ParcelHelper call for each type. CREATOR hooks that
 * constructor into the Parcelable framework. The size getters build resized-image addresses by
 * appending a fixed suffix to url.
 */
package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

public class ImageObject implements Parcelable  {

    /**
     * Every field is a boxed type or a reference, so any of them is null when the JSON omits it.
     */
    @Expose
    Long imageId;

    @Expose
    Long uniqueId;

    @Expose
    String url;

    @Expose
    Integer status;

    @Expose
    Integer album;

    @Expose
    Long userId;

    @Expose
    Integer likesCount;

    @Expose
    Integer source;

    @Expose
    Integer width;

    @Expose
    Integer height;

    /**
     * createdOn, updatedOn and deletedOn are plain Long values rather than Date objects and are
     * passed through unchanged.
     */
    @Expose
    Long createdOn;

    @Expose
    Long updatedOn;

    @Expose
    Long deletedOn;

    @Expose
    Boolean deleted;


    public Long getImageId() {
        return imageId;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Appends the size and crop query straight onto url with no separator. For url "X" this gives
     * "X640x480?returnCrop=yes".
     */
    public String getLargeImage() {
        return url + "640x480?returnCrop=yes";
    }

    /**
     * Same scheme with a 320x240 size.
     */
    public String getSmallImage() {
        return url + "320x240?returnCrop=yes";
    }

    /**
     * Same scheme with a 160x120 size, the smallest of the three.
     */
    public String getThumbImage() {
        return url + "160x120?returnCrop=yes";
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getAlbum() {
        return album;
    }

    public Long getUserId() {
        return userId;
    }

    public Integer getLikesCount() {
        return likesCount;
    }

    public Integer getSource() {
        return source;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public Long getUpdatedOn() {
        return updatedOn;
    }

    public Long getDeletedOn() {
        return deletedOn;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        // Lists every field by name and value, with url in quotes.
        return "ImageObject{" +
                "imageId=" + imageId +
                ", uniqueId=" + uniqueId +
                ", url='" + url + '\'' +
                ", status=" + status +
                ", album=" + album +
                ", userId=" + userId +
                ", likesCount=" + likesCount +
                ", source=" + source +
                ", width=" + width +
                ", height=" + height +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                ", deletedOn=" + deletedOn +
                ", deleted=" + deleted +
                '}';
    }

    // Parcelable:
    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        // Parcelable needs this public static CREATOR so the framework can rebuild single
        // instances and arrays from a Parcel.
        @Override
        public ImageObject createFromParcel(Parcel in) {
            return new ImageObject(in);
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    /**
     * The field order here must match writeToParcel one for one. Adding or moving a field in only
     * one of the two would shift every later value.
     */
    protected ImageObject(Parcel in) {
        imageId = ParcelHelper.readLongFromParcel(in);
        uniqueId = ParcelHelper.readLongFromParcel(in);
        url = ParcelHelper.readStringFromParcel(in);
        status = ParcelHelper.readIntFromParcel(in);
        album = ParcelHelper.readIntFromParcel(in);
        userId = ParcelHelper.readLongFromParcel(in);
        likesCount = ParcelHelper.readIntFromParcel(in);
        source = ParcelHelper.readIntFromParcel(in);
        width = ParcelHelper.readIntFromParcel(in);
        height = ParcelHelper.readIntFromParcel(in);
        createdOn = ParcelHelper.readLongFromParcel(in);
        updatedOn = ParcelHelper.readLongFromParcel(in);
        deletedOn = ParcelHelper.readLongFromParcel(in);
        deleted = ParcelHelper.readBooleanFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Writes each value with the ParcelHelper writer for its type, in the order the Parcel
     * constructor reads them. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeLongToParcel(dest, imageId);
        ParcelHelper.writeLongToParcel(dest, uniqueId);
        ParcelHelper.writeStringToParcel(dest, url);
        ParcelHelper.writeIntToParcel(dest, status);
        ParcelHelper.writeIntToParcel(dest, album);
        ParcelHelper.writeLongToParcel(dest, userId);
        ParcelHelper.writeIntToParcel(dest, likesCount);
        ParcelHelper.writeIntToParcel(dest, source);
        ParcelHelper.writeIntToParcel(dest, width);
        ParcelHelper.writeIntToParcel(dest, height);
        ParcelHelper.writeLongToParcel(dest, createdOn);
        ParcelHelper.writeLongToParcel(dest, updatedOn);
        ParcelHelper.writeLongToParcel(dest, deletedOn);
        ParcelHelper.writeBooleanToParcel(dest, deleted);
    }
}
